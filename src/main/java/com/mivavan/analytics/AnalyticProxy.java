package com.mivavan.analytics;

import android.app.Application;

/**
 * Analytics sink the application looks up by name (AnalyticProxyImpl), or its own no-op
 * DummyAnalytic when that class is absent.
 */
public interface AnalyticProxy {
	void setApplication(Application application);

	void sendEvent(String category, String action, String label);

	void sendScreen(Object screen);
}
