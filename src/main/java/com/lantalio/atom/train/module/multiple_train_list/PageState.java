/*
 * Lists the four states a list page can be in: loading, showing content, network error and no
 * data.
 */
package com.lantalio.atom.train.module.multiple_train_list;

/**
 * 页面状态
 */
public enum PageState {
    LOADING, NORMAL, NET_ERROR, NO_DATA
}
