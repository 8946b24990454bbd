/*
 * Each row reuses a recycled view when one is given, shows a note bold unless its id is in the
 * seen set, and hides the image view when the note has no image URI.
 */
package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.model.Note;
import com.ralrolor.mobihelp.util.SessionHelper;

import java.util.List;
import java.util.Set;

/**
 * Stand-in for the help-desk SDK's conversation adapter: one row a note, with its time and its
 * attached image; notes not read before are shown bold.
 */
public class NoteAdapter extends BaseAdapter {

	private final Context mContext;
	private final List mNotes;
	private final SessionHelper mSession;
	private final Set mSeenIds;

	public NoteAdapter(Context context, List notes, SessionHelper session, Set seenIds) {
		mContext = context;
		mNotes = notes;
		mSession = session;
		mSeenIds = seenIds;
	}

	@Override
	public int getCount() {
		return mNotes.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mobihelp_item_note, parent,
					false);
		}
		Note note = (Note) getItem(position);
		TextView body = (TextView) convertView.findViewById(R.id.mobihelp_note_body);
		TextView time = (TextView) convertView.findViewById(R.id.mobihelp_note_time);
		ImageView image = (ImageView) convertView.findViewById(R.id.mobihelp_note_image);
		body.setText(note.body);
		body.setTypeface(null, mSeenIds.contains(note.id) ? Typeface.NORMAL : Typeface.BOLD);
		time.setText(DateUtils.getRelativeTimeSpanString(note.created));
		if (note.imageUri != null) {
			image.setVisibility(View.VISIBLE);
			image.setImageBitmap(mSession.getImage(mContext, note.imageUri));
		} else {
			image.setVisibility(View.GONE);
		}
		return convertView;
	}
}
