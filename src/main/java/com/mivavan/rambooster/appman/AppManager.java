/*
 * Shows the app manager menu as an activity. onCreate inflates a layout of six fixed items, and
 * bindItem either fills each item with its icon, title and detail text or hides it. Taps on any
 * shown item reach onClick, which maps the view id to an Intent for the matching screen; four of
 * the items open TabManageAppActivity, each with a different EXTRA_action number. Destroying the
 * activity resets the shared AppManBeta instance.
 */
package com.mivavan.rambooster.appman;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

public class AppManager extends BaseActivity implements View.OnClickListener {

    /**
     * Caches the three child views of one item; each item layout needs views with the ids title,
     * detail and icon, or the setText calls in bindItem throw on null.
     */
    class ViewHolder {
        public View root;
        public TextView title;
        public TextView message;
        public ImageView icon;

        public ViewHolder(View rootView) {
            this.root = rootView;
            this.title = ((TextView) rootView.findViewById(R.id.title));
            this.message = ((TextView) rootView.findViewById(R.id.detail));
            this.icon = ((ImageView) rootView.findViewById(R.id.icon));
        }
    }

    /**
     * actionId is both the item view to look up and the id that onClick later switches on. When
     * notGone is false the item is only set to GONE, so it takes no space and gets no text or
     * click listener; the move item, for example, is hidden this way when no SD card is present.
     */
    private void bindItem(int actionId, int drawableId, int titleId,
                          int messageId, boolean notGone) {
        View itemView = findViewById(actionId);
        if (notGone) {
            ViewHolder holder = new ViewHolder(itemView);
            holder.title.setText(titleId);
            holder.message.setText(messageId);
            holder.icon.setImageResource(drawableId);
            holder.root.setOnClickListener(this);
        }
        itemView.setVisibility(notGone ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Stays null for any id not listed below, so such a click starts nothing.
        Intent intent = null;
        int id = view.getId();
        if (id == R.id.tab_uninstall) {
            intent = new Intent(this, UninstallTabActivity.class);
        } else {
            if (id == R.id.tab_move) {
                intent = new Intent(this, MoveAppTabActivity.class);

            } else {
                if (id == R.id.tab_disable) {
                    // The same activity serves four items, and only the EXTRA_action value (4, 3,
                    // 1 or 2) tells them apart, so each number must stay paired with its item id.
                    intent = new Intent(this, TabManageAppActivity.class)
                            .putExtra("EXTRA_action", 4);
                } else {
                    if (id == R.id.tab_hibernate) {
                        intent = new Intent(this, TabManageAppActivity.class)
                                .putExtra("EXTRA_action", 3);
                    } else {
                        if (id == R.id.tab_install) {
                            intent = new Intent(this, TabManageAppActivity.class)
                                    .putExtra("EXTRA_action", 1);
                        } else {
                            if (id == R.id.tab_auto_start) {
                                intent = new Intent(this, TabManageAppActivity.class)
                                        .putExtra("EXTRA_action", 2);
                            }
                        }
                    }
                }
            }
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager_beta);
        setTitle(R.string.app_manager);
        bindItem(R.id.tab_uninstall, R.drawable.uninstall_ic,
                R.string.uninstall_and_backup, R.string.uninstall_detail, true);
        // Visible only when StorageUtil reports an SD card, checked once each time the activity is
        // created.
        bindItem(R.id.tab_move, R.drawable.move_ic, R.string.move_app,
                R.string.move_app_detail, StorageUtil.isSdcardPresent(this));
        bindItem(R.id.tab_disable, R.drawable.disable_icon, R.string.disable,
                R.string.disable_detail, true);
        bindItem(R.id.tab_hibernate, R.drawable.hibernate_ic, R.string.hibernate,
                R.string.hibernate_detail, true);
        // Shown only when CONST.API11 is true.
        bindItem(R.id.tab_install, R.drawable.install_ic, R.string.install,
                R.string.install_detail, CONST.API11);
        bindItem(R.id.tab_auto_start, R.drawable.autostart_ic, R.string.auto_start,
                R.string.auto_start_detail, true);
    }

    protected void onDestroy() {
        // The shared instance is looked up through the application context and reset before the
        // superclass finishes destroying the activity.
        AppManBeta.get(getApplicationContext()).reset();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // The action bar home button closes this screen; the event still goes on to the
        // superclass, whose result is returned.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
