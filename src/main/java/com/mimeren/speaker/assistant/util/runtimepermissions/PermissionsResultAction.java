package com.mimeren.speaker.assistant.util.runtimepermissions;

/**
 * The outcome of a permission request: onGranted once all are held, or onDenied for each one
 * that is missing.
 */
public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
