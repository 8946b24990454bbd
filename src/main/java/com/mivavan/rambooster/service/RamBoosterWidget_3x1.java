/*
 * Home-screen widget provider that, after the base update, redraws with the current free memory
 * and the 3x1 icon limit through AppRamBoosterWidget.updateWidgetInfo.
 */
package com.mivavan.rambooster.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.mivavan.rambooster.util.BoostUtil;

/**
 * The 3x1 running-apps widget; AppRamBoosterWidget draws it.
 */
public class RamBoosterWidget_3x1 extends AppRamBoosterWidget {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgetInfo(context, BoostUtil.getAvailMemory(context), MaxIcon3x1);
    }
}
