/*
 * Records which app the user picked from a share chooser. Each extra of the received intent is
 * read as a ComponentName, its package's label is looked up, and one share_social_click analytics
 * event is logged per extra with that label as the app property.
 */
package com.solvonex.animesik;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.solvonex.animesik.util.AnalyticsLogger;

import java.util.Objects;

public class ApplicationSelectorReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle b = intent.getExtras();
        // The intent must carry extras; with none, requireNonNull throws before the loop starts.
        for (String key: Objects.requireNonNull(b).keySet()) {
            // An extra that is not a ComponentName, or a package that is not installed, throws
            // inside this try, is printed and skipped, and the loop moves on to the next key.
            try {
                final ComponentName componentName = (ComponentName) intent.getExtras().get(key);
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo info =
                        packageManager.getApplicationInfo(componentName.getPackageName(), PackageManager.GET_META_DATA);
                AnalyticsLogger.logEvent(context, "share_social_click", "app", (String)packageManager.getApplicationLabel(info));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
