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

    public static PermissionsManager getInstance() {
        return instance;
    }

    /**
     * Calls onGranted when every manifest permission is held. Otherwise requests the missing ones
     * from the activity and calls onDenied for each that is still not held.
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
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        for (String permission : missing) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                action.onDenied(permission);
            }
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
