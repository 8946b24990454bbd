/*
 * Lets the user place and style a floating overlay: two seek bars set its position in pixels, a
 * third sets its transparency from 0 to 255, and a spinner sets its size scale. onCreate reads the
 * display size, uses it as the bars' maxima, restores the saved values and only then attaches the
 * listeners. Each later change is saved to preferences at once and pushed to SystemViewService.
 */
package com.mivavan.rambooster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.mivavan.common.pref.MCStringPreference;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.Util;
import com.mivavan.rambooster.view.VerticalSeekBar;
import com.belrolia.rambooster.R;

public class OverlayWidget extends Activity implements AdapterView.OnItemSelectedListener,SeekBar.OnSeekBarChangeListener{

	private String[] themeNames;
	private Spinner mSizeWidget;
	private int mWidth, mHeight;
	private SeekBar skbHorizoncal, sbTrans;
	/**
	 * Its progress runs opposite to the overlay's y coordinate, so every use converts it as
	 * mHeight minus progress.
	 */
	VerticalSeekBar skbVertical;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The size is read once here; mWidth and mHeight then serve both as bar maxima and as
		// divisors in the ten-thousandths conversion.
		WindowManager wm = (WindowManager) getApplication().getSystemService(
				WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
		setContentView(com.belrolia.rambooster.R.layout.config_overlay_widget);

		skbHorizoncal = (SeekBar) findViewById(com.belrolia.rambooster.R.id.sbHorizontal1);
		skbVertical = (VerticalSeekBar) findViewById(com.belrolia.rambooster.R.id.sbVertical1);
		sbTrans = (SeekBar) findViewById(com.belrolia.rambooster.R.id.sbTransparency1);

		mSizeWidget = (Spinner) findViewById(R.id.spSize);
		themeNames = getResources().getStringArray(
				com.belrolia.rambooster.R.array.theme_name);

		// The maxima go in before initData because setProgress clamps to the current max, which is
		// 100 by default. For the restore below, the default 4900 on a 720px width gives
		// 4900*720/10000 = 352, and a stored height of 0 puts the vertical bar at mHeight, which
		// converts back to y 0.
		initView(mWidth, mHeight, 255);

		// Stored positions are ten-thousandths of the screen size, the scale SystemViewService and
		// Config read; the vertical bar is inverted
		initData(Util.getPreferenceInt(getApplicationContext(),
				"location_width_new1",
				4900) * mWidth / 10000,
				mHeight
						- Util.getPreferenceInt(
								getApplicationContext(),
								"location_height_new1",
								0)
						* mHeight / 10000,
				Util.getPreferenceInt(getApplicationContext(),
						"com.mivavan.rambooster.config.transparency",
						150));

		// Listeners are attached after initData, so restoring the bars does not write the same
		// values back or call SystemViewService.
		skbVertical.setOnSeekBarChangeListener(this);
		skbHorizoncal.setOnSeekBarChangeListener(this);
		sbTrans.setOnSeekBarChangeListener(this);
		mSizeWidget.setOnItemSelectedListener(this);

		setView(new MCStringPreference(getApplicationContext(),
				"size_notification").getValue("1.0"));
	}

	/**
	 * Sets each bar's range to 0 through the given maximum; onCreate passes the display size and
	 * 255.
	 */
	public void initView(int width, int height, int maxTransparency) {
		skbHorizoncal.setMax(width);
		skbVertical.setMax(height);
		sbTrans.setMax(maxTransparency);
	}

	public void initData(int x, int y, int transparency) {
		skbHorizoncal.setProgress(x);
		skbVertical.setProgress(y);
		sbTrans.setProgress(transparency);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// fromUser is not checked, so setProgress calls made in code after the listeners are
		// attached also save and update. The bar is identified by comparing it with the fields.
		if (seekBar.equals(skbHorizoncal)) {
			// Stored as ten-thousandths of screen width so the position survives a screen size
			// change, e.g. progress 360 on a 720px width stores 5000.
			Util.setPreferenceInt(this, "location_width_new1",
					skbHorizoncal.getProgress() * 10000 / mWidth);
			SystemViewService.updateView(this,skbHorizoncal.getProgress(),mHeight - skbVertical.getProgress());
		} else if(seekBar.equals(skbVertical)){
			// The vertical bar is inverted, so height is measured from the top: progress 1180 on a
			// 1280px height stores (1280-1180)*10000/1280 = 781.
			Util.setPreferenceInt(this, "location_height_new1",
					(mHeight - skbVertical.getProgress()) * 10000 / mHeight);
			SystemViewService.updateView(this,skbHorizoncal.getProgress(),mHeight - skbVertical.getProgress());
		}else if(seekBar.equals(sbTrans)){
			Util.setPreferenceInt(this, "com.mivavan.rambooster.config.transparency",
					sbTrans.getProgress());
			SystemViewService.updateTransparency(this,sbTrans.getProgress());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Positions 0 to 4 map to scales 0.8 to 1.6 in steps of 0.2, and any other position maps
		// to 1.0; this table must stay the inverse of setView.
		if (parent.equals(mSizeWidget)) {
			switch (position) {
			case 0:
				setValue("0.8");
				break;
			case 1:
				setValue("1.0");
				break;
			case 2:
				setValue("1.2");
				break;
			case 3:
				setValue("1.4");
				break;
			case 4:
				setValue("1.6");
				break;
			default:
				setValue("1.0");
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Saves the scale string, then starts SystemViewService with an update action so the overlay
	 * is redrawn at the new size.
	 */
	private void setValue(String value) {
		new MCStringPreference(this, "size_notification")
				.setValue(value);
		SystemViewService.startSystemViewService(this, "com.mivavan.rambooster.update_view");
	}

	/**
	 * A stored value outside the five known strings leaves the spinner's selection unchanged.
	 */
	private void setView(String value) {
		if (value.equals("0.8")) {
			mSizeWidget.setSelection(0);
		} else if (value.equals("1.0")) {
			mSizeWidget.setSelection(1);
		} else if (value.equals("1.2")) {
			mSizeWidget.setSelection(2);
		} else if (value.equals("1.4")) {
			mSizeWidget.setSelection(3);
		} else if (value.equals("1.6")) {
			mSizeWidget.setSelection(4);
		}
	}

}
