// Stands in for androidx.emoji2 FontRequestEmojiCompatConfig.FontRequestMetadataLoader (package-private): CallbackRunnable type 6.
package androidx.emoji2.text;

import android.content.Context;

import androidx.core.provider.FontsContractCompat;

public class o_2 {
    public Context a;
    public final Object d = new Object();
    public Callback h;

    public void b() {
    }

    public FontsContractCompat.FontInfo c() {
        return null;
    }

    // Stands in for EmojiCompat.MetadataRepoLoaderCallback, taking the stand-in repo.
    public static class Callback {
        public void onLoaded(com.google.firebase.messaging.u_2 repo) {
        }

        public void onFailed(Throwable error) {
        }
    }
}
