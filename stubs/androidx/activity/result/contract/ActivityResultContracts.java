// Stand-in for androidx.activity's ActivityResultContracts (an AAR that this build cannot use): the
// contracts the app registers.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.PickVisualMediaRequest;

import java.util.ArrayList;
import java.util.List;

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

    /** Starts the given intent; the result code and data (ActivityResult, under its short name c.a_2). */
    public static final class StartActivityForResult extends ActivityResultContract<Intent, c.a_2> {
        @Override
        public Intent createIntent(Context context, Intent input) {
            return input;
        }

        @Override
        public c.a_2 parseResult(int resultCode, Intent intent) {
            return new c.a_2(resultCode, intent);
        }
    }

    /** Multi-file document picker: ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE; the picked Uris. */
    public static class OpenMultipleDocuments extends ActivityResultContract<String[], List<Uri>> {
        @Override
        public Intent createIntent(Context context, String[] input) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .putExtra(Intent.EXTRA_MIME_TYPES, input)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    .setType("*/*");
        }

        @Override
        public List<Uri> parseResult(int resultCode, Intent intent) {
            return urisOf(resultCode, intent);
        }
    }

    /** Photo and video picker; only the media type constants the app names. */
    public static class PickVisualMedia {
        public interface VisualMediaType {}

        public static final VisualMediaType ImageAndVideo = new VisualMediaType() {};
    }

    /** Multi-item photo and video picker: the picked Uris. */
    public static class PickMultipleVisualMedia extends ActivityResultContract<PickVisualMediaRequest, List<Uri>> {
        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"})
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    .setType("*/*");
        }

        @Override
        public List<Uri> parseResult(int resultCode, Intent intent) {
            return urisOf(resultCode, intent);
        }
    }

    static List<Uri> urisOf(int resultCode, Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (resultCode != android.app.Activity.RESULT_OK || intent == null) return uris;
        if (intent.getData() != null) uris.add(intent.getData());
        if (intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                Uri uri = intent.getClipData().getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        }
        return uris;
    }
}
