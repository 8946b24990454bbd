/*
 * Uncaught-exception handler whose empty callback discards every exception it receives, reporting
 * nothing.
 */
package com.mivavan.rambooster;

class DummyExceptionHandler implements Thread.UncaughtExceptionHandler {
    final FabricHelper helper;

	DummyExceptionHandler(FabricHelper helper) {
        this.helper = helper;
    }

	@Override
    public void uncaughtException(Thread thread, Throwable ex) {
    }
}
