/*
 * Shows a list of FileEntry rows, each with a checkbox. Selection lives in each entry's selected
 * flag, so checkAll, getlistCheck and getSizeClear all read the list given to the constructor.
 * getView binds rows through a ViewChild holder. It gives the caller's click listener to the
 * checkbox and the detail text, with the entry set as their tag. loadIconAsync calls loadInfo on
 * each entry and refreshes the list after every one.
 */
package com.mivavan.rambooster.cache;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.rambooster.adapter.ArrayAdapter;
import com.mivavan.rambooster.storage.FileEntry;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

public class CacheSystemAdapter extends ArrayAdapter<FileEntry> {
    /**
     * Kept so the selection methods can read every entry directly.
     */
    private ArrayList<FileEntry> mListsCache;
    private Context mContext;

    public CacheSystemAdapter(Context context, ArrayList<FileEntry> lists) {
        super(context, lists);
        mContext = context;
        mListsCache = lists;

    }

    /**
     * Toggles the flag rather than adding the entry, and does not refresh the view; the caller
     * must do that.
     */
    public void addListCheck(FileEntry entry) {
        entry.selected = !entry.selected;
    }

    /**
     * Works as a toggle. With 3 of 5 entries selected, all 5 become selected; with 5 of 5
     * selected, none remain. An empty list has 0 == 0, and the loop does nothing.
     */
    public void checkAll() {
        ArrayList<FileEntry> listCheck = getlistCheck();
        if (listCheck.size() == mListsCache.size()) {
            for (FileEntry entry : mListsCache) {
                entry.selected = false;
            }
        } else {
            for (FileEntry entry : mListsCache) {
                entry.selected = true;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stored as the row's tag, so a reused row skips the findViewById lookups.
     */
    class ViewChild {
        ImageView icon;
        TextView text_name;
        TextView text_detail;
        CheckBox check;

        public ViewChild(View view) {
            icon = (ImageView) view.findViewById(R.id.imchild);
            text_name = (TextView) view.findViewById(R.id.name);
            text_detail = (TextView) view.findViewById(R.id.detail);
            check = (CheckBox) view.findViewById(R.id.check);
        }
    }

    /**
     * One listener shared by every row; it finds the clicked entry through the view's tag.
     */
    private View.OnClickListener onClickListener;

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Adds the sizes of the selected entries as they stand now. Entries not yet sized add 0.
     */
    public long getSizeClear() {
        long size = 0;
        for (FileEntry entry : mListsCache) {
            if (entry.selected) {
                size += entry.size;
            }
        }
        return size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewChild viewChild;
        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cache_row, parent, false);
            viewChild = new ViewChild(convertView);
            convertView.setTag(viewChild);
        } else {
            viewChild = (ViewChild) convertView.getTag();
        }
        final FileEntry item = getItem(position);
        if (null != item) {
            viewChild.text_name.setText(item.name);
            viewChild.icon.setImageDrawable(item.cachedIcon);
            viewChild.text_detail.setText(Formatter.formatFileSize(mContext, item.size));

            // Selectable rows get a visible checkbox that matches the entry's flag.
            if (item.selectable) {
                viewChild.check.setVisibility(View.VISIBLE);

                viewChild.check.setChecked(item.selected);
                viewChild.check.setOnClickListener(getOnClickListener());
                viewChild.text_detail.setOnClickListener(getOnClickListener());

                // The tag lets the shared listener tell which entry was clicked.
                viewChild.check.setTag(item);
                viewChild.text_detail.setTag(item);

            } else {
                // Rows are reused, so for entries that cannot be selected the checkbox is hidden
                // and the detail text loses an earlier entry's click listener.
                viewChild.check.setVisibility(View.GONE);
                viewChild.text_detail.setOnClickListener(null);
                viewChild.text_detail.setClickable(false);
            }
        }
        return convertView;
    }

    /**
     * Builds a new list of the selected entries, in list order.
     */
    public ArrayList<FileEntry> getlistCheck() {
        ArrayList<FileEntry> listCheck = new ArrayList<FileEntry>();
        for (FileEntry item : mListsCache) {
            if (item.selected) {
                listCheck.add(item);
            }
        }
        return listCheck;
    }

    public void loadIconAsync(AdapterView<?> lv) {
        new AsyncTaskCompat<ArrayList<FileEntry>, FileEntry, Void>() {
            @Override
            protected Void doInBackground(ArrayList<FileEntry>... params) {
                if (mListsCache.size() > 0) {
                    // Loops over a copy, so changes to mListsCache during loading do not disturb
                    // the loop.
                    ArrayList<FileEntry> list = new ArrayList<FileEntry>();
                    list.addAll(mListsCache);

                    for (FileEntry entry : list) {
                        entry.loadInfo(mContext);
                        publishProgress(entry);

                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(FileEntry... values) {
                // Refreshes after each entry so the rows update as their info loads.
                notifyDataSetChanged();
            }

        }.executeParalel();
    }

}
