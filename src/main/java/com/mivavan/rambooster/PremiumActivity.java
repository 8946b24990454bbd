/*
 * Shows an upgrade screen whose button buys PREMIUM_SKU through a billing helper, which is
 * connected in onCreate and released in onDestroy if it is still connected.
 */
package com.mivavan.rambooster;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.BillingHelper;
import com.mivavan.rambooster.util.AppUtil;
import com.belrolia.ramboosterpro.R;

public class PremiumActivity extends BaseActivity implements View.OnClickListener {

  public static String PREMIUM_SKU =
      "premium";

  private BillingHelper mHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_go_pro);

    findViewById(R.id.btn_go_pro).setOnClickListener(this);

    // Resources that mark the screen as small hide the icon.
    if (getResources().getBoolean(R.bool.small))
      findViewById(R.id.img_icon).setVisibility(View.GONE);

    mHelper = new BillingHelper(this);
    mHelper.connect();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 9001 is the request code that onClick passes to buy; the app restarts only after a
    // successful, processed purchase, so the premium state can take effect.
    if (requestCode == 9001) {
      if (resultCode == RESULT_OK) {
        boolean result = mHelper.processPurchaseResult(data);
        if (result) {
          AppUtil.restartApp(getApplicationContext());
        }
      }
    }
  }
  public void onClick(View v) {

    if(mHelper.isConnected()){
      mHelper.buy(PREMIUM_SKU, this, 9001);
    }else{
      Toast.makeText(this, R.string.err_play_store_connection, Toast.LENGTH_LONG).show();
    }
  }


  @Override
  protected void onDestroy() {
    if (mHelper.isConnected()) {
      mHelper.release();
    }
    super.onDestroy();
  }

}
