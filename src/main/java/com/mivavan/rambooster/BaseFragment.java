/*
 * Installs an options menu with a styled search view and routes search, close and sort actions to
 * empty hooks that subclasses override. onCreateOptionsMenu inflates the menu given by
 * getMenuResId and wires the SearchView listeners to onSearchQueryTextChange and onSearchClose.
 * onOptionsItemSelected forwards to onMenuItemClick, which turns each sort item into a numeric
 * code for setSorter. The inner IconLoaderTask fetches an app icon off the UI thread and caches it
 * on the App object.
 */
package com.mivavan.rambooster;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView.OnCloseListener;
import androidx.appcompat.widget.SearchView.OnQueryTextListener;
import androidx.appcompat.widget.SearchView.SearchAutoComplete;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;
import com.belrolia.rambooster.R;

public class BaseFragment extends Fragment implements CONST {

	/**
	 * Subclasses override this to choose their menu; returning 0 skips inflation and all search
	 * setup.
	 */
	protected int getMenuResId() {
		return R.menu.menu_appman_system;
	}

	public SearchView mSearchView;
	protected Config mConf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception here is swallowed and leaves mConf null, so code reading it must cope with
		// null.
		try {
			setHasOptionsMenu(true);
			mConf = Config.get(getActivity());
		} catch (Throwable ex) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		int menuResId = getMenuResId();
		if (menuResId != 0) {
			inflater.inflate(menuResId, menu);
			// API11 comes from CONST; when it is false, the search item stays in the menu but is
			// hidden.
			if (API11) {
				MenuItem item = menu.findItem(R.id.menu_search);
				mSearchView = (SearchView) MenuItemCompat.getActionView(item);
				if (mSearchView != null) {
					// Styling is best effort: a failed view lookup or cast is only logged, and the
					// listeners below are still attached.
					try {
						SearchAutoComplete searchEditText = (SearchAutoComplete) mSearchView
								.findViewById(R.id.search_src_text);
						searchEditText.setHintTextColor(getResources().getColor(
								android.R.color.white));
						searchEditText.setTextColor(getResources().getColor(
								android.R.color.white));
						((ImageView) mSearchView
								.findViewById(R.id.search_button))
								.setImageResource(R.drawable.ic_search);
						((ImageView) mSearchView
								.findViewById(R.id.search_close_btn))
								.setImageResource(R.drawable.ic_delete);
					} catch (Throwable e) {
						Logging.e(e);
					}
					mSearchView.setOnQueryTextListener(new OnQueryTextListener() {

						@Override
						public boolean onQueryTextChange(String newText) {
							onSearchQueryTextChange(newText);
							// Returning true marks the text change as handled, while submit
							// returns false so the SearchView's default submit handling runs.
							return true;
						}

						@Override
						public boolean onQueryTextSubmit(String query) {
							return false;
						}
					});
					mSearchView.setOnCloseListener(new OnCloseListener() {

						@Override
						public boolean onClose() {
							// Hides the soft keyboard before notifying the subclass, and returns
							// false so the SearchView still performs its default close behavior.
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mSearchView.getWindowToken(), 0);
							onSearchClose();
							return false;
						}
					});
				}
			} else {
				menu.findItem(R.id.menu_search).setVisible(false);
			}
		}
	}

	protected void onSearchClose() {
	}

	protected void onSearchQueryTextChange(String query) {
	}

	/**
	 * Always returns true, so unrecognised ids also count as consumed; the home item finishes the
	 * hosting activity.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			getActivity().finish();
		} else if (id == R.id.menu_sort_by_name) {
			onSortByName();
		} else if (id == R.id.menu_sort_by_size) {
			onSortBySize();
		} else if (id == R.id.menu_sort_by_state) {
			onSortByState();
		} else if (id == R.id.menu_sort_by_install) {
			onSortByInstall();
		} else if (id == R.id.menu_sort_by_type) {
			onSortByType();
		} else if (id == R.id.menu_sort_by_autostart) {
			onSortByAutoStart();
		} else if (id == R.id.menu_sort_by_running) {
			onSortByRunning();
		}
		return true;
	}

	/**
	 * Sort codes given to setSorter are name 0, size 1, state 2, install 3, type 4, running 5 and
	 * autostart 6.
	 */
	protected void onSortByName() {
		setSorter(0);
	}

	protected void onSortByType() {
		setSorter(4);
	}

	protected void onSortByAutoStart() {
		setSorter(6);
	}

	protected void onSortByRunning() {
		setSorter(5);
	}

	protected void onSortByInstall() {
		setSorter(3);
	}

	protected void onSortByState() {
		setSorter(2);
	}

	protected void onSortBySize() {
		setSorter(1);
	}

	/**
	 * Does nothing by default; fragments that offer sorting override it to apply the code.
	 */
	protected void setSorter(int type) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemClick(item);
	}

	// Loads the icon of the given App in the background and caches it in
	// App.cachedIcon, then shows it in the given view
	public class IconLoaderTask extends AsyncTaskCompat {

		private App app;
		private ImageView view;
		private Context context;

		public IconLoaderTask(Context context, App app, ImageView view) {
			super();
			this.app = app;
			this.view = view;
			this.context = context;
		}

		/**
		 * Returns true only when this run fetched the icon. An icon that was already loaded, or a
		 * failed lookup such as an uninstalled package, yields false and leaves the view
		 * untouched.
		 */
		protected Boolean doInBackground(Void... params) {
			try {
				if (!app.isIconLoaded) {
					PackageManager pm = context
							.getPackageManager();
					ApplicationInfo appInfo = pm
							.getApplicationInfo(app.getPackage(), 0);
					app.cachedIcon = pm
							.getApplicationIcon(appInfo);
					app.isIconLoaded = true;
					return true;
				}
			} catch (Throwable e) {

			}

			return false;
		}

		/**
		 * The raw-typed parent requires this Object override; it casts and delegates to the typed
		 * version, as onPostExecute(Object) does below.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		/**
		 * Runs on the UI thread after the background work, which is why it may touch the view.
		 */
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					if (app.cachedIcon != null) {
						view.setImageDrawable(app.cachedIcon);
					} else if (app.getIcon() != null) {
						view.setImageDrawable(app.cachedIcon);
					}
				}
			} catch (Throwable e) {
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Boolean) result);
		}
	}
}
