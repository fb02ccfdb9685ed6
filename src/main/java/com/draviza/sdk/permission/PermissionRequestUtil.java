/*
 * Starts a permission pass by adding a PermissionFragment with the map and mandatory names as
 * arguments, keeping the callback in a static field that the fragment reads.
 */
package com.draviza.sdk.permission;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

public class PermissionRequestUtil {
    /**
     * Each call replaces the callback of any earlier request.
     */
    static PermissionRequestCallBack callBack;

    public static void requestPermission(FragmentActivity activity, HashMap<String,String> permissionMap, String[] mustPermission, PermissionRequestCallBack callback){
        callBack =callback;
        PermissionFragment permissionFragment =new PermissionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("permissionList",permissionMap);
        bundle.putStringArray("mustPermission",mustPermission);
        permissionFragment.setArguments(bundle);
        // Added with a tag but no container, so it has no view; popBackStack removes it through
        // this back stack entry.
        activity.getSupportFragmentManager().beginTransaction().add(permissionFragment, PermissionFragment.class.getName())
                .addToBackStack(PermissionFragment.class.getName())
                .commit();
    }
}
