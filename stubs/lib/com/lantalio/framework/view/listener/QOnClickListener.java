// Stand-in for the maker's UI framework (not on any registry): the click listener base type.
package com.lantalio.framework.view.listener;

import android.view.View;

public abstract class QOnClickListener implements View.OnClickListener {
}
