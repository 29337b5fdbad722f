/*
 * Declares only the serializable argument object for the order detail page, carrying orderNo,
 * contactPhone, extra, alertaMsg and isBackToMainPage.
 */
package com.lantalio.atom.train.module.order_detail;

import com.lantalio.atom.train.common.ui.fragment.BaseFragmentInfo;

/**
 * 订单详情是宿主的页面（页面名orderDetail，经scheme打开），这里只有它的参数
 */
public class OrderDetailFragment {

    public static class FragmentInfo extends BaseFragmentInfo {
        private static final long serialVersionUID = 1L;
        public String orderNo;
        public String contactPhone;
        public String extra;
        public String alertaMsg;
        public boolean isBackToMainPage;
    }
}
