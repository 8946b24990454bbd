/*
 * A tap runs the base toggle action first, then starts BoostService with ACTION_BOOST; the icon
 * and label come from resources.
 */
package com.mivavan.rambooster.model;

import android.content.Context;

import com.belrolia.model.SettingToggleAction;
import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.service.BoostService;

/**
 * Quick-bar toggle that boosts at once through BoostService's quick-bar action.
 */
public class ActionBoostNow extends SettingToggleAction {

	/**
	 * Passed to BoostService.start as the action to perform.
	 */
	public static final String ACTION_BOOST = "com.mivavan.rambooster.action.BOOST";

	public ActionBoostNow() {
		super(16);
	}

	@Override
	public void execute(Context context, int caseExecute) {
		super.execute(context, caseExecute);
		BoostService.start(context, ACTION_BOOST);
	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.boostnow_ic;
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_boost_now);
	}
}
