/*
 * Shows one checkbox row for each per-person add-on product and each per-order data package, with
 * selection stored in the ProductInfo.selected flags of the booking data. Every refreshView
 * recomputes the public selection lists and price totals from those flags, then rebuilds the rows.
 * A click flips a flag, calls refreshView and notifies the fragment, so callers reading
 * selectedProduct, selectedDataPackage, productPrice or dataPackagePrice see values as of the last
 * refresh.
 */
package com.lantalio.atom.train.module.tiein;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol.Result.OrderBookingData;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol.Result.Product;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol.Result.ProductInfo;
import com.lantalio.patch.util.BusinessUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搭售产品（每人一份）与数据包（每单一份）：每项一个开关（名称、价格），勾选即为所选；
 * 所选产品单价之和为productPrice，所选数据包价格之和为dataPackagePrice
 */
public class TieinHolder extends TrainBaseHolder<TieinHolder.TieinHolderInfo> {
    /**
     * Replaced by a new list on each refresh, so a reference kept by a caller goes stale after the
     * next click.
     */
    public List<ProductInfo> selectedProduct = new ArrayList<ProductInfo>();
    public List<ProductInfo> selectedDataPackage = new ArrayList<ProductInfo>();
    /**
     * Sum of per-person unit prices; this class does not multiply it by passengerCount. Example:
     * two selected products at 5 and 8 give 13.
     */
    public double productPrice;
    public double dataPackagePrice;
    private LinearLayout mList;

    public TieinHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        View root = UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_tiein_holder);
        mList = (LinearLayout) root.findViewById(R.id.atom_train_tiein_list);
        return root;
    }

    @Override
    public void refreshView() {
        List<ProductInfo> products = mInfo.orderBookingData == null ? null : mInfo.orderBookingData.product.productInfo;
        List<ProductInfo> packages = mInfo.dataPackage == null ? null : mInfo.dataPackage.productInfo;
        selectedProduct = Product.getSelected(products);
        selectedDataPackage = Product.getSelected(packages);
        // Totals are computed before the rows are rebuilt, so they are current when
        // onHolderDataChanged runs after a click.
        productPrice = price(selectedProduct);
        dataPackagePrice = price(selectedDataPackage);
        mList.removeAllViews();
        // Products get the per-person suffix on their label; data packages get none.
        addRows(products, "/人");
        addRows(packages, "");
        // Visibility depends on the rows actually added, so lists made only of entries with empty
        // productList still hide the holder.
        getRootView().setVisibility(mList.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    private void addRows(List<ProductInfo> list, String unit) {
        for (final ProductInfo info : list == null ? new ArrayList<ProductInfo>() : list) {
            // Entries without items have no label or price to show, so they get no row; price()
            // likewise counts them as 0.
            if (info.productList.isEmpty()) {
                continue;
            }
            final CheckBox box = new CheckBox(mFragment.getActivity());
            // Only the first ProductItem of an entry is shown, and price() uses the same item.
            box.setText(info.productList.get(0).pDesc + "  ¥" + BusinessUtils.formatDouble2String(info.productList.get(0).pPrice) + unit);
            box.setChecked(info.selected);
            box.setOnClickListener(v -> {
                info.selected = box.isChecked();
                refreshView();
                mFragment.onHolderDataChanged();
            });
            mList.addView(box);
        }
    }

    private static double price(List<ProductInfo> list) {
        double price = 0;
        for (ProductInfo info : list) {
            price += info.productList.isEmpty() ? 0 : info.productList.get(0).pPrice;
        }
        return price;
    }

    public static class TieinHolderInfo {
        public OrderBookingData orderBookingData;
        public int passengerCount;
        public Product dataPackage;
        public String phoneNumber;
        public boolean isRobTicket;
    }
}
