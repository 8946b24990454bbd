package com.mivavan.rambooster.privacy.comparator;

import com.mivavan.rambooster.privacy.model.PrivacyGroup;

import java.util.Comparator;

/**
 * Orders groups by app count, largest first; a null group sorts before any other.
 */
public class PrivacyGroupAppCountComparator implements Comparator<PrivacyGroup> {
	@Override
	public int compare(PrivacyGroup obj1, PrivacyGroup obj2) {
		if (obj1 == null)
			return -1;
		else if (obj2 == null)
			return 1;
		else {
			// Subtraction is safe here because list sizes are non-negative.
			return (obj2.appList.size() - obj1.appList.size());
		}
	}
}
