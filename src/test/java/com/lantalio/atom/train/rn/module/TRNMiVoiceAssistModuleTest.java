/*
 * Calls TRNMiVoiceAssistModule as JS would, on the native module of the train_rn React instance,
 * and also drives MiVoiceAssistManager directly. That instance is created by QReactNative when the
 * test launches RNLoadingFragmentTest's page. setUp clears the manager's static mInstance by
 * reflection and turns switch.miVoiceAssist on, and tearDown destroys the React instance, so each
 * test gets a fresh manager and module. The assistant is represented by installing its package
 * with a chosen versionCode through the shadow PackageManager, and by broadcasts addressed to the
 * host package. Recorder captures what promises and callbacks receive, and the tests check
 * availability, the recommendation dialog, the broadcast exchange and binding an order to the
 * assistant's id.
 */
package com.lantalio.atom.train.rn.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.lantalio.atom.train.ServerRule;
import com.lantalio.atom.train.common.manager.MiVoiceAssistManager;
import com.lantalio.atom.train.common.manager.ServerConfigManager;
import com.lantalio.atom.train.common.manager.StoreManager;
import com.lantalio.atom.train.module.rn.RNLoadingFragmentTest;
import com.lantalio.atom.train.protocol.TrainOrderSaveProtocol;
import com.lantalio.react.QReactActivity;
import com.lantalio.react.QReactNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** TRNMiVoiceAssistModule as JS would call it, on the module QReactNative created, and MiVoiceAssistManager. */
@RunWith(RobolectricTestRunner.class)
public class TRNMiVoiceAssistModuleTest {
    /**
     * The package that installAssistant installs and that the module addresses its broadcasts to.
     */
    private static final String ASSIST = "com.miui.voiceassist";

    @Rule
    public ServerRule rule = new ServerRule();

    /** Records what a Promise or Callback is given. */
    static class Recorder implements Promise, Callback {
        /**
         * Holds values in arrival order. resolve adds the value, invoke adds all its arguments as
         * one list (so invoke(true) reads [[true]]), and every reject form adds the word reject.
         */
        final List<Object> got = new ArrayList<>();

        @Override
        public void resolve(Object value) {
            got.add(value);
        }

        @Override
        public void reject(String code, String message) {
            got.add("reject");
        }

        @Override
        public void reject(String code, Throwable e) {
            got.add("reject");
        }

        @Override
        public void reject(String code, String message, Throwable e) {
            got.add("reject");
        }

        @Override
        public void reject(String message) {
            got.add("reject");
        }

        @Override
        public void reject(Throwable reason) {
            got.add("reject");
        }

        @Override
        public void invoke(Object... args) {
            got.add(Arrays.asList(args));
        }
    }

    /**
     * Intent of the React page the loading fragment started; the dialog test builds a
     * QReactActivity from it so that a page is in front.
     */
    private Intent reactPage;

    @Before
    public void setUp() throws Exception {
        // a fresh process: the manager is a singleton
        Field instance = MiVoiceAssistManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Each test starts with the switch on, because some tests turn it off.
        ServerConfigManager.getInstance().set("switch.miVoiceAssist", "true");
    }

    @After
    public void tearDown() {
        QReactNative.destroyReactInstance("train_rn");
        ServerConfigManager.getInstance().set("switch.miVoiceAssist", "true"); // the shipped value
    }

    /**
     * The tests rely on a second install replacing the versionCode, so they can step just below
     * and just above the accepted version.
     */
    private static void installAssistant(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = ASSIST;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The module of the instance that RNLoadingFragment had QReactNative create. */
    private TRNMiVoiceAssistModule module() {
        // Launching the loading fragment makes QReactNative create the train_rn instance, whose
        // native module is returned; the page intent it starts is kept in reactPage.
        reactPage = shadowOf(RNLoadingFragmentTest.launch(RNLoadingFragmentTest.info("robTicketHome"))).getNextStartedActivity();
        return QReactNative.getReactContext("train_rn").getNativeModule(TRNMiVoiceAssistModule.class);
    }

    /**
     * Runs a module method with a Recorder as its promise and requires exactly one value, so a
     * call that never resolves, or resolves twice, fails here.
     */
    private static Object resolved(java.util.function.Consumer<Promise> call) {
        Recorder promise = new Recorder();
        call.accept(promise);
        assertEquals(1, promise.got.size());
        return promise.got.get(0);
    }

    /** The host package whose answers the manager accepts (the first commit's constant). */
    private static String hostPackage() {
        // Returns the static value of a PKG_NAME_ field that does not end in VOICE_ASSIST, that
        // is, the package other than the assistant's.
        for (java.lang.reflect.Field f : MiVoiceAssistManager.class.getDeclaredFields()) {
            if (f.getName().startsWith("PKG_NAME_") && !f.getName().endsWith("VOICE_ASSIST")) {
                try {
                    f.setAccessible(true);
                    return (String) f.get(null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no host package");
    }

    private static void assistantSends(String action, String key, String value) {
        // The broadcast is limited to the host package, which the manager accepts answers from;
        // idling the main looper runs the receivers before the caller asserts.
        Intent intent = new Intent(action).setPackage(hostPackage()).putExtra(key, value);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void promisesResolveFromTheSwitchAndTheInstalledAssistant() {
        StoreManager.getInstance().put("MI_VOICE_ASSIST_ID", "qp1");
        // With version 303006009 and a stored id, the assistant is available and the stored id
        // comes back. No third-party id is pending, because the app was not entered from the
        // assistant.
        installAssistant(303006009);
        TRNMiVoiceAssistModule module = module();
        assertEquals(true, resolved(module::isMiVoiceAssistAvailable));
        assertEquals("qp1", resolved(module::getMiQpId));
        assertEquals("", resolved(module::getThirdPartyIdForServer));

        // One version lower, 303006008, makes the assistant unavailable and hides the stored id:
        // 303006009 passes and 303006008 does not.
        installAssistant(303006008);
        assertEquals(false, resolved(module::isMiVoiceAssistAvailable));
        assertEquals("", resolved(module::getMiQpId));

        // A newer version still counts as unavailable once the switch is off.
        installAssistant(303006010);
        ServerConfigManager.getInstance().set("switch.miVoiceAssist", "false");
        assertEquals(false, resolved(module::isMiVoiceAssistAvailable));
        assertEquals("", resolved(module::getMiQpId));
    }

    @Test
    public void recommendationShowsOneDialogAtATimeAndEachButtonReportsDontAskAgain() {
        TRNMiVoiceAssistModule module = module();
        Recorder no = new Recorder();
        Recorder yes = new Recorder();
        module.recommendMiVoiceAssistIfPossible("小爱同学", "用小爱抢票", "不用", "开启", no, yes); // no page in front yet
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // With a page in front, two calls in a row still show only one dialog.
        Robolectric.buildActivity(QReactActivity.class, reactPage).setup();
        module.recommendMiVoiceAssistIfPossible("小爱同学", "用小爱抢票", "不用", "开启", no, yes);
        module.recommendMiVoiceAssistIfPossible("小爱同学", "用小爱抢票", "不用", "开启", no, yes);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).getView().performClick(); // 不再提示
        // With don't-ask-again ticked, the positive button calls yes with true and closes the
        // dialog; no is not called.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[[true]]", yes.got.toString());
        assertTrue(no.got.isEmpty() && !dialog.isShowing());

        // A new call makes a new dialog whose box starts unticked, so the negative button calls no
        // with false and yes is not called again.
        module.recommendMiVoiceAssistIfPossible("小爱同学", "用小爱抢票", "不用", "开启", no, yes);
        ShadowLooper.idleMainLooper();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, second);
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[[false]]", no.got.toString());
        assertEquals(1, yes.got.size());

        // With the switch off, no dialog is added: the count stays at the two shown before.
        ServerConfigManager.getInstance().set("switch.miVoiceAssist", "false");
        module.recommendMiVoiceAssistIfPossible("小爱同学", "用小爱抢票", "不用", "开启", no, yes);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void broadcastsGoToTheAssistantAndItsAnswersComeBack() {
        installAssistant(303006009);
        TRNMiVoiceAssistModule module = module();
        // The same list is read again after each call and shows the later broadcasts.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("xiaoai.intent.action.GET_ID_FOR_VENDOR", sent.get(0).getAction()); // no id stored yet
        assertEquals(ASSIST, sent.get(0).getPackage());

        module.updateMiVoiceAssist();
        Intent update = sent.get(sent.size() - 1);
        assertEquals("xiaoai.intent.action.UPDATE_XIAOAI_FLOAT_LOGO", update.getAction());
        assertEquals(ASSIST, update.getPackage());
        assertEquals("ui_update", update.getStringExtra("action"));

        Recorder floating = new Recorder();
        // The status query only sends a broadcast, so the promise stays open until the host
        // answers.
        module.isMiVoiceAssistFloating(floating);
        assertEquals("xiaoai.intent.action.GET_XIAOAI_STATUS", sent.get(sent.size() - 1).getAction());
        assertTrue(floating.got.isEmpty());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("xiaoai.intent.action.SET_XIAOAI_STATUS")
                .putExtra("float_status", "CLOSED")); // not addressed to the app: ignored
        ShadowLooper.idleMainLooper();
        assertTrue(floating.got.isEmpty());
        // The same answer sent to the host package resolves the promise with false for CLOSED.
        assistantSends("xiaoai.intent.action.SET_XIAOAI_STATUS", "float_status", "CLOSED");
        assertEquals(Collections.singletonList(false), floating.got);

        // An id from the assistant is stored under MI_VOICE_ASSIST_ID and returned by getMiQpId.
        assistantSends("xiaoai.intent.action.SET_ID_FOR_VENDOR", "id_for_vendor", "v9");
        assertEquals("v9", resolved(module::getMiQpId));
        assertEquals("v9", StoreManager.getInstance().get("MI_VOICE_ASSIST_ID", ""));
    }

    @Test
    public void anEntryFromTheAssistantGivesItsIdOnceAndOnlyThenBindsTheOrder() throws Exception {
        MiVoiceAssistManager manager = MiVoiceAssistManager.getInstance();
        TrainOrderSaveProtocol.Result.OrderSubmitData data = new TrainOrderSaveProtocol.Result.OrderSubmitData();
        data.orderInfo.orderNo = "T100";
        JSONObject order = new JSONObject();
        order.put("orderNo", "T100");
        rule.server.orders.add(order);
        manager.bindOrder(data); // not from the assistant: nothing is sent

        // Marking an entry stores the id and hands it to the server getter once; the second read
        // is empty.
        manager.markCameFromMiVoiceAssist(Collections.singletonMap("idForVendor", "v1"));
        assertEquals("v1", StoreManager.getInstance().get("MI_VOICE_ASSIST_ID", ""));
        assertEquals("v1", manager.getThirdPartyIdForServer());
        assertEquals("", manager.getThirdPartyIdForServer());

        manager.markCameFromMiVoiceAssist(Collections.singletonMap("idForVendor", "v2"));
        // This bind posts orderNo, thirdParty mi_xiaoai and the id, and the server writes the id
        // into the stored order. One request in all shows that the earlier bind sent nothing.
        manager.bindOrder(data);
        ServerRule.idleUntil(() -> order.containsKey("thirdPartyId"));
        assertEquals(1, rule.server.requests.size());
        assertEquals(JSON.parseObject("{\"orderNo\":\"T100\",\"thirdParty\":\"mi_xiaoai\",\"thirdPartyId\":\"v2\"}"),
                rule.server.requests.get(0).getJSONObject("param"));
        assertEquals("v2", order.getString("thirdPartyId"));

        // With the switch off, an entry leaves no id for the server.
        ServerConfigManager.getInstance().set("switch.miVoiceAssist", "false");
        manager.markCameFromMiVoiceAssist(Collections.singletonMap("idForVendor", "v3"));
        assertEquals("", manager.getThirdPartyIdForServer());
    }
}
