package base;

import android.net.Uri;

import java.util.Locale;

/** Invite deep links. */
public final class InviteLinks {
    private InviteLinks() {
    }

    /**
     * The code of klyk://invite?code=… or examplevpn://invite?code=…, trimmed and upper-cased as a
     * typed one is; "" for a null uri, any other link or a missing code.
     */
    public static String inviteCode(Uri uri) {
        if (uri == null || !"invite".equals(uri.getHost())
            || !"klyk".equals(uri.getScheme()) && !"examplevpn".equals(uri.getScheme())) {
            return "";
        }
        String code = uri.getQueryParameter("code");
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
    }
}
