/*
 * Selects which toggle actions fill the five notification slots, and triggers a notification
 * refresh when the show-notification preference is on.
 */
package com.belrolia.util;

import android.content.Context;

import com.mivavan.util.PrefUtils;
import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R;
import com.belrolia.model.CONST;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.notification.UpdateNotificationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyUtil implements CONST {
    /**
     * All pinned actions come first, in database order. The most recent unpinned ones, sorted by
     * MyCompartor, then fill up to five in total. With 2 pinned and 10 unpinned, the target of 5
     * minus 2 adds 3 unpinned. With 7 pinned, the remainder is -2, the loop adds nothing, and all
     * 7 are returned.
     */
    public static List<SettingToggleAction> getListToggle(int who, Context context) {

        DbAction db = DbAction.getInstance(context);
        List<SettingToggleAction> totalListPin = db.getActionsWithPin(context, who, 1);
        List<SettingToggleAction> totalListUnPin = db.getActionsWithPin(context, who, 0);
        List<SettingToggleAction> listAction = new ArrayList<SettingToggleAction>();
        Collections.sort(totalListUnPin, new MyCompartor());

// make sure you have enough elements
        int numberOfElementsNeeded = 5;
        // Capping at the total keeps the unpinned loop within totalListUnPin's size.
        if (numberOfElementsNeeded > totalListPin.size() + totalListUnPin.size()) {
            numberOfElementsNeeded = totalListPin.size() + totalListUnPin.size();
        }

        numberOfElementsNeeded -= totalListPin.size();
// copy first list
        for (int i = 0; i < totalListPin.size(); i++) {
            listAction.add(totalListPin.get(i));
        }
        if (totalListUnPin.size() == 0) {
            return listAction;
        }
        for (int i = 0; i < numberOfElementsNeeded; i++) {
            listAction.add(totalListUnPin.get(i));

        }
        return listAction;
    }


    public static void updateNotification(Context context) {
        try {
            // Refreshes only when the preference is true; it defaults to the
            // default_show_notification resource. Errors are logged and dropped.
            if (PrefUtils.getBoolean(context, R.string.key_showNotification,
                    context.getResources().getBoolean(
                            R.bool.default_show_notification))) {
                UpdateNotificationHelper notification = UpdateNotificationHelper.get(context);
                notification.updateNotification(true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
