/*
 * A plain Serializable value with public fields and a fixed serialVersionUID, so it can travel in
 * intents and bundles.
 */
package com.lantalio.atom.train.protocol.model;

import java.io.Serializable;

/**
 * 内嵌网页信息
 */
public class WebViewInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 高度（dp），0为自适应 */
    public int hight;
    /** 网页地址 */
    public String srcUrl;
    /** 点击后打开的地址 */
    public String toUrl;
}
