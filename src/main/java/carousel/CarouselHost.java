package carousel;

import com.google.android.material.carousel.CarouselLayoutManager;

/**
 * Mode-dependent helper for CarouselLayoutManager.
 * Mode 0 has an extent of 0; other modes use the manager's width when its layout is right-to-left.
 */
public final class CarouselHost {

	public final int modeTag;
	public CarouselLayoutManager layoutManager;

	public CarouselHost(CarouselLayoutManager layoutManager, int mode) {
		// modeTag is 0 when mode is 1, and 1 for any other mode. mode itself is stored separately.
		this(mode == 1 ? 0 : 1);
		this.mode = mode;
		this.layoutManager = layoutManager;
	}

	/**
	 * Leaves mode 0 and layoutManager null, so getExtent returns 0 without touching the manager.
	 */
	public CarouselHost(int modeTag) {
		super();
		this.modeTag = modeTag;
	}


	public int getExtent() {
		switch(this.mode) {
			case 0: {
				return 0;
			}
			default: {
				CarouselLayoutManager manager = this.layoutManager;
				return manager.getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL ? manager.getWidth() : 0;
			}
		}
	}

	public int mode;

}
