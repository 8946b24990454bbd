package com.mivavan.rambooster;

import android.os.Bundle;

import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.fragment.ProductTourFragment;

/**
 * The first-run guide: hosts the product tour, whose "start now" ends it.
 */
public class GuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_wrapper);
		// On recreation the fragment manager restores the tour; adding it again would stack a
		// second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, new ProductTourFragment()).commit();
		}
	}
}
