/*
 * Builds, posts and cancels the app's ongoing quick-toggle notification. The constructor passes
 * the instance to UpdateNotificationHelper.register, and the updateNotification entry point leads
 * to updateNotifMessage, which posts or cancels under one fixed id. getNotification reads the
 * style preference. Style 1 builds a custom RemoteViews layout in makeNotificationView, filling
 * five index-aligned slots from MyUtil.getListToggle; any other style goes to
 * getNotificationUnder11. Protected hooks for icon, flags, priority mode, time refinement and the
 * other style return neutral defaults here and can be overridden by subclasses. With these
 * defaults, a style other than 1 posts nothing, because getNotificationUnder11 returns null.
 */
package com.belrolia.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.root.uninstaller.activity.MoreToggleActionActivity;
import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R;
import com.belrolia.model.CONST;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.model.WidgetTheme;
import com.belrolia.receiver.WidgetToggelActionReceiver;
import com.belrolia.util.LibraryConfig;
import com.belrolia.util.MyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NotificationCreater implements CONST, UpdateNotificationUtil {

    public static final String EXTRA_START_NOTIFACATION = "start_notification";
    public static final String EXTRA_ID = "_id";

    /**
     * Supplies the resources, preferences and system services used by every build, and is kept for
     * the object's lifetime.
     */
    protected Context context;

    /**
     * Registration happens during construction, handing this UpdateNotificationUtil implementation
     * to the helper.
     */
    public NotificationCreater(Context context) {
        this.context = context;
        UpdateNotificationHelper.register(this);
    }

    /**
     * Hook that picks the priority branch in getNotification. False, as here, reads priority from
     * preferences; true lets getShowStatusIcon choose between MIN and DEFAULT.
     */
    protected boolean checkShowStatusIcon() {
        return false;
    }

    /**
     * Hook whose result replaces the built notification's flags outright; it returns 0 here.
     */
    protected int getFlagNotification(Context context) {
        return 0;
    }

    /**
     * Hook for the small icon; returning 0 makes getNotification fall back to ic_notification_on.
     */
    protected int getImageNotification() {
        return 0;
    }

    /**
     * The three id lists are index-aligned: position i in each names the label, icon and clickable
     * container of the same slot, five slots in all.
     */
    public List<Integer> getListIdLabel() {
        List<Integer> list = new ArrayList<Integer>();
        list.add(R.id.text1);
        list.add(R.id.text2);
        list.add(R.id.text3);
        list.add(R.id.text4);
        list.add(R.id.text5);
        return list;
    }

    public List<Integer> getListImageView() {
        List<Integer> list = new ArrayList<Integer>();
        list.add(R.id.icon1);
        list.add(R.id.icon2);
        list.add(R.id.icon3);
        list.add(R.id.icon4);
        list.add(R.id.icon5);
        return list;
    }


    public List<Integer> getListLayoutAction() {
        List<Integer> list = new ArrayList<Integer>();
        list.add(R.id.action1);
        list.add(R.id.action2);
        list.add(R.id.action3);
        list.add(R.id.action4);
        list.add(R.id.action5);
        return list;
    }

    /**
     * Returns null when the view or title is missing or the icon lookup throws. A non-numeric
     * style preference makes parseInt throw NumberFormatException, which escapes to the caller.
     */
    public Notification getNotification() {
        if (Integer.parseInt(LibraryConfig.getLibKeyStyleNotification(context)) == 1) {

            String notifaContent = "Quick toolbar";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context);
            String title = "Smart Booster";
            try {
                title = context.getString(R.string.app_name);
            } catch (Throwable e) {
            }
            RemoteViews content = makeNotificationView();
            builder.setContentTitle(title);
            builder.setContentText(notifaContent);
            builder.setContent(content);
            builder.setOngoing(true);

            int icon = getImageNotification();
            if (icon == 0)
                icon = R.drawable.ic_notification_on;

            Notification notif;
            if (content == null || TextUtils.isEmpty(title)) {
                return null;
            }

            // If the resource lookup returns null, the launcher icon is used instead; if it
            // throws, no notification is built at all.
            try {
                if (context.getResources().getDrawable(icon) == null) {
                    icon = R.drawable.ic_launcher;
                }
            } catch (Throwable t) {
                return null;
            }

            builder.setSmallIcon(icon);
            notif = builder.build();
            refineTimeNotification(notif);
            // This assignment replaces every flag build() set, including the ongoing flag from
            // setOngoing(true), so the result carries exactly getFlagNotification's value.
            notif.flags = getFlagNotification(context);

            try {
                PackageManager pm = context.getPackageManager();
                Intent i = pm.getLaunchIntentForPackage(context.getPackageName());
                // A missing launch intent is turned into an exception so the shared catch handles
                // it. The notification is still returned, just without a tap action.
                if (i == null) {
                    throw new PackageManager.NameNotFoundException();
                }
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                notif.contentIntent = pendingIntent;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            if (!checkShowStatusIcon()) {
                try {
                    // The preference is a string such as "-2". An unparsable value, or one outside
                    // PRIORITY_MIN..PRIORITY_MAX (-2..2), falls back to DEFAULT, so "5" becomes 0.
                    notif.priority = Integer.parseInt(LibraryConfig.getPriorityNotification(context));
                } catch (Throwable t) {
                    notif.priority = Notification.PRIORITY_DEFAULT;
                }
                if (notif.priority < Notification.PRIORITY_MIN || notif.priority > Notification.PRIORITY_MAX) {
                    notif.priority = Notification.PRIORITY_DEFAULT;
                }

            } else {
                if (getShowStatusIcon()) {
                    notif.priority = Notification.PRIORITY_MIN;
                } else {
                    notif.priority = Notification.PRIORITY_DEFAULT;
                }
            }

            return notif;
        } else {
            return getNotificationUnder11();
        }
    }


    /**
     * Hook for every style other than 1; returning null here means updateNotifMessage posts
     * nothing.
     */
    protected Notification getNotificationUnder11() {
        return null;
    }

    protected boolean getShowStatusIcon() {
        return false;
    }

    /**
     * Returns null if anything throws while building, and getNotification then reports no
     * notification.
     */
    protected RemoteViews makeNotificationView() {
        try {
            int layout = R.layout.toggle_action_notification;
            RemoteViews content = new RemoteViews(context.getPackageName(), layout);
            DbAction db = DbAction.getInstance(context);
            WidgetTheme theme = new WidgetTheme(context, db.getKeyThemeCurrent(2));
            List<Integer> listImage = getListImageView();
            List<Integer> listLayoutAction = getListLayoutAction();
            List<Integer> listLabel = getListIdLabel();
            List<SettingToggleAction> list = new ArrayList<SettingToggleAction>();
            List<SettingToggleAction> listAction = MyUtil.getListToggle(2, context);
            // Slots are positional: entry i of the toggle list fills slot i. A skipped null or
            // unsupported entry leaves its slot as the layout defines it, and an index past 4
            // throws, which the catch below turns into a null view.
            for (int i = 0; i < listAction.size(); i++) {
                SettingToggleAction action = listAction.get(i);
                if (action == null) {
                    continue;
                }
                if (!action.isSupported(context)) {
                    continue;
                }

                PendingIntent pendingIntent;
                Intent it = action.getIntent(context);
                // An action without its own intent becomes a broadcast to
                // WidgetToggelActionReceiver. In both branches the action id is written as the
                // intent action string, and random request codes give each PendingIntent its own
                // identity.
                if (it == null) {
                    it = new Intent(context, WidgetToggelActionReceiver.class);
                    it.setAction(String.valueOf(action.getIdAction()));
                    pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), it, 0);
                } else {
                    it.setAction(String.valueOf(action.getIdAction()));
                    pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), it, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // The active state drives both the icon tint and the label color through the
                // theme.
                boolean active = action.isActive(context);
                content.setOnClickPendingIntent(listLayoutAction.get(i), pendingIntent);
                content.setImageViewResource(listImage.get(i), action.getIcon(context));
                content.setInt(listImage.get(i), "setColorFilter", theme.getColorFilter(active));
                content.setTextViewText(listLabel.get(i), action.getLabel(context));
                content.setTextColor(listLabel.get(i), theme.getColorFilter(active));
                content.setInt(listLayoutAction.get(i), "setBackgroundResource", theme.bg_action);


            }
            // The more button opens MoreToggleActionActivity with extra_parent 2, the same value
            // passed to getListToggle and to the theme key lookup.
            PendingIntent pendingIntentMore = PendingIntent.getActivity(context, new Random().nextInt(), (new Intent(context, MoreToggleActionActivity.class)).putExtra("extra_parent", 2), PendingIntent.FLAG_UPDATE_CURRENT);
            content.setOnClickPendingIntent(R.id.iv_moreAction, pendingIntentMore);
            content.setInt(R.id.iv_moreAction, "setBackgroundResource", theme.bg_action);
            content.setInt(R.id.iv_moreAction, "setColorFilter", theme.getColorFilter(true));
            content.setInt(R.id.main, "setBackgroundResource", theme.bg_main);
            return content;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    protected void refineTimeNotification(Notification notif) {

    }

    /**
     * The same id, 101010101, is used both to post and to cancel, so the two calls address one
     * notification. A null build or any thrown error leaves whatever is currently shown untouched.
     */
    public void updateNotifMessage(boolean show) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (show) {
            try {
                Notification noti = getNotification();
                if (noti != null) {
                    nm.notify(101010101, noti);

                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

        } else {
            nm.cancel(101010101);
        }
    }

    @Override
    public void updateNotification(boolean show) {
        updateNotifMessage(show);
    }

}
