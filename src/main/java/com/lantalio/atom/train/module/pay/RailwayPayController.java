package com.lantalio.atom.train.module.pay;

import com.lantalio.pay.outer.controller.BasePayController;

/**
 * 火车票业务线在收银台的控制器（打开收银台时给出它的类）；收银台替身不调用它的任何方法
 */
public class RailwayPayController extends BasePayController {
}
