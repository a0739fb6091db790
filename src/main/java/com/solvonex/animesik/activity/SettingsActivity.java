/*
 * Settings screen that links its toolbar to a navigation host fragment, so destinations in the
 * navigation graph drive the title and up arrow, while fragments can also set a separate title
 * label through setToolbarTitle.
 */
package com.solvonex.animesik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.solvonex.animesik.R;

public class SettingsActivity extends BaseMediaActivity {

    private AppBarConfiguration appBarConfig;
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
            (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();
        // Building from the graph makes its start destination the only top-level one, so the up
        // arrow shows on every other destination.
        appBarConfig = new AppBarConfiguration.Builder(navController.getGraph()).build();
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfig);
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        titleView = findViewById(R.id.title);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Up first tries to pop within the navigation graph; when there is nothing to pop, the
        // default activity handling runs.
        return NavigationUI.navigateUp(navController, appBarConfig)
            || super.onSupportNavigateUp();
    }

    /**
     * titleView is assigned in onCreate, so callers must wait until the activity has been created.
     */
    public void setToolbarTitle(String title) {
        titleView.setText(title);
    }
}
