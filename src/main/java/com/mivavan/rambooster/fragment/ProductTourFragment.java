/*
 * Shows a swipeable introduction. onCreateView builds a fixed list of five pages, each holding
 * icon, title and message resource IDs, and hands it to AdapterViewPager for the ViewPager. It
 * then links a circle indicator to that pager. Tapping the start button clears the first-run flag
 * in Config and finishes the host activity. The page-change callbacks are registered but do
 * nothing.
 */
package com.mivavan.rambooster.fragment;

import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.rambooster.BaseFragmentSearch;
import com.mivavan.rambooster.util.Config;
import com.belrolia.ramboosterpro.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Show product tour
 */
public class ProductTourFragment extends BaseFragmentSearch implements
		OnPageChangeListener, View.OnClickListener {

	private Config mConf;
	private ViewPager pager;
	private CirclePageIndicator mIndicator;
	private PagerAdapter mAdapter;
	private ArrayList mListInfo; // Store data information

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept in a field because onClick needs it later to clear the first-run flag.
		mConf = Config.get(getActivity());

		View root = inflater.inflate(R.layout.fragment_product_tour, container,
				false);
		View btnStart = root.findViewById(R.id.start_now);
		btnStart.setOnClickListener(this);

		pager = (ViewPager) root.findViewById(R.id.pager);

		// Create a data info
		createDataInfo();

		// Create an adapter
		mAdapter = new AdapterViewPager(this, getActivity(), mListInfo);
		// mListInfo is filled by now, and the adapter keeps that list and reads its size in
		// getCount, so createDataInfo has to run before the adapter is made.
		pager.setAdapter(mAdapter);
		pager.setOnPageChangeListener(this);

		// Create an indicator
		mIndicator = (CirclePageIndicator) root.findViewById(R.id.indicator);
		mIndicator.setViewPager(pager);

		return root;
	}

	/**
	 * Insertion order is page order. Index 0 gets the first-page layout in AdapterViewPager, which
	 * sets a fixed intro icon rather than reading this entry's icon.
	 */
	private void createDataInfo() {
		mListInfo = new ArrayList();

		// default
		mListInfo.add(new InfoAdvertisting(this,
				R.drawable.ic_rambooster_intro, R.string.app_name,
				R.string.intro_slide1_desc));

		mListInfo.add(new InfoAdvertisting(this, R.drawable.intro_01,
				R.string.intro_slide2_title, R.string.intro_slide2_desc));

		mListInfo.add(new InfoAdvertisting(this, R.drawable.intro_02,
				R.string.intro_slide3_title, R.string.intro_slide3_desc));

		mListInfo.add(new InfoAdvertisting(this, R.drawable.intro_03,
				R.string.intro_slide4_title, R.string.intro_slide4_desc));

		// last slide
		mListInfo.add(new InfoAdvertisting(this, R.drawable.intro_04,
                R.string.intro_slide5_title, R.string.intro_slide5_desc));

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onClick(View v) {
		// The id check keeps clicks on other views from ending the tour.
		if (v.getId() == R.id.start_now) {
			// set first run = false
			mConf.setFirstRun(false);

			// Closes the host activity once the flag is saved, so the tour ends after a single
			// tap.
			getActivity().finish();
		}
	}
}
