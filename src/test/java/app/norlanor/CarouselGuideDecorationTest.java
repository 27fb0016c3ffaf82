/*
 * Checks that CarouselGuideDecoration.onDrawOver issues one drawLine call per entry in its items
 * list. A Canvas subclass counts drawLine calls instead of drawing, and the RecyclerView gets only
 * a CarouselLayoutManager with no adapter.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import org.junit.Test;

import carousel.CarouselGuideDecoration;
import carousel.Guideline;

/** The carousel's guideline decoration draws one line for each guideline given to it. */
public class CarouselGuideDecorationTest extends AppTestBase {
    @Test
    public void drawsEachGuideline() {
        RecyclerView carousel = new RecyclerView(app);
        carousel.setLayoutManager(new CarouselLayoutManager());
        CarouselGuideDecoration decoration = new CarouselGuideDecoration();
        decoration.items.add(new Guideline());
        decoration.items.add(new Guideline());
        // A one-element array lets the anonymous Canvas change the count.
        int[] lines = {0};
        decoration.onDrawOver(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        }, carousel, new RecyclerView.State());
        assertEquals(2, lines[0]);
    }
}
