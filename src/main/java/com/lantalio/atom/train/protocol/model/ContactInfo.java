/*
 * Public fields only; dataPackage reuses the nested Product type of
 * OrderBookingFromSearchProtocol's result, which ties this model to that answer's shape.
 */
package com.lantalio.atom.train.protocol.model;

import com.lantalio.atom.train.common.model.TrainBaseModel;
import com.lantalio.atom.train.protocol.OrderBookingFromSearchProtocol;

/**
 * 联系人
 */
public class ContactInfo extends TrainBaseModel {
    private static final long serialVersionUID = 1L;
    public String name;
    public String phone;
    /** 车票单价 */
    public String ticketPrice;
    /** 数据包 */
    public OrderBookingFromSearchProtocol.Result.Product dataPackage;
    public String bizMod;
}
