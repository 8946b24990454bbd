/*
 * Shows a confirmation before deleting folders. It lists each folder's name and formatted size
 * with the total and a count, and runs the given Callback on OK. create copies the entries into
 * the fragment's own list and keeps the callback in a field. show posts that creation to the main
 * thread, so it can be called from any thread. Tapping the indicator collapses or expands the
 * folder list.
 */
package com.mivavan.rambooster.junkscanner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.mivavan.rambooster.dialog.BaseDialogFragment;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks before deleting the ticked folders of the junk scanner: their names, sizes and total.
 */
public class DialogDeleteFolder extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Set in onCreateView and toggled by onClick.
	 */
	private View layout_list_app;
	private final ArrayList<FolderEntry> mListFolder = new ArrayList<FolderEntry>();
	private Callback callback;

	public static DialogDeleteFolder create(List<FolderEntry> listFolder,
			Callback callback) {
		DialogDeleteFolder dialogFragment = new DialogDeleteFolder();
		// addAll copies the references into a list the dialog owns, so later changes to the
		// caller's list do not change what is shown.
		dialogFragment.mListFolder.addAll(listFolder);
		dialogFragment.callback = callback;
		return dialogFragment;
	}

	public static void show(final FragmentManager fm,
			final List<FolderEntry> data, final Callback callback) {
		// Posting to the main Looper lets scanner threads call show. The fragment is created and
		// shown on a later main-thread turn.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				DialogDeleteFolder.create(data, callback).show(fm,
						DialogDeleteFolder.class.getSimpleName());
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.indicator) {
			layout_list_app.setVisibility(layout_list_app.getVisibility() == View.VISIBLE
					? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// The title feature has to be removed before the content view is attached, which is why it
		// is done here.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_list_file_clean, null);
		ListView listView = (ListView) v.findViewById(R.id.list);
		// The sizes are summed as a long; for example, folders of 2,000,000 and 500,000 bytes give
		// 2,500,000. Below, the count uses number_files_clear only above one, so zero and one
		// folder both use number_file_clear.
		long total = 0;
		for (FolderEntry item : mListFolder) {
			total += item.getSize();
		}
		((TextView) v.findViewById(R.id.info_free)).setText(Formatter
				.formatFileSize(getActivity(), total));
		((TextView) v.findViewById(R.id.number_list)).setText((mListFolder.size() > 1)
				? getString(R.string.number_files_clear, mListFolder.size())
				: getString(R.string.number_file_clear, mListFolder.size()));
		layout_list_app = v.findViewById(R.id.layout_list_app);
		listView.setAdapter(new AdapterListFolder(getActivity(), mListFolder));
		// With no folders, the empty view shows instead of the list.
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
				// The callback runs before dismiss. Dismissing then also fires any listener set
				// through BaseDialogFragment.
				if (callback != null)
					callback.runCallback();
				dismiss();
			}
		});
		((ImageView) v.findViewById(R.id.indicator)).setOnClickListener(this);
		return v;
	}

	class AdapterListFolder extends ArrayAdapter<FolderEntry> {
		private Context mContext;
		protected LayoutInflater mInflater;

		public AdapterListFolder(Context context, ArrayList<FolderEntry> objects) {
			super(context, 0, objects);
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is reused when the list offers one, and both texts are set again below, so no
			// old values stay.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_info_app, parent, false);
			}
			FolderEntry entry = getItem(position);
			((TextView) convertView.findViewById(R.id.app_name)).setText(entry.getFolderName());
			((TextView) convertView.findViewById(R.id.app_size)).setText(Formatter
					.formatFileSize(mContext, entry.getSize()));
			return convertView;
		}
	}
}
