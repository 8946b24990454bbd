package com.ralrolor.mobihelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the help-desk SDK's base screen: while it is in front it receives the service
 * broadcasts named by getResultActions() and hands each to onServiceResult(Context, Intent).
 */
public abstract class ServiceResultActivity extends AppCompatActivity {

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onServiceResult(context, intent);
		}
	};

	protected abstract void onServiceResult(Context context, Intent intent);

	protected abstract String[] getResultActions();

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		for (String action : getResultActions()) {
			filter.addAction(action);
		}
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		super.onPause();
	}
}
