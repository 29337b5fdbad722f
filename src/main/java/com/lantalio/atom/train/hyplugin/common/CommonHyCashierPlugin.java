/*
 * Reuses CommonOpenPlugin's onCall under the name hyCashier, so it only needs data.url.
 */
package com.lantalio.atom.train.hyplugin.common;

/**
 * 收银台（hyCashier）：页面给出收银台的url（data.url），同open交给宿主打开
 */
public class CommonHyCashierPlugin extends CommonOpenPlugin {
    @Override
    public String name() {
        return "hyCashier";
    }
}
