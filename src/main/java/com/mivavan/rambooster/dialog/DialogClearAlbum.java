/*
 * Shows a title-less confirmation dialog for a caller-titled set of file entries, with their total
 * size, their count and a list that can be expanded. create copies the entries into the fragment
 * and stores the callback and title, and show posts create-then-show to a Handler. onCreateView
 * binds the views, fills in the totals through calculateSize, and puts an adapter over the same
 * entry list. It also wires Cancel (close), OK (run the callback, then close) and the indicator,
 * whose clicks reach onClick and show or hide the list.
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

public class DialogClearAlbum extends BaseDialogFragment implements View.OnClickListener {

	private ListView listView;
	private TextView title;
	private ImageView indicator;
	private TextView size_info;
	private View layout_list_app;
	private TextView number_list;
	private String string_title;
	private AdapterListApp adapterListApp;
	/**
	 * Filled only by addAll in create, so later changes to the caller's own list do not reach it.
	 * The adapter reads this same list, so the totals and the rows always describe the same
	 * entries.
	 */
	private final ArrayList<FileEntry> mListFile = new ArrayList<FileEntry>();
	private Callback callback;
	private View layout_info;

	/**
	 * Sums the size of every entry. When the total is zero, the info row is hidden, and it is
	 * shown otherwise. The count is passed to getQuantityString twice: once to pick the plural
	 * form and once as the format argument. For example, 3 entries give the album_count form for
	 * 3, formatted with 3. It needs size_info, layout_info and number_list to be found first.
	 */
	private void calculateSize() {
		long s = 0;
		for (FileEntry item : mListFile) {
			s += item.size;
		}
		size_info.setText(Formatter.formatFileSize(getActivity(), s));
		layout_info.setVisibility(s == 0 ? View.GONE : View.VISIBLE);
		number_list.setText(getResources().getQuantityString(R.plurals.album_count, mListFile.size(), mListFile.size()));
	}

	public static DialogClearAlbum create(ArrayList<FileEntry> listFile,
										   Callback callback, String title) {
		DialogClearAlbum dialogFragment = new DialogClearAlbum();
		// addAll copies the element references into the final list, so the fragment keeps its own
		// list object.
		dialogFragment.mListFile.addAll(listFile);
		dialogFragment.callback = callback;
		dialogFragment.string_title = title;
		return dialogFragment;
	}

	public static void show(final FragmentManager fm,
			final ArrayList<FileEntry> data,
			final Callback callback,
			final String title) {
		// The no-argument Handler is tied to the calling thread's Looper, so the fragment is
		// created and shown on a later pass of that loop.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				DialogClearAlbum.create(data, callback, title).show(fm, DialogClearAlbum.class
						.getSimpleName());
			}
		}

		);
	}

	@Override
	public void onClick(View v) {
		// Only the indicator is handled, and any other view id is ignored. Each click flips the
		// list section between VISIBLE and GONE.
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
		// The no-title feature has to be requested before the dialog's content is set, which is
		// why it is done on the freshly built dialog.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_list_file_clean, null);
		title = (TextView) v.findViewById(R.id.title);
		title.setText(string_title);
		listView = (ListView) v.findViewById(R.id.list);
		indicator = (ImageView) v.findViewById(R.id.indicator);
		size_info = (TextView) v.findViewById(R.id.info_free);
		layout_info = v.findViewById(R.id.layout_info);
		number_list = (TextView) v.findViewById(R.id.number_list);
		// calculateSize runs here because every view it writes to has already been looked up.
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
			    // A dialog recreated by the system has no callback and just closes.
			    if (callback != null)
			        callback.runCallback();
				dismiss();
			}
		});
		// The fragment itself is the listener, so indicator clicks go to its onClick.
		indicator.setOnClickListener(this);
		return v;
	}

	/**
	 * Resource id 0 is passed to ArrayAdapter because getView inflates its own row layout.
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
			// A new row is inflated once and its two TextViews are cached in the view's tag. A
			// recycled row reuses them, so no lookup is repeated.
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
			// A zero size hides the size text. The other branch has to set VISIBLE again, because
			// a recycled row may come in hidden from an earlier zero-size entry.
			if (s != 0) {
				item.mSize.setText(Formatter.formatFileSize(mContext,
						s));
				item.mSize.setVisibility(View.VISIBLE);
			} else {
				item.mSize.setVisibility(View.GONE);
			}
			item.mName.setText(pkg.name);
			return convertView;
		}

		class Item {
			public TextView mName;
			public TextView mSize;
		}
	}
}
