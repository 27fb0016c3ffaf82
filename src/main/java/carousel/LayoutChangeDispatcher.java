/*
 * Lets one listener class serve three kinds of view by branching on kind and casting target to
 * match. Kind 0 posts a CallbackRunnable for a carousel manager when its bounds move, kind 1
 * forwards every coordinate to MultiBannerControlsContainer.b, and any other kind calls
 * updateButtonLayout on a MainActivity when the width changes.
 */
package carousel;

import android.view.View;

import app.norlanor.MainActivity;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.monetization.ads.nativeads.view.pager.MultiBannerControlsContainer;

import app.tasks.CallbackRunnable;

// Layout-change listener shared by several views; 'kind' selects the handler for 'target'.
public final class LayoutChangeDispatcher implements View.OnLayoutChangeListener {

	public final int kind;
	public final Object target;

	public LayoutChangeDispatcher(int kind, Object target) {
		super();
		this.kind = kind;
		this.target = target;
	}


	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom) {
		Object t = this.target;
		switch (kind) {
		case KIND_CAROUSEL_LAYOUT:
			CarouselLayoutManager manager = (CarouselLayoutManager) t;
			// Any edge moving triggers it, and an unchanged layout posts nothing; view.post runs
			// the runnable later from the view's message queue, not inside this callback.
			if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
				view.post(new CallbackRunnable(18, manager));
			}
			break;
		case KIND_BANNER_CONTAINER_LAYOUT:
			MultiBannerControlsContainer.b((MultiBannerControlsContainer) t, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
			break;
		default:
			MainActivity activity = (MainActivity) t;
			// Only width counts: right 300, left 0 against old 280 and 0 differ, so it runs; a
			// pure move or a height change does not.
			if (right - left != oldRight - oldLeft) {
				activity.updateButtonLayout();
			} else {
				activity.getClass();
			}
			break;
		}
	}

	private static final int KIND_CAROUSEL_LAYOUT = 0;
	private static final int KIND_BANNER_CONTAINER_LAYOUT = 1;

}
