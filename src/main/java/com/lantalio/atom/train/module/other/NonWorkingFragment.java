/*
 * Serializable argument type for the non-working-hours page; it adds no fields of its own.
 */
package com.lantalio.atom.train.module.other;

import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;

/**
 * 非服务时间页属于宿主（页面名"nonWorking"），这里只有它的参数（backVCName继承自BaseFragmentInfo）
 */
public class NonWorkingFragment {

    public static class FragmentInfo extends BaseFragmentInfo {
        private static final long serialVersionUID = 1L;
    }
}
