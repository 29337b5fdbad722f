// Stand-in for the maker's list-paging library (com.lantalio.framework, not on any registry):
// called by LoadMoreAdapter when its footer shows and more items exist.
package com.lantalio.framework.adapterwrapper;

import android.widget.AdapterView;

public interface OnLoadMoreListener {
    void onLoad(AdapterView<?> adapterView);
}
