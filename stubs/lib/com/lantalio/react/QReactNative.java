/*
 * Stand-in for the host app's React Native host (com.lantalio.react, not on any registry). It keeps
 * the React packages registered per instance id. Creating an instance makes, once per id, a
 * ReactApplicationContext initialised with a minimal bridge (a CatalystInstance whose queues are
 * one MessageQueueThreadImpl on the main looper) and the registered packages' native modules, then
 * calls back on the main looper. No JavaScript runs: there is no bundle; the calls that JS would
 * make are made on the modules, reached through getReactContext(id).getNativeModule(class).
 * startReactActivity starts QReactActivity, the stand-in React page.
 */
package com.lantalio.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.MemoryPressure;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.lantalio.core.basectx.application.QApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QReactNative {
    public static final String EXTRA_ID = "reactInstanceId";
    public static final String EXTRA_MODULE_NAME = "moduleName";
    public static final String EXTRA_INIT_PROPS = "initProps";

    private static final Map<String, List<ReactPackage>> sPackages = new HashMap<>();
    private static final Map<String, ReactApplicationContext> sContexts = new HashMap<>();
    private static boolean sFailNextCreation;

    public interface QReactInstanceCreateCallBack {
        void success();

        void failed();
    }

    public static synchronized void registerReactPackage(String id, ReactPackage reactPackage) {
        List<ReactPackage> packages = sPackages.get(id);
        if (packages == null) {
            packages = new ArrayList<>();
            sPackages.put(id, packages);
        }
        packages.add(reactPackage);
    }

    public static synchronized List<ReactPackage> getReactPackages(String id) {
        List<ReactPackage> packages = sPackages.get(id);
        return packages == null ? Collections.<ReactPackage>emptyList() : new ArrayList<>(packages);
    }

    /** The instance's context once created, else null. */
    public static synchronized ReactApplicationContext getReactContext(String id) {
        return sContexts.get(id);
    }

    /** A test's own call: the next creation fails (as a bundle that fails to load would). */
    public static synchronized void failNextCreation() {
        sFailNextCreation = true;
    }

    public static void createReactInstanceWithCallBack(String id, final QReactInstanceCreateCallBack callBack) {
        final boolean created = create(id);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (created) {
                    callBack.success();
                } else {
                    callBack.failed();
                }
            }
        });
    }

    private static synchronized boolean create(String id) {
        if (sFailNextCreation) {
            sFailNextCreation = false;
            return false;
        }
        if (sContexts.containsKey(id)) {
            return true;
        }
        List<ReactPackage> packages = sPackages.get(id);
        if (packages == null) {
            return false;
        }
        ReactApplicationContext context = new ReactApplicationContext(QApplication.getContext());
        Bridge bridge = new Bridge();
        context.initializeWithInstance(bridge);
        for (ReactPackage reactPackage : packages) {
            bridge.mModules.addAll(reactPackage.createNativeModules(context));
        }
        bridge.initialize();
        sContexts.put(id, context);
        return true;
    }

    /** Tears the instance down (its modules hear onCatalystInstanceDestroy); the packages stay. */
    public static void destroyReactInstance(String id) {
        ReactApplicationContext context;
        synchronized (QReactNative.class) {
            context = sContexts.remove(id);
        }
        if (context != null) {
            context.onDestroy();
        }
    }

    public static void startReactActivity(Activity activity, String id, String moduleName, Bundle initProps) {
        Intent intent = new Intent(activity, QReactActivity.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_MODULE_NAME, moduleName);
        intent.putExtra(EXTRA_INIT_PROPS, initProps);
        activity.startActivity(intent);
    }

    /** The host's bridge, less the JavaScript side: it holds the native modules and the queues. */
    private static class Bridge implements CatalystInstance, ReactQueueConfiguration {
        final List<NativeModule> mModules = new ArrayList<>();
        /**
         * All three queues the bridge reports are this one main-looper queue, where React Native
         * gives JavaScript and native modules threads of their own, so a module that posts to or
         * checks its native-modules queue runs on the main thread here.
         */
        private final MessageQueueThread mMainQueue = MessageQueueThreadImpl.create(
                MessageQueueThreadSpec.mainThreadSpec(), new QueueThreadExceptionHandler() {
                    @Override
                    public void handleException(Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        private boolean mDestroyed;

        @Override
        public void initialize() {
            for (NativeModule module : mModules) {
                module.initialize();
            }
        }

        /**
         * Modules hear the teardown at once on the thread that called destroyReactInstance, where
         * React Native's bridge hands it to its native-modules queue.
         */
        @Override
        public void destroy() {
            if (!mDestroyed) {
                mDestroyed = true;
                for (NativeModule module : mModules) {
                    module.onCatalystInstanceDestroy();
                }
            }
        }

        @Override
        public boolean isDestroyed() {
            return mDestroyed;
        }

        @Override
        public ReactQueueConfiguration getReactQueueConfiguration() {
            return this;
        }

        @Override
        public MessageQueueThread getUIQueueThread() {
            return mMainQueue;
        }

        @Override
        public MessageQueueThread getNativeModulesQueueThread() {
            return mMainQueue;
        }

        @Override
        public MessageQueueThread getJSQueueThread() {
            return mMainQueue;
        }

        @Override
        public <T extends NativeModule> T getNativeModule(Class<T> cls) {
            for (NativeModule module : mModules) {
                if (cls.isInstance(module)) {
                    return cls.cast(module);
                }
            }
            return null;
        }

        @Override
        public Collection<NativeModule> getNativeModules() {
            return Collections.unmodifiableList(mModules);
        }

        /**
         * React Native's bridge loads and runs the bundle here; this one throws, as do
         * invokeCallback, getJSModule and setGlobalVariable below, so a module that emits events
         * through getJSModule fails at that call.
         */
        @Override
        public void runJSBundle() {
            throw new UnsupportedOperationException("no JavaScript runs");
        }

        @Override
        public void invokeCallback(int callbackId, NativeArray arguments) {
            throw new UnsupportedOperationException("no JavaScript runs");
        }

        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
            throw new UnsupportedOperationException("no JavaScript runs");
        }

        @Override
        public void setGlobalVariable(String propName, String jsonValue) {
            throw new UnsupportedOperationException("no JavaScript runs");
        }

        /**
         * Memory pressure is dropped, where React Native passes it on to the JavaScript side, and
         * profiling below is off with empty start and stop.
         */
        @Override
        public void handleMemoryPressure(MemoryPressure level) {
        }

        @Override
        public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
        }

        @Override
        public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
        }

        @Override
        public boolean supportsProfiling() {
            return false;
        }

        @Override
        public void startProfiler(String title) {
        }

        @Override
        public void stopProfiler(String title, String filename) {
        }
    }
}
