package com.mivavan.rambooster.junkscanner;

import java.util.Locale;

/**
 * Likeness scores from 0 to 100 between a folder name and an app's label or package name; the
 * scanners add both and take 150 or more as a match.
 */
public class ProcessingString {

	/**
	 * Compares the app label with the folder name, ignoring case, spaces and punctuation.
	 */
	public static double compareTwoStringInSemantic(String label, String folder) {
		return similarity(normalize(label), normalize(folder));
	}

	/**
	 * Compares the folder name with the whole package name and with each of its parts, keeping
	 * the best score.
	 */
	public static double comparePackageNameAndFolderName(String packageName,
			String folder) {
		String name = normalize(folder);
		double max = similarity(normalize(packageName), name);
		// The pattern is escaped because a bare "." in a regular expression matches any character.
		for (String part : packageName.split("\\.")) {
			max = Math.max(max, similarity(normalize(part), name));
		}
		return max;
	}

	private static String normalize(String s) {
		// Null compares as empty, which scores 0.
		if (s == null)
			return "";
		StringBuilder builder = new StringBuilder();
		for (char c : s.toLowerCase(Locale.US).toCharArray()) {
			if (Character.isLetterOrDigit(c))
				builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * 100 for equal strings, less by the share of edits (Levenshtein distance) needed to turn one
	 * into the other; 0 if either is empty.
	 */
	private static double similarity(String a, String b) {
		if (a.length() == 0 || b.length() == 0)
			return 0;
		if (a.equals(b))
			return 100;
		// Only two rows of the edit-distance table are kept, so memory grows with the length of b
		// alone.
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			previous[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1),
						previous[j - 1] + cost);
			}
			// After the swap previous holds the row just filled; once the loop ends it is the last
			// row.
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		int distance = previous[b.length()];
		// Distance never exceeds the longer length, so the result stays within 0 to 100. Example:
		// "camera" and "camra" differ by 1 edit over 6 letters, 100 * (1 - 1/6), about 83.3.
		return 100.0 * (1 - (double) distance / Math.max(a.length(), b.length()));
	}

}
