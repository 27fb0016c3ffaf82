// Stands in for library statics (okhttp TaskLogger, androidx.core TypefaceCompatUtil.mmap); not the app's ConfigSerializer.
package util;

import android.content.Context;
import android.net.Uri;

import java.nio.ByteBuffer;

public class ConfigSerializer {
    public static void logTask(Object task, Object queue, String message) {
    }

    public static String formatDuration(long nanos) {
        return "";
    }

    public static ByteBuffer mapFile(Context context, Uri uri) {
        return null;
    }
}
