/*
 * Keeps LinearSmoothScroller's timing but adds no movement of its own: once the target view is
 * found, the distance to make it visible is 0 on both axes.
 */
package carousel;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;

import com.google.android.material.carousel.CarouselLayoutManager;

/** Smooth scroller for the carousel: every delta is 0 and no scroll vector is given. */
public final class CarouselSmoothScroller extends LinearSmoothScroller {
	public final CarouselLayoutManager manager;

	public CarouselSmoothScroller(CarouselLayoutManager manager, Context context) {
		super(context);
		this.manager = manager;
	}

	/**
	 * Touching manager makes a null manager fail with NullPointerException, as in the other two
	 * overrides.
	 */
	@Override
	public int calculateDyToMakeVisible(View view, int snapPreference) {
		this.manager.getClass();
		return 0;
	}

	@Override
	public int calculateDxToMakeVisible(View view, int snapPreference) {
		this.manager.getClass();
		return 0;
	}

	@Override
	public PointF computeScrollVectorForPosition(int targetPosition) {
		this.manager.getClass();
		return null;
	}
}
