/*
 * For every offered product, data package and tied sale, appends one UserAction to the order's
 * statInfo, recording whether the item was in the default list and whether it is in the selected
 * list. The three groups are added in the order products, data packages, tied sales, each in its
 * offered order.
 */
package com.lantalio.atom.train.common.utils;

import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol.Result.ProductInfo;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol.Result.TiedSale;
import com.lantalio.atom.train.protocol.TrainOrderSaveProtocol;

import java.util.List;

/**
 * 把用户对搭售产品、数据包、捆绑销售的选择（相对默认保留或改动）记到订单的statInfo
 */
public class UserActionUtil {

    public static void addUserAction(TrainOrderSaveProtocol.Param param,
                                     List<ProductInfo> selProducts, List<ProductInfo> selDataPkgs, List<TiedSale> selTiedSales,
                                     List<ProductInfo> allProducts, List<ProductInfo> allDataPkgs, List<TiedSale> allTiedSales,
                                     List<ProductInfo> defProducts, List<ProductInfo> defDataPkgs, List<TiedSale> defTiedSales) {
        // Appends to the existing list without clearing it, so calling twice records every item
        // twice; statInfo and userActions must already exist.
        List<TrainOrderSaveProtocol.UserAction> actions = param.statInfo.userActions;
        // A null offered list adds nothing for that group; null default or selected lists count as
        // containing nothing.
        if (allProducts != null) {
            for (ProductInfo product : allProducts) {
                actions.add(action("product", productName(product), contains(defProducts, product), contains(selProducts, product)));
            }
        }
        if (allDataPkgs != null) {
            for (ProductInfo product : allDataPkgs) {
                actions.add(action("dataPackage", productName(product), contains(defDataPkgs, product), contains(selDataPkgs, product)));
            }
        }
        if (allTiedSales != null) {
            for (TiedSale tiedSale : allTiedSales) {
                actions.add(action("tiedSale", tiedSale.title, contains(defTiedSales, tiedSale), contains(selTiedSales, tiedSale)));
            }
        }
    }

    private static TrainOrderSaveProtocol.UserAction action(String type, String name, boolean byDefault, boolean selected) {
        TrainOrderSaveProtocol.UserAction action = new TrainOrderSaveProtocol.UserAction();
        action.type = type;
        action.name = name;
        action.byDefault = byDefault;
        action.selected = selected;
        return action;
    }

    private static String productName(ProductInfo product) {
        // Names a product by the pDesc of its first productList entry, or "" when that list is
        // null or empty.
        return ArrayUtil.isEmpty(product.productList) ? "" : product.productList.get(0).pDesc;
    }

    private static boolean contains(List<?> list, Object item) {
        // Membership uses List.contains, that is, equals on the items.
        return list != null && list.contains(item);
    }
}
