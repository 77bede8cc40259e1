/*
 * A base activity for runtime permissions. askCompactPermissions stores the callback and either
 * reports granted at once or requests the whole array. onRequestPermissionsResult then turns the
 * answer into one of the three PermissionResult calls.
 */
package com.ixlalin.permissionhelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks for runtime permissions and answers through a PermissionResult.
 */
public class ActivityManagePermission extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 1;
    private PermissionResult permissionResult;

    /**
     * Each call replaces the stored callback; an empty array reports granted at once.
     */
    public void askCompactPermissions(String[] permissions, PermissionResult permissionResult) {
        this.permissionResult = permissionResult;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // At the first missing permission the whole array is requested, already granted
                // ones included.
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
                return;
            }
        }
        permissionResult.permissionGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to other request codes, or answers arriving with no callback stored, are left to
        // the subclass.
        if (requestCode != PERMISSION_REQUEST_CODE || permissionResult == null) {
            return;
        }
        // An empty result, as when the request is interrupted, counts as not granted and, with no
        // refusals seen, ends in permissionDenied.
        boolean isGranted = grantResults.length > 0;
        boolean isForeverDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
                // No rationale to show after a refusal means "don't ask again" was chosen.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    isForeverDenied = true;
                }
            }
        }
        // Any refusal without a rationale wins: results of [denied, denied with "don't ask again"]
        // give permissionForeverDenied.
        if (isGranted) {
            permissionResult.permissionGranted();
        } else if (isForeverDenied) {
            permissionResult.permissionForeverDenied();
        } else {
            permissionResult.permissionDenied();
        }
    }

    public void openSettingsApp(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
