/*
 * Turns a list of change-log items into list rows of two kinds: header rows that show a labelled
 * version name and an optional date, and bullet rows that show HTML text with tappable links and
 * an optional bullet mark. getItemViewType sorts each item by isHeader. getViewTypeCount tells the
 * list there are two kinds. getView then reuses or inflates a row for that kind and keeps its text
 * views in a holder stored as the view's tag. Layout ids start from ChangeLogRes defaults, and the
 * setters change only rows inflated after the call.
 */
package app.network.changelog;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.network.ChangeLogRes;
import com.mivavan.about.R;

import java.util.List;

public class ChangeLogAdapter extends ArrayAdapter<ChangeItem> {

	private int bulletLayout = ChangeLogRes.bulletLayout;
	private int headerLayout = ChangeLogRes.headerLayout;
	private int headerLabelRes = ChangeLogRes.headerLabelRes;
	/**
	 * Kept so getView can fetch the layout inflater and resolve each item's text.
	 */
	private final Context context;

	public ChangeLogAdapter(Context context, List<ChangeItem> items) {
		super(context, 0, items);
		this.context = context;
	}

	public void setHeaderLayout(int headerLayout) {
		this.headerLayout = headerLayout;
	}

	public void setBulletLayout(int bulletLayout) {
		this.bulletLayout = bulletLayout;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports itself disabled, so the list treats no row as clickable or selectable.
		return false;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover both values getItemViewType returns (0 for bullets, 1 for headers), because
		// the list keeps recycled rows in a separate pool per type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		ChangeItem item = getItem(position);
		if (item.isHeader()) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		ChangeItem item = getItem(position);

		int type = getItemViewType(position);

		View view = convertView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		switch (type) {

		case 0: { // Bullet Type
			BulletViewHolder holder = null;
			// A recycled view is reused only when its tag is a BulletViewHolder; any other tag
			// leaves holder null, and a fresh row is inflated below.
			if (view != null) {
				Object tag = view.getTag();
				if (tag instanceof BulletViewHolder) {
					holder = (BulletViewHolder) tag;
				}
			}

			if (view == null || holder == null) {
				view = inflater.inflate(bulletLayout, parent, false);
				TextView text = (TextView) view.findViewById(R.id.chg_text);
				TextView bullet = (TextView) view
						.findViewById(R.id.chg_textbullet);
				holder = new BulletViewHolder(text, bullet);
				view.setTag(holder);
			}
			// Populate the data into the template view using the data object
			if (item == null || holder == null)
				break;
			// The item text is parsed as HTML, and LinkMovementMethod lets links inside it respond
			// to taps.
			if (holder.text != null) {
				holder.text.setText(Html.fromHtml(item.getText(context)));
				holder.text.setMovementMethod(
						LinkMovementMethod.getInstance());
			}
			if (holder.bullet == null)
				break;
			// Visibility is set in both branches because a recycled row still carries the previous
			// item's setting.
			if (item.isBullet()) {
				holder.bullet.setVisibility(View.VISIBLE);
			} else {
				holder.bullet.setVisibility(View.GONE);
			}

			break;
		}

		case 1: { // header type
			HeaderViewHolder holder = null;
			if (view != null) {
				Object tag = view.getTag();
				if (tag instanceof HeaderViewHolder) {
					holder = (HeaderViewHolder) tag;
				}
			}

			if (view == null || holder == null) {
				view = inflater.inflate(headerLayout, parent, false);
				TextView version = (TextView) view
						.findViewById(R.id.chg_headerVersion);
				TextView date = (TextView) view
						.findViewById(R.id.chg_headerDate);
				holder = new HeaderViewHolder(version, date);
				view.setTag(holder);
			}
			// Populate the data into the template view using the data object
			if (item == null || holder == null)
				break;
			// The version line is the label resource followed directly by versionName; for
			// example, the label "Version " with versionName "1.2" gives "Version 1.2".
			if (holder.version != null) {
				StringBuilder b = new StringBuilder();
				String str = getContext().getString(headerLabelRes);
				if (str != null) {
					b.append(str);
				}
				b.append(item.versionName);
				holder.version.setText(b.toString());
			}

			if (holder.date == null)
				break;
			// Clearing the text as well as hiding the view keeps a recycled header from holding an
			// earlier item's date.
			if (item.changeDate != null) {
				holder.date.setText(item.changeDate);
				holder.date.setVisibility(View.VISIBLE);
			} else {
				holder.date.setText("");
				holder.date.setVisibility(View.GONE);
			}
			break;
		}
		}
		// Return the completed view to render on screen
		return view;
	}

	/**
	 * Caches the two header text views so a reused row skips findViewById.
	 */
	static class HeaderViewHolder {
		TextView date, version;

		public HeaderViewHolder(TextView version, TextView date) {
			this.date = date;
			this.version = version;
		}
	}

	static class BulletViewHolder {
		TextView bullet, text;

		public BulletViewHolder(TextView text, TextView bullet) {
			this.text = text;
			this.bullet = bullet;
		}
	}

}
