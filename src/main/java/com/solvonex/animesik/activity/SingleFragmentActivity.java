/*
 * Hosts one fragment chosen by the "fragment" extra and passes it all the intent extras as
 * arguments. Only "shop" is recognised; any other value leaves the fragment null and finishes the
 * activity.
 */
package com.solvonex.animesik.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solvonex.animesik.R;
import com.solvonex.animesik.fragment.ShopFragment;

public class SingleFragmentActivity extends BaseMediaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        final String fragmentText = getIntent().getStringExtra("fragment");
        Fragment fragment = null;
        switch (fragmentText){
            case "shop":
                try {
                    // The fragment is created by reflection. Either caught exception leaves
                    // fragment null, which finishes the activity below.
                    fragment = ShopFragment.class.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
                break;
        }
        if(fragment != null){
            fragment.setArguments(getIntent().getExtras());
            final FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();
            // The fragment is tagged with the extra's value.
            transaction.add(R.id.single_fragment_content_frame, fragment, fragmentText);
            transaction.commit();
        }else finish();
    }
}
