package com.mivavan.rambooster.privacy.task;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mivavan.rambooster.privacy.model.AppInfo;

/**
 * Loads the icon of one app off the UI thread, keeps it on the item and shows it in the row,
 * unless the row has been reused for another app in the meantime.
 */
public class IconLoaderTask extends AsyncTask<Void, Void, Drawable> {

    private final AppInfo item;
    private final ImageView imageView;
    private final PackageManager pm;

    public IconLoaderTask(AppInfo item, ImageView imageView, PackageManager pm) {
        this.item = item;
        this.imageView = imageView;
        this.pm = pm;
        // The tag marks which app the row shows now. A later task on the same view overwrites it,
        // so a stale result is not drawn.
        imageView.setTag(item.pkg);
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        try {
            if (item.appInfo != null) {
                return item.appInfo.loadIcon(pm);
            }
            return pm.getApplicationIcon(item.pkg);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable icon) {
        if (icon == null) {
            return;
        }
        // The icon is kept on the item even when the row now shows another app.
        item.cachedIcon = icon;
        item.isIconLoaded = true;
        if (item.pkg.equals(imageView.getTag())) {
            imageView.setImageDrawable(icon);
        }
    }
}
