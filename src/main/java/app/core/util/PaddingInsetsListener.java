/*
 * Pads a view with a base padding fixed at construction plus the four values of insets.a.f(143).
 * Because the padding is recomputed from the base on every call, it follows inset changes without
 * adding up, and the method returns the constant z0_2.b rather than the given insets.
 */
package app.core.util;

import H.s_2;
import H.z0_2;

import android.view.View;

import z.c_2;

public final class PaddingInsetsListener implements s_2 {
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
    public final z0_2 f(View view, z0_2 insets) {
        c_2 systemInsets = insets.a.f(143);
        view.setPadding(
            paddingLeft + systemInsets.a,
            paddingTop + systemInsets.b_2,
            paddingRight + systemInsets.c,
            paddingBottom + systemInsets.d
        );
        return z0_2.b;
    }
}
