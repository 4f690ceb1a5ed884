/*
 * Runs TigerCpp under Robolectric against an in-memory billing service and checks its start, its
 * signing hash, its progress dialog and its Play billing flows. Each test clears the
 * BillingManager singleton and builds a catalogue of coins and gems. The service is bound only
 * when installPlayStore() is called first, so tests that skip it see no Play. Calls that may start
 * background work are followed by finishTasks(), which lets that work end and its main-thread
 * results run before any assertion. What reaches the game is read back from log lines under the
 * libtiger tag, and what reaches the player from the latest toast.
 */
package com.elrarix.tiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.billing.InAppBillingService;
import com.elrarix.billing.BillingManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TigerCppTest {

    private Application application;
    private InAppBillingService playStore;

    @Before
    public void setUp() throws Exception {
        // BillingManager is a singleton: each test starts with a new one, as a new process would.
        Field instance = BillingManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The first null is the receiver, which a static field ignores; the second is the value
        // written.
        instance.set(null, null);
        application = RuntimeEnvironment.getApplication();
        playStore = new InAppBillingService(application);
        playStore.addProduct("coins", "$0.99");
        // Only these two ids are sold: any other id, such as unknown, gets ITEM_UNAVAILABLE from
        // getBuyIntent and is left out of the details list.
        playStore.addProduct("gems", "$4.99");
    }

    private void installPlayStore() {
        // Until this is called the application has no service to hand a bind to this component, so
        // the activity starts without Play billing.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), playStore);
    }

    /** Waits for the AsyncTasks under way, then runs what they posted to the main thread. */
    private static void finishTasks() throws Exception {
        // Running the main looper first lets queued messages start their tasks before the marker
        // is queued behind them.
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so the marker runs only
        // after every task queued earlier has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // A task that never ends fails the test with a TimeoutException after 20 seconds instead
        // of hanging it.
        marker.get(20, TimeUnit.SECONDS);
        // Results that the tasks posted back to the main thread run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TigerCpp start() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible.
        TigerCpp activity = Robolectric.buildActivity(TigerCpp.class).setup().get();
        finishTasks();
        return activity;
    }

    private static String gameLog() {
        StringBuilder log = new StringBuilder();
        // Each message becomes one line, so with no log the result is an empty string, and one
        // call gives text ending in a single newline.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libtiger")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    private static String buy(TigerCpp activity, String productId, String payload) throws Exception {
        activity.buyItem(productId, payload);
        finishTasks();
        // This is the newest toast shown so far, not necessarily one from this buy, and null when
        // none was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startsBindsPlayAndShowsTheGameView() throws Exception {
        ActivityController<TigerCpp> controller = Robolectric.buildActivity(TigerCpp.class).setup();
        TigerCpp activity = controller.get();
        finishTasks();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals("com.android.vending", shadowOf(application).getNextStartedService().getPackage());
        assertSame(activity, TigerCpp.getJavaActivity());
        assertEquals("com.elrarix.slotslegend", activity.getPackageName());

        // no billing service in this host: the start still ends well, a buy finds no Play
        assertEquals("GooglePlay Service not found!", buy(activity, "coins", "p1"));
        assertEquals("", gameLog());

        controller.destroy();
        assertNull(TigerCpp.getJavaActivity());
        // The connection made at start is unbound once on destroy, even though no service ever
        // answered it.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
    }

    @Test
    public void getSignIsTheMd5OfTheSigningCertificate() throws Exception {
        TigerCpp activity = start();
        // The signature is replaced after start, so getSign must read it at call time; a Signature
        // built from bytes gives those same bytes back.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signatures = new Signature[] {new Signature("test".getBytes())};

        // The expected text is 32 lowercase hex digits, the form Md5Utils produces.
        assertEquals("098f6bcd4621d373cade4e832627b4f6", new String(activity.getSign()));
    }

    @Test
    public void showsAndDismissesProgress() throws Exception {
        TigerCpp activity = start();

        activity.showProgress();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("loading", shadowOf((ProgressDialog) dialog).getMessage().toString());

        activity.dismissProgress();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void restoresOwnedPurchasesAtStart() throws Exception {
        playStore.getBuyIntent(3, application.getPackageName(), "coins", "inapp", "p1");
        // Completing the purchase before start makes coins owned when the activity first queries
        // purchases.
        JSONObject purchase = new JSONObject(playStore.completePurchase().getStringExtra("INAPP_PURCHASE_DATA"));
        installPlayStore();

        start();

        // Exactly one line is expected: the owned purchase handed to the game with its product,
        // payload, time and order id, in that order.
        assertEquals("b(coins, p1, " + purchase.getLong("purchaseTime") + ", " + purchase.getString("orderId") + ")\n",
                gameLog());
    }

    @Test
    public void buysAnItem() throws Exception {
        installPlayStore();
        TigerCpp activity = start();

        buy(activity, "coins", "p1");
        // 1001 is the request code the activity launches the purchase screen with, and the result
        // below must carry it to be matched.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Robolectric shows no purchase screen, so the test delivers the Intent that the stub
        // builds as that screen's result.
        activity.onActivityResult(1001, Activity.RESULT_OK, playStore.completePurchase());

        assertTrue(gameLog().startsWith("b(coins, p1, "));
        assertEquals("Buy success!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyErrorsHandNothingToTheGame() throws Exception {
        installPlayStore();
        TigerCpp activity = start();

        // An id outside the catalogue gets ITEM_UNAVAILABLE from the stub, yet the activity shows
        // the same toast as with no service.
        assertEquals("GooglePlay Service not found!", buy(activity, "unknown", "p1"));

        buy(activity, "coins", "p2");
        // A cancel with no data and a cancel that carries purchase data must both leave the game
        // unaware.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent()
                .putExtra("RESPONSE_CODE", BillingManager.BILLING_RESPONSE_RESULT_USER_CANCELED)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\",\"developerPayload\":\"p2\"}"));
        assertEquals("", gameLog());
    }

    @Test
    public void consumesTheKeptPurchaseOfAPayload() throws Exception {
        installPlayStore();
        TigerCpp activity = start();
        buy(activity, "coins", "p1");
        activity.onActivityResult(1001, Activity.RESULT_OK, playStore.completePurchase());

        // A payload that no kept purchase carries consumes nothing.
        activity.doConsumePurchase("other");
        finishTasks();
        assertEquals(Arrays.asList("coins"), ownedProducts());

        activity.doConsumePurchase("p1");
        finishTasks();
        assertTrue(ownedProducts().isEmpty());
        // The request objects are compared by identity: a new one proves the stub gave a buy
        // intent, which it refuses for a product still owned.
        Object firstBuy = shadowOf(activity).getLastIntentSenderRequest();
        buy(activity, "coins", "p2");
        assertNotSame(firstBuy, shadowOf(activity).getLastIntentSenderRequest());
    }

    private List<String> ownedProducts() {
        // Read straight from the stub, in the order the products were bought.
        return playStore.getPurchases(3, application.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void listsTheDetailsOfCatalogueProducts() throws Exception {
        installPlayStore();
        start();

        // Ids go in as coins, unknown, gems; the unknown id is dropped and the rest keep request
        // order, one JSON object per line, each ending in a newline.
        String details = BillingManager.getInstance().getGoodsDetail(new ArrayList<>(Arrays.asList("coins", "unknown", "gems")));

        assertEquals("{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"$0.99\"}\n"
                + "{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$4.99\"}\n", details);
    }
}
