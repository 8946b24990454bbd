package com.belrolia.model;

/**
 * Builds the toggle action for an action id; null for an unknown id.
 */
public interface ActionFactory {
	/**
	 * idAction is the value kept in ActionWidget.IDAction.
	 */
	SettingToggleAction create(int idAction);
}
