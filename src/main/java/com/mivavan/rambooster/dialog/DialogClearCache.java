/*
 * Shows a title-less dialog that confirms clearing cache, with a fixed title, the total size of
 * the given entries and either their count or, for a single entry, its name. create copies the
 * entries and stores the callback, and show posts create-then-show to a Handler. onCreateView
 * binds the views and calls calculateSize before wiring the list adapter, Cancel, OK (run the
 * callback if present, then close) and the indicator. The indicator shows or hides the list
 * through onClick.
 */
package com.mivavan.rambooster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.mivavan.rambooster.storage.FileEntry;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

public class DialogClearCache extends BaseDialogFragment implements View.OnClickListener {

	private ListView listView;
	private TextView title;
	private ImageView indicator;
	private TextView size_info;
	private View layout_list_app;
	private TextView number_list;
	private AdapterListApp adapterListApp;
	/**
	 * Filled by addAll in create and shared with the adapter, so the totals and the list rows use
	 * the same entries.
	 */
	private final ArrayList<FileEntry> mListFile = new ArrayList<FileEntry>();
	private Callback callback;

	/**
	 * With an empty list it returns at once, so the size and count views keep whatever text the
	 * layout gives them, and the indicator stays visible.
	 */
	private void calculateSize() {
		if (mListFile == null || mListFile.size() == 0) {
			return;
		}
		long s = 0;
		for (FileEntry item : mListFile) {
			s += item.size;
		}
		size_info.setText(Formatter.formatFileSize(getActivity(), s));
		// The count text depends on the number of entries. With 3 entries, clear_cache_apps_clear
		// is formatted with 3. With 1 entry, clear_cache_app_clear is formatted with that entry's
		// name, and the indicator is hidden, so the list cannot be opened.
		if (mListFile.size() > 1) {
		    number_list.setText(getString(R.string.clear_cache_apps_clear, mListFile.size()));
		} else {
            number_list.setText(getString(R.string.clear_cache_app_clear, mListFile.get(0).name));
            indicator.setVisibility(View.GONE);
		}
	}

	public static DialogClearCache create(ArrayList<FileEntry> listFile,
										   Callback callback) {
		DialogClearCache dialogFragment = new DialogClearCache();
		dialogFragment.mListFile.addAll(listFile);
		dialogFragment.callback = callback;
		return dialogFragment;
	}

	public static void show(final FragmentManager fm,
			final ArrayList<FileEntry> data,
			final Callback callback) {
		// The no-argument Handler uses the calling thread's Looper, so show needs a thread with
		// one. The dialog appears on a later pass of that loop.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				DialogClearCache.create(data, callback).show(fm, DialogClearCache.class
						.getSimpleName());
			}
		}

		);
	}

	@Override
	public void onClick(View v) {
		// Only the indicator id is handled. Each click switches the list section between VISIBLE
		// and GONE.
		switch (v.getId()) {
			case R.id.indicator:
				if (layout_list_app.getVisibility() == View.VISIBLE) {
					layout_list_app.setVisibility(View.GONE);
				} else {
					layout_list_app.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// The no-title feature must be requested before the dialog gets content, so it is done
		// right after the base class builds it.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_list_file_clean, null);
		listView = (ListView) v.findViewById(R.id.list);
		title = (TextView) v.findViewById(R.id.title);
		title.setText(R.string.clear_cache);
		indicator = (ImageView) v.findViewById(R.id.indicator);
		size_info = (TextView) v.findViewById(R.id.info_free);
		number_list = (TextView) v.findViewById(R.id.number_list);
		// calculateSize may hide the indicator, so indicator must already be looked up when it
		// runs, as it is here.
		calculateSize();
		layout_list_app = v.findViewById(R.id.layout_list_app);
		adapterListApp = new AdapterListApp(getActivity(), mListFile);
		listView.setAdapter(adapterListApp);
		// When the list has no entries, the list view shows the empty view instead.
		listView.setEmptyView(v.findViewById(R.id.empty));
		v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If a callback is set it runs first, and the dialog is dismissed either way.
				if (callback != null) {
					callback.runCallback();
				}
				dismiss();
			}
		});
		indicator.setOnClickListener(this);
		return v;
	}

	/**
	 * Resource id 0 is passed to ArrayAdapter because getView inflates item_info_app itself.
	 */
	class AdapterListApp extends ArrayAdapter<FileEntry> {
		private Context mContext;
		protected LayoutInflater mInflater;

		public AdapterListApp(Context context, ArrayList<FileEntry> objects) {
			super(context, 0, objects);
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item;
			// A new row caches its two TextViews in its tag, and a recycled row takes them back
			// from the tag instead of searching again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_info_app, parent,
						false);
				item = new Item();
				item.mName = (TextView) convertView.findViewById(R.id.app_name);
				item.mSize = (TextView) convertView.findViewById(R.id.app_size);
				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}

			final FileEntry pkg = getItem(position);
			final long s = pkg.size;
			// The size is always shown, even when it is 0 bytes. Because this adapter never hides
			// the size view, recycled rows need no visibility reset.
			item.mSize.setText(Formatter.formatFileSize(mContext, s));
			item.mName.setText(pkg.name);
			return convertView;
		}

		class Item {
			public TextView mName;
			public TextView mSize;
		}
	}
}
