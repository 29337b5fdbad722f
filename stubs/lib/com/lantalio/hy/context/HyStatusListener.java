// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): what the
// page tells the container about its activity.
package com.lantalio.hy.context;

import android.content.Intent;

public interface HyStatusListener {
    void onShow();

    void onHide();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
