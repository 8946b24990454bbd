/*
 * Shows a title-less dialog for deleting a list of file entries, with their total size, a file
 * count and a list that can be expanded. create copies the entries and stores the callback, and
 * show posts create-then-show through a Handler. onCreateView binds the views, calls
 * calculateSize, puts an adapter over the same list and wires Cancel (close), OK (run the
 * callback, then close) and the indicator. The indicator shows or hides the list through onClick.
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

public class DialogClearFile extends BaseDialogFragment implements View.OnClickListener {

	private ListView listView;
	private ImageView indicator;
	private TextView size_info;
	private View layout_list_app;
	private TextView number_list;
	private AdapterListApp adapterListApp;
	/**
	 * Filled by addAll in create and given straight to the adapter, so the size total and the rows
	 * always agree.
	 */
	private final ArrayList<FileEntry> mListFile = new ArrayList<FileEntry>();
	private Callback callback;

	/**
	 * Adds up the size of every entry and formats the sum. It writes to size_info and number_list,
	 * so it has to be called after both are looked up.
	 */
	private void calculateSize() {
		long s = 0;
		for (FileEntry item : mListFile) {
			s += item.size;
		}
		size_info.setText(Formatter.formatFileSize(getActivity(), s));
		// The plural string is used only for more than one entry. For example, 5 entries give
		// number_files_clear with 5, while both 1 and 0 entries use number_file_clear with that
		// count.
		number_list.setText((mListFile.size() > 1) ? getString(
				R.string.number_files_clear, mListFile.size()) : getString(
				R.string.number_file_clear, mListFile.size()));
	}

	public static DialogClearFile create(ArrayList<FileEntry> listFile,
			Callback callback) {
		DialogClearFile dialogFragment = new DialogClearFile();
		dialogFragment.mListFile.addAll(listFile);
		dialogFragment.callback = callback;
		return dialogFragment;
	}

	public static void show(final FragmentManager fm,
			final ArrayList<FileEntry> data,
			final Callback callback) {
		// The no-argument Handler uses the calling thread's Looper, so the fragment is built and
		// shown on a later pass of that loop.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				DialogClearFile.create(data, callback).show(fm, DialogClearFile.class
						.getSimpleName());
			}
		}

		);
	}

	@Override
	public void onClick(View v) {
		// Only the indicator is handled. It flips the list section between VISIBLE and GONE.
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
		// The no-title feature has to be requested before the dialog's content is set.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Unlike the other dialogs that use this layout, this one never sets the title view, so it
		// keeps the layout's own text.
		View v = inflater.inflate(R.layout.dialog_list_file_clean, null);
		listView = (ListView) v.findViewById(R.id.list);
		indicator = (ImageView) v.findViewById(R.id.indicator);
		size_info = (TextView) v.findViewById(R.id.info_free);
		number_list = (TextView) v.findViewById(R.id.number_list);
		calculateSize();
		layout_list_app = v.findViewById(R.id.layout_list_app);
		adapterListApp = new AdapterListApp(getActivity(), mListFile);
		listView.setAdapter(adapterListApp);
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
				// The callback runs before the dialog is dismissed.
				callback.runCallback();
				dismiss();
			}
		});
		indicator.setOnClickListener(this);
		return v;
	}

	/**
	 * Resource id 0 is passed to ArrayAdapter because getView inflates the row layout itself.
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
			// A new row stores its two TextViews in its tag, and a recycled row reads them back
			// instead of looking them up again.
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
			// A zero size hides the size text, and any other size shows it again. Setting VISIBLE
			// matters because a recycled row may arrive hidden.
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
