/*
 * Sound action that steps the ringer mode through a cycle on each execute. getIcon and getLabel
 * query AudioManager on every call, so a redraw after execute shows the new mode. No state is kept
 * in the object.
 */
package com.belrolia.model;

import android.content.Context;
import android.media.AudioManager;

import com.belrolia.librarywidget.R;

public class SoundAction extends SettingToggleAction {

	public SoundAction() {
		super(10);
	}
	
	
	@Override
	public void execute(Context context, int idWidget) {
		super.execute(context, idWidget);
		try{
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// The cycle is normal to vibrate, vibrate to silent, silent to normal. Any other mode
			// is left unchanged. Exceptions from AudioManager are printed, not thrown.
			switch (am.getRingerMode()){
			case AudioManager.RINGER_MODE_NORMAL:
				am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				break;
			case AudioManager.RINGER_MODE_SILENT:
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				break;
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	@Override
	public int getIcon(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()){
		case AudioManager.RINGER_MODE_NORMAL: return R.drawable.action_sound;
		case AudioManager.RINGER_MODE_SILENT: return R.drawable.action_silence;
		case AudioManager.RINGER_MODE_VIBRATE: return R.drawable.action_vibrate;
		// An unrecognised mode shows the vibrate icon, while getLabel below falls back to the
		// normal label.
		default: return R.drawable.action_vibrate;
		}
		
	}
	
	@Override
	public String getLabel(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()){
		case AudioManager.RINGER_MODE_NORMAL: return context.getString(R.string.label_action_soundnormal);
		case AudioManager.RINGER_MODE_SILENT: return context.getString(R.string.label_action_soundsilent);
		case AudioManager.RINGER_MODE_VIBRATE: return context.getString(R.string.label_action_soundvibrate);
		default: return context.getString(R.string.label_action_soundnormal);
		}

	}

}
