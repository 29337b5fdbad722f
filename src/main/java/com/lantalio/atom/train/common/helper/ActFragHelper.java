/*
 * Adapts a fragment to the payment library's starter interface. qStartActivityForResult builds an
 * explicit intent for the given class, copies any extras and launches it through the fragment, so
 * the result arrives in that fragment's onActivityResult.
 */
package com.lantalio.atom.train.common.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.lantalio.pay.outer.helper.ActivityStarter;

/**
 * 支付库经由它从页面打开Activity，结果回到该页面（默认用页面的startActivityForResult）
 */
public class ActFragHelper implements ActivityStarter {
    protected final Fragment mFragment;

    public ActFragHelper(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void qStartActivityForResult(Class<? extends Activity> cls, Bundle data, int requestCode) {
        Intent intent = new Intent(mFragment.getActivity(), cls);
        if (data != null) {
            intent.putExtras(data);
        }
        mFragment.startActivityForResult(intent, requestCode);
    }
}
