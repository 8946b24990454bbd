package com.mivavan.rambooster.privacy.comparator;

import com.mivavan.rambooster.privacy.model.PrivacyGroup;

import java.util.Comparator;

/**
 * Orders groups by ascending index, with index -2 always last and -1 just before it.
 */
public class PrivacyGroupPermissionOrderComparator implements Comparator<PrivacyGroup> {
	@Override
	public int compare(PrivacyGroup group1, PrivacyGroup group2) {
		if (group1 == null)
			return -1;
		else if (group2 == null)
			return 1;
		else {
			// Extreme return values force the special indexes to the end; e.g. group1 at -1 and group2
			// at 3 returns MAX_VALUE - 1, so group1 sorts after.
			if (group1.index == group2.index)
				return 0;
			else if (group1.index == -2)
				return Integer.MAX_VALUE;
			else if (group2.index == -2)
				return Integer.MIN_VALUE;
			else if (group1.index == -1)
				return Integer.MAX_VALUE - 1;
			else if (group2.index == -1)
				return Integer.MIN_VALUE + 1;
			else
				return group1.index - group2.index;
		}
	}
}
