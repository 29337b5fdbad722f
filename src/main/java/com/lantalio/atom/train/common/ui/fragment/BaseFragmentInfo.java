/*
 * Serializable base class for the argument object each page receives.
 */
package com.lantalio.atom.train.common.ui.fragment;

import java.io.Serializable;

/**
 * 页面参数基类，随Intent传递
 */
public class BaseFragmentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 返回时要回到的页面名 */
    public String backVCName;
}
