/*
 * Groups FileEntry objects under one heading with a running size total. addItem and removeItem
 * keep size in step with items. compareTo sorts higher type first, then larger total size first.
 * getResourceImage maps type to a drawable, and getIcon and loadImage delegate to the optional
 * item.
 */
package com.mivavan.rambooster.storage;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

public class GroupItem implements Comparable<Object> {
    public FileEntry item;
    public String name = "";
    public boolean loading = false;
    public int type = -1;
    /**
     * Sum of the size of each entry added, minus those removed.
     */
    public long size = 0;
    public boolean ischeck = false;
    public final ArrayList<FileEntry> items = new ArrayList<FileEntry>();

    public GroupItem() {
    }

    /**
     * Only item and name are set; type stays -1.
     */
    public GroupItem(FileEntry child) {
        this.item = child;
        name = child.name;
    }

    public GroupItem(String name, int type) {
        this.type = type;
        this.name = name;
    }

    public void addItem(FileEntry entry) {
        size += entry.size;
        items.add(entry);
    }

    @Override
    public int compareTo(Object another) {
        if (this.type > ((GroupItem) another).type) {
            // Higher type sorts first; for equal types the larger total comes first, e.g. types 2
            // and 1 put 2 ahead, while totals 300 and 100 under type 2 put 300 ahead.
            return -1;
        } else if (((GroupItem) another).type > this.type) {
            return 1;
        }
        return Long.compare(((GroupItem) another).size, size);
    }

    public Drawable getIcon() {
        if (item != null && item.cachedIcon != null) {
            return item.cachedIcon;
        }
        return null;
    }

    public int getResourceImage() {
        switch (type) {
            case 1:
                return R.drawable.ic_orphanfiles;
            case 2:
                return R.drawable.ic_bigfiles;
            case 3:
                return R.drawable.ic_bigfolders;
            case 4:
                return R.drawable.ic_otherfiles;
            case 0:
                return R.drawable.ic_tempararyfiles;
            // Type 0, the default -1 and any unlisted type all share the temporary-files icon.
            default:
                return R.drawable.ic_tempararyfiles;

        }
    }

    public void loadImage(Context baseActivity) {
        if (item != null) {
            item.loadInfo(baseActivity);
        }

    }

    public void removeItem(FileEntry fileEntry) {
        if (items != null && items.size() > 0) {
            items.remove(fileEntry);
            // Subtracts the entry's current size, so the total stays accurate only if that size
            // has not changed since addItem.
            size -= fileEntry.size;
        }
    }

}
