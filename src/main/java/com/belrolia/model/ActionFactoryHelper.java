package com.belrolia.model;

import android.content.Context;

import com.mivavan.rambooster.model.ActionBoostNow;
import com.mivavan.rambooster.model.ActionRunningApp;

/**
 * The factory for every action id stored in the database: the library's shared actions, then
 * the main-app action and the app's own actions, matched by the id each passes to super.
 */
public class ActionFactoryHelper {

	private static ActionFactory mFactory;

	/**
	 * Built once and kept for the process; the context is not used.
	 */
	public static ActionFactory get(Context context) {
		if (mFactory == null) {
			mFactory = new ActionFactory() {
				private final SharedActionFactory shared = new SharedActionFactory();

				@Override
				public SettingToggleAction create(int idAction) {
					SettingToggleAction action = shared.create(idAction);
					if (action != null) {
						return action;
					}
					// Built fresh on every miss, so each call returns a new object; an id the
					// shared factory knows never reaches these.
					SettingToggleAction[] others = { new MainAppAction(), new ActionBoostNow(), new ActionRunningApp() };
					for (SettingToggleAction other : others) {
						if (other.getIdAction() == idAction) {
							return other;
						}
					}
					return null;
				}
			};
		}
		return mFactory;
	}
}
