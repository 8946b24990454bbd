/*
 * Provides a base fragment that inflates an options menu with a search box and sort entries, and
 * turns each of them into a hook that subclasses can override. onCreateOptionsMenu inflates the
 * resource from getMenuResId, styles the search view, and sends query changes to
 * onSearchQueryTextChange and close events to onSearchClose. Menu clicks go through
 * onOptionsItemSelected to onMenuItemClick, which calls the matching onSortBy method; each of
 * those passes a fixed number to setSorter. IconLoaderTask loads an app's icon off the main
 * thread, caches it on the App object and sets it on an ImageView.
 */
package com.mivavan.rambooster;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

public class BaseFragmentSearch extends BaseFragment implements CONST {

    /**
     * Set in onCreateOptionsMenu only when API11 holds and the search item has an action view, so
     * subclasses must check it for null.
     */
    public SearchView mSearchView;
    /**
     * Stays null if Config.get throws, because onCreate swallows that failure.
     */
    protected Config mConf;

    /**
     * Subclasses override this to supply their own menu; returning 0 makes onCreateOptionsMenu
     * inflate nothing and skip all search setup.
     */
    protected int getMenuResId() {
        return R.menu.menu_appman_system;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are
            // never invoked.
            setHasOptionsMenu(true);
            mConf = Config.get(getActivity());

        } catch (Throwable e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        int menuId = getMenuResId();
        if (menuId == 0) return;

        inflater.inflate(menuId, menu);

        if (API11) {
            final MenuItem itemSearch = menu.findItem(R.id.menu_search);
            // The action view is null when the item has no SearchView attached, and every later
            // step is guarded by the null check below.
            mSearchView = (SearchView) MenuItemCompat.getActionView(itemSearch);

            if (mSearchView != null) {
                // Restyling finds the SearchView's internal child views by id; a missing view or a
                // failed cast is logged, and the listeners below are still installed.
                try {
                    SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete) mSearchView
                            .findViewById(R.id.search_src_text);
                    searchEditText.setHintTextColor(getResources().getColor(android.R.color.white));
                    searchEditText.setTextColor(getResources().getColor(android.R.color.white));

                    ImageView mImageSearch = (ImageView) mSearchView.findViewById(R.id.search_button);
                    mImageSearch.setImageResource(R.drawable.ic_search);

                    ImageView closeButton = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
                    closeButton.setImageResource(R.drawable.ic_delete);
                } catch (Throwable e) {
                    Logging.e(e);
                }

                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false lets the SearchView run its default submit handling;
                        // filtering happens on each text change instead.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        onSearchQueryTextChange(newText);
                        return true;
                    }
                });

                mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Hides the soft keyboard before notifying the subclass; the flag 0 adds
                        // no extra hide conditions.
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                        onSearchClose();
                        return false;
                    }
                });
            }
        } else {
            // Below API 11 the search item is hidden, so neither search hook ever fires.
            MenuItem itemSearch = menu.findItem(R.id.menu_search);
            itemSearch.setVisible(false);
        }
    }

    protected void onSearchClose() {

    }

    protected void onSearchQueryTextChange(String newText) {

    }

    /**
     * The sort hooks pass these codes to setSorter: name 0, size 1, state 2, install 3, type 4,
     * running 5, autostart 6, last time used 7.
     */
    protected void onSortByType() {
        setSorter(4);

    }

    protected void onSortByRunning() {
        setSorter(5);
    }

    protected void onSortByAutoStart() {
        setSorter(6);
    }

    protected void onSortByState() {
        setSorter(2);
    }

    protected void onSortByInstall() {
        setSorter(3);
    }

    protected void onSortBySize() {
        setSorter(1);
    }

    protected void onSortByName() {
        setSorter(0);
    }

    protected void onSortByLastTimeUsed (){
        setSorter(7);
    }

    /**
     * Empty here; subclasses override it to act on the code received from the onSortBy hooks.
     */
    protected void setSorter(int type) {

    }


    /**
     * The home item finishes the host activity. True is returned for every id, including ids not
     * listed, so each click counts as consumed.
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
        } else  if (id == R.id.menu_sort_by_time_used){
            onSortByLastTimeUsed();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuItemClick(item);
    }

    public class IconLoaderTask extends AsyncTaskCompat<Void, Void, Boolean> {

        private App app;
        private ImageView view;
        private Context context;

        public IconLoaderTask(Context context, App app, ImageView view) {
            this.app = app;
            this.view = view;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // When the icon is already cached, or when the lookup throws, false is returned
                // and onPostExecute leaves the view unchanged.
                if (!app.isIconLoaded) {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(app.getPackage(), 0);
                    app.cachedIcon = pm.getApplicationIcon(applicationInfo);
                    // The flag is set only after the icon is fetched, so a failed lookup leaves it
                    // false and a later task tries again.
                    app.isIconLoaded = true;
                    return true;
                }
            } catch (Throwable e) {
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    if (app.cachedIcon != null) {
                        view.setImageDrawable(app.cachedIcon);
                    } else {
                        if (app.getIcon() == null)
                            return;
                        view.setImageDrawable(app.cachedIcon);
                    }
                } catch (Throwable e) {
                }
            }
        }

    }
}
