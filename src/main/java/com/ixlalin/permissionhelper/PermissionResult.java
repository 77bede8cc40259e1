/*
 * Answers to ActivityManagePermission.askCompactPermissions; one method runs per answered request.
 */
package com.ixlalin.permissionhelper;

public interface PermissionResult {
    void permissionGranted();

    void permissionDenied();

    void permissionForeverDenied();
}
