/*
 * Common base for response objects. It holds a status with a numeric code and a description,
 * created non-null with code 0, plus an optional ext string.
 */
package com.lantalio.atom.train.common.model;

/**
 * 返回结果基类：bstatus.code为0表示成功
 */
public class BaseTrainResult extends TrainBaseModel {
    private static final long serialVersionUID = 1L;

    public BStatus bstatus = new BStatus();
    public String ext;

    public String getExt() {
        return ext;
    }

    public static class BStatus extends TrainBaseModel {
        private static final long serialVersionUID = 1L;
        public int code;
        public String des;
    }
}
