// Stands in for androidx.core TypefaceCompat internals (restricted): CallbackRunnable type 6.
package fonts;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

public class TypefaceFactory {
    public static Impl impl;

    // Stands in for TypefaceCompat's platform implementation.
    public static class Impl {
        public Typeface createFromFonts(Context context, FontsContractCompat.FontInfo[] fonts, int style) {
            return null;
        }
    }
}
