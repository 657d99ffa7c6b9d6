// Stand-in for androidx.activity's ActivityResultContracts (an AAR that this build cannot use): the
// contracts the app registers.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityResultContracts {
    private ActivityResultContracts() {}

    public static final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {
        @Override
        public Intent createIntent(Context context, String[] input) {
            return new Intent().putExtra(EXTRA_PERMISSIONS, input);
        }

        @Override
        public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
            Map<String, Boolean> result = new LinkedHashMap<>();
            String[] permissions = intent == null ? null : intent.getStringArrayExtra(EXTRA_PERMISSIONS);
            int[] grants = intent == null ? null : intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS);
            if (permissions == null || grants == null) return result;
            for (int i = 0; i < permissions.length && i < grants.length; i++) {
                result.put(permissions[i], grants[i] == PackageManager.PERMISSION_GRANTED);
            }
            return result;
        }
    }
}
