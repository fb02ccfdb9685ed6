/*
 * Runs one headless permission request pass for a map from permission name to the message shown
 * for it. When the pass finishes, it hands the permissions still missing to the shared callback
 * and pops itself off the back stack. onCreate starts the pass from its arguments, and
 * requestPermission filters the map, shows the messages and asks the system. After that,
 * onRequestPermissionsResult, or onActivityResult on return from the settings screen, either runs
 * the pass again or finishes. A denied mandatory permission keeps the user in this loop, and one
 * preferences file records the app version last seen and each permission name already answered.
 */
package com.draviza.sdk.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermissionFragment extends Fragment {

    /**
     * Shared by the runtime request and the settings screen launch, so both results are matched by
     * the same check.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 14741;
    private FragmentActivity activity;
    /**
     * Keys are permission names and values their messages. Entries are removed as they are found
     * granted or given up, so it ends up holding what is still asked or missing.
     */
    private HashMap<String,String> permissionMap = new HashMap<>();
    /**
     * Names that must be granted: denying any of them leads to another request or to the settings
     * dialog instead of the callback.
     */
    private String[] mustPermission;
    /**
     * Permissions refused with no rationale left; they are kept out of the request but merged back
     * into the map reported to the callback.
     */
    private HashMap<String,String> alreadyRefuseMap = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity, otherwise this cast throws.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // Without a permission map in the arguments no request is made and the fragment stays
            // attached.
            if (getArguments()!=null&&getArguments().getSerializable("permissionList")!=null) {
                permissionMap=  (HashMap<String, String>) getArguments().getSerializable("permissionList");
                mustPermission =  getArguments().getStringArray("mustPermission");
                requestPermission();
            }
    }

    /**
     * 请求权限
     * */
    private void requestPermission() {
        // Both buffers are filled by inserting at the front, so they hold the reverse of iteration
        // order. requestBuffer gets a leading comma per name: names A then B give ",B,A", which
        // substring(1) and split turn into [B, A].
        StringBuffer buffer = new StringBuffer();
        StringBuffer requestBuffer = new StringBuffer();
        Iterator<Map.Entry<String, String>> iterator = permissionMap.entrySet().iterator();
        boolean isShow = false;
        // On the first call after install or a version upgrade, every entry is asked for with the
        // dialog, granted or not.
        if(isFirstRequestPermission(activity)){
            isShow=true;
            while (iterator.hasNext()){
                Map.Entry<String, String> entry = iterator.next();
                buffer.insert(0,entry.getValue()+"\n");
                requestBuffer.insert(0,","+entry.getKey());
            }
        }else {
            //非首次请求权限
            while (iterator.hasNext()){
                Map.Entry<String, String> entry = iterator.next();
                if(PackageManager.PERMISSION_GRANTED==ContextCompat.checkSelfPermission(activity,entry.getKey())){//已经有此权限
                    iterator.remove();
                }else{//没有权限
                    // A permission never answered before also gives no rationale, so it is asked
                    // like one refused without "don't ask again".
                    if(shouldShowRequestPermissionRationale(entry.getKey())||!activity.getSharedPreferences("first_request_permission", Context.MODE_PRIVATE).getBoolean(entry.getKey(), false)){
                        //非首次请求 拒绝了但是没有勾选不在询问，或从未请求过
                        isShow=true;
                        buffer.insert(0,entry.getValue()+"\n");
                        requestBuffer.insert(0,","+entry.getKey());

                    }else {
                        //拒绝了并且勾选不在询问
                        alreadyRefuseMap.put(entry.getKey(),entry.getValue());
                        //如果是必须要的权限 就去弹窗提示
                        for (String mustP: mustPermission) {
                            if(mustP.equals(entry.getKey())){
                                openSetting(activity,entry.getValue());
                                return;
                            }
                        }
                        iterator.remove();
                    }
                }
            }
        }
        if(!permissionMap.isEmpty()){
            if(isShow){
                // The dialog cannot be cancelled, so the system request is made only after the
                // user taps OK.
                new AlertDialog.Builder(activity)
                        .setMessage(buffer)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(requestBuffer.substring(1).split(","), PERMISSIONS_REQUEST_CODE);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }else {
                requestPermissions(requestBuffer.substring(1).split(","), PERMISSIONS_REQUEST_CODE);
            }
        }else {
            // Nothing left to ask. The callback gets only the permanently refused permissions, an
            // empty map when there are none, and the fragment pops itself.
            if(PermissionRequestUtil.callBack!=null){
                PermissionRequestUtil.callBack.PermissionRequestFinish(alreadyRefuseMap);
            }
            activity.getSupportFragmentManager().popBackStack();
        }

    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Each name answered is stored, so a later pass can tell it from one never asked.
            SharedPreferences.Editor asked = activity.getSharedPreferences("first_request_permission", Context.MODE_PRIVATE).edit();
            for (String permission : permissions) asked.putBoolean(permission, true);
            asked.apply();
            // Granted names leave both maps, and a denied optional name stays in permissionMap to
            // be reported. A denied mandatory name returns early with no callback yet: it reruns
            // the pass while a rationale can still be shown, and opens the settings dialog
            // otherwise.
            for (int i = 0; i < permissions.length; i++) {
                if (PackageManager.PERMISSION_GRANTED != grantResults[i]) {
                    //如果权限 不是必须要的权限就忽略，如果是必须要的权限就继续请求或者前往授权
                    for (String mustP: mustPermission) {
                        if(mustP.equals(permissions[i])){
                            if(shouldShowRequestPermissionRationale(permissions[i])){
                                //拒绝了没有勾选不在询问
                                requestPermission();
                            }else {
                                //拒绝了并且勾选不在询问
                                openSetting(activity,permissionMap.get(permissions[i]));
                            }
                            return;
                        }
                    }
                }else {
                    permissionMap.remove(permissions[i]);
                    alreadyRefuseMap.remove(permissions[i]);
                }
            }
            // Example: A and B were asked and C was refused earlier. If A is granted and optional
            // B denied, {B} is left, and adding C gives {B, C}.
            permissionMap.putAll(alreadyRefuseMap);
            if(PermissionRequestUtil.callBack!=null){
                PermissionRequestUtil.callBack.PermissionRequestFinish(permissionMap);
            }
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen is started with the same request code. If any mandatory permission
        // is still missing, the whole request pass runs again; so it does when all are granted, to
        // ask the rest and report.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (String mustP: mustPermission) {
                if(PackageManager.PERMISSION_GRANTED!=ContextCompat.checkSelfPermission(activity,mustP)){
                    requestPermission();
                    return;
                }
            }
            requestPermission();
        }
    }


    /**
     * Shows the permission's message plus a string looked up by name. The button opens this app's
     * detail settings with PERMISSIONS_REQUEST_CODE, so returning lands in onActivityResult.
     */
    public void openSetting(final FragmentActivity activity,String string){
            new AlertDialog.Builder(activity)
                    .setMessage(string+"\n"+activity.getString(getStringId(activity,"bbg_text_open_permission")))
                    .setPositiveButton(activity.getString(getStringId(activity,"bbg_text_setting")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                            startActivityForResult(intent, PERMISSIONS_REQUEST_CODE);
                        }
                    })
                    .setCancelable(false)
                    .show();
    }


    /**
     * Compares the installed versionCode with sp_version, which reads as 0 before the first store.
     * Example: stored 0 and version 5 returns true and stores 5, and the next call sees 5 > 5 and
     * returns false. A failed package lookup returns false.
     */
    public boolean isFirstRequestPermission(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        int versionCode = packageInfo.versionCode;
        SharedPreferences sp = context.getSharedPreferences("first_request_permission", Context.MODE_PRIVATE);
        int oldVersionCode = sp.getInt("sp_version", 0);
        if (versionCode > oldVersionCode) {
            sp.edit().putInt("sp_version", versionCode).apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * getIdentifier returns 0 when no string resource has this name.
     */
    private static int getStringId(FragmentActivity context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

}
