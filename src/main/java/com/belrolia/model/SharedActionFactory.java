/*
 * Maps a numeric action id to a new action instance. Each listed constructor passes that same id
 * to the base class; for example, SoundAction uses 10 and WiFiAction uses 1.
 */
package com.belrolia.model;

public class SharedActionFactory implements ActionFactory {

	@Override
	public SettingToggleAction create(int idAction) {
		switch (idAction){
		case 1: return new WiFiAction();
		case 2: return new MobileDataAction();
		case 3: return new BrightnessAction();
		case 4: return new SyncNowAction();
		case 5: return new BluetoothAction();
		case 6: return new ScreenoffTimeAction();
		case 7: return new AutoSyncAction();
		case 8: return new ScreenOrientationAction(); 
		case 9: return new AirPlaneAction();
		case 10: return new SoundAction();
		case 11: return new LockScreenAction();
		case 12: return new FlashLightAction();
		case 13: return new RunningServiceAction();
		case 14: return new AppManagerAction();
		// Unknown ids, including 0 and negative values, give null, so callers must check the
		// result.
		default: return null;
		}
		
	}

}
