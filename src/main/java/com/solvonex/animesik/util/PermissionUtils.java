/*
 * Checks runtime permissions and can ask the user for those not yet granted.
 */
package com.solvonex.animesik.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static boolean requestPermissions(int code, Activity context, String... permissions) {
        return checkAndRequestPermissions(code,context,true,permissions);
    }

    public static boolean checkAndRequestPermissions(int code,Activity context,boolean requestEnabled,String... permissions){
        // Before API 23 permissions are granted at install, so everything counts as granted.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            return true;
        }
        List<String>list= new ArrayList<>();
        for(String permission: permissions){
            if (context.checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        // Only the missing ones are requested; the answer comes to the activity's
        // onRequestPermissionsResult with code. false means not all are granted yet, and an empty
        // list gives true.
        if(list.size()>0){
            String[] array = new String[list.size()];
            for(int i=0; i<list.size(); i++){
                array[i] = list.get(i);
            }
            if(requestEnabled) {
                context.requestPermissions(array, code);
            }
            return false;
        }
        return true;
    }
}
