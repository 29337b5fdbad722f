/*
 * Renders one checkbox row per tied-sale item from TiedSaleHolderInfo and keeps the chosen state
 * in the TiedSale objects, so selection lives in the shared booking data rather than in the views.
 * A click updates open and num on the item, rebuilds every row through refreshView and then calls
 * onHolderDataChanged on the fragment. getSelectedTileSaleProducts and getPriceOfSelectedProducts
 * read those same fields, so the price always reflects the last click.
 */
package com.lantalio.atom.train.module.tied_sale;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol.Result.TiedSale;
import com.lantalio.patch.util.BusinessUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 捆绑销售：每项一个开关（标题、单价×份数）；打开且份数大于0的项为所选，按单价×份数计价
 */
public class TiedSaleHolder extends TrainBaseHolder<TiedSaleHolder.TiedSaleHolderInfo> {
    private LinearLayout mList;

    public TiedSaleHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        View root = UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_tied_sale_holder);
        mList = (LinearLayout) root.findViewById(R.id.atom_train_tied_sale_list);
        return root;
    }

    @Override
    public void refreshView() {
        mList.removeAllViews();
        // A null product list is treated as empty, which hides the whole holder further down.
        List<TiedSale> all = mInfo.tiedSaleProducts == null ? new ArrayList<TiedSale>() : mInfo.tiedSaleProducts;
        for (final TiedSale item : all) {
            final CheckBox box = new CheckBox(mFragment.getActivity());
            // The multiplier suffix appears only when num is positive, so an item with num 0 shows
            // just its title and unit price.
            box.setText(item.title + "  ¥" + BusinessUtils.formatDouble2String(item.unitPrice) + (item.num > 0 ? "×" + item.num : ""));
            box.setChecked(item.open);
            box.setOnClickListener(v -> {
                // 份数：按乘客时为乘客数，可多份时为默认份数，否则1份
                item.open = box.isChecked();
                // Trace: unchecked gives 0; checked with countTag and passengerCount 3 gives 3;
                // checked without countTag, with ceilOfNum 4 and defaultNum 2, gives 2; ceilOfNum
                // 1 gives 1. num is set only here, so a later change to passengerCount does not
                // reach an item that is already checked until it is clicked again.
                item.num = !item.open ? 0 : item.countTag ? mInfo.passengerCount : (item.ceilOfNum > 1 ? item.defaultNum : 1);
                // Rebuilding redraws the label, so the new multiplier is shown before the fragment
                // is told of the change.
                refreshView();
                mFragment.onHolderDataChanged();
            });
            mList.addView(box);
        }
        getRootView().setVisibility(all.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public List<TiedSale> getSelectedTileSaleProducts() {
        List<TiedSale> selected = new ArrayList<TiedSale>();
        if (mInfo != null && mInfo.tiedSaleProducts != null) {
            for (TiedSale item : mInfo.tiedSaleProducts) {
                // Requires num above zero as well as open, so an item the server sends open with
                // num 0 is neither selected nor priced; TiedSale.getSelected checks only open.
                if (item.open && item.num > 0) {
                    selected.add(item);
                }
            }
        }
        return selected;
    }

    public double getPriceOfSelectedProducts() {
        double price = 0;
        for (TiedSale item : getSelectedTileSaleProducts()) {
            // Example: unit price 15 with num 2 adds 30 to the total.
            price += item.unitPrice * item.num;
        }
        return price;
    }

    public static class TiedSaleHolderInfo {
        public List<TiedSale> tiedSaleProducts;
        public int passengerCount;
    }
}
