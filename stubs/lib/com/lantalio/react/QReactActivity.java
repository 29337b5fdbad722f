/*
 * Stand-in for the host app's React page (com.lantalio.react, not on any registry). No JavaScript
 * runs, so in place of the React root view it shows the module name and the initial props; like
 * the host's React activity it tells its instance's context when it comes to the front and leaves.
 */
package com.lantalio.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;

public class QReactActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder(String.valueOf(getIntent().getStringExtra(QReactNative.EXTRA_MODULE_NAME)));
        Bundle props = getIntent().getBundleExtra(QReactNative.EXTRA_INIT_PROPS);
        if (props != null) {
            for (String key : props.keySet()) {
                text.append('\n').append(key).append(" = ").append(props.get(key));
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReactContext context = QReactNative.getReactContext(getIntent().getStringExtra(QReactNative.EXTRA_ID));
        if (context != null) {
            context.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        ReactContext context = QReactNative.getReactContext(getIntent().getStringExtra(QReactNative.EXTRA_ID));
        if (context != null) {
            context.onPause();
        }
        super.onPause();
    }
}
