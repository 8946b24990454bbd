package com.mivavan.rambooster.privacy.comparator;

import com.mivavan.rambooster.privacy.model.PrivacyGroup;

import java.util.Comparator;

/**
 * Orders groups by ascending index, with index -2 always last and -1 just before it.
 */
public class PrivacyGroupPermissionOrderComparator implements Comparator<PrivacyGroup> {
	@Override
	public int compare(PrivacyGroup obj1, PrivacyGroup obj2) {
		if (obj1 == null)
			return -1;
		else if (obj2 == null)
			return 1;
		else {
			// Extreme return values force the special indexes to the end; e.g. obj1 at -1 and obj2
			// at 3 returns MAX_VALUE - 1, so obj1 sorts after.
			if (obj1.index == obj2.index)
				return 0;
			else if (obj1.index == -2)
				return Integer.MAX_VALUE;
			else if (obj2.index == -2)
				return Integer.MIN_VALUE;
			else if (obj1.index == -1)
				return Integer.MAX_VALUE - 1;
			else if (obj2.index == -1)
				return Integer.MIN_VALUE + 1;
			else
				return obj1.index - obj2.index;
		}
	}
}
