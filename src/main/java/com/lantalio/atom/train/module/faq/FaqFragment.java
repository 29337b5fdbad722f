/*
 * Declares only the serializable argument object for the FAQ page, whose one field selects the
 * question category.
 */
package com.lantalio.atom.train.module.faq;

import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;

/**
 * 常见问题页属于宿主（页面名"faq"），这里只有它的参数
 */
public class FaqFragment {

    public static class FragmentInfo extends BaseFragmentInfo {
        private static final long serialVersionUID = 1L;

        /** 问题分类，如9为抢票须知 */
        public int type;
    }
}
