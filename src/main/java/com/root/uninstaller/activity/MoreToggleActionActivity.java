/*
 * Shows the toggles of one folder, chosen by extra_parent, in three lists: a grid that runs a
 * toggle when tapped, a grid that flips a toggle's pin, and a list of themes. Pin and theme taps
 * write to DbAction and then call refresh. refresh redraws the widget and the notification and
 * rebuilds all three adapters from the database, so the lists follow the stored state. onResume
 * binds the same way.
 */
package com.root.uninstaller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.belrolia.adapter.MoreActionGridView;
import com.belrolia.adapter.PinActionGridView;
import com.belrolia.adapter.ThemeToggleAdapter;
import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R;
import com.belrolia.model.FolderModel;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.model.WidgetTheme;
import com.belrolia.receiver.WidgetToggelActionReceiver;
import com.belrolia.util.MyUtil;
import com.belrolia.widget.ToggleActionWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Every toggle of one folder ("extra_parent": 1 the widget, 2 the notification) in the folder's
 * theme: a tap runs it; below, the pins of the folder and its theme can be changed.
 */
public class MoreToggleActionActivity extends Activity {

	public static final String EXTRA_PARENT = "extra_parent";

	private int mParent;
	private DbAction mDb;
	private GridView mGridAction;
	private GridView mGridPin;
	private ListView mListTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing extra falls back to folder 1.
		mParent = getIntent().getIntExtra(EXTRA_PARENT, 1);
		mDb = DbAction.getInstance(this);
		// The object is dropped; only its constructor's work with the folder's current theme key
		// is wanted, and it runs before super.onCreate and setContentView.
		new WidgetTheme(this, mDb.getKeyThemeCurrent(mParent));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_toggle_action);
		mGridAction = (GridView) findViewById(R.id.grid_more_action);
		mGridPin = (GridView) findViewById(R.id.grid_pin_action);
		mListTheme = (ListView) findViewById(R.id.list_theme_toggle);

		mGridAction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				runAction((SettingToggleAction) parent.getItemAtPosition(position));
			}
		});
		mGridPin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SettingToggleAction action = (SettingToggleAction) parent.getItemAtPosition(position);
				// Pin 1 becomes 0, and any other value becomes 1.
				action.setPin(action.getPin() == 1 ? 0 : 1);
				mDb.updatePinAction(action);
				refresh();
			}
		});
		mListTheme.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				WidgetTheme theme = (WidgetTheme) parent.getItemAtPosition(position);
				// Stores the tapped theme's key for this folder only; other folders keep theirs.
				mDb.updateTableFolder(new FolderModel(mParent, theme.mKeyTheme));
				refresh();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		bind();
	}

	private void bind() {
		WidgetTheme theme = new WidgetTheme(this, mDb.getKeyThemeCurrent(mParent));
		mGridAction.setAdapter(new MoreActionGridView(this, mDb.getAllSettingActionByFolderId(this, mParent), theme));
		mGridPin.setAdapter(new PinActionGridView(this, mDb.getAllSettingActionByFolderId(this, mParent), theme));
		List<WidgetTheme> themes = new ArrayList<WidgetTheme>();
		// One theme is built per entry of the resource array, from its index 0 up to the length
		// minus one.
		int count = getResources().obtainTypedArray(R.array.list_theme_widget).length();
		for (int i = 0; i < count; i++) {
			themes.add(new WidgetTheme(this, i));
		}
		new WidgetTheme(this, mDb.getKeyThemeCurrent(mParent));
		mListTheme.setAdapter(new ThemeToggleAdapter(this, themes, mParent));
	}

	private void refresh() {
		ToggleActionWidget.updateWidgetInfo(this);
		MyUtil.updateNotification(this);
		bind();
	}

	/**
	 * The same route as a tap on the widget: the action's own activity, else the receiver.
	 */
	private void runAction(SettingToggleAction action) {
		Intent intent = action.getIntent(this);
		try {
			// Without an action intent, the toggle id goes as the action string to the receiver,
			// the same id-as-action form that HelperActivity reads.
			if (intent == null) {
				intent = new Intent(this, WidgetToggelActionReceiver.class);
				intent.setAction(String.valueOf(action.getIdAction()));
				sendBroadcast(intent);
			} else {
				intent.setAction(String.valueOf(action.getIdAction()));
				startActivity(intent);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		finish();
	}
}
