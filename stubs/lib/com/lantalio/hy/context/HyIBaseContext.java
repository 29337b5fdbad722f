// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): the page
// (a Fragment) that holds a HyPRWebView, as the container and its plugins see it.
package com.lantalio.hy.context;

import android.app.Activity;

public interface HyIBaseContext {
    Activity getActivity();

    void registerActivityStatusListener(HyStatusListener listener);

    void unregisterActivityStatusListener(HyStatusListener listener);
}
