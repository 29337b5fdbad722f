/*
 * Common base type for request parameter objects; it adds no fields.
 */
package com.lantalio.atom.train.common.model;

/**
 * 请求参数基类
 */
public class BaseTrainParam extends TrainBaseModel {
    private static final long serialVersionUID = 1L;
}
