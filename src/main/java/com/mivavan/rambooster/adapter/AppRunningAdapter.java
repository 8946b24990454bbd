/*
 * ArrayAdapter of AppDetail rows for running apps. Each row shows the app's icon, label, memory
 * size, a whitelist marker and a selection checkbox. Icons are cached in mIconMap, filled lazily
 * in getView or by loadIconAsync. Selections toggle in listCheck through setListCheck. The
 * whitelist markers come from a snapshot of DataHelper.showData taken in the constructor and again
 * on each loadListWhiteList call. The click listener is attached only when a row is inflated, so
 * setOnclickListener must be called before the list first draws.
 */
package com.mivavan.rambooster.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.model.AppDetail;
import com.mivavan.rambooster.task.IconLoadable;
import com.mivavan.rambooster.task.IconLoader;
import com.mivavan.rambooster.util.Config;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AppRunningAdapter extends ArrayAdapter<AppDetail> {
	protected DataHelper		       mDb;
	/**
	 * Same list object handed to ArrayAdapter, so getActions and add's duplicate test see the
	 * adapter's current contents.
	 */
	protected final ArrayList<AppDetail> mActions;
	protected LayoutInflater	           mInflater;
	/**
	 * Apps the user has checked. Membership uses AppDetail.equals, and the same list is returned
	 * by getListCheck.
	 */
	protected ArrayList<AppDetail>       listCheck                 = new ArrayList<AppDetail>();
	protected ArrayList<String>          mWhiteList               = new ArrayList<String>();
	protected Context	                context;
	/**
	 * Icon cache keyed by AppDetail, so lookups depend on AppDetail's equals and hashCode.
	 */
	protected HashMap<AppDetail, Drawable>	mIconMap;
	protected View.OnClickListener             onclickListener;	

	public AppRunningAdapter(Context context, ArrayList<AppDetail> actions) {
		super(context, 0, actions);
		init(context);
		mDb = DataHelper.getInstance(context);
		this.mActions = actions;
		// loadListWhiteList reads through mDb, so mDb is assigned first.
		loadListWhiteList();
		Config.get(context);
	}

	private void init(Context ctx) {
		mIconMap = new HashMap<AppDetail, Drawable>();
		context = ctx;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void add(AppDetail object) {
		// Duplicates are rejected with an equals-based contains: adding the same app twice leaves
		// one row.
		if (!getActions().contains(object)) {
			super.add(object);
		}
	}

	public ArrayList<AppDetail> getActions() {
		return mActions;
	}

	public ArrayList<AppDetail> getListCheck() {
		return listCheck;
	}

	public View.OnClickListener getOnclickListener() {
		return onclickListener;
	}

	@Override
	public View getView(
			int position,
			View convertView,
			ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.list_item_running_compact,
					parent,
					false);
			holder = new ViewHolder(convertView);
			// The listener is attached only to newly inflated rows; recycled rows keep whatever
			// listener they got when first created.
			holder.checkbox.setOnClickListener(getOnclickListener());
			holder.viewAppInfo.setOnClickListener(getOnclickListener());
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppDetail app = null;
		try {
			// An out-of-range position or a failing getItem leaves app null. The row is then
			// returned without being rebound.
			if (position >= 0 && position < getCount()) {
				app = getItem(position);
			}
		} catch (Throwable t) {
		}
		if (app != null) {
			Drawable icon = mIconMap.get(app);
			if (icon != null) {
				holder.icon.setImageDrawable(icon);
			} else {
				icon = app.getIcon(context);
				holder.icon.setImageDrawable(icon);
				// The first bind caches the icon, so later binds and loadIconAsync reuse it.
				mIconMap.put(app, icon);
			}

			holder.text_name.setText(app.getLabel(context));
			holder.text_size.setText(Formatter.formatFileSize(
					context,
					app.mem));

			// Reads the snapshot from loadListWhiteList; database changes show only after that
			// method is called again.
			holder.view_in_white_list.setVisibility(mWhiteList.contains(app.mPakge_name) ? View.VISIBLE : View.GONE);
			holder.checkbox.setChecked(listCheck.contains(app));
			// The tag lets the one shared click listener tell which app a checkbox or info view
			// belongs to.
			holder.checkbox.setTag(app);
			holder.viewAppInfo.setTag(app);
		}

		return convertView;
	}

	public ArrayList<String> getWhiteList() {
		return mWhiteList;
	}

	/**
	 * Loads icons for a snapshot array of every current item. Each icon that arrives is cached and
	 * then set directly on its row, but only if that row is on screen.
	 */
	public void loadIconAsync(final AdapterView<?> parentView) {
		new IconLoader(context) {
			@Override
			protected void onProgressUpdate(IconLoadable.DataPair... values) {
				AppDetail loadable = (AppDetail) values[0].loadable;
				Drawable result = values[0].icon;
				if (result != null) {
					synchronized (mIconMap) {
						// An icon already cached, for example by getView, is kept rather than
						// replaced.
						if (!mIconMap.containsKey(loadable))
							mIconMap.put(loadable, result);
					}

					final int start = parentView.getFirstVisiblePosition();
					final int last = parentView.getLastVisiblePosition();
					// getPosition returns -1 for an app no longer in the adapter, which always
					// fails the range test below.
					final int pos = getPosition(loadable);

					if (pos < start || pos > last)
						return;
					// child views are indexed relative to the first visible row
					final View view = parentView.getChildAt(pos - start);
					if (view == null)
						return;
					Object o = view.getTag();
					if (o == null)
						return;
					// Only rows inflated by this adapter carry a ViewHolder tag; any other tag is
					// ignored.
					if (o instanceof ViewHolder) {
						final ViewHolder viewholder = (ViewHolder) o;
						viewholder.icon.setImageDrawable(result);
					}
				}
			}
		}.executeParalel(getActions().toArray(new AppDetail[getActions().size()]));
	}
	
	public void loadListWhiteList() {
		mWhiteList = mDb.showData();
	}

	/**
	 * Toggles selection: calling it twice with the same app leaves listCheck as it was.
	 */
	public void setListCheck(AppDetail check) {
		if (!listCheck.contains(check)) {
			listCheck.add(check);
		} else {
			listCheck.remove(check);
		}
	}

	public void setOnclickListener(View.OnClickListener onclick) {
		onclickListener = onclick;
	}

	class ViewHolder {
		ImageView	icon;
		TextView	text_name;
		TextView			text_size;
		TextView			view_in_white_list;
		CheckBox			checkbox;
		View				viewAppInfo;
		
		public ViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.imageViewRunning);
			text_name = (TextView) view.findViewById(R.id.name_app_running);
			text_size = (TextView) view.findViewById(R.id.viewMem);
			view_in_white_list = (TextView) view.findViewById(R.id.viewWhiteList);
			checkbox = (CheckBox) view.findViewById(R.id.check);
			viewAppInfo = view.findViewById(R.id.view_app_info);
			// The holder tags its own view, so the setTag in getView repeats the same assignment.
			view.setTag(this);
		}
		
	}
}
