/*
 * Robolectric tests for Shop's purchase and equip paths, with billing running through
 * BillingService and a MarketBillingService bound in the shadow application. Before each test a
 * server is started and a Swarm login sets the current user. A GameClient is then initialised and
 * bound, and its top-up options are stored in BaseGameApplication. await plays the device's part:
 * it hands started BillingService intents to the one service instance and advances the main
 * looper. Each test then only names the end state it waits for. TestCheckout.pays decides whether
 * checkout pays, and it is reset after each test.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alralor.erncon.BillingService;
import com.alralor.erncon.R;
import com.alralor.frg.network.GameClient;
import com.android.vending.billing.MarketBillingService;
import com.android.vending.billing.TestCheckout;
import com.swarmconnect.Swarm;

import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import matchmaker.MatchmakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shop: top-up through BillingService, the stand-in Market and BillingReceiver; equip. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MatchmakerServer server;
    private GameClient client;
    private BillingService billing;

    @Before
    public void start() throws Exception {
        // No settings given, so the server runs on its defaults.
        server = Host.serve(new Properties());
        Swarm.showLogin();
        // The login must come first, so there is a Swarm.user to set.
        BaseGameApplication.setCurrentUser(Swarm.user);
        BaseGameApplication.setSecretKey("shop-test");
        client = Robolectric.setupService(GameClient.class);
        // Bounded waits, so a server that never answers fails the setup instead of hanging it.
        client.initialize().get(10, TimeUnit.SECONDS);
        // Stored before any Shop opens, since the premium rows and the support mail read them.
        BaseGameApplication.topupOptions = client.getTopupOptions().get(10, TimeUnit.SECONDS);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GameClient.class), client.onBind(null));
        MarketBillingService market = Robolectric.setupService(MarketBillingService.class);
        // Routes Market's bind intent to this MarketBillingService instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(MarketBillingService.BIND),
                new ComponentName(app, MarketBillingService.class), market.onBind(null));
        // A single instance; await feeds it every start command, so its state lasts the whole
        // test.
        billing = Robolectric.setupService(BillingService.class);
    }

    @After
    public void stop() {
        TestCheckout.pays(false);
        server.stop();
    }

    /** Runs the main looper and hands started BillingService intents to the service, as the device would. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, each advancing the looper clock 100 ms and sleeping 20 ms, about 30
        // s of looper time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Intent started;
            // Drains every start request; those for other services are dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (new ComponentName(app, BillingService.class).equals(started.getComponent())) {
                    // Flags 0 and start id 1 for every command.
                    billing.onStartCommand(started, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the network threads time to answer between looper steps.
            Thread.sleep(20);
        }
        // Fails if the 300 rounds ran out before the condition held.
        assertTrue(done.getAsBoolean());
    }

    private Shop openShop() throws InterruptedException {
        Shop shop = Robolectric.buildActivity(Shop.class).setup().get();
        await(() -> shop.findViewById(R.id.Background).getVisibility() == View.VISIBLE);
        return shop;
    }

    private Shop premiumTab() throws InterruptedException {
        Shop shop = openShop();
        ((ToggleButton) shop.findViewById(R.id.Category3)).setChecked(true);
        ListView rows = shop.findViewById(R.id.item_selector);
        // Rows are maps; when the first row's image is the Integer 2, the premium rows have
        // replaced the item rows.
        await(() -> Integer.valueOf(2).equals(((Map<?, ?>) rows.getAdapter().getItem(0)).get("image")));
        return shop;
    }

    private Shop buyFirstTopup() throws InterruptedException {
        Shop shop = premiumTab();
        // No row is picked, so the purchase applies to the row the tab has selected, the first
        // top-up.
        shop.findViewById(R.id.buy_button).performClick();
        return shop;
    }

    private static String toastText(Shop shop) {
        return ((TextView) shop.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void topupCheckoutEndsInCancelMessage() throws Exception {
        Shop shop = buyFirstTopup();
        // Without TestCheckout.pays(true), checkout does not pay, and the shop reports a cancel.
        await(() -> shop.getString(R.string.PurchaseCancelMessage).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paidTopupReachesAwardTopup() throws Exception {
        TestCheckout.pays(true);
        long gold = GameClient.getCurrentPlayer().getErnCash();
        Shop shop = buyFirstTopup();
        await(() -> shop.getString(R.string.TopupSuccessMessage).equals(toastText(shop)));
        // The first top-up is worth 90 gold.
        assertEquals(gold + 90, GameClient.getCurrentPlayer().getErnCash());
    }

    @Test
    public void topupWithoutNonceShowsTheErrorDialogWhoseSupportMailNamesPlayerAndProduct() throws Exception {
        Shop shop = premiumTab();
        // Stopped after the list has loaded, so only the nonce request fails.
        server.stop();
        shop.findViewById(R.id.buy_button).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shop.getString(R.string.PurchaseErrorMessage), shadowOf(error).getMessage().toString());
        // The negative button starts a chooser, whose EXTRA_INTENT carries the send intent.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the posted work, so the dialog is dismissed before its state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(shop).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Player: " + GameClient.getCurrentPlayer().getName() + "\n"));
        assertTrue(text, text.endsWith("Product: " + BaseGameApplication.topupOptions.get(0).getProductId() + "\n"));
        assertFalse(error.isShowing());
    }

    /** The API server comes back on its port without its players, so it answers the shop's calls with an error. */
    private void restartServerEmpty() throws Exception {
        Properties settings = new Properties();
        // Reuses the old port, so the app's settings still point at it, while a new UDP port is
        // picked.
        settings.setProperty("matchmaker.port", String.valueOf(server.getPort()));
        settings.setProperty("matchmaker.udpPort", "0");
        server.stop();
        server = new MatchmakerServer(settings);
        // The new server knows none of the old players, so the shop's calls come back with errors.
        server.start();
    }

    @Test
    public void shopLeavesWhenItsListsFailToLoad() throws Exception {
        restartServerEmpty();
        Shop shop = Robolectric.buildActivity(Shop.class).setup().get();
        // The screen must finish by itself once loading fails.
        await(shop::isFinishing);
    }

    @Test
    public void failedEquipClosesTheEquippingDialog() throws Exception {
        // Bought through the client before the shop opens, so row 1 shows Rocket as owned and
        // Equip appears.
        client.purchaseItem(11).get(10, TimeUnit.SECONDS);
        Shop shop = openShop();
        ((ListView) shop.findViewById(R.id.item_selector)).performItemClick(null, 1, 1);
        // Restarted after the shop has loaded, so only the equip request fails.
        restartServerEmpty();
        shop.findViewById(R.id.equip_button).performClick();
        Dialog equipping = ShadowDialog.getLatestDialog();
        // The dialog shows while the equip request is pending.
        assertTrue(equipping.isShowing());
        await(() -> !equipping.isShowing());
        // The failed equip leaves slot 2 empty.
        assertEquals(0, GameClient.getCurrentPlayer().getEquipItem2());
    }

    @Test
    public void equipIntoFreeSlotShowsEquippedToast() throws Exception {
        client.purchaseItem(11).get(10, TimeUnit.SECONDS);
        Shop shop = openShop();
        ListView items = shop.findViewById(R.id.item_selector);
        items.performItemClick(null, 1, 1);
        shop.findViewById(R.id.equip_button).performClick();
        // Rocket, item 11, goes into the free second slot.
        await(() -> shop.getString(R.string.EquippedLabel, "Rocket").equals(toastText(shop)));
        assertEquals(11, GameClient.getCurrentPlayer().getEquipItem2());
    }
}
