// Stand-in for the maker's user-behaviour log library (not on any registry): sets the
// listener on the view; the logging itself is not rebuilt.
package com.lantalio.qav.uelog;

import android.view.View;

public class QavOnClickListener {

    public static void setOnClickListener(View v, View.OnClickListener l) {
        v.setOnClickListener(l);
    }
}
