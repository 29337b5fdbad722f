/*
 * Builds the module list fresh on each createNativeModules call and, as a side effect of that
 * call, registers a lifecycle listener on the given React context. Only onHostResume does
 * anything, publishing with a null payload, so pauses and destroys send no event.
 */
package com.lantalio.atom.train.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lantalio.atom.train.common.manager.EventManager;
import com.lantalio.atom.train.rn.module.TRNMiVoiceAssistModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 火车票RN包：原生模块TRNMiVoiceAssistModule，没有JS模块与视图；RN页面回到前台时发布RNPageActived
 */
public class TrainRNPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<NativeModule>();
        modules.add(new TRNMiVoiceAssistModule(reactContext));
        // One listener is added per createNativeModules call, so each context this package is
        // built into gets its own.
        reactContext.addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                EventManager.getInstance().publish("RNPageActived", null);
            }

            @Override
            public void onHostPause() {
            }

            @Override
            public void onHostDestroy() {
            }
        });
        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
