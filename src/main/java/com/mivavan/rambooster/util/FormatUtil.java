/*
 * Helpers for text shown in the UI: capitalising a string, relative time text, scaling between
 * values and hundredths of a percent, finding the delay until the next 16:00 reminder, and HTML
 * fragments whose %f placeholder is filled by the caller with String.format. Each helper is static
 * and keeps no state.
 */
package com.mivavan.rambooster.util;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.Calendar;

public class FormatUtil {
    public static String capitalize(CharSequence s) {
        // A null CharSequence gives an empty string, whereas the String overload returns null for
        // null.
        if (s != null)
            return capitalize(s.toString());
        return "";
    }

    public static String capitalize(String s) {
        if (s != null && !TextUtils.isEmpty(s)) {
            // Only the first character is changed: "ram booster" becomes "Ram booster".
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
        return s;
    }

    public static CharSequence convertTime(long time) {
        // Text for the given epoch milliseconds relative to the current time.
        return DateUtils.getRelativeTimeSpanString(time);
    }

    public static float convertToPercent(int value , int max){
        // The result is in hundredths of a percent, truncated by integer division: value 50 and
        // max 200 give 500000 / 200 = 2500, which is 25.00%. A max of 0 throws
        // ArithmeticException.
        float percent = (value * 10000) / max;
        return percent;
    }
    public static int convertToValue(float percent , int max){
        // The inverse of convertToPercent: 2500 with max 200 gives 50.
        int value = (int) (percent * max / 10000f);
        return value;
    }
    /**
     * Tính số mili giây từ hiện tại đến 4 giờ chiều lần tới
     */
    public static long getDurationInMiliSecondToNextReminder() {
        long durationInMiliSecond = 0;
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        // Before 16:00 the result is the minutes left until 16:00 today: at 14:20 it is 60 + 40 =
        // 100 minutes, or 6,000,000 ms. Seconds are ignored.
        if (currentHour < 16) {
            if (currentMinute > 0) {
                durationInMiliSecond = (15 - currentHour) * 60 + (60 - currentMinute);
            } else {
                durationInMiliSecond = (16 - currentHour) * 60 + (0 - currentMinute);
            }

            return durationInMiliSecond = durationInMiliSecond * 60 * 1000;
        }

        if (currentHour > 16) {
            int totalMinutesFrom1600 = 0;
            if (currentMinute >= 0) {
                totalMinutesFrom1600 = (currentHour - 16) * 60 + (currentMinute - 0);
            } else {
                totalMinutesFrom1600 = (currentHour - 1 - 16) * 60 + (currentMinute + 60 - 0);
            }
            // After 16:00 it counts to 16:00 tomorrow: at 18:30 it is 150 minutes past, so 1440 -
            // 150 = 1290 minutes.
            durationInMiliSecond = 24 * 60 - totalMinutesFrom1600;
            return durationInMiliSecond = durationInMiliSecond * 60 * 1000;
        }

        if (currentHour == 16) {
            if (currentMinute < 0) {
                durationInMiliSecond = 0 - currentMinute;
            } else {
                // At 16:xx the next reminder is tomorrow: at 16:00 it is 1440 minutes, and at
                // 16:10 it is 1430.
                durationInMiliSecond =  0 + 24 * 60 - currentMinute;
            }
        }
        return durationInMiliSecond = durationInMiliSecond * 60 * 1000;
    }

    public static String hightLightRamTotalMain(boolean isGb,boolean light){
        if(isGb){
            // A format string for String.format: the number has two decimals for GB and none for
            // MB, and "light" chooses #EBF3FD text instead of #000.
            return " <font color=\"" + (light ? "#EBF3FD":"#000") + "\">%.2f</font><font color:\"#8a000000\"><small>GB</small></font>";
        }
        else {
            return " <font color=\"" + (light ? "#EBF3FD":"#000") + "\">%.0f</font> <font color:\"#8a000000\"><small>MB</small></font>";
        }
    }

    public static String hightLightRamUseMain(boolean isGb,boolean light){
        if(isGb){
            // Same as the total variant but without the leading space, and with one decimal for
            // MB.
            return "<font color=\"" + (light ? "#EBF3FD":"#000") + "\">%.2f</font><font color:\"#8a000000\"><small>GB</small></font>";
        }
        else {
            return "<font color=\"" + (light ? "#EBF3FD":"#000") + "\">%.1f</font><font color:\"#8a000000\"><small>MB</small></font>";
        }
    }
}
