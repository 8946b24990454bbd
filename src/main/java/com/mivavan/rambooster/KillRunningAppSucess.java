/*
 * Result screen shown after a memory clean. It reads the freed byte count from the
 * "extra_ram_cleaned" extra, shows it as a readable size, and wires three buttons: two close the
 * screen and one moves on to the whitelist screen.
 */
package com.mivavan.rambooster;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belrolia.rambooster.R;

public class KillRunningAppSucess extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or the framework rejects them.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleaned_ram);
        // The value is a byte count that defaults to 0 when absent, and formatFileSize picks the
        // unit shown.
        long ram_cleaned = getIntent().getExtras().getLong("extra_ram_cleaned", 0);
        TextView ramView = (TextView) findViewById(R.id.ram_cleaned);
        ramView.setText(Formatter.formatFileSize(this, ram_cleaned));

        findViewById(R.id.action_back).setOnClickListener(this);
        findViewById(R.id.action_done).setOnClickListener(this);
        findViewById(R.id.action_setting).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
            case R.id.action_done:
                finish();
                break;
            // This screen finishes first, so leaving the whitelist screen does not return here.
            case R.id.action_setting:
                finish();
                startActivity(new Intent(this, WhitelistAppActivity.class));
                break;
        }
    }
}
