package base;

import android.net.Uri;

/** Invite deep links. */
public final class RangeUtils {
    private RangeUtils() {
    }

    /**
     * The trimmed code of klyk://invite?code=… or examplevpn://invite?code=…; "" for a null uri, any
     * other link or a missing code.
     */
    public static String inviteCode(Uri uri) {
        if (uri == null || !"invite".equals(uri.getHost())
            || !"klyk".equals(uri.getScheme()) && !"examplevpn".equals(uri.getScheme())) {
            return "";
        }
        String code = uri.getQueryParameter("code");
        return code == null ? "" : code.trim();
    }
}
