// Stand-in for the pay library's cashier (billing can't be had). startAvtivity hands the order's
// pay data and the controller's class name to the helper, which opens this activity for a result.
// It answers unpaid (RESULT_CANCELED) at once; only a test's own call to answerPaidOnce() makes the
// next cashier answer paid (RESULT_OK with "action" 1); nothing else calls it.
package com.lantalio.pay.outer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lantalio.pay.outer.controller.BasePayController;
import com.lantalio.pay.outer.helper.ActivityStarter;

import java.io.Serializable;

public class CashierActivity extends Activity {
    public static final String EXTRA_PAY_DATA = "payData";
    public static final String EXTRA_CONTROLLER = "controller";
    private static boolean sPaidOnce;

    public static void startAvtivity(ActivityStarter helper, Serializable payData,
                                     Class<? extends BasePayController> controller, int requestCode) {
        Bundle data = new Bundle();
        data.putSerializable(EXTRA_PAY_DATA, payData);
        data.putString(EXTRA_CONTROLLER, controller.getName());
        helper.qStartActivityForResult(CashierActivity.class, data, requestCode);
    }

    /** For tests only: the next cashier answers paid. */
    public static void answerPaidOnce() {
        sPaidOnce = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sPaidOnce && getIntent().getSerializableExtra(EXTRA_PAY_DATA) != null) {
            sPaidOnce = false;
            setResult(RESULT_OK, new Intent().putExtra("action", 1));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
