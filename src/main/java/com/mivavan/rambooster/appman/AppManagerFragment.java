/*
 * Shows the same six-item app manager menu as AppManager, hosted in a fragment instead of an
 * activity. onCreateView stores the activity in the inherited context field, inflates the layout,
 * and binds or hides each item through bindItem against the inflated root. onClick then builds an
 * Intent from the tapped item's id using that context. context must be set in onCreateView before
 * onClick or onDestroyView read it, and tearing down the view resets the shared AppManBeta
 * instance.
 */
package com.mivavan.rambooster.appman;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.ramboosterpro.R;

public class AppManagerFragment extends BaseFragment implements View.OnClickListener {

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
	 * Looks the item up under root rather than through the activity, because the inflated view is
	 * not attached yet when this runs from onCreateView. Hidden items get no text and no click
	 * listener.
	 */
	private void bindItem(int id, int drawableId, int titleId, int messageId,
			boolean isShow, View root) {
		View item = root.findViewById(id);
		if (isShow) {
			ViewHolder holder = new ViewHolder(item);
			holder.title.setText(titleId);
			holder.message.setText(messageId);
			holder.icon.setImageResource(drawableId);
			holder.root.setOnClickListener(this);
		}
		item.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view) {
		// Null for unlisted ids, which then start nothing.
		Intent intent = null;
		int id = view.getId();
		if (id == R.id.tab_uninstall) {
			intent = new Intent(context, UninstallTabActivity.class);
		} else {
			if (id == R.id.tab_move) {
				intent = new Intent(context, MoveAppTabActivity.class);

			} else {
				if (id == R.id.tab_disable) {
					// The EXTRA_action values 4, 3, 1 and 2 are the only thing that distinguishes
					// these four items for TabManageAppActivity.
					intent = new Intent(context, TabManageAppActivity.class)
							.putExtra("EXTRA_action", 4);
				} else {
					if (id == R.id.tab_hibernate) {
						intent = new Intent(context, TabManageAppActivity.class)
								.putExtra("EXTRA_action", 3);
					} else {
						if (id == R.id.tab_install) {
							intent = new Intent(context, TabManageAppActivity.class)
									.putExtra("EXTRA_action", 1);
						} else {
							if (id == R.id.tab_auto_start) {
								intent = new Intent(context,
										TabManageAppActivity.class).putExtra(
										"EXTRA_action", 2);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set first, because the SD card check below, later clicks and onDestroyView all read
		// context.
		context = getActivity();
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View root = inflater.inflate(R.layout.activity_app_manager_beta,
				container, false);

		bindItem(R.id.tab_uninstall, R.drawable.uninstall_ic,
				R.string.uninstall_and_backup, R.string.uninstall_detail, true,
				root);
		bindItem(R.id.tab_move, R.drawable.move_ic, R.string.move_app,
				R.string.move_app_detail,
				StorageUtil.isSdcardPresent(context), root);
		bindItem(R.id.tab_disable, R.drawable.disable_icon, R.string.disable,
				R.string.disable_detail, true, root);
		bindItem(R.id.tab_hibernate, R.drawable.hibernate_ic, R.string.hibernate,
				R.string.hibernate_detail, true, root);
		bindItem(R.id.tab_install, R.drawable.install_ic, R.string.install,
				R.string.install_detail, CONST.API11, root);
		bindItem(R.id.tab_auto_start, R.drawable.autostart_ic,
				R.string.auto_start, R.string.auto_start_detail, true, root);
		return root;
	}

	@Override
	public void onDestroyView() {
		// Runs at every view teardown, not only when the fragment is destroyed, so the shared
		// instance is reset whenever the view goes away.
		AppManBeta.get(context).reset();
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Home finishes the hosting activity, not only this fragment.
		if (id == android.R.id.home) {
			getActivity().finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
