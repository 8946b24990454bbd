/*
 * IntentService that runs each request on its worker thread, one at a time, while showing a
 * foreground notification. The notification is started in onCreate and stopped in onDestroy.
 * onHandleIntent dispatches by action to a fast reboot, a storage scan that may post a reminder, a
 * junk folder scan, a notification boost or a quick bar boost. Boosts are gated by Config.canBoost
 * and record the boost time before killing processes. Toasts go through mHandler because the
 * worker thread cannot show them. The static helpers start the service or set and cancel a
 * one-shot junk-scan alarm, and both alarm helpers build an identical PendingIntent so a cancel
 * matches an earlier set.
 */
package com.mivavan.rambooster.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.mivavan.rambooster.ActivityToLaunch;
import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.junkscanner.ScannerFolderAlarm;
import com.mivavan.rambooster.storage.StorageActivity;
import com.mivavan.rambooster.task.ReminderScanner;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FabricHelper;
import com.mivavan.rambooster.util.Logging;
import com.belrolia.ramboosterpro.R;

import java.util.Calendar;

public class BoostService extends IntentService {
	/**
	 * Created with the constructing thread's looper, the main thread for a service. Runnables
	 * posted here therefore leave the worker thread.
	 */
	Handler mHandler = new Handler();
	
	public BoostService() {
		// The name is given to the IntentService worker thread.
		super(BoostService.class.getSimpleName());
	}

	/**
	 * Works only because the intent, action and request code 0 equal those in setScanJunkAlarm, so
	 * AlarmManager finds the same PendingIntent.
	 */
	public static void cancellJunkScannerScheduler(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, BoostService.class);
		intent.setAction(ACTION_SCAN_JUNK);
		PendingIntent operation = PendingIntent.getService(context, 0, intent,
				0);
		alarmManager.cancel(operation);
	}

	private void onBoostQuickBar(Intent intent) {
		try {
		
			Config config  = Config.get(getApplicationContext());
	        if(config.canBoost()){
	        	// The boost time is recorded before the kill starts.
	        	config.setTimeBoostRecent();
	        	BoostUtil.killProcessV2(getApplicationContext(), 4, true,mHandler );
	        }else{
	        	// Toast.makeText needs a Looper, which the worker thread lacks, so the toast is
	        	// posted to the main thread.
	        	mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.not_boost, Toast.LENGTH_SHORT).show();
					}
				});
	        }
		} catch (Throwable e) {
			// Errors are reported and swallowed, so the queue moves on to the next intent.
			FabricHelper.report("onBoostQuickBar", e);
		}
	
	}
	private void onNotificationBoost(Intent intent) {
		try {
			
			Config config = Config.get(BoostService.this);
			// Style 1 boosts here using the three-argument killProcessV2. Style 3 hands the boost
			// to ActivityToLaunch. Any other value boosts with the handler overload and shows
			// nothing when a boost is not allowed.
			int reportStyle = config.getValueReportFloatingWidget();
			
			if(reportStyle==1){
				// special
				  if(config.canBoost()){
	        		config.setTimeBoostRecent();
	        		BoostUtil.killProcessV2(getApplicationContext(), 4, false);
	        	}else{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.not_boost, Toast.LENGTH_SHORT).show();
						}
					});
	        	}
			}else if(reportStyle==3){
				Intent launchActivity = new Intent(this, ActivityToLaunch.class);
				launchActivity.putExtra("BOOST_ON_NOTIFICATON", true);
				// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
				launchActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchActivity);
			}else
				// normal
				 if(config.canBoost()){
			        	config.setTimeBoostRecent();
			        	BoostUtil.killProcessV2(getApplicationContext(), 4, true, mHandler);
			        }
		} catch (Throwable e) {
			FabricHelper.report("onNotificationBoost", e);
		}
	}

	/**
	 * Maps ReminderScanner status 1 to 4 to a title and message. The title holds the formatted
	 * size in a red font tag, and any other status posts nothing.
	 */
	private void onScanDevice() {
		ReminderScanner scanner = new ReminderScanner(getApplicationContext());
		ReminderScanner.ReminderResult result = scanner.scan();
		String value = Formatter.formatFileSize(getApplicationContext(),
				result.referenceSize);
		String title = null, content = null;

		switch (result.status) {
		case 4:
			// external storage oversize
			title = String.format("<font color='red'>%s</font> ", value)
            + getString(R.string.external_storage_used);
			content = getString(R.string.clean_external_cache);
			break;

		case 2:
			// external cache
			title = String.format("<font color='red'>%s</font> ", value)
            + getString(R.string.external_cached);
			content = getString(R.string.clean_external_cache);
			break;

		case 1:
			// system cache
			title = String.format("<font color='red'>%s</font> ", value)
            + getString(R.string.system_cache);
			content = getString(R.string.clean_to_speed_up_device);
			break;

		case 3:
			// low free space
			title = String.format("<font color='red'>%s</font> ", value)
            + getString(R.string.device_storage_remainded);
			content = getString(R.string.free_space_for_new_apps);
			break;

		default:
			// show nothing
			return;
		}

		
		showReminderNotification(title, content);

	}

	/**
	 * The alarm fires ScannerFolderAlarm.TIMER ms from now on the wall clock. RTC does not wake
	 * the device, so a sleeping device gets it on next wake. Setting again replaces a pending
	 * alarm with the same PendingIntent.
	 */
	public static void setScanJunkAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long triggerTime = Calendar.getInstance().getTimeInMillis()
				+ ScannerFolderAlarm.TIMER;
		Intent intent = new Intent(context, BoostService.class);
		intent.setAction(ACTION_SCAN_JUNK);
		PendingIntent operation = PendingIntent.getService(context, 0, intent,
				0);

		alarmManager.set(AlarmManager.RTC, triggerTime, operation);
	}

	/**
	 * Uses a custom layout plus plain title and text, and tapping opens StorageActivity through a
	 * TaskStackBuilder. The fixed id 1000 makes each reminder replace the previous one, and notify
	 * errors are only printed.
	 */
	private void showReminderNotification(String title, String content) {
		Context context = getApplicationContext();
		
		RemoteViews cv = new RemoteViews(context.getPackageName(), R.layout.view_remider_notification);
		// Html.fromHtml turns the font tag into colored spans for the custom view.
		cv.setTextViewText(R.id.title, Html.fromHtml(title));
		cv.setTextViewText(R.id.message, Html.fromHtml(content));
		

		// From API 26 a notification needs a channel: the one onCreate set up for this service.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "service_channel");
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setAutoCancel(true);

		builder.setContent(cv);
		Intent intent = new Intent(context, StorageActivity.class);
		TaskStackBuilder stack = TaskStackBuilder.create(context);
		stack.addNextIntent(intent);
		builder.setContentIntent(stack.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT));
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			nm.notify(1000, builder.build());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Package-private so the alarm helpers and the dispatch in onHandleIntent share one action
	 * string.
	 */
	static final String ACTION_SCAN_JUNK = "com.mivavan.rambooster.ACTION_SCAN_JUNK";

	/**
	 * A null context falls back to RamBoosterApplication.get(). An empty action leaves the intent
	 * without one, so no branch in onHandleIntent matches it.
	 */
	public static void start(Context context, String action) {
		if (context == null)
			context = RamBoosterApplication.get();
		Intent service = new Intent(context, BoostService.class);
		if (!TextUtils.isEmpty(action))
			service.setAction(action);
		ContextCompat.startForegroundService(context, service);
	}
	@Override
    public void onCreate() {
		super.onCreate();
		Logging.e("Service: onCreate BoostService");
		// This runs in onCreate, so it comes before the first queued intent is handled.
		ServiceNotificationUtil.startForegroundService(this, "Scan the device...");
    }
	
	
	@Override
	public void onDestroy() {
		ServiceNotificationUtil.stopForegroundService(this);
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent carries no action and is ignored.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// Actions that match no branch are dropped silently. The IntentService stops itself once
		// its queue is empty, which triggers onDestroy.
		if ("com.mivavan.rambooster.FAST_REBOOT".equals(action)) {
			BoostUtil.fastReboot(this);
		} else if ("com.mivavan.rambooster.SCAN_DEVICE".equals(action)) {
			onScanDevice();
		} else if (ACTION_SCAN_JUNK.equals(action)) {
			ScannerFolderAlarm scanner = new ScannerFolderAlarm();
			scanner.scan(this);
		} else if ("com.mivavan.rambooster.NOTIFICATION_BOOST".equals(action)) {
			onNotificationBoost(intent);
		}else 	if ("com.mivavan.rambooster.action.BOOST".equals(action)) {
			onBoostQuickBar(intent);
		}

	}

}
