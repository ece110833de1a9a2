// Stand-in for rebus permission-utils, which no registry here serves: the members this app calls.
// It asks through ActivityCompat and sorts the answer that the activity hands to handleResult.
package rebus.permissionutils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionManager {
    private static final int REQUEST_CODE = 4321;
    private static Builder pending;

    public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Builder builder = pending;
        if (builder == null || requestCode != REQUEST_CODE) {
            return;
        }
        pending = null;
        ArrayList<PermissionEnum> granted = new ArrayList<>();
        ArrayList<PermissionEnum> denied = new ArrayList<>();
        ArrayList<PermissionEnum> deniedForever = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            for (PermissionEnum permission : builder.permissions) {
                if (!permission.toString().equals(permissions[i])) {
                    continue;
                }
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permission);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    denied.add(permission);
                } else {
                    deniedForever.add(permission);
                }
            }
        }
        if (!denied.isEmpty() && builder.askAgain && builder.askAgainCallback != null) {
            builder.askAgainCallback.showRequestPermission(askAgain -> {
                if (askAgain) {
                    builder.ask(activity);
                } else {
                    builder.report(granted, denied, deniedForever);
                }
            });
        } else {
            builder.report(granted, denied, deniedForever);
        }
    }

    public static class Builder {
        private final ArrayList<PermissionEnum> permissions = new ArrayList<>();
        private boolean askAgain;
        private AskAgainCallback askAgainCallback;
        private FullCallback callback;

        public Builder permission(PermissionEnum... permissions) {
            java.util.Collections.addAll(this.permissions, permissions);
            return this;
        }

        public Builder askAgain(boolean askAgain) {
            this.askAgain = askAgain;
            return this;
        }

        public Builder askAgainCallback(AskAgainCallback askAgainCallback) {
            this.askAgainCallback = askAgainCallback;
            return this;
        }

        public Builder callback(FullCallback callback) {
            this.callback = callback;
            return this;
        }

        public void ask(Activity activity) {
            ArrayList<String> missing = new ArrayList<>();
            for (PermissionEnum permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission.toString()) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission.toString());
                }
            }
            if (missing.isEmpty()) {
                report(new ArrayList<>(permissions), new ArrayList<>(), new ArrayList<>());
            } else {
                pending = this;
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            }
        }

        private void report(ArrayList<PermissionEnum> granted, ArrayList<PermissionEnum> denied,
                            ArrayList<PermissionEnum> deniedForever) {
            if (callback != null) {
                callback.result(granted, denied, deniedForever, new ArrayList<>(permissions));
            }
        }
    }
}
