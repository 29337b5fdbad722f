// Stand-in for the maker's list-paging library (com.lantalio.framework, not on any registry):
// the states of LoadMoreAdapter's footer.
package com.lantalio.framework.adapterwrapper;

public enum LoadState {
    /** the footer asks for the next page when it shows */
    IDLE,
    /** the next page is on its way */
    LOADING,
    /** the next page failed; a tap on the footer asks again */
    FAILED
}
