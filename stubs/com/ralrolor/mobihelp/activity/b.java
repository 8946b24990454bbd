package com.ralrolor.mobihelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the help-desk SDK's base screen: while it is in front it receives the service
 * broadcasts named by a() and hands each to a(Context, Intent).
 */
public abstract class b extends AppCompatActivity {

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			a(context, intent);
		}
	};

	protected abstract void a(Context context, Intent intent);

	protected abstract String[] a();

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		for (String action : a()) {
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
