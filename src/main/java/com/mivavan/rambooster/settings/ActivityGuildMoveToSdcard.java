/*
 * Sends the user to the system app-details screen for one package, named by the "extra_pakge_name"
 * extra, so they can move it to the SD card. onCreate reads the Config flag. When the flag is off,
 * the activity opens the settings screen at once and floats a hint over it, or shows a toast if
 * floating views are not allowed. When it is on, a dialog appears and its buttons are handled in
 * onClick. The hint is added through the application WindowManager held in mWm. removeView takes
 * it down when the user closes it, or when the settings screen returns with request code 0, which
 * also finishes the activity.
 */
package com.mivavan.rambooster.settings;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.PermissionUtil;

public class ActivityGuildMoveToSdcard extends Activity implements OnClickListener {
    private Config mConf;
    private CheckBox mShowHelp;
    private int windowType;
    private WindowManager mWm;
    private String pakge;
    private View mViewGuild;


    /**
     * Builds the overlay parameters. The window type is a system alert when the overlay permission
     * is granted and a toast window otherwise. The flags let touches outside pass through and keep
     * focus off the overlay, so the settings screen underneath stays usable.
     */
    private WindowManager.LayoutParams getLayoutParams() {
        Point size = getScreenSize(this);
        if (PermissionUtil.isPermissionGrant(this, android.Manifest.permission.SYSTEM_ALERT_WINDOW))
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        else
            windowType = WindowManager.LayoutParams.TYPE_TOAST;
        final WindowManager.LayoutParams params = new
                WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        params.x = 0;
        // y is the display height minus 50 px; for example, a 1920 px tall display gives y = 1870.
        params.y = size.y - 50;

        return params;
    }

    /**
     * Returns the default display size in pixels. Below API 13 the point stays at (0, 0), so
     * getLayoutParams then computes y = -50.
     */
    public static Point getScreenSize(Context context) {
        Point screenSize;
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenSize = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(screenSize);
        }
        return screenSize;
    }

    /**
     * Sets the window width to 90% of the screen width, capped at the size_width_dialog dimension,
     * with height wrapping the content. For example, a 1080 px wide screen gives 972 px unless the
     * cap is smaller.
     */
    private void setsizeDialog() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.copyFrom(getWindow().getAttributes());
        int max_width = (int) getResources().getDimension(R.dimen.size_width_dialog);
        int max_height = (int) getResources().getDimension(R.dimen.size_height_dialog);

        lpWindow.width = Math.min(9 * width / 10, max_width);
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lpWindow);
    }

    /**
     * Inflates the hint view once and reuses it afterwards. removeView runs before addView so a
     * repeat call never adds the same view twice, which WindowManager rejects. Failures such as a
     * refused overlay window are caught and only logged.
     */
    private void showSystemViewToHelpMove() {
        try {
            mWm = (WindowManager) getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);

            if (mViewGuild == null)
                mViewGuild = LayoutInflater.from(this).inflate(R.layout.item_guild, null);

            ((TextView) mViewGuild.findViewById(R.id.text_guild))
                    .setText(R.string.guild_text_move_sdcard);

            mViewGuild.findViewById(R.id.exit).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeView();
                }
            });
            removeView();
            mWm.addView(mViewGuild, getLayoutParams());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            removeView();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.action_move) {
            // With no package name there is no screen to open, so the dialog just closes.
            if (!TextUtils.isEmpty(pakge)) {
                showAppDetail(pakge);
                showSystemViewToHelpMove();
            } else {
                finish();
            }
        } else if (id == R.id.action_dont_move) {
            finish();
        } else if (id == R.id.action_show_help_move) {
            // The stored flag is the inverse of the checkbox, so a checked box turns the dialog
            // off for later launches.
            mConf.setShowHelpMove(!mShowHelp.isChecked());
        } else if(id == R.id.text_readmore){
            Intents.openUrl(this,R.string.app2sd_readmore_url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mConf = Config.get(this);
        // getExtras() must not be null here; an intent without extras makes this line throw.
        pakge = getIntent().getExtras().getString(
                "extra_pakge_name");
        // When the launch came from a notification, its ID arrives in "_id" so it can be
        // dismissed; -1 means there is no notification.
        int notificationId = getIntent().getIntExtra("_id", -1);
        if (notificationId != -1)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .cancel(notificationId);
        // Flag off: skip the dialog and go straight to the settings screen, with either a floating
        // hint or a toast.
        if(!(mConf.isShowHelpMove())) {
            setTheme(R.style.AppThemeWidget);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            showAppDetail(pakge);
            if(AppUtil.canShowFloatingWidget(this))
                showSystemViewToHelpMove();
            else
                Toast.makeText(this,R.string.guild_text_move_sdcard,Toast.LENGTH_SHORT).show();
        }
        else {
            setTheme(R.style.AppDialog);
            setContentView(R.layout.activity_guild_move_sdcard);

            findViewById(R.id.action_move).setOnClickListener(this);
            findViewById(R.id.action_dont_move).setOnClickListener(this);
            findViewById(R.id.text_readmore).setOnClickListener(this);

            mShowHelp = (CheckBox) findViewById(R.id.action_show_help_move);
            mShowHelp.setOnClickListener(this);
        }
        // Runs on both paths, so the window width always follows the 90% rule.
        setsizeDialog();

    }

    /**
     * Removing a view that is not attached, or calling this before mWm is set, throws; the error
     * is caught and logged, so callers can call this at any time.
     */
    protected void removeView() {
        try {
            mWm.removeView(mViewGuild);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the public app-details settings action first. If starting it throws, it falls back to
     * the explicit legacy settings component. Returns true once either launch has started.
     */
    public boolean showAppDetail(String pakge) {
        boolean result = false;
        try {
            Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.setData(Uri.parse("package:" + pakge));
            startActivityForResult(i, 0);
            result = true;
        } catch (Throwable e2) {
            e2.printStackTrace();
        }

        // Fall back to the legacy settings screen
        if (!result) {
            try {
                Intent i = new Intent();
                i.setClassName("com.android.settings",
                        "com.android.settings.InstalledAppDetails");
                i.putExtra("pkg", pakge);
                startActivityForResult(i, 0);
                result = true;
            } catch (Throwable e3) {
                e3.printStackTrace();
                result = false;
            }
        }
        return result;
    }
}
