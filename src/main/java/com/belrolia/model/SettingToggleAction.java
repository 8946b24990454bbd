/*
 * Base widget action that subclasses override to provide a real toggle. execute only reports an
 * analytics event. getDrawable tints the icon with the theme's enabled or disabled colour
 * according to isActive. isSupported combines a per-action switch with an SDK range. The object
 * also carries a pin, a folder id and a last-toggle time that callers read and set.
 */
package com.belrolia.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.mivavan.analytics.AnalyticApp;
import com.mivavan.analytics.AnalyticProxy;
import com.belrolia.librarywidget.R;

public class SettingToggleAction implements CONST{
	
	private long last_toogle = 0;
	private int pin = 0;
	private int idFolder = 1;
	int idAction;
	
	public SettingToggleAction(){}
	
	public SettingToggleAction(int id){
		this.idAction = id;
	}

	public SettingToggleAction(int id, int pin, int idfolder, int last_toogle){
		this.idAction = id;
		this.pin = pin;
		idFolder = idfolder;
		this.last_toogle = last_toogle;
	}
	
	/**
	 * Subclasses call super.execute first, so the analytics event is sent before the real work.
	 * Nothing is sent when no proxy is available.
	 */
	public void execute(Context ctx, int idWidget){
		AnalyticProxy proxy = AnalyticApp.getAnalyticProxy();
		if (proxy != null) {
            proxy.sendEvent("Exec", "action", getClass().getSimpleName());
        }
	}
	
	public Drawable getDrawable(Context context, WidgetTheme theme){
		
		// isActive picks the tint. getDrawablePin below always uses the enabled colour, whatever
		// the state.
		return theme.getDrawableIcon(getIcon(context), isActive(context));
	}
	
	public Drawable getDrawablePin(Context context, WidgetTheme theme){
		return theme.getDrawableIcon(getIcon(context), true);
	}

	/**
	 * @return icon resource id
	 */
	public int getIcon(Context context){
		return R.drawable.action_airplane;
	}
	
	public int getIdAction(){
		return idAction;
	}
	
	public int getIdFolder() {
		return idFolder;
	}
	
	public Intent getIntent(Context context){
		return null;
	}

	public String getLabel(Context context){
		return context.getString(R.string.app_name);
	}
	
	public long getLast_toogle(){
		return last_toogle;
	}
	
	public int getPin() {
		return pin;
	}
	
	/**
	 * Both bounds are inclusive. The default of 0 to Integer.MAX_VALUE accepts every SDK level.
	 */
	public int[] getSupportedSDKRange(Context context){
		return new int[]{0,Integer.MAX_VALUE}; 
	}
	
	public boolean isActive(Context context){
		return true;
	}
	public boolean isPermissionGrant(Context context) {
		return true;
	}
	
	public boolean isSupported(Context context){
		// The SDK check runs only when isSupportedEnabled allows it. For example, on SDK 23 with
		// range {21, 28}, 21 <= 23 <= 28 gives true.
		if(!isSupportedEnabled())return false;
		int[] range = getSupportedSDKRange(context);
		return range[0] <= Build.VERSION.SDK_INT && (Build.VERSION.SDK_INT <= range[1]);
	}
	protected boolean isSupportedEnabled() {
		return true;
	}
	
	public boolean needCloseActivity() {
		return false;
	}
	public boolean needRequestPermisson(Context context) {
		return false;
	}
	
	public boolean needUpdateView() {
		return false;
	}
	
	public void requestPermisson(Activity activity, int requestCode) {
	}
	
	public void setIdFolder(int idFolder) {
		this.idFolder = idFolder;
	}
	public void setLast_toogle(long last_toogle) {
		this.last_toogle = last_toogle;
	}
	public void setPin(int pin) {
		this.pin = pin;
	}
	
	protected void startSettingActivity(Context context, Intent intent){
		try{
			// A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
			// Any failure is printed and swallowed, so callers get no error.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
}
