/*
 * Runs runtime permission requests built through a fluent builder. request() checks each
 * permission and reports at once when all are held. Otherwise it files the request under its code
 * and either asks the system directly or first hands a Rationale to the caller's callback. The
 * activity must forward its permission result to onRequestPermissionsResult, which takes the filed
 * request back out by code and reports whether every result was a grant. The pending map is
 * static, so each outstanding request needs its own code to keep results apart.
 */
package com.dravario.powerkeyboard.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/** Asks for the image permissions of the running SDK and reports whether they were granted. */
public class ImagePickerHelper {
    /**
     * Keyed by request code; putting a second request under a code that is already waiting
     * replaces the first.
     */
    private static final Map<Integer, PermissionRequest> pending = new HashMap<>();

    public interface RationaleCallback {
        void onRationale(PermissionRequest.Rationale rationale);
    }

    public interface ResultCallback {
        void onResult(boolean granted);
    }

    public static class PermissionRequest {
        int requestCode;
        /**
         * Starts empty, so a request with no permissions set counts as granted and reports true
         * without asking.
         */
        String[] permissions = new String[0];
        boolean showRationale;
        RationaleCallback rationaleCallback;
        ResultCallback resultCallback;

        /** Handed to the rationale callback: the user either goes on to the request or not. */
        public interface Rationale {
            void proceed();

            void cancel();
        }

        public PermissionRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public PermissionRequest setPermissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public PermissionRequest setShowRationale(boolean showRationale) {
            this.showRationale = showRationale;
            return this;
        }

        public PermissionRequest onRationale(RationaleCallback callback) {
            this.rationaleCallback = callback;
            return this;
        }

        public PermissionRequest onResult(ResultCallback callback) {
            this.resultCallback = callback;
            return this;
        }

        public void request(final Activity activity) {
            // granted stays true only if every listed permission is held, and rationale turns true
            // if any missing one wants an explanation. For example, one held permission and one
            // refused before give false and true.
            boolean granted = true;
            boolean rationale = false;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                }
            }
            if (granted) {
                resultCallback.onResult(true);
                return;
            }
            // Filed before anything is asked, so the system's result, or a later proceed from the
            // rationale, routes back to this object.
            pending.put(requestCode, this);
            // Without the flag, a rationale reason or a callback, the system dialog is asked for
            // straight away.
            if (showRationale && rationale && rationaleCallback != null) {
                rationaleCallback.onRationale(new Rationale() {
                    @Override
                    public void proceed() {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }

                    @Override
                    public void cancel() {
                        // Cancelling never reaches the system, so the entry is removed here and
                        // the caller is told no.
                        pending.remove(requestCode);
                        resultCallback.onResult(false);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }
    }

    public static PermissionRequest builder() {
        return new PermissionRequest();
    }

    public static String[] getImagePermissions() {
        // From API 33 images need READ_MEDIA_IMAGES; older releases use READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static void showRationaleDialog(Activity activity, final PermissionRequest.Rationale rationale) {
        // Not cancelable, so it closes only through one of its buttons, each of which calls
        // proceed or cancel.
        new AlertDialog.Builder(activity)
                .setTitle("Permission needed")
                .setMessage("Allow access to your photos to put one behind the keyboard.")
                .setPositiveButton("Allow", (dialog, which) -> rationale.proceed())
                .setNegativeButton("Not now", (dialog, which) -> rationale.cancel())
                .setCancelable(false)
                .show();
    }

    public static void showPermissionDeniedDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Permission denied")
                .setMessage("Photo access was refused. You can allow it in the app's settings.")
                .setPositiveButton("OK", null)
                .show();
    }

    /** Hands a permission result to the request that asked under this code. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request = pending.remove(requestCode);
        if (request == null) {
            return;
        }
        // An empty result array, which the system may send when a request is interrupted, counts
        // as refused; otherwise every entry must be a grant.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        request.resultCallback.onResult(granted);
    }
}
