package com.mivavan.rambooster;

/**
 * The Application the tests run: the app's own start, whole. Its crash helper then ends the process on any
 * uncaught exception (a phone restarts the app); in the test JVM that would end every test after it, so here
 * such an exception is printed instead.
 */
public class TestRamBoosterApplication extends RamBoosterApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		// Set after super.onCreate(), so it replaces the handler installed by the app's own start.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
	}
}
