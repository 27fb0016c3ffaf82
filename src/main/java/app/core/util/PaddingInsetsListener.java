/*
 * Pads a view with a base padding fixed at construction plus the four values of insets.getInsets(143)
 * (system bars, IME and display cutout). Because the padding is recomputed from the base on every
 * call, it follows inset changes without adding up, and the method returns
 * WindowInsetsCompat.CONSUMED rather than the given insets.
 */
package app.core.util;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    public PaddingInsetsListener(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemInsets = insets.getInsets(143);
        view.setPadding(
            paddingLeft + systemInsets.left,
            paddingTop + systemInsets.top,
            paddingRight + systemInsets.right,
            paddingBottom + systemInsets.bottom
        );
        return WindowInsetsCompat.CONSUMED;
    }
}
