/*
 * Orders groups by descending app count: 5 apps against 2 gives 2 - 5 = -3, so the larger group
 * sorts first.
 */
package com.mivavan.rambooster.privacy.comparator;

import com.mivavan.rambooster.privacy.model.PrivacyGroup;

import java.util.Comparator;

public class PrivacyGroupAppCountComparator implements Comparator<PrivacyGroup> {
	@Override
	public int compare(PrivacyGroup group1, PrivacyGroup group2) {
		if (group1 == null)
			return -1;
		else if (group2 == null)
			return 1;
		else {
			return (group2.appList.size() - group1.appList.size());
		}
	}
}
