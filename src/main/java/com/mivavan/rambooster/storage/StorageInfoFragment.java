/*
 * Builds one row per storage volume when the view is created, reading each volume's size at that
 * moment. It also wires the two buttons, one to start the analysis screen and one to hand off to
 * EventAction. Volumes whose size can't be read or that report no total are skipped, so the list
 * may be short or empty.
 */
package com.mivavan.rambooster.storage;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivavan.rambooster.event.EventAction;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

/**
 * Storage summary: used and free space of each volume, with the ways into the storage analysis
 * and the junk-folder scanner. As in the Optimize storage chooser, the device storage is left out
 * when the external storage is emulated on it.
 */
public class StorageInfoFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_storage_info, container, false);
		LinearLayout volumes = (LinearLayout) v.findViewById(R.id.storage_volumes);
		ArrayList<StorageInfo> storages = StorageUtil.getStorageInformation(getActivity());
		// With emulated external storage and more than one volume, index 0 is skipped, so three
		// volumes show entries 1 and 2.
		int start = StorageUtil.isExternalStorageEmulated() && storages.size() > 1 ? 1 : 0;
		for (int i = start; i < storages.size(); i++) {
			StorageInfo info = storages.get(i);
			try {
				info.setSize(StorageUtil.getStorageSize(info.path));
			} catch (Throwable e) {
				// Any failure reading a volume's size just leaves that volume out.
				continue;
			}
			// Skipping a zero total also keeps the percentage below from dividing by zero.
			if (info.getSize().total <= 0)
				continue;
			View item = inflater.inflate(R.layout.item_storage_volume, volumes, false);
			// The first volume shown is labelled device storage, and any later ones external
			// storage.
			long total = info.getSize().total;
			// With 64 GB total and 16 GB free, used is 48 GB and the bar shows 48 * 100 / 64 = 75.
			// The product is taken in long before the cast.
			long used = total - info.getSize().avail;
			((TextView) item.findViewById(R.id.name)).setText(i == start ? R.string.device_storage
					: R.string.external_storage);
			((TextView) item.findViewById(R.id.detail)).setText(getString(R.string.storage_used_free,
					Formatter.formatFileSize(getActivity(), used),
					Formatter.formatFileSize(getActivity(), total),
					Formatter.formatFileSize(getActivity(), info.getSize().avail)));
			((ProgressBar) item.findViewById(R.id.progress_storage)).setProgress((int) (used * 100 / total));
			volumes.addView(item);
		}
		v.findViewById(R.id.storage_analysis).setOnClickListener(this);
		v.findViewById(R.id.storage_junk_scanner).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.storage_analysis) {
			startActivity(new Intent(getActivity(), StorageActivity.class));
		} else if (v.getId() == R.id.storage_junk_scanner) {
			new EventAction(106).actionExcute(getActivity());
		}
	}
}
