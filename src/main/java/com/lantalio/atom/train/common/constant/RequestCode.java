package com.lantalio.atom.train.common.constant;

/**
 * 页面打开其他页面等结果时用的请求码
 */
public interface RequestCode {
    /** 宿主的绑卡页（BindCardHolder） */
    int REQUEST_CODE_BIND_CARD = 138;
}
