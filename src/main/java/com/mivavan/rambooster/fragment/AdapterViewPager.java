package com.mivavan.rambooster.fragment;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

/**
 * An adapter for manage pages
 */
class AdapterViewPager extends PagerAdapter {
    final ProductTourFragment fragment;

	// Info object
    private ArrayList mListIInfo;

    // Important object
    private LayoutInflater mInflater;
    private Context ctx;
    
    /**
     * Constructor of {@link AdapterViewPager} object
     * @param fragment is the fragment owning the paging
     * @param ctx
     * @param listInfo contains list data information
     */
    public AdapterViewPager(ProductTourFragment fragment, Context ctx, ArrayList listInfo) {
        this.fragment = fragment;
		this.mListIInfo = listInfo;
        this.ctx = ctx;
        this.mInflater = LayoutInflater.from(ctx);
       
    }

    /**
     * This uses the older View-based overload. It casts the container to ViewPager, so it only
     * works when hosted by one.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {

        ViewPager pager = (ViewPager) container;

        View v = (View) object;
        pager.removeView(v);
    }

    @Override
    public int getCount() {

        // The list is never copied, so later changes to the fragment's list change the count. A
        // null list throws here.
        return mListIInfo.size();
    }

    @Override
    public int getItemPosition(Object object) {

        // Returning POSITION_NONE makes the pager drop and rebuild every page on a data change,
        // instead of reusing views.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	// This cast assumes every list element is an InfoAdvertisting. Any other type throws
    	// ClassCastException.
    	InfoAdvertisting info = (InfoAdvertisting) mListIInfo.get(position);
    	
    	View v = null;
        
    	// Page 0 uses a separate layout and always shows the intro drawable, whatever its info
    	// holds.
    	if (position == 0) {
    		// first page
    		v = mInflater.inflate(R.layout.item_product_tour_first_page, null);
    		// Set some views
        	ImageView ic = (ImageView) v.findViewById(R.id.icon_adver);
        	ic.setImageResource(R.drawable.ic_rambooster_intro);
		} else {
			// remember to use v, not root view, otherwise, all view will display the same info
			v = mInflater.inflate(R.layout.item_product_tour, null);
        	ImageView ic = (ImageView) v.findViewById(R.id.icon_adver);
        	ic.setImageResource(info.iconId);
		}

        	// Both layouts must contain title and messager views, or these lookups return null and
        	// setText throws.
        	TextView title = (TextView) v.findViewById(R.id.title);
        	title.setText(info.title_id);
        	TextView messager = (TextView) v.findViewById(R.id.messager);
        	messager.setText(info.messager_id);
                                
       
        ViewPager pager = (ViewPager) container;
        pager.addView(v);
                
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // Each page's key object is its view, as returned by instantiateItem, so plain reference
        // equality matches them.
        return view == object;
    }
}
