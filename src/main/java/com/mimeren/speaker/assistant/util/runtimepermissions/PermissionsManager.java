package com.mimeren.speaker.assistant.util.runtimepermissions;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions that the manifest names.
 */
public class PermissionsManager {
    private static final int REQUEST_CODE = 1;
    private static final PermissionsManager instance = new PermissionsManager();
    private PermissionsResultAction pendingAction;

    public static PermissionsManager getInstance() {
        return instance;
    }

    /**
     * Calls onGranted when every manifest permission is held. Otherwise requests the missing ones
     * from the activity and keeps the action until notifyPermissionsChange hands on the answer.
     */
    public void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String permission : getManifestPermissions(activity)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        pendingAction = action;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Takes the answer to the pending request: onGranted when every permission was granted, else
     * onDenied for each refused one.
     */
    public void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        PermissionsResultAction action = pendingAction;
        if (action == null) {
            return;
        }
        pendingAction = null;
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                action.onDenied(permissions[i]);
            }
        }
        if (allGranted) {
            action.onGranted();
        }
    }

    private String[] getManifestPermissions(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                return info.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new String[0];
    }
}
