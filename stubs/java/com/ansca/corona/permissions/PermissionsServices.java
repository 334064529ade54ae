package com.ansca.corona.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;

/**
 * Stand-in for the runtime's permission services, over Android's permissions. It remembers which
 * permissions were asked for, so that it can tell when the user chose never to be asked again.
 */
public class PermissionsServices {
    private final Context context;

    public PermissionsServices(Context context) {
        this.context = context;
    }

    public PermissionState getPermissionStateFor(String permissionName) {
        String[] requested;
        try {
            requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            return PermissionState.MISSING;
        }
        // Android leaves requestedPermissions null when the manifest requests none.
        if (requested == null || !Arrays.asList(requested).contains(permissionName)) {
            return PermissionState.MISSING;
        }
        return context.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED ? PermissionState.GRANTED : PermissionState.DENIED;
    }

    /**
     * Asks the system; the handler gets the answer from the activity.
     */
    public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        int requestCode = activity.registerRequestPermissionsResultHandler(handler, settings);
        asked().edit().putBoolean(settings.getPermissionName(), true).apply();
        activity.requestPermissions(new String[]{settings.getPermissionName()}, requestCode);
    }

    public boolean shouldNeverAskAgain(String permissionName) {
        // Android's rationale check is false both before any request and after the user chose
        // never to be asked, so the stored flag tells the two apart.
        return asked().getBoolean(permissionName, false)
                && !CoronaEnvironment.getCoronaActivity().shouldShowRequestPermissionRationale(permissionName);
    }

    public void showPermissionMissingFromManifestAlert(String permissionName, String message) {
        new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity())
                .setTitle(permissionName)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private SharedPreferences asked() {
        return context.getSharedPreferences("corona.permissions.asked", Context.MODE_PRIVATE);
    }
}
