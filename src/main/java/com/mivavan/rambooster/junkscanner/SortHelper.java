package com.mivavan.rambooster.junkscanner;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;

/**
 * Sorts the given list in place and notifies the observers with that same list.
 */
public class SortHelper extends Observable {

	/**
	 * Ignoring case keeps "Alpha" and "alpha" next to each other.
	 */
	public void sortAz(List<FolderEntry> entries) {
		Collections.sort(entries, new Comparator<FolderEntry>() {
			@Override
			public int compare(FolderEntry lhs, FolderEntry rhs) {
				return lhs.getFolderName().compareToIgnoreCase(rhs.getFolderName());
			}
		});
		done(entries);
	}

	/**
	 * Largest first.
	 */
	public void sortSize(List<FolderEntry> entries) {
		Collections.sort(entries, new Comparator<FolderEntry>() {
			@Override
			public int compare(FolderEntry lhs, FolderEntry rhs) {
				// Arguments reversed for largest first; Long.compare avoids the overflow a
				// subtraction could give.
				return Long.compare(rhs.getSize(), lhs.getSize());
			}
		});
		done(entries);
	}

	/**
	 * Folders of apps first, grouped by package, then the junk folders; by name within a group.
	 */
	public void sortApp(List<FolderEntry> entries) {
		Collections.sort(entries, new Comparator<FolderEntry>() {
			@Override
			public int compare(FolderEntry lhs, FolderEntry rhs) {
				// Junk folders always sort after the app folders.
				if (lhs.isJunk() != rhs.isJunk())
					return lhs.isJunk() ? 1 : -1;
				// Only app folders are grouped by package; junk folders compare by name alone.
				if (!lhs.isJunk()) {
					int byApp = lhs.getPackageName().compareTo(rhs.getPackageName());
					if (byApp != 0)
						return byApp;
				}
				return lhs.getFolderName().compareToIgnoreCase(rhs.getFolderName());
			}
		});
		done(entries);
	}

	private void done(List<FolderEntry> entries) {
		setChanged();
		notifyObservers(entries);
	}

}
