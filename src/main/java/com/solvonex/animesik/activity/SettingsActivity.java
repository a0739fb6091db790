package com.solvonex.animesik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.w.c_2;

import com.solvonex.animesik.R;

public class SettingsActivity extends BaseMediaActivity {

    /**
     * Kept in a field so up navigation uses the same configuration the toolbar was wired with.
     */
    private androidx.navigation.w.b_2 appBarConfig;
    private TextView titleView;

    private void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        NavHostFragment navHostFragment =
            (NavHostFragment) getSupportFragmentManager().W(R.id.nav_host_fragment);
        NavController navController = navHostFragment.g();
        appBarConfig = new androidx.navigation.w.b_2.b_3(navController.j()).a();
        c_2.d(toolbar, navController, appBarConfig);
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        titleView = findViewById(R.id.title);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.a(this, R.id.nav_host_fragment);
        // If the navigation call returns false, the default up handling runs instead.
        return c_2.c(navController, appBarConfig)
            || super.onSupportNavigateUp();
    }

    /**
     * titleView is assigned only in onCreate, so this must not be called before it.
     */
    public void setToolbarTitle(String title) {
        titleView.setText(title);
    }
}
