package com.mivavan.rambooster.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * A filterable list adapter over the caller's own list: items the caller adds to or removes from
 * that list show after notifyDataSetChanged. While a filter is applied the rows come from a
 * filtered copy; an empty filter returns to the caller's list.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter implements Filterable {

	private final ArrayList<T> mOriginal;
	private ArrayList<T> mObjects;
	private Filter mFilter;

	/**
	 * context is unused; objects is kept by reference, not copied.
	 */
	public ArrayAdapter(Context context, ArrayList<T> objects) {
		mOriginal = objects;
		mObjects = objects;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void add(T object) {
		mOriginal.add(object);
		// While filtered, the new item is also appended to the filtered copy, whether or not it
		// matches the filter.
		if (mObjects != mOriginal) {
			mObjects.add(object);
		}
		notifyDataSetChanged();
	}

	public void remove(T object) {
		// Removes the first equal element from each list.
		mOriginal.remove(object);
		if (mObjects != mOriginal) {
			mObjects.remove(object);
		}
		notifyDataSetChanged();
	}

	public void sort(Comparator<? super T> comparator) {
		// Sorts the caller's own list too, so the caller sees the new order.
		Collections.sort(mOriginal, comparator);
		if (mObjects != mOriginal) {
			Collections.sort(mObjects, comparator);
		}
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	/**
	 * Keeps the items whose text (toString) or one of its words starts with the query, ignoring
	 * case.
	 */
	private class ArrayFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			ArrayList<T> values;
			// Takes a copy under the lock, so the loop below does not walk the live list while it
			// changes.
			synchronized (mOriginal) {
				values = new ArrayList<T>(mOriginal);
			}
			if (prefix == null || prefix.length() == 0) {
				// A null value tells publishResults to go back to the caller's list rather than a
				// copy.
				results.values = null;
				results.count = values.size();
				return results;
			}
			String prefixString = prefix.toString().toLowerCase(Locale.getDefault());
			ArrayList<T> newValues = new ArrayList<T>();
			for (T value : values) {
				// Example: "Ram Booster" matches "boo" through its second word and "ram" through
				// the whole text; "ram boo" matches only the whole text.
				String valueText = String.valueOf(value).toLowerCase(Locale.getDefault());
				if (valueText.startsWith(prefixString)) {
					newValues.add(value);
				} else {
					// Splits on single spaces only; a word after a tab or punctuation is not
					// found.
					for (String word : valueText.split(" ")) {
						if (word.startsWith(prefixString)) {
							newValues.add(value);
							break;
						}
					}
				}
			}
			results.values = newValues;
			results.count = newValues.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The filtered copy replaces mObjects until an empty filter restores the caller's
			// list.
			mObjects = results.values == null ? mOriginal : (ArrayList<T>) results.values;
			notifyDataSetChanged();
		}
	}
}
