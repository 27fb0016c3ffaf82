package carousel;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import color.ColorBlend;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Draws one line per guideline over the carousel, along its main axis.
public final class CarouselGuideDecoration extends RecyclerView.ItemDecoration {
    public final Paint linePaint;
    public final List items;

    public CarouselGuideDecoration() {
        super();
        this.linePaint = new Paint();
        // Wrapped unmodifiable, so guidelines cannot be added through this field.
        this.items = Collections.unmodifiableList(new ArrayList<Guideline>());
        // Both values are provisional. The stroke width is replaced from a dimension resource on
        // every draw, and the color is reset for each guideline.
        this.linePaint.setStrokeWidth(5);
        this.linePaint.setColor(-65281);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        this.linePaint.setStrokeWidth(parent.getResources().getDimension(2131099903));
        for(Guideline guideline : (List<Guideline>) this.items) {
            guideline.getClass();
            this.linePaint.setColor(ColorBlend.blend(-65281, 0.0f, -16776961));
            // When l() holds, the line runs vertically at x=0. Otherwise it runs horizontally at
            // y=0.
            if(((CarouselLayoutManager)parent.getLayoutManager()).l()) {
                float startYPrimary;
                // Mode 0 spans the full height. Other modes span the padded area. For example,
                // with height 600, paddingTop 20 and paddingBottom 30, the line runs from 20 to
                // 570.
                switch(((CarouselLayoutManager)parent.getLayoutManager()).f.mode) {
                    case 0: {
                        startYPrimary = 0f;
                        break;
                    }
                    default: {
                        RecyclerView.LayoutManager layoutManager = ((CarouselLayoutManager)parent.getLayoutManager()).f.layoutManager;
                        startYPrimary = (float)layoutManager.getPaddingTop();
                    }
                }

                float endYPrimary;
                switch(((CarouselLayoutManager)parent.getLayoutManager()).f.mode) {
                    case 0: {
                        int height = ((CarouselLayoutManager)parent.getLayoutManager()).f.layoutManager.getHeight();
                        endYPrimary = (float)height;
                        break;
                    }
                    default: {
                        RecyclerView.LayoutManager layoutManager = ((CarouselLayoutManager)parent.getLayoutManager()).f.layoutManager;
                        endYPrimary = (float)(layoutManager.getHeight() - layoutManager.getPaddingBottom());
                    }
                }

                // The cross-axis coordinate is fixed at 0 in canvas coordinates, whatever the
                // guideline.
                canvas.drawLine(0f, startYPrimary, 0f, endYPrimary, this.linePaint);
            }
            else {
                // This mirrors the vertical case with the modes swapped. Here mode 0 is the padded
                // span and other modes take the full width. For example, width 400 with 16 padding
                // on each side gives 16 to 384.
                float startXPrimary;
                switch(((CarouselLayoutManager)parent.getLayoutManager()).f.mode) {
                    case 0: {
                        startXPrimary = (float)((CarouselLayoutManager)parent.getLayoutManager()).f.layoutManager.getPaddingLeft();
                        break;
                    }
                    default: {
                        startXPrimary = 0f;
                    }
                }

                float endXPrimary;
                switch(((CarouselLayoutManager)parent.getLayoutManager()).f.mode) {
                    case 0: {
                        RecyclerView.LayoutManager layoutManager = ((CarouselLayoutManager)parent.getLayoutManager()).f.layoutManager;
                        endXPrimary = (float)(layoutManager.getWidth() - layoutManager.getPaddingRight());
                        break;
                    }
                    default: {
                        endXPrimary = (float)((CarouselLayoutManager)parent.getLayoutManager()).f.layoutManager.getWidth();
                    }
                }

                canvas.drawLine(startXPrimary, 0f, endXPrimary, 0f, this.linePaint);
            }
        }
    }
}
