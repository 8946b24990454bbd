package com.mivavan.about.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page change where the leaving page fades and shrinks behind the page sliding in over it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		// Off-screen pages only get alpha; their translation and scale keep their last values.
		if (position < -1) {
			// page is off-screen to the left
			view.setAlpha(0);
		} else if (position <= 0) {
			// the page moving out to the left, or the current page: the default slide
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
		} else if (position <= 1) {
			// the page on the right: fade out and counter the slide, shrinking with distance
			view.setAlpha(1 - position);
			// Offsets the pager's own slide, so this page stays in place while the left page
			// covers it.
			view.setTranslationX(pageWidth * -position);
			// Example: position 0.5 gives 0.75 + 0.25 * 0.5 = 0.875; position 1 gives 0.75.
			float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
		} else {
			// page is off-screen to the right
			view.setAlpha(0);
		}
	}
}
