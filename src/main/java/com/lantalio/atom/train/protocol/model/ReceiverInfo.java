/*
 * A model with one public flag and a fixed serialVersionUID; any other members come from
 * TrainBaseModel.
 */
package com.lantalio.atom.train.protocol.model;

import com.lantalio.atom.train.common.model.TrainBaseModel;

/**
 * 保单收件人
 */
public class ReceiverInfo extends TrainBaseModel {
    private static final long serialVersionUID = 1L;
    /** 是否快递纸质保单 */
    public boolean isExpress;
}
