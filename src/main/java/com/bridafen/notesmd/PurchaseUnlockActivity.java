package com.bridafen.notesmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;

/**
 * Sells the purchase unlock, which opens every style in the styles screen. A paid purchase stores
 * NMDPreferences.PURCHASE_UNLOCK.
 */
public class PurchaseUnlockActivity extends ToolbarActivity implements PlayBilling.PurchaseListener {
    private static final String SKU_UNLOCK = "purchase_unlock";

    private SharedPreferences mPreferences;
    private Button mBuyButton;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.activity_purchase_unlock);
        mPreferences = getSharedPreferences(NMDPreferences.NAME, Context.MODE_PRIVATE);

        mStatus = (TextView) findViewById(R.id.purchase_status);
        mBuyButton = (Button) findViewById(R.id.purchase_button);
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayBilling.purchase(PurchaseUnlockActivity.this, SKU_UNLOCK,
                        PurchaseUnlockActivity.this);
            }
        });

        if (mPreferences.getBoolean(NMDPreferences.PURCHASE_UNLOCK, false)) {
            showUnlocked();
        }
    }

    @Override
    public void onPurchaseFinished(String sku, boolean paid) {
        if (paid) {
            mPreferences.edit().putBoolean(NMDPreferences.PURCHASE_UNLOCK, true).commit();
            showUnlocked();
        } else {
            mStatus.setText(R.string.purchase_unlock_failed);
        }
    }

    private void showUnlocked() {
        mStatus.setText(R.string.purchase_unlock_done);
        mBuyButton.setEnabled(false);
    }
}
