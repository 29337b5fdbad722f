package com.lantalio.atom.train.activity;

/**
 * 透明背景的页面容器，用于浮层式页面（VDNSDispatcher.openTransparent）
 */
public class TrainTransparentActivity extends TrainActivity {
}
