// Stand-in for the pay library's page helper type (billing can't be had): the cashier opens its
// activity through it, so that the result comes back to the business page.
package com.lantalio.pay.outer.helper;

import android.app.Activity;
import android.os.Bundle;

public interface ActivityStarter {

    void qStartActivityForResult(Class<? extends Activity> cls, Bundle data, int requestCode);
}
