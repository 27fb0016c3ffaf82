/*
 * Overlays guide lines on a RecyclerView whose layout manager must be a CarouselLayoutManager,
 * drawing after the items so the lines sit on top. For each entry in items it takes the line's
 * ends from the manager's size and padding, choosing the padding side through a CarouselHost
 * rebuilt from the current orientation. The lines stay fixed at the top or left edge, so every
 * entry draws the same segment.
 */
package carousel;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.List;

// Draws one line per guideline over the carousel, along its main axis.
public final class CarouselGuideDecoration extends RecyclerView.ItemDecoration {
    /**
     * Shared by every line; its width and color are reset on each draw.
     */
    public final Paint linePaint;
    public final List items;

    public CarouselGuideDecoration() {
        super();
        this.linePaint = new Paint();
        // Starts empty; each guideline added to this list is drawn.
        this.items = new ArrayList<Guideline>();
        // Starting width only; onDrawOver replaces it with the dimension resource before anything
        // is drawn.
        this.linePaint.setStrokeWidth(5);
        this.linePaint.setColor(-65281);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        this.linePaint.setStrokeWidth(parent.getResources().getDimension(com.google.android.material.R.dimen.m3_carousel_debug_keyline_width));
        // A null entry fails on getClass with NullPointerException; the entry's own fields do not
        // affect the line.
        for(Guideline guideline : (List<Guideline>) this.items) {
            guideline.getClass();
            // A blend ratio of 0 returns the first color, so every line gets the color set in the
            // constructor.
            this.linePaint.setColor(ColorUtils.blendARGB(-65281, -16776961, 0.0f));
            // When isHorizontal() holds, the line runs vertically at x=0. Otherwise it runs horizontally at
            // y=0.
            if(((CarouselLayoutManager)parent.getLayoutManager()).isHorizontal()) {
                float startYPrimary;
                // host(parent) gives mode 1 whenever the manager is horizontal, so only the
                // default arms run here: with height 400 and padding 16 top, 24 bottom, the line
                // spans y=16 to y=376.
                switch(host(parent).mode) {
                    case 0: {
                        startYPrimary = 0f;
                        break;
                    }
                    default: {
                        RecyclerView.LayoutManager layoutManager = host(parent).layoutManager;
                        startYPrimary = (float)layoutManager.getPaddingTop();
                    }
                }

                float endYPrimary;
                switch(host(parent).mode) {
                    case 0: {
                        int height = host(parent).layoutManager.getHeight();
                        endYPrimary = (float)height;
                        break;
                    }
                    default: {
                        RecyclerView.LayoutManager layoutManager = host(parent).layoutManager;
                        endYPrimary = (float)(layoutManager.getHeight() - layoutManager.getPaddingBottom());
                    }
                }

                canvas.drawLine(0f, startYPrimary, 0f, endYPrimary, this.linePaint);
            }
            else {
                float startXPrimary;
                // The manager is vertical here, so host gives mode 0 and the case 0 arms run:
                // width 320 with padding 8 on each side spans x=8 to x=312.
                switch(host(parent).mode) {
                    case 0: {
                        startXPrimary = (float)host(parent).layoutManager.getPaddingLeft();
                        break;
                    }
                    default: {
                        startXPrimary = 0f;
                    }
                }

                float endXPrimary;
                switch(host(parent).mode) {
                    case 0: {
                        RecyclerView.LayoutManager layoutManager = host(parent).layoutManager;
                        endXPrimary = (float)(layoutManager.getWidth() - layoutManager.getPaddingRight());
                        break;
                    }
                    default: {
                        endXPrimary = (float)host(parent).layoutManager.getWidth();
                    }
                }

                canvas.drawLine(startXPrimary, 0f, endXPrimary, 0f, this.linePaint);
            }
        }
    }

    // The manager's orientation helper (private there), rebuilt from its public orientation.
    private static CarouselHost host(RecyclerView parent) {
        CarouselLayoutManager manager = (CarouselLayoutManager) parent.getLayoutManager();
        return new CarouselHost(manager, manager.isHorizontal() ? 1 : 0);
    }
}
