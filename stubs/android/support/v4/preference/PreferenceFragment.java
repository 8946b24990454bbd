/*
 * Stand-in for the PreferenceFragment of com.github.machinarius:preferencefragment (obfuscated in
 * the app as a.f.i.a): a list of android.preference preferences hosted in a support Fragment. The
 * served library extends the old support-v4 Fragment, so this one is written over the androidx
 * Fragment the app uses, driving PreferenceManager's hidden members by reflection as the library
 * does. Only the members the app's subclasses call.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager mPreferenceManager;
	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class,
					int.class);
			c.setAccessible(true);
			mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list is built in code with the id android.R.id.list, rather than inflated from the
		// library's layout.
		mList = new ListView(getActivity());
		mList.setId(android.R.id.list);
		return mList;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindPreferences();
	}

	@Override
	public void onStop() {
		super.onStop();
		invoke("dispatchActivityStop", new Class[0]);
	}

	@Override
	public void onDestroyView() {
		mList = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		invoke("dispatchActivityDestroy", new Class[0]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		invoke("dispatchActivityResult", new Class[] { int.class, int.class, Intent.class }, requestCode,
				resultCode, data);
	}

	public PreferenceManager getPreferenceManager() {
		return mPreferenceManager;
	}

	public PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen) invoke("getPreferenceScreen", new Class[0]);
	}

	public void setPreferenceScreen(PreferenceScreen screen) {
		Object changed = invoke("setPreferences", new Class[] { PreferenceScreen.class }, screen);
		if (Boolean.TRUE.equals(changed) && screen != null) {
			bindPreferences();
		}
	}

	public void addPreferencesFromResource(int preferencesResId) {
		setPreferenceScreen((PreferenceScreen) invoke("inflateFromResource",
				new Class[] { Context.class, int.class, PreferenceScreen.class }, getActivity(), preferencesResId,
				getPreferenceScreen()));
	}

	public Preference findPreference(CharSequence key) {
		return mPreferenceManager == null ? null : mPreferenceManager.findPreference(key);
	}

	public ListView getListView() {
		return mList;
	}

	private void bindPreferences() {
		PreferenceScreen screen = getPreferenceScreen();
		// The bind runs at once on the calling thread; the library instead posts it to a Handler,
		// so there it happens only after the current message.
		if (screen != null && mList != null) {
			screen.bind(mList);
		}
	}

	private Object invoke(String name, Class<?>[] types, Object... args) {
		try {
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(mPreferenceManager, args);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
