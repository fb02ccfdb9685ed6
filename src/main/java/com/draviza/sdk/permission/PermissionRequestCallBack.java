package com.draviza.sdk.permission;

import java.util.HashMap;

public interface PermissionRequestCallBack {
    /**
     * Receives the permissions that stay refused, each with the message it was asked with.
     */
    void PermissionRequestFinish(HashMap<String, String> deniedPermissions);
}
