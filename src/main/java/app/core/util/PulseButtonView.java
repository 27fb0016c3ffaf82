/*
 * Wraps a round power button in a FrameLayout and draws a ring around it, plus a rotating arc
 * while spinning or a slowly pulsing second ring while selected. Callers set the selected,
 * spinning and visible flags; onDraw then schedules another frame only while the view is actually
 * on screen and system animators are enabled, and otherwise draws a still frame.
 */
package app.core.util;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.norlanor.MainActivity;
import app.norlanor.R;

import com.google.android.material.button.MaterialButton;

import androidx.core.graphics.ColorUtils;

import listeners.ActionClickListener;
import ui.ViewFactory;

public final class PulseButtonView extends FrameLayout {
    public final MaterialButton button;
    public boolean selected;
    public boolean spinning;
    public boolean visible;

    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PulseButtonView(MainActivity activity, MainScreenAction clickAction) {
        super(activity);
        // FrameLayout skips onDraw by default; this enables the ring drawing.
        setWillNotDraw(false);
        button = ViewFactory.createButton(activity, "ВЫКЛ", true);
        button.setId(View.generateViewId());
        button.setTextSize(17f);
        button.setIconResource(R.drawable.ic_custom_power_button);
        // The icon grows with the font scale so it stays in proportion to the label.
        button.setIconSize(Math.round(ViewFactory.dp(activity, 36) * getResources().getConfiguration().fontScale));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setIconPadding(0);
        button.setElevation(0f);
        button.setStateListAnimator(null);
        // A radius far beyond the 160 dp size makes the button fully round.
        button.setCornerRadius(ViewFactory.dp(activity, 1_000));
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setOnClickListener(new ActionClickListener(6, clickAction));
        addView(button, new LayoutParams(
                ViewFactory.dp(activity, 160), ViewFactory.dp(activity, 160), Gravity.CENTER));
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        var centerX = getWidth() / 2f;
        var centerY = getHeight() / 2f;
        // Inset 4 dp from the smaller half-size so the strokes are not clipped at the edge.
        var ringRadius = Math.min(centerX, centerY) - ViewFactory.dp(getContext(), 4);
        var accent = getContext().getColor(R.color.splash_toolbar);
        var paint = ringPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ViewFactory.dp(getContext(), 2));
        paint.setColor(ColorUtils.setAlphaComponent(accent, selected ? 82 : 36));
        canvas.drawCircle(centerX, centerY, ringRadius, paint);
        var animate = visible && isShown() && getWindowVisibility() == VISIBLE
                && ValueAnimator.areAnimatorsEnabled();
        var seconds = animate ? SystemClock.uptimeMillis() / 1_000.0 : 0;
        if (spinning) {
            paint.setColor(accent);
            paint.setStrokeWidth(ViewFactory.dp(getContext(), 3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            // One turn every 1.6 s: at 0.8 s the arc starts at 180 degrees; without animation it
            // stays fixed at the top, -90 degrees, with an 86.4-degree sweep.
            var progress = animate ? (float) (seconds % 1.6 / 1.6 * 360.0) : -90f;
            canvas.drawArc(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius,
                    progress, 86.4f, false, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
        } else if (selected) {
            paint.setColor(ColorUtils.setAlphaComponent(accent, 77));
            // Scale swings between 1.0 and 1.035 over 3 s: at 0.75 s the sine is 1, giving 1 + 2 ×
            // 0.035 / 2 = 1.035.
            var pulse = animate ? 1f + (float) ((Math.sin(seconds * Math.PI * 2 / 3) + 1) * 0.035 / 2) : 1f;
            canvas.drawCircle(centerX, centerY, ringRadius * pulse, paint);
        }
        // Requests another frame only when something is moving, so a static ring costs no redraws.
        if (animate && (spinning || selected)) postInvalidateOnAnimation();
    }
}
