/*
 * Binds FolderEntry objects to rows of a layout chosen by the caller, using a recycled view
 * holder. Click handling is left to the listener passed in, which can tell the two clickable views
 * apart by the type of their tag.
 */
package com.mivavan.rambooster.junkscanner;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.ramboosterpro.R;

import java.util.List;

/**
 * Rows of the junk scanner: the checkbox carries its FolderEntry as tag, the size text its row
 * position, and both report clicks to the given listener.
 */
public class FolderAdapter extends ArrayAdapter<FolderEntry> {

	private int mLayout;
	private LayoutInflater mInflater;
	private View.OnClickListener mOnClickListener;

	public FolderAdapter(Context context, int layout, List<FolderEntry> entries,
			View.OnClickListener onClickListener) {
		super(context, layout, entries);
		this.mLayout = layout;
		this.mInflater = LayoutInflater.from(context);
		this.mOnClickListener = onClickListener;
	}

	/**
	 * A view holder stored as the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	class Item {
		ImageView mImage;
		TextView mName;
		TextView mSize;
		CheckBox mCheckBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			item = new Item();
			item.mImage = (ImageView) convertView.findViewById(R.id.imvFolderIcon);
			item.mName = (TextView) convertView.findViewById(R.id.txtFolderName);
			item.mSize = (TextView) convertView.findViewById(R.id.txtFolderSize);
			item.mCheckBox = (CheckBox) convertView.findViewById(R.id.cbDelete);
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		FolderEntry entry = getItem(position);
		item.mImage.setImageDrawable(entry.getFolderIcon());
		item.mName.setText(entry.getFolderName());
		item.mSize.setText(Formatter.formatFileSize(getContext(), entry.getSize()));
		// Refreshed on every bind because a recycled row may now show another position.
		item.mSize.setTag(position);
		item.mSize.setOnClickListener(mOnClickListener);
		item.mCheckBox.setTag(entry);
		// The checked state comes from the entry, not the view, so a recycled row does not carry
		// over the previous row's tick.
		item.mCheckBox.setChecked(entry.isChecked());
		item.mCheckBox.setOnClickListener(mOnClickListener);
		return convertView;
	}

}
