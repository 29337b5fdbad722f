package com.lantalio.atom.train.protocol;

import com.lantalio.atom.train.common.model.BaseTrainParam;
import com.lantalio.atom.train.common.model.BaseTrainResult;
import com.lantalio.atom.train.common.model.TrainBaseModel;
import com.lantalio.atom.train.protocol.base.BaseProtocol;
import com.lantalio.atom.train.protocol.base.ProtocolMap;
import com.lantalio.patch.task.IServiceMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 预订数据：一个车次和坐席的坐席、保险、搭售产品、捆绑销售、学生票限制
 */
public class OrderBookingFromSearchProtocol extends BaseProtocol<OrderBookingFromSearchProtocol.Param, OrderBookingFromSearchProtocol.Result> {
    @Override
    protected IServiceMap getKey() {
        return ProtocolMap.ORDER_BOOKING_FROM_SEARCH;
    }

    @Override
    protected Param initParam() {
        return new Param();
    }

    @Override
    protected Result initResult() {
        return new Result();
    }

    public static class Param extends BaseTrainParam {
        private static final long serialVersionUID = 1L;
        public String dep;
        public String arr;
        /** yyyy-MM-dd */
        public String date;
        public String trainNumber;
        public String ticketId;
        public String agentId;
        public int bizMode;
    }

    public static class Result extends BaseTrainResult {
        private static final long serialVersionUID = 1L;
        public OrderBookingData data = new OrderBookingData();

        public static class OrderBookingData extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            /** 不登录12306下单时乘客需先核验身份 */
            public boolean preVerify;
            public String buyChildTicketTip;
            public String agentId;
            public InsuranceInfo insuranceInfo = new InsuranceInfo();
            public Product product = new Product();
            public List<TiedSale> bundleLabels = new ArrayList<TiedSale>();
            /** 默认保险的名称 */
            public String packageShowName;
            public DeliveryPaperInfo deliveryPaperInfo = new DeliveryPaperInfo();
            /** 本车次的坐席 */
            public List<SearchStationToStationProtocol.TicketInfo> tickets = new ArrayList<SearchStationToStationProtocol.TicketInfo>();
            public Train train = new Train();
            public String seatTips;
            public String extra;
            /** 可买学生票的坐席ticketId，逗号分隔 */
            public String studentSeatLimit;
            /** 学生票乘车日期："MM-dd_MM-dd,MM-dd_MM-dd"（暑期,寒假） */
            public String studentDateLimit;
        }

        public static class DeliveryPaperInfo extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public boolean isSupportPaper;
        }

        public static class Train extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public String trainNumber;
            /** MM-dd */
            public String depDataValue;
            /** yyyy-MM-dd */
            public String date;
            public String dStation;
            public String aStation;
        }

        public static class InsuranceInfo extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public List<InsuranceProduct> insuranceProducts = new ArrayList<InsuranceProduct>();

            /** 默认选中的保险；没有时为价格0的空保险（不买） */
            public static InsuranceProduct getSelected(List<InsuranceProduct> products) {
                if (products != null) {
                    for (InsuranceProduct product : products) {
                        if (product.selected) {
                            return product;
                        }
                    }
                }
                return new InsuranceProduct();
            }
        }

        public static class InsuranceProduct extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public String name;
            public double price;
            public String insuranceCorpCode;
            public String productCode;
            /** 默认选中 */
            public boolean selected;
        }

        /** 搭售产品（或数据包） */
        public static class Product extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public List<ProductInfo> productInfo = new ArrayList<ProductInfo>();

            /** 默认选中的产品 */
            public static List<ProductInfo> getSelected(List<ProductInfo> products) {
                List<ProductInfo> selected = new ArrayList<ProductInfo>();
                if (products != null) {
                    for (ProductInfo product : products) {
                        if (product.selected) {
                            selected.add(product);
                        }
                    }
                }
                return selected;
            }
        }

        public static class ProductInfo extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            /** 默认选中 */
            public boolean selected;
            public List<ProductItem> productList = new ArrayList<ProductItem>();
        }

        public static class ProductItem extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public String pDesc;
            public double pPrice;
        }

        /** 捆绑销售 */
        public static class TiedSale extends TrainBaseModel {
            private static final long serialVersionUID = 1L;
            public String title;
            public double unitPrice;
            /** 默认选中 */
            public boolean open;
            /** 份数按乘客数 */
            public boolean countTag;
            public int num;
            /** 最多份数 */
            public int ceilOfNum;
            public int defaultNum;

            /** 默认选中的捆绑销售 */
            public static List<TiedSale> getSelected(List<TiedSale> tiedSales) {
                List<TiedSale> selected = new ArrayList<TiedSale>();
                if (tiedSales != null) {
                    for (TiedSale tiedSale : tiedSales) {
                        if (tiedSale.open) {
                            selected.add(tiedSale);
                        }
                    }
                }
                return selected;
            }
        }
    }
}
