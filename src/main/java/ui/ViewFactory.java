/*
 * Static helpers that activities share to set the stored night mode and theme, install an
 * edge-to-edge root view that pads itself against window insets, and build labels, Material
 * buttons, icon buttons, rounded backgrounds and outlined input boxes. applyTheme runs before the
 * activity's super.onCreate and setContent after it. Colors are looked up from resource ids
 * through the given Context, and every dp size goes through dp(), which scales by display density
 * and rounds.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.core.util.PaddingInsetsListener;
import app.norlanor.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import settings.AppSettings;

/** Builds the app's views in code: theme, content with inset padding, texts, buttons, shapes. */
public final class ViewFactory {

    /** Must run before super.onCreate: the stored night mode ("theme") and the app theme. */
    public static void applyTheme(Activity activity) {
        // The stored "theme" string must hold an integer, which AppCompat takes as a night-mode
        // constant; any other text makes Integer.parseInt throw NumberFormatException.
        AppCompatDelegate.setDefaultNightMode(Integer.parseInt(new AppSettings(activity).getString("theme")));
        // The theme is set after the night mode so that the app theme is resolved under that mode.
        activity.setTheme(R.style.Theme_Klyk);
    }

    /** Shows the root view edge to edge, padded clear of system bars, keyboard and cutout. */
    public static void setContent(Activity activity, View view) {
        // With the decor no longer fitting system windows, the content is drawn behind the bars,
        // so the listener below must supply the padding.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.setContentView(view);
        // The view's padding as set before any insets arrive is passed to the listener as its
        // base.
        ViewCompat.setOnApplyWindowInsetsListener(view, new PaddingInsetsListener(
                view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()));
    }

    /**
     * TextView.setTextSize(float) reads the size in scaled pixels; colorRes is a color resource
     * id, not a color value.
     */
    public static TextView label(Context context, String text, int sp, int colorRes, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(context.getColor(colorRes));
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /** A filled button when primary, an outlined one otherwise. */
    public static MaterialButton createButton(Context context, String text, boolean primary) {
        // The outlined look comes from the theme attribute passed as defStyleAttr; the filled
        // button uses the default style.
        MaterialButton button = primary ? new MaterialButton(context)
                : new MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setAllCaps(false);
        return button;
    }

    /**
     * The radius is given in dp and converted by dp(), so 12 at density 2.0 becomes 24 px.
     */
    public static Drawable roundedBackground(Context context, int colorRes, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(context.getColor(colorRes));
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    public static View createIconButton(Context context, int drawableRes, String description) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawableRes);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setContentDescription(description);
        // Resolving with resolveRefs set to true makes resourceId point at the theme's borderless
        // ripple drawable.
        TypedValue ripple = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        view.setBackgroundResource(ripple.resourceId);
        // Without this, an ImageView does not respond to clicks or show the ripple's pressed
        // state.
        view.setClickable(true);
        return view;
    }

    public static void styleInput(Context context, TextInputLayout layout) {
        float radius = dp(context, 12);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        layout.setBoxCornerRadii(radius, radius, radius, radius);
        layout.setBoxStrokeColor(context.getColor(R.color.accentDeep));
        layout.setHintTextColor(ColorStateList.valueOf(context.getColor(R.color.inkMuted)));
    }

    /**
     * Density times value, rounded to the nearest pixel: 3 dp at density 1.5 gives 4.5, which
     * rounds to 5.
     */
    public static int dp(Context context, int value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }
}
