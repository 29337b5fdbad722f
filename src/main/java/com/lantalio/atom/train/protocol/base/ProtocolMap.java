package com.lantalio.atom.train.protocol.base;

import com.lantalio.patch.task.IServiceMap;

/**
 * 服务端接口名
 */
public enum ProtocolMap implements IServiceMap {
    TIEIN_ABTEST,
    ROB_ORDER_LIST;

    @Override
    public String getDesc() {
        return name();
    }
}
