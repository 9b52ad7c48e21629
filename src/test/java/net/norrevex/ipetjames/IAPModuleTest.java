/*
 * Robolectric tests that drive IAPModule through MainActivity and BillingService against a Store
 * binder registered with the shadow application for the store's bind intent. Each test starts the
 * activity and service, then runs the main looper briefly so the bind completes. Results are
 * checked through the messages returned by Run.unity(). Store answers every request with code 0
 * and acts out the store's side by broadcasting PURCHASE_STATE_CHANGED in reply to
 * GET_PURCHASE_INFORMATION.
 */
package net.norrevex.ipetjames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IAPModuleTest {
    /**
     * Exact Unity message a failed purchase must produce; compared whole with contains.
     */
    private static final String FAILED = "UnitySendMessage(james, IAPModule_Callback, {\"method\":\"Payment\",\"result\":\"failed\"})";

    private ActivityController<MainActivity> controller;
    private ServiceController<BillingService> billing;

    /** A store bound by the test that answers every purchase as purchased. */
    private static class Store extends IMarketBillingService.Stub {
        /**
         * Ids from the last CONFIRM_NOTIFICATIONS; null until one arrives.
         */
        String[] confirmed;

        @Override
        public Bundle sendBillingRequest(Bundle request) {
            Application app = RuntimeEnvironment.getApplication();
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            // BillingHelper.send always sets BILLING_REQUEST, so the switch never sees null from
            // it.
            switch (request.getString("BILLING_REQUEST")) {
                case "REQUEST_PURCHASE":
                    // Only the recording of the intent-sender launch is checked, so the action
                    // needs no handler.
                    response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(app, 0, new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
                    break;
                case "GET_PURCHASE_INFORMATION":
                    // Takes the first id only, matching BillingHelper, which sends one per
                    // notification.
                    String id = request.getStringArray("NOTIFY_IDS")[0];
                    // Purchase data reaches BillingService's receiver as a broadcast, the same
                    // path a real store's takes.
                    app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                            .putExtra("inapp_signed_data", "{\"nonce\":" + request.getLong("NONCE") + ",\"orders\":[{\"notificationId\":\"" + id
                                    + "\",\"orderId\":\"o1\",\"productId\":\"gold_100\",\"purchaseState\":0}]}")
                            .putExtra("inapp_signature", "c2ln"));
                    break;
                case "CONFIRM_NOTIFICATIONS":
                    confirmed = request.getStringArray("NOTIFY_IDS");
                    break;
                default:
                    break;
            }
            return response;
        }
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        // Destroying the service runs onDestroy, which clears BillingHelper's static service and
        // context before the next test.
        controller.pause().stop().destroy();
        billing.destroy();
    }

    private IAPModule start(Store store) throws Exception {
        if (store != null) {
            // Must match the action and package BillingService binds with, or the shadow finds no
            // service for the bind.
            Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", "MarketBillingService"), store);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        billing = Robolectric.buildService(BillingService.class).create();
        // Gives the main looper time to deliver onServiceConnected before IAPModule is used.
        Run.idle(20);
        return IAPModule.GetInstance();
    }

    @Test
    public void withoutAStoreBillingIsUnsupportedAndPurchasesFail() throws Exception {
        IAPModule iap = start(null);
        // With no store, send returns null, so CHECK_BILLING_SUPPORTED reports unsupported.
        assertEquals(0, iap.CanMakePayment());
        assertEquals(1, iap.PurchaseItemReady());
        iap.TryToBuyPaidShopItem("gold_100");
        // The failure travels through the completed handler, so the test polls for up to 2 s.
        assertTrue(Run.until(() -> Run.unity().contains(FAILED), 2000));
    }

    @Test
    public void aStoreThatAnswersPurchasedCompletesThePayment() throws Exception {
        Store store = new Store();
        IAPModule iap = start(store);
        assertEquals(1, iap.CanMakePayment());
        iap.TryToBuyPaidShopItem("gold_100");
        // Proves requestPurchase got a PURCHASE_INTENT and launched it through the activity.
        assertNotNull(shadowOf(controller.get()).getLastIntentSenderRequest());

        // Sets off the chain: IN_APP_NOTIFY, then GET_PURCHASE_INFORMATION, then Store's
        // PURCHASE_STATE_CHANGED, then handler message 0, then the Unity callback.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        assertTrue(Run.until(() -> Run.unity().stream().anyMatch(m -> m.contains("IAPModule_Callback")), 2000));
        String sent = Run.unity().stream().filter(m -> m.contains("IAPModule_Callback")).findFirst().get();
        // The signed data appears JSON-escaped inside the callback. Its prefix and suffix are
        // checked separately because the nonce between them is random.
        assertTrue(sent, sent.startsWith("UnitySendMessage(james, IAPModule_Callback, {\"method\":\"Payment\",\"result\":\"success\",\"signeddata\":\"{\\\"nonce\\\":"));
        assertTrue(sent, sent.endsWith("\\\"productId\\\":\\\"gold_100\\\",\\\"purchaseState\\\":0}]}\",\"signature\":\"c2ln\"})"));
        assertEquals("gold_100", BillingHelper.latestPurchase.productId);
        // n1 came from the notify broadcast, so this shows CONFIRM_NOTIFICATIONS followed the
        // parse.
        assertArrayEquals(new String[] { "n1" }, store.confirmed);
    }

    @Test
    public void aRefusedResponseCodeFailsThePurchase() throws Exception {
        start(new Store());
        // Response code 1 is non-zero, so onStoreBroadcast fails the purchase without any purchase
        // having been started.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 7L).putExtra("response_code", 1));
        assertTrue(Run.until(() -> Run.unity().contains(FAILED), 2000));
    }
}
