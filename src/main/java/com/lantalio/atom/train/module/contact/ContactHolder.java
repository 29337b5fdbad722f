/*
 * Binds a ContactInfo to the name and phone inputs in both directions: refreshView copies the
 * model into the fields, and a text watcher on each field copies every edit back. refreshView also
 * recomputes mDefaultDataProduct from the model's data package, and checkContactValidate checks
 * the model before submission.
 */
package com.lantalio.atom.train.module.contact;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.lantalio.atom.train.R;
import com.lantalio.atom.train.common.ui.TrainBaseHolder;
import com.lantalio.atom.train.common.ui.fragment.TrainBaseFragment;
import com.lantalio.atom.train.common.utils.CheckUtil;
import com.lantalio.atom.train.common.utils.ui.DialogUtil;
import com.lantalio.atom.train.common.utils.ui.UIUtil;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol;
import com.lantalio.atom.train.protocol.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人：姓名、手机号两个输入框，输入即写入ContactInfo；mDefaultDataProduct为所给数据包中默认选中的产品
 */
public class ContactHolder extends TrainBaseHolder<ContactInfo> {
    /**
     * Replaced on each refreshView by the result of getSelected, so a reference to the old list
     * does not see later changes.
     */
    public List<OrderBookingFromSearchProtocol.Result.ProductInfo> mDefaultDataProduct =
            new ArrayList<OrderBookingFromSearchProtocol.Result.ProductInfo>();
    private EditText mName;
    private EditText mPhone;

    public ContactHolder(TrainBaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected View initView() {
        View root = UIUtil.inflate(mFragment.getActivity(), R.layout.atom_train_contact_holder);
        mName = (EditText) root.findViewById(R.id.atom_train_contact_name);
        mPhone = (EditText) root.findViewById(R.id.atom_train_contact_phone);
        mName.addTextChangedListener(new Watcher(false));
        mPhone.addTextChangedListener(new Watcher(true));
        return root;
    }

    @Override
    public void refreshView() {
        // Writes only when the text differs, so the cursor is not reset; a null field differs from
        // empty text, so setText(null) runs and the watcher then stores "" back.
        if (!TextUtils.equals(mName.getText(), mInfo.name)) {
            mName.setText(mInfo.name);
        }
        if (!TextUtils.equals(mPhone.getText(), mInfo.phone)) {
            mPhone.setText(mInfo.phone);
        }
        // A missing dataPackage passes null to getSelected.
        mDefaultDataProduct = OrderBookingFromSearchProtocol.Result.Product.getSelected(
                mInfo.dataPackage == null ? null : mInfo.dataPackage.productInfo);
    }

    /** 姓名已填、手机号为11位，否则弹框提示 */
    public boolean checkContactValidate() {
        // The name is checked first and only for emptiness, so a name of spaces passes; the phone
        // is checked only once the name is filled.
        String error = TextUtils.isEmpty(mInfo.name) ? "请填写联系人姓名" : CheckUtil.checkPhoneNumber(mInfo.phone);
        if (!TextUtils.isEmpty(error)) {
            DialogUtil.showDialog(mFragment, "提示", error);
        }
        // True only when no message was produced, meaning both checks passed.
        return TextUtils.isEmpty(error);
    }

    private class Watcher implements TextWatcher {
        private final boolean mIsPhone;

        Watcher(boolean isPhone) {
            mIsPhone = isPhone;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Edits arriving while no ContactInfo is bound are dropped.
            if (mInfo == null) {
                return;
            }
            if (mIsPhone) {
                mInfo.phone = s.toString();
            } else {
                mInfo.name = s.toString();
            }
        }
    }
}
