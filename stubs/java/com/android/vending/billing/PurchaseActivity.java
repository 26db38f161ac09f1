/*
 * Stand-in for the Play Store's purchase screen. It shows the item and ends at once with the
 * result the billing service stand-in put in its intent (for this user: canceled, unpaid).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Buy " + getIntent().getStringExtra("sku"));
        setContentView(text);
        Bundle response = getIntent().getBundleExtra("response");
        setResult(getIntent().getIntExtra("resultCode", RESULT_CANCELED), new Intent().putExtras(response));
        finish();
    }
}
