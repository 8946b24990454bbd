/*
 * Shows a list of other apps and a rotating banner, built from a JSON catalogue that is fetched
 * over HTTP and cached in the activity's preferences with an expiry time. onCreateView calls
 * loadViewListApp, which either parses the stored JSON (loadLocal) or starts GetOurAppsTask
 * (loadNew). Both paths set the shared ourAppEntry field and end in displayList, which shuffles
 * the entries, fills the list and posts a message to mHandler to pick a banner. Row icons and the
 * banner image go through loadBitmap, which checks a memory cache, then a file cache, and only
 * then downloads on a background BitmapWorkerTask. Tapping a row or the banner starts that app if
 * it is installed, otherwise its store page or URL.
 */
package com.mivavan.about.frament;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mivavan.about.Intents;
import com.mivavan.about.R;
import com.mivavan.analytics.AnalyticApp;
import com.mivavan.util.AsyncTaskCompat;
import com.mivavan.util.Cachefile;
import com.mivavan.util.MemoryCache;
import com.mivavan.util.PrefUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOurApps extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Position in ourAppEntry.appEntries of the banner now shown; -1 means none yet, so the first
     * search starts at index 0.
     */
    int currentBanner = -1;

    private ListView lvOurApps;

    private ProgressBar mProgressEmpty;
    private ProgressBar pbWaiting;

    private View mLayoutBanner;

    private ImageView imgBanner;
    private TextView txtBannerName;

    /**
     * Entry whose banner is on screen, set by mHandler and opened by onClick when the banner image
     * or title is tapped.
     */
    private AppEntry entry = null;

    /**
     * Catalogue shared by loadLocal, GetOurAppsTask, displayList and mHandler; the background task
     * writes it before the callback reads it on the main thread.
     */
    private OurAppEntry ourAppEntry;

    boolean isInternetConnected = false;

    MemoryCache memoryCache = new MemoryCache();
    private Cachefile cachefile;
    /**
     * Smallest width or height, in pixels, that decodeFile will shrink an image towards;
     * onCreateView replaces 100 with R.integer.size_limit when that resource exists.
     */
    private int size_limit = 100;

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; any exception ends the copy
     * silently, so the caller then decodes whatever reached the output.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {

            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds an OurAppEntry from the catalogue JSON: rescode is read as a string and parsed to an
     * int, expiration_time comes from the data object, and each item of data.apps becomes an
     * AppEntry. Items whose pkg equals this app's own package, ignoring case, are skipped. A null
     * string yields an empty entry, and on a JSONException the fields read so far are kept while
     * appEntries stays null; callers test appEntries for null to tell a usable result.
     */
    public static OurAppEntry convertJsonToOurAppEntry(Context context,
            String jsonString) {
        OurAppEntry _ourAppEntry = new OurAppEntry();
        ArrayList<AppEntry> _appEntries = new ArrayList<AppEntry>();
        if (jsonString == null)
            return _ourAppEntry;
        try {
            JSONObject jObject = new JSONObject(jsonString);
            _ourAppEntry.code = Integer.valueOf(jObject.getString("rescode"));
            jObject.getString("msg");
            JSONObject jObjectChild = jObject.getJSONObject("data");
            _ourAppEntry.expTime = jObjectChild.getInt("expiration_time");
            JSONArray jArrayAppEntries = jObjectChild.getJSONArray("apps");
            for (int i = 0; i < jArrayAppEntries.length(); i++) {
                JSONObject jObjectEntry = jArrayAppEntries.getJSONObject(i);
                if (!jObjectEntry.getString("pkg").equalsIgnoreCase(
                        context.getPackageName())) {
                    AppEntry _entry = new AppEntry();
                    _entry.description = jObjectEntry.getString("desc");
                    _entry.name = jObjectEntry.getString("title");
                    _entry.pkg = jObjectEntry.getString("pkg");
                    _entry.urlImage = jObjectEntry.getString("iurl");
                    _entry.urlOpen = jObjectEntry.getString("ocurl");
                    _entry.urlBanner = jObjectEntry.getString("burl");
                    _appEntries.add(_entry);
                }
            }
            _ourAppEntry.appEntries = _appEntries;
        } catch (JSONException e) {
        }
        return _ourAppEntry;
    }

    /**
     * Decodes the file in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two sample size. Example with size_limit 100 and an 800x600 image: 400x300 is still
     * large enough, so scale is 2; 200x150 gives scale 4; then 75 falls below 100 and the loop
     * stops, so the image is decoded at about 200x150. A missing or unreadable file returns null,
     * which getBitmap treats as a cache miss.
     */
    private Bitmap decodeFile(File f) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, options);
            stream1.close();
            int width_tmp = options.outWidth;
            int height_tmp = options.outHeight;
            int scale = 1;
            while (true) {
                // Halving stops as soon as either side would drop below size_limit, so neither
                // side of the result is smaller than that unless the source already was.
                if (width_tmp / 2 < size_limit || height_tmp / 2 < size_limit)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, options2);
            stream2.close();
            return bitmap;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shuffles in place, so the list order and the banner order both change on each display, then
     * binds the adapter and starts the banner.
     */
    private void displayList() {

        // shuffle
        long seed = System.nanoTime();
        Collections.shuffle(ourAppEntry.appEntries, new Random(seed));

        OurAppAdapter adapter = new OurAppAdapter(ourAppEntry.appEntries,
                getActivity());
        lvOurApps.setAdapter(adapter);

        displayNextBanner();
    }

    /**
     * Posts message 0 so the banner choice runs in mHandler.handleMessage instead of inside the
     * caller.
     */
    private void displayNextBanner() {
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Tries the file cache first and downloads only when that file is missing or cannot be
     * decoded. The download is written into the cache file and then decoded from it, so the file
     * is reused later. Runs on the BitmapWorkerTask background thread; connect timeout is 3 s,
     * read timeout 30 s.
     */
    private Bitmap getBitmap(String url) {
        try {
            File f = cachefile.getFile(url);
            Bitmap b = decodeFile(f);
            if (b != null)
                return b;
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl
                    .openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(f);
            CopyStream(is, os);
            os.close();
            conn.disconnect();
            return decodeFile(f);
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Running out of memory empties the in-memory bitmap cache to free space; any failure
            // returns null.
            if (ex instanceof OutOfMemoryError)
                memoryCache.clear();
            return null;
        }
    }

    /**
     * Reports true only when an active network exists and is connected; any exception while
     * asking, including a missing system service, gives false.
     */
    private boolean isNetworkAvailable(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if ((networkInfo != null) && networkInfo.isConnected()) {
                isConnected = true;
            }
        } catch (Throwable e) {
        }
        return isConnected;
    }

    /**
     * When AnalyticApp.API23 is false this answers true without checking; otherwise a null context
     * or an empty permission name gives false.
     */
    public static boolean isPermissionGrant(Context context, String permission) {
        if (!AnalyticApp.API23)
            return true;
        if (context == null || TextUtils.isEmpty(permission))
            return false;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the cached catalogue JSON; a missing or empty value falls back to fetching it again.
     * If the stored JSON cannot be parsed, appEntries stays null and neither the list nor the
     * banner is filled.
     */
    private void loadLocal() {
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        String jsonStringValue = pref .getString("OUR_APP_DATA_KEY", "");
        if (jsonStringValue != null && !jsonStringValue.equals("")) {
            ourAppEntry = convertJsonToOurAppEntry(getActivity(),jsonStringValue);
            if (ourAppEntry != null && ourAppEntry.appEntries != null) {
                displayList();
            }
        } else
            loadNew();
    }

    /**
     * Starts the download on AsyncTaskCompat's parallel executor; AppTaskCallBack shows the list
     * once the task succeeds.
     */
    private void loadNew() {
        GetOurAppsTask task = new GetOurAppsTask();
        task.setCallback(new AppTaskCallBack());
        task.executeParalel();
    }

    /**
     * Offline, the banner area is hidden and nothing is loaded, so the list's empty view remains.
     * Online, now minus the stored expiry decides: with expiry 10:00 and now 09:30 the result is
     * negative, so the cached copy is used; at 10:30 it is positive and a new fetch runs. With no
     * expiry stored the default 0 makes the result positive, so the first run always fetches.
     */
    private void loadViewListApp() {
        if (isInternetConnected) {
            mLayoutBanner.setVisibility(View.VISIBLE);
            long timeRemain = Calendar.getInstance().getTimeInMillis()
                    - PrefUtils.getLong(getActivity(), "EXP_TIME_KEY", 0);
            if (timeRemain <= 0) {
                loadLocal();
            } else {
                loadNew();
            }
        } else {
            mLayoutBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Entries without a package open urlOpen. For an installed package the launch intent is
     * started; otherwise the store page for that package is opened.
     */
    private void startEntryIntent(AppEntry entry) {
        if (entry == null)
            return;
        if (TextUtils.isEmpty(entry.pkg)) {
            Intents.openUrl(getActivity(), entry.urlOpen);
        } else {
            if (isPackageExisted(entry.pkg)) {
                startActivity(getActivity().getPackageManager()
                        .getLaunchIntentForPackage(entry.pkg));
            } else {
                Intents.startMarketAppActivity(getActivity(), entry.pkg);
            }
        }
    }

    /**
     * The first bitmap stored for a key stays; a later one for the same key is ignored, and null
     * keys or bitmaps are dropped.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null)
            return;
        // Also add to memory cache
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * Empties both the memory cache and the file cache, so images are downloaded again the next
     * time the fragment is created.
     */
    public void clearCache() {
        try {
            memoryCache.clear();
            cachefile.clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * Installed means getPackageInfo returns without NameNotFoundException; the returned info is
     * not used.
     */
    public boolean isPackageExisted(String targetPackage) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            @SuppressWarnings("unused")
            PackageInfo info = pm.getPackageInfo(targetPackage,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * The loaded flag on the entry is set before the download starts, so later calls for the same
     * entry, such as a list row rebinding while scrolling, only read the memory cache and never
     * start a second download.
     */
    public void loadBitmap(AppEntry appEntry, ImageView imageView,
            ProgressBar progress, boolean isBanner) {
        String loadingImageKey = "";
        // The view is tagged with the image it now shows, so a download still running for the
        // entry it showed before does not overwrite it.
        imageView.setTag(isBanner ? appEntry.urlBanner : appEntry.urlImage);
        if (isBanner) {
            if (appEntry.isBannerLoaded) {
                loadingImageKey = appEntry.urlBanner;
                Bitmap bitmap = getBitmapFromMemCache(loadingImageKey);
                imageView.setImageBitmap(bitmap);
                progress.setVisibility(View.GONE);
            } else {
                appEntry.isBannerLoaded = true;
                loadBitmap(appEntry.urlBanner, imageView, progress);
            }
        } else {
            if (appEntry.isIconLoaded) {
                loadingImageKey = appEntry.urlImage;
                Bitmap bitmap = getBitmapFromMemCache(loadingImageKey);
                imageView.setImageBitmap(bitmap);
                progress.setVisibility(View.GONE);
            } else {
                appEntry.isIconLoaded = true;
                loadBitmap(appEntry.urlImage, imageView, progress);
            }
        }
    }

    /**
     * A memory-cache hit is shown at once; on a miss the view is cleared first, so a recycled row
     * does not keep another app's image while the BitmapWorkerTask runs.
     */
    public void loadBitmap(String url, ImageView imageView, ProgressBar progress) {
        imageView.setTag(url);
        final Bitmap bitmap = getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            progress.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(null);
            BitmapWorkerTask task = new BitmapWorkerTask(imageView, progress);
            task.executeParalel(url);
        }
    }

    @Override
    public void onClick(View v) {
        // Both the banner image and its title send the current banner entry, which stays null
        // until mHandler picks one.
        startEntryIntent(entry);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The network state and the file cache must be ready before loadViewListApp runs at the
        // end of this method, since the loading paths use both.
        isInternetConnected = isNetworkAvailable(getActivity());
        cachefile = new Cachefile(getActivity());
        View fragmentView = inflater.inflate(R.layout.lib_fragment_ourapps,
                container, false);
        mProgressEmpty = (ProgressBar) fragmentView
                .findViewById(R.id.text_empty_view);
        lvOurApps = (ListView) fragmentView.findViewById(R.id.lv_ourapps);
        // Until the adapter has items, the ListView shows this progress bar as its empty view, so
        // a failed load leaves it spinning.
        lvOurApps.setEmptyView(mProgressEmpty);
        lvOurApps.setOnItemClickListener(this);
        // start banner
        mLayoutBanner = fragmentView.findViewById(R.id.layout_banner);
        imgBanner = (ImageView) fragmentView.findViewById(R.id.img_banner);
        txtBannerName = (TextView) fragmentView.findViewById(R.id.text_title);
        pbWaiting = (ProgressBar) fragmentView.findViewById(R.id.pb_waiting);
        imgBanner.setOnClickListener(this);
        txtBannerName.setOnClickListener(this);
        // A missing size_limit resource is ignored and the default of 100 is kept.
        try {
            size_limit = getResources().getInteger(R.integer.size_limit);
        } catch (Resources.NotFoundException e) {
        }
        // End banner
        loadViewListApp();
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // Clears the memory and file caches when the fragment is destroyed, before the superclass
        // call.
        clearCache();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The entry comes from the adapter, so the index matches the shuffled order; any error
        // while starting it is ignored.
        try {
            final AppEntry entry = (AppEntry) lvOurApps.getAdapter().getItem(i);
            startEntryIntent(entry);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 100, once the storage permission is granted the file cache is rebuilt
        // and the catalogue is loaded again.
        if (requestCode == 100) {
            if (isPermissionGrant(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                cachefile = new Cachefile(getActivity());
                loadViewListApp();
            }
        }
    }

    /**
     * Sends a PUT with an empty form body and returns the whole reply, with line breaks removed
     * because readLine drops them. A status other than 200 returns null, and I/O errors reach the
     * caller; the connection is always disconnected in the finally block.
     */
    String send(String host) throws IOException {
        StringBuilder result = new StringBuilder();
        URL url = new URL(host);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", "0");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                rd.close();
                return result.toString();
            }
            return null;
        } catch (IOException e) {
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * One app in the catalogue. isIconLoaded and isBannerLoaded mean a download of that image has
     * already been started, not that it has finished.
     */
    public static class AppEntry {

        public boolean isIconLoaded = false;
        public boolean isBannerLoaded = false;
        public Bitmap cachedBanner = null;

        public String description;
        public String name;
        public String pkg;
        public String urlImage;
        public String urlOpen;
        public String urlBanner;
    }

    /**
     * onSuccessful ignores its argument and displays the ourAppEntry field, which GetOurAppsTask
     * set before returning. onFail does nothing, so the list stays empty.
     */
    class AppTaskCallBack implements AsyncTaskCompat.TaskCallBack<OurAppEntry> {

        @Override
        public void onFail() {
        }

        @Override
        public void onSuccessful(OurAppEntry o) {
            displayList();
        }
    }

    /**
     * Downloads one image off the main thread, stores it in the memory cache, and then shows it
     * only if the view is still tagged with the same URL.
     */
    public class BitmapWorkerTask extends AsyncTaskCompat<String, Void, Bitmap> {

        private ProgressBar mProgress;
        private ImageView mImageView;
        private String mUrl;

        public BitmapWorkerTask(ImageView imageView, ProgressBar progress) {
            this.mImageView = imageView;
            this.mProgress = progress;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String imageKey = urls[0];
            // The URL is kept so onPostExecute can compare it with the view's tag; if the view has
            // been reused for another URL, the bitmap is cached but not shown.
            mUrl = imageKey;
            Bitmap bitmap = getBitmap(imageKey);
            addBitmapToMemoryCache(String.valueOf(imageKey), bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                if (bitmap != null && mUrl.equals(mImageView.getTag())) {
                    mImageView.setImageBitmap(bitmap);
                }
                // The progress bar is hidden and the view shown even when the download failed and
                // returned null.
                mProgress.setVisibility(View.GONE);
                mImageView.setVisibility(View.VISIBLE);
            } catch (Throwable e) {}
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    private class GetOurAppsTask extends AsyncTaskCompat<Void, Void, OurAppEntry> {

        @Override
        protected OurAppEntry doInBackground(Void... params) {
            OurAppEntry _ourAppEntry = null;
            try {
                String jResult = send(getActivity().getString(R.string.our_apps_url));
                if (jResult == null)
                    return null;
                ourAppEntry = convertJsonToOurAppEntry(getActivity(), jResult);
                if (ourAppEntry != null && ourAppEntry.code == 0) {// all is ok
                    SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putString("OUR_APP_DATA_KEY", jResult.toString());
                    ed.apply();
                    // Expiry is stored as now plus expiration_time, which is in seconds. An
                    // expiration_time of 3600 therefore expires an hour later.
                    PrefUtils.setLong(getActivity(), "EXP_TIME_KEY", Calendar.getInstance().getTimeInMillis() + ourAppEntry.expTime * 1000L);
                }
                _ourAppEntry = ourAppEntry;
            } catch (Exception e) {

            }
            return _ourAppEntry;
        }

        @Override
        protected void onPostExecute(OurAppEntry ourAppEntry) {
            // A result counts as success when it parsed into a non-null entry list and rescode is
            // not 1; anything else, including a null result, calls onFail.
            if (ourAppEntry != null && ourAppEntry.appEntries != null
                    && ourAppEntry.code != 1) {
                if (callback != null) {
                    callback.onSuccessful(ourAppEntry);
                }
                super.onPostExecute(ourAppEntry);
            } else {
                if (callback != null) {
                    callback.onFail();
                }
            }
        }
    }

    /**
     * Adapter over the shuffled entry list; it keeps no state of its own beyond the list and a
     * context for inflating rows.
     */
    class OurAppAdapter extends BaseAdapter {

        private ArrayList<AppEntry> entries;
        private Context context;

        public OurAppAdapter(ArrayList<AppEntry> appEntries, Context context) {
            this.entries = appEntries;
            this.context = context;
        }

        @Override
        public int getCount() {
            return this.entries.size();
        }

        @Override
        public Object getItem(int position) {
            return this.entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // A new row view stores its child views in a Holder tag, and a recycled row reads them
            // back instead of looking them up again.
            AppEntry entry = this.entries.get(pos);
            Holder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.lib_row_ourapp, null);
                holder = new Holder();
                holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_app_icon);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_app_name);
                holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_app_desc);
                holder.pbWaiting = (ProgressBar) convertView.findViewById(R.id.pb_waiting);
                convertView.setTag(holder);
            }
            else {
                holder = (Holder) convertView.getTag();
            }
            holder.tvName.setText(entry.name);
            // The description is rendered as HTML, so tags in the catalogue text format it.
            holder.tvDescription.setText(Html.fromHtml(entry.description));
            // Icons are loaded as non-banner images, so the entry's isIconLoaded flag and urlImage
            // are the ones used.
            loadBitmap(entry, holder.imgIcon, holder.pbWaiting, false);
            return convertView;
        }

        public class Holder {
            ImageView imgIcon;
            TextView tvName;
            TextView tvDescription;
            ProgressBar pbWaiting;
        }
    }

    /**
     * Parsed catalogue: code is rescode, expTime is the lifetime in seconds, and appEntries is
     * null when parsing failed.
     */
    public static class OurAppEntry {
        public int code;
        public int expTime;
        public ArrayList<AppEntry> appEntries;
    }

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Searches from the slot after the current banner and wraps around for the first entry
            // with a banner URL. With 4 entries and currentBanner 2, the indices checked are 3, 0,
            // 1 and 2; with currentBanner -1 they are 0 to 3.
            if (msg.what == 0) {
                int nextBanner = currentBanner + 1;
                if (ourAppEntry.appEntries != null && ourAppEntry.appEntries.size() != 0) {
                    int size = ourAppEntry.appEntries.size();
                    for (int j = 0; j < size; j++) {
                        int index = (j + nextBanner) % size;
                        AppEntry entry = ourAppEntry.appEntries.get(index);
                        if (!TextUtils.isEmpty(entry.urlBanner)) {
                            nextBanner = index;
                            FragmentOurApps.this.entry = entry;
                            break;
                        }
                    }
                    // The banner changes only when the search found a different index; when no
                    // entry has a banner URL, the banner entry stays null and nothing is shown.
                    if (nextBanner != currentBanner && FragmentOurApps.this.entry != null) {
                        currentBanner = nextBanner;
                        txtBannerName.setVisibility(View.VISIBLE);
                        txtBannerName.setText(FragmentOurApps.this.entry.description);
                        if (FragmentOurApps.this.entry.isBannerLoaded) {
                            imgBanner.setImageBitmap(FragmentOurApps.this.entry.cachedBanner);
                        } else {
                            loadBitmap(FragmentOurApps.this.entry, imgBanner, pbWaiting, true);
                        }
                    }
                }
            }
        }
    };
}
