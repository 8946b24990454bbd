/*
 * Static helpers that start screens from any Context: URLs in a viewer, a mail composer, store
 * pages and explicit activities. Each launcher wraps startActivity in a catch-all that prints the
 * Throwable, so a missing handler never reaches the caller. Only startActivity reports failure,
 * through its boolean result.
 */
package com.mivavan.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Intents {

    /**
     * The URL comes from the support_url string resource.
     */
    public static void openMivaVanSupport(Context context) {
        openUrl(context, R.string.support_url);
    }

    /**
     * Ignores app and version and opens a fixed address.
     */
    public static void openMivaVanSupport(Context context, String app, String version) {
        openUrl(context, "https://support.appmaker.example");
    }

    /**
     * Picks the link base from the mivavan_store integer resource: 1 and 2 each have their own
     * base, and any other value uses the default. The package name goes after the trailing "?", so
     * package a.b yields base?a.b.
     */
    public static void openMivaVanStore(Context context) {
        int store = context.getResources().getInteger(R.integer.mivavan_store);
        String url = null;
        switch (store) {
            case 1:
                url = "http://m.appmaker.example/amazon?";
                break;

            case 2:
                url = "http://m.appmaker.example/samsung?";
                break;

            default:
                url = "http://m.appmaker.example/play?";
                break;
        }


        openUrl(context, url + context.getPackageName());
    }

    /**
     * Resolves the URL from a string resource id. NEW_TASK together with CLEAR_TASK opens the
     * viewer in a fresh task.
     */
    public static void openUrl(Context context, int url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(url)));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Same as the resource variant, but takes the URL string as given.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Plain-text send to one address; EXTRA_EMAIL expects an array, so the single address is
     * wrapped in one.
     */
    public static void startEmailIntent(Context context, String email, String subject, String text) {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(emailIntent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Formats the store pattern with packageName and appends a query-encoded referrer. In it %3D
     * is = and %26 is &, so the referrer holds utm_source set to this app's package plus a
     * campaign value.
     */
    public static void startMarketAppActivity(Context context, String packageName) {
        try {
            String extra = "&referrer=utm_source%3D" + context.getPackageName()
                    + "%26utm_campaign%3DAppMaker";
            String uriString = context.getString(R.string.common_market_app_pattern,
                    packageName)
                    + extra;
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uriString));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A null context does nothing; otherwise this opens the app's own store page.
     */
    public static void startMarketAppActivity(Context context) {
        if (context != null) {
            startMarketAppActivity(context, context.getPackageName());
        }
    }

    /**
     * Returns false when starting the explicit activity throws and true otherwise. No NEW_TASK
     * flag is added, so a non-Activity context ends in the false branch.
     */
    public static boolean startActivity(Context context, Class<?> klass) {
        try {
            context.startActivity(new Intent(context, klass));
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
