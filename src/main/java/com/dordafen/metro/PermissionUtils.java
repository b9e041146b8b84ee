/*
 * Wraps the runtime permission flow in three steps. requestPermission can first show a rationale
 * and asks the system only once it is dismissed. isPermissionGranted picks one permission's result
 * out of the arrays the activity receives. PermissionDeniedDialog informs the user afterwards.
 * Request ids pass through unchanged, so the caller matches them in its own result handler.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordafen.metro.hamburg.R;

// Runtime permission requests; the result goes to the activity's onRequestPermissionsResult.
public abstract class PermissionUtils {

    // Asks the system for permission; with explain set and an earlier refusal, a short explanation is shown first.
    public static void requestPermission(final FragmentActivity activity, final int requestId,
                                         final String permission, boolean explain) {
        // The system reports that a rationale should be shown only after an earlier refusal
        // without "don't ask again", so first requests go straight to the system.
        if (explain && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.permission_rationale_location)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Requesting on dismiss rather than on the OK button means back or an
                            // outside tap also leads to the request.
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
        }
    }

    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                // The first matching entry decides. The arrays are parallel, so index i of one
                // belongs to index i of the other.
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        // Also false when the permission is absent, such as after an interrupted request that
        // delivers empty arrays.
        return false;
    }

    // Tells that the permission was refused; with openSettings it offers the app's system settings to grant it.
    public static class PermissionDeniedDialog extends DialogFragment {

        /**
         * Arguments survive recreation, so onCreateDialog reads the flag again after a rotation.
         */
        public static PermissionDeniedDialog newInstance(boolean openSettings) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("openSettings", openSettings);
            PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.location_permission_denied)
                    .setPositiveButton(android.R.string.ok, null);
            if (requireArguments().getBoolean("openSettings")) {
                builder.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in the system settings, where the
                        // permission can be granted by hand.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", requireContext().getPackageName(), null)));
                    }
                });
            }
            return builder.create();
        }
    }
}
