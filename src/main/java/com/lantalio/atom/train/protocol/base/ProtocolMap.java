/*
 * Endpoint keys: each constant's desc is its own name, which BaseProtocol appends to the server
 * URL.
 */
package com.lantalio.atom.train.protocol.base;

import com.lantalio.patch.task.IServiceMap;

/**
 * 服务端接口名
 */
public enum ProtocolMap implements IServiceMap {
    TIEIN_ABTEST,
    ROB_ORDER_LIST,
    SEARCH_STATION_TO_STATION,
    ORDER_BOOKING_FROM_SEARCH,
    TRAIN_ORDER_SAVE,
    REDPACKAGE_LIST,
    BIND_ORDERNO_WITH_THIRDPARTY;

    @Override
    public String getDesc() {
        return name();
    }
}
