/*
 * Runs the in-game shop screen. It loads the item catalogue and the player's inventory from the
 * game client and shows them in three tabs: items, ships and premium. From there the player can
 * buy or equip items, or buy premium currency through in-app billing. Network calls return futures
 * that are awaited with timeouts on executor threads, and UI changes are posted back through
 * handler. The displayed* lists built by getItemList map a tab row back to an Item for
 * itemSelected, itemBought and itemEquipped. A topup runs from startTopupFlow (nonce, then a
 * REQUEST_PURCHASE intent) into BillingListener callbacks, while currentTopup and handlingError
 * track the purchase in flight.
 */
package com.alralor.frg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alralor.erncon.BillingReceiver;
import com.alralor.erncon.BillingService;
import com.alralor.erncon.R;
import com.alralor.frg.network.ClientApiException;
import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.api.Item;
import com.alralor.frg.network.api.MarketPurchaseData;
import com.alralor.frg.network.api.OwnedItem;
import com.alralor.frg.network.api.Player;
import com.alralor.frg.network.api.TopupOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * This class shows details about items available for purchase,
 * as well as the ability to purchase additional items.
 */
public class Shop extends BaseShopActivity {

    /**
     * Intent extra read once loading ends; when true, a tutorial finish is recorded and the
     * welcome dialog is shown.
     */
    public static final String SHOW_INSTRUCTIONS = "com.alralor.erncon.Shop.ShowInstructions";

    private static final String LOG_TAG = Shop.class.getSimpleName();

    /**
     * Tab positions, in the same order getTabNames returns the labels; getItemList and
     * getChosenItemList branch on them.
     */
    private static final int ITEMS_INDEX = 0;

    private static final int SHIPS_INDEX = 1;

    /**
     * Also used as the highest row index of the three topup rows at the top of the premium list.
     */
    private static final int PREMIUM_INDEX = 2;

    /**
     * Dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog adjusts some
     * before every showing. The topup dialog uses the bare literal 99 instead of a constant.
     */
    private static final int BUYING_DIALOG = 102;

    private static final int CANNOT_AFFORD_DIALOG = 103;

    private static final int EQUIP_DIALOG = 201;

    private static final int EQUIPPING_DIALOG = 202;

    private static final int INSTRUCTIONS_DIALOG = 203;

    private static final int COMPLETE_PURCHASE_DIALOG = 204;

    private static final int PURCHASE_ERROR_DIALOG = 205;

    /**
     * Pending catalogue request; a non-null value also marks that loading has started, and
     * onDestroy cancels it if it is still running.
     */
    private Future<List<Item>> currentItemRequest;

    private Future<List<OwnedItem>> currentInventoryRequest;

    /**
     * Full catalogue, set on an executor thread; getItemList filters it per tab and
     * onPrepareDialog scans it for the equipped items.
     */
    private List<Item> masterItemsList;

    /**
     * Items shown in a tab, in row order; rebuilt by getItemList so that a row position indexes
     * straight into the list.
     */
    private List<Item> displayedWeapons;

    private List<Item> displayedShips;

    private List<Item> displayedPremium;

    /**
     * Item id to owned quantity, filled after loading and raised locally after each purchase; an
     * id missing from the map counts as owning zero.
     */
    private Map<Integer, Integer> inventory;

    private Drawable goldCoin;

    private Drawable silverCoin;

    private Drawable topupIcon;

    /**
     * Future handed over by notifyBillingSupported; while it is still null, isBillingSupported
     * reports false.
     */
    private Future<Boolean> billingSupportedRequest;

    /**
     * Topup option being bought; non-null from startTopupFlow until the purchase completes, is
     * cancelled, or a button on the error dialog is pressed.
     */
    private TopupOption currentTopup;

    /**
     * True while PURCHASE_ERROR_DIALOG is being handled; set in onPrepareDialog and cleared
     * together with currentTopup, so the onResume timer does not show the dialog again.
     */
    private boolean handlingError = false;

    // Without its lists the shop cannot be shown, so it is left as when the loading dialog is
    // cancelled.
    private final Runnable leaveShop = new Runnable() {
        public void run() {
            setContinueMusic(true);
            finish();
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading dialog goes up first and stays until the background load in
        // onGameClientConnected finishes or fails.
        showDialog(LOADING_DIALOG);
        goldCoin = getResources().getDrawable(R.drawable.gold_coin);
        silverCoin = getResources().getDrawable(R.drawable.silver_coin);
        topupIcon = getResources().getDrawable(R.drawable.new_mail_icon);

        startGameClient();

        // The listener is registered before the query intent is sent, so it is in place for
        // notifyBillingSupported, which stores the future that isBillingSupported waits on.
        BillingService.registerBillingListener(new BillingListener());
        Intent intent = new Intent(this, BillingService.class);
        intent.setAction("com.alralor.erncon.QUERY_BILLING_SUPPORTED");
        startService(intent);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void initialize() {
        super.initialize();
        // The label shown over locked items (the minimum-level branch in itemSelected) gets its
        // text here.
        TextView noPhotoLabel = (TextView) findViewById(R.id.no_photo_label);
        noPhotoLabel.setText(R.string.LockedItemLabel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onGameClientConnected() {
        super.onGameClientConnected();
        // Loads only once: a reconnect after the data has arrived, or while the request is still
        // pending, starts nothing new.
        if (masterItemsList == null && currentItemRequest == null) {
            // Both requests are issued before either is awaited; each wait below is bounded at 25
            // seconds, so the worst case is about 50 seconds.
            currentItemRequest = gc.getAvailableItems();
            currentInventoryRequest = gc.getInventory();

            // Waiting happens on an executor thread so the UI thread is not blocked; results reach
            // the UI through handler.
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        masterItemsList = currentItemRequest.get(25L,
                                TimeUnit.SECONDS);

                        List<OwnedItem> inventoryList = currentInventoryRequest.get(
                                25L, TimeUnit.SECONDS);

                        // Builds the id to quantity map; if the same id appears twice, the later
                        // entry's quantity wins. Example: [(7, 3), (9, 1)] gives {7=3, 9=1}.
                        inventory = new LinkedHashMap<Integer, Integer>(inventoryList.size());
                        for (OwnedItem oi : inventoryList) {
                            inventory.put(oi.getItemId(), oi.getQuantity());
                        }

                        // Both fields are set before this post, and getItemList and itemSelected
                        // read them once the UI is built.
                        handler.post(new Runnable() {
                            public void run() {
                                dismissDialog(LOADING_DIALOG);
                                initialize();

                                // The extra defaults to false, so a normal visit skips the
                                // tutorial event and the welcome dialog.
                                if (getIntent().getBooleanExtra(SHOW_INSTRUCTIONS, false)) {
                                    trackEvent("Tutorial", "Finish", "Tutorial", 1);
                                    BaseGameApplication.unlockAchievement(982);
                                    showDialog(INSTRUCTIONS_DIALOG);
                                }
                            }
                        });

                    }
                    catch (InterruptedException e1) {
                    }
                    catch (ExecutionException e) {
                        // A failure of either request leaves the shop, because the tabs cannot be
                        // built without both lists.
                        Log.e(LOG_TAG, "Unexpected error while querying items", e);
                        handler.post(leaveShop);
                    }
                    catch (TimeoutException e1) {
                        Log.e(LOG_TAG, "Timed out", e1);
                        handler.post(leaveShop);
                    }
                }
            });
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        BaseGameActivity.dispatch();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // If a topup is still pending when the activity resumes, an error check is scheduled for
        // 20 seconds later.
        if (currentTopup != null) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Rechecked when the timer fires: a completed or cancelled purchase has
                    // cleared currentTopup by then, and handlingError stops a second copy while
                    // the error dialog is being handled.
                    if (currentTopup != null && !handlingError) {
                        showDialog(PURCHASE_ERROR_DIALOG);
                    }

                }
            }, 20000L);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels loads still in flight; requests that are already done are left alone.
        if (currentItemRequest != null && !currentItemRequest.isDone()) {
            currentItemRequest.cancel(true);
        }

        if (currentInventoryRequest != null && !currentInventoryRequest.isDone()) {
            currentInventoryRequest.cancel(true);
        }

        // Clears the listener registered in onCreate.
        BillingService.registerBillingListener(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void itemBought(int currentItemIndex, int categoryIndex, View v) {
        // The bounds check covers a stale index after a tab's list was rebuilt, and a tab whose
        // list does not exist yet (null).
        List<Item> list = getChosenItemList(categoryIndex);
        if (list != null && currentItemIndex >= 0 && currentItemIndex < list.size()) {
            // The first three premium rows are topup options, not catalogue items. Rows 0 to 2
            // (bounded by PREMIUM_INDEX, which is 2) go to the billing flow, with the row number
            // as the topup option index.
            if (list == displayedPremium && currentItemIndex >= 0
                    && currentItemIndex <= PREMIUM_INDEX) {
                startTopupFlow(currentItemIndex);
            }
            else {
                final Item item = list.get(currentItemIndex);

                // Without a current player, nothing happens.
                Player player = GameClient.getCurrentPlayer();

                if (player != null) {
                    // Items with a premium cost are paid in ErnCash, others in Cash. Example:
                    // premium cost 10 with ErnCash 4 opens the topup dialog; cost 300 with Cash
                    // 250 opens CANNOT_AFFORD_DIALOG.
                    if (item.getPremiumCost() > 0) {

                        if (item.getPremiumCost() <= player.getErnCash()) {
                            trackEvent("Shop", "Purchase", "PremiumItem" + item.getId(), 1);
                            // purchaseItem takes its row from the categoryIndex and
                            // currentItemIndex fields, not from this method's arguments, so those
                            // fields must point at the same row.
                            purchaseItem();
                        }
                        else {
                            trackEvent("Topup", "ShowDialog", "PremiumItem" + item.getId(), 1);
                            // topup dialog
                            showDialog(99);
                        }
                    }
                    else {
                        if (item.getCost() <= player.getCash()) {
                            trackEvent("Shop", "Purchase", "Item" + item.getId(), 1);
                            purchaseItem();
                        }
                        else {
                            showDialog(CANNOT_AFFORD_DIALOG);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts buying topup option selectedOption, an index into BaseGameApplication.topupOptions.
     * The billing check can block the calling thread for up to 3 seconds. If billing is
     * unavailable, only a toast is shown and currentTopup stays as it was.
     */
    private void startTopupFlow(int selectedOption) {
        if (isBillingSupported()) {

            // Set before the background work starts, because the runnable, the BillingListener
            // callbacks and the error dialog all read it.
            currentTopup = BaseGameApplication.topupOptions.get(selectedOption);
            trackEvent("Topup", "Start", currentTopup.getProductId(), 1);

            // This function fetches the nonce and then requests the purchase
            // from the BillingService. All of this is done in a background
            // thread.
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    Long ernconNonce = null;
                    try {
                        // Any failure, including the 15 second timeout, is logged and leaves the
                        // nonce null.
                        ernconNonce = gc.getNonce(currentTopup.getProductId()).get(
                                15L, TimeUnit.SECONDS);
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "Couldn't retrieve ErnCon nonce", e);
                    }

                    // Null and zero both count as no nonce and end in the error dialog, whose
                    // buttons then clear currentTopup.
                    if (ernconNonce == null || ernconNonce == 0L) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                showDialog(PURCHASE_ERROR_DIALOG);

                            }
                        });
                    }
                    else {
                        final long finalNonce = ernconNonce;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Started from the main thread through handler, carrying both the
                                // product id and the nonce fetched above.
                                Intent si = new Intent(Shop.this, BillingService.class);
                                si.setAction("com.alralor.erncon.REQUEST_PURCHASE");
                                si.putExtra("productId", currentTopup.getProductId());
                                si.putExtra("ernconNonce", finalNonce);
                                Shop.this.startService(si);

                            }
                        });
                    }
                }
            });

            // Shown at once, while the nonce is still being fetched. It is closed by a user
            // cancel, by either error dialog button, or after a completed topup.
            showDialog(COMPLETE_PURCHASE_DIALOG);

        }
        else {
            Toast.makeText(this, R.string.NoBillingMessage, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void itemEquipped(int currentItemIndex, int categoryIndex, View v) {
        // Same bounds check as itemBought.
        List<Item> list = getChosenItemList(categoryIndex);
        if (list != null && currentItemIndex >= 0 && currentItemIndex < list.size()) {
            Item item = list.get(currentItemIndex);

            // Recorded before the player check, so the event is sent even when no player is
            // loaded.
            trackEvent("Shop", "Equipped", "Item" + item.getId(), 1);

            Player player = GameClient.getCurrentPlayer();
            if (player != null) {
                boolean equip = true;
                // Slot 0 by default; the ships tab and the premium tab always use it.
                int equipSlot = 0;

                // On the items tab the first free slot is used. Example: equipItem1 = 5,
                // equipItem2 = 0 and item 7 chosen gives slot 1. If the item already sits in
                // either slot, equipItem does nothing because the id counts as equipped. With both
                // slots holding other items, EQUIP_DIALOG asks which one to replace.
                if (categoryIndex == ITEMS_INDEX) {
                    if (player.getEquipItem1() == 0) {
                        equipSlot = 0;
                    }
                    else if (player.getEquipItem2() == 0) {
                        equipSlot = 1;
                    }
                    else if (player.getEquipItem1() == item.getId()
                            || player.getEquipItem2() == item.getId()) {
                    }
                    else {
                        equip = false;
                        showDialog(EQUIP_DIALOG);
                    }
                }

                if (equip) {
                    equipItem(item.getId(), equipSlot);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BaseAdapter getItemList(int categoryIndex) {
        // Each tab builds two lists in step: row maps for the adapter, and the displayed Item
        // list, so adapter position n is displayed-list index n. A row map holds the name text and
        // an image code: 0 means no icon, 1 a gold coin for premium-priced items, 2 the topup
        // icon.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // items category
        if (categoryIndex == ITEMS_INDEX) {
            displayedWeapons = new ArrayList<Item>();
            // Needs masterItemsList to be loaded; only active items whose type is TYPE_WEAPON or
            // higher are listed.
            for (Item i : masterItemsList) {
                if (i.getItemType() >= Item.TYPE_WEAPON && i.isActive()) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("name", getItemString(i.getNameKey()));
                    data.put("image", i.getPremiumCost() > 0 ? 1 : 0);
                    list.add(data);

                    displayedWeapons.add(i);
                }
            }
        }
        // ship category
        else if (categoryIndex == SHIPS_INDEX) {
            displayedShips = new ArrayList<Item>();
            for (Item i : masterItemsList) {
                // Only active vehicles appear on the ships tab.
                if (i.getItemType() == Item.TYPE_VEHICLE && i.isActive()) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("name", getItemString(i.getNameKey()));
                    data.put("image", i.getPremiumCost() > 0 ? 1 : 0);
                    list.add(data);

                    displayedShips.add(i);
                }
            }
        }
        // premium category
        else if (categoryIndex == PREMIUM_INDEX) {
            // Three synthetic topup rows come first, built from topupOptions 0 to 2, so that list
            // needs at least three entries. Each row's index matches the option index that
            // startTopupFlow uses.
            displayedPremium = new ArrayList<Item>();

            // These items exist only for display. Their name and description keys hold the
            // formatted topup texts, each including the option's coin count.
            Item i = new Item();
            i.setActive(true);
            i.setNameKey(getString(R.string.topup_name, BaseGameApplication.topupOptions.get(0)
                    .getErncoins()));
            i.setDescriptionKey(getString(R.string.topup_description, BaseGameApplication.topupOptions
                    .get(0).getErncoins()));

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("name", getItemString(i.getNameKey()));
            data.put("image", 2);
            list.add(data);

            displayedPremium.add(i);

            Item i2 = new Item();
            i2.setActive(true);
            i2.setNameKey(getString(R.string.topup_name, BaseGameApplication.topupOptions.get(1)
                    .getErncoins()));
            i2.setDescriptionKey(getString(R.string.topup_description,
                    BaseGameApplication.topupOptions.get(1).getErncoins()));

            HashMap<String, Object> data2 = new HashMap<String, Object>();
            data2.put("name", getItemString(i2.getNameKey()));
            data2.put("image", 2);
            list.add(data2);

            displayedPremium.add(i2);

            Item i3 = new Item();
            i3.setActive(true);
            i3.setNameKey(getString(R.string.topup_name, BaseGameApplication.topupOptions.get(2)
                    .getErncoins()));
            i3.setDescriptionKey(getString(R.string.topup_description,
                    BaseGameApplication.topupOptions.get(2).getErncoins()));

            HashMap<String, Object> data3 = new HashMap<String, Object>();
            data3.put("name", getItemString(i3.getNameKey()));
            data3.put("image", 2);
            list.add(data3);

            displayedPremium.add(i3);

            // Active conversion items follow the topups, starting at row 3, so they take the
            // normal purchase path in itemBought.
            for (Item item : masterItemsList) {
                if (item.getItemType() == Item.TYPE_CONVERSION && item.isActive()) {
                    HashMap<String, Object> data4 = new HashMap<String, Object>();
                    data4.put("name", getItemString(item.getNameKey()));
                    data4.put("image", item.getPremiumCost() > 0 ? 1 : 0);
                    list.add(data4);

                    displayedPremium.add(item);
                }
            }
        }

        return new ItemListAdapter(list);
    }

    /**
     * A class that adds coins to the list of items
     */
    class ItemListAdapter extends SimpleAdapter {

        /**
         * Binds the "name" value to R.id.Name and "image" to R.id.RowIcon in the item_row layout.
         */
        ItemListAdapter(List<Map<String, Object>> itemList) {
            super(Shop.this, itemList, R.layout.item_row,
                    new String[] { "name", "image" }, new int[] { R.id.Name, R.id.RowIcon });
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row map for this position, as built in getItemList.
            Map<String, Object> data = (Map<String, Object>) getItem(position);
            Typeface tf = BaseGameApplication.azerTypeRegular;

            /* Sets the row in the list and keeps track of recycled views */
            View row = super.getView(position, convertView, parent);

            /*
             * Only newly created views need the typeface; recycled views
             * already have it.
             */
            if (convertView == null) {
                TextView name = (TextView) row.findViewById(R.id.Name);
                name.setTypeface(tf);
            }

            // The icon is set on every call, recycled or not, because a recycled row may still
            // carry the previous row's icon.
            ImageView iconView = (ImageView) row.findViewById(R.id.RowIcon);

            // Image code 1 shows the gold coin, 2 the topup icon, and anything else hides the
            // icon.
            if (data != null && data.containsKey("image") && (Integer) data.get("image") == 1) {
                iconView.setImageDrawable(goldCoin);
                iconView.setVisibility(View.VISIBLE);
            }
            else if (data != null && data.containsKey("image") && (Integer) data.get("image") == 2) {
                iconView.setImageDrawable(topupIcon);
                iconView.setVisibility(View.VISIBLE);
            }
            else {
                iconView.setVisibility(View.GONE);
            }

            return row;
        }

        /**
         * Left empty so SimpleAdapter does not treat the image code 0, 1 or 2 as a drawable
         * resource id; getView sets the icon instead.
         */
        @Override
        public void setViewImage(ImageView v, int value) {
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void itemSelected(int currentItemIndex, int categoryIndex) {
        List<Item> list = getChosenItemList(categoryIndex);
        if (list != null && currentItemIndex >= 0 && currentItemIndex < list.size()) {
            saveCurrentSelection(currentItemIndex, categoryIndex);
            Item item = list.get(currentItemIndex);

            trackEvent("Shop", "Selected", "Item" + item.getId(), 1);

            TextView itemStats = (TextView) findViewById(R.id.item_stats);
            // The description text fills the stats area for every row, topup rows included.
            itemStats.setText(getItemString(item.getDescriptionKey()));

            TextView itemCost = (TextView) findViewById(R.id.item_cost);
            itemCost.setVisibility(View.VISIBLE);

            ImageView coinImage = (ImageView) findViewById(R.id.item_cost_icon);
            coinImage.setVisibility(View.VISIBLE);

            TextView noPhotoLabel = (TextView) findViewById(R.id.no_photo_label);

            int cost;
            // Premium-priced items show their premium cost with the gold coin; others show their
            // normal cost with the silver coin.
            if (item.getPremiumCost() > 0) {
                cost = item.getPremiumCost();
                coinImage.setImageDrawable(goldCoin);
            }
            else {
                cost = item.getCost();
                coinImage.setImageDrawable(silverCoin);
            }

            // The singular price text is used when one unit or fewer comes per purchase. Example:
            // cost 50 with quantity per unit 10 uses PriceLabel with both numbers.
            if (item.getQuantityPerUnit() <= 1) {
                itemCost.setText(getString(R.string.PriceLabelSingle, cost,
                        item.getQuantityPerUnit()));
            }
            else {
                itemCost.setText(getString(R.string.PriceLabel, cost, item.getQuantityPerUnit()));
            }

            Button buyItem = (Button) findViewById(R.id.buy_button);
            Button equip = (Button) findViewById(R.id.equip_button);
            TextView itemAmount = (TextView) findViewById(R.id.item_amount);

            // Locked when the player's level is below the item's minimum: no buy or equip button,
            // the required level shown, and the locked label visible.
            if (item.getMinLevel() > GameClient.getCurrentPlayer().getLevel()) {
                buyItem.setVisibility(View.GONE);
                equip.setVisibility(View.GONE);
                itemAmount.setText(getString(R.string.MinimumLevelLabel, item.getMinLevel()));
                noPhotoLabel.setVisibility(View.VISIBLE);
            }
            else {
                noPhotoLabel.setVisibility(View.GONE);

                // Buy is hidden once the owned count reaches maxQuantity. Example: with max 3,
                // owning 3 hides it, while owning 2 or none shows it.
                if (inventory.containsKey(item.getId())
                        && inventory.get(item.getId()) >= item.getMaxQuantity()) {
                    buyItem.setVisibility(View.GONE);
                }
                else if (!inventory.containsKey(item.getId())
                        || inventory.get(item.getId()) < item.getMaxQuantity()) {
                    buyItem.setVisibility(View.VISIBLE);
                }

                // Unowned or zero quantity shows an amount of 0 and no equip button.
                if (!inventory.containsKey(item.getId()) || inventory.get(item.getId()) <= 0) {
                    itemAmount.setText(getString(R.string.ItemAmountLabel, 0));
                    equip.setVisibility(View.GONE);
                }
                else {
                    // Ships show an owned label instead of a count.
                    if (categoryIndex == SHIPS_INDEX) {
                        itemAmount.setText(R.string.OwnedLabel);
                    }
                    else {
                        itemAmount.setText(getString(R.string.ItemAmountLabel,
                                inventory.get(item.getId())));
                    }
                    if (item.isEquippable()) {
                        equip.setVisibility(View.VISIBLE);
                        // The button text reflects whether the item is in either item slot or the
                        // ship slot.
                        if (isItemEquipped(item.getId())) {
                            equip.setText(R.string.EquippedButton);
                        }
                        else {
                            equip.setText(R.string.EquipButton);
                        }
                    }
                    else {
                        equip.setVisibility(View.GONE);
                    }

                }
            }

            // An earlier selection's download is cancelled before a new one starts.
            if (currentImageDownload != null) {
                currentImageDownload.cancel();
            }

            ImageView loader = (ImageView) findViewById(R.id.item_loading_image);
            ImageView itemImage = (ImageView) findViewById(R.id.item_image);
            // Topup rows use bundled artwork and hide the amount and cost, which do not apply to
            // them.
            if (list == displayedPremium && currentItemIndex >= 0
                    && currentItemIndex <= PREMIUM_INDEX) {
                loader.setVisibility(View.GONE);
                itemImage.setVisibility(View.VISIBLE);
                itemAmount.setVisibility(View.INVISIBLE);
                coinImage.setVisibility(View.INVISIBLE);
                itemCost.setVisibility(View.INVISIBLE);

                // No other case is needed, since the condition above allows only rows 0 to 2.
                switch (currentItemIndex) {
                case 0:
                    itemImage.setImageResource(R.drawable.topup_01);
                    break;
                case 1:
                    itemImage.setImageResource(R.drawable.topup_02);
                    break;
                case 2:
                    itemImage.setImageResource(R.drawable.topup_03);
                    break;
                }

            }
            else {
                // Items with a quantity per unit of zero hide the amount line.
                if (item.getQuantityPerUnit() == 0) {
                    itemAmount.setVisibility(View.INVISIBLE);
                }
                else {
                    itemAmount.setVisibility(View.VISIBLE);
                }
                // The loader spins and the item image is hidden while the download runs; both
                // views and the handler are handed to the task.
                loader.setVisibility(View.VISIBLE);
                loader.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.rotate_loader));
                itemImage.setVisibility(View.INVISIBLE);

                currentImageDownload = new ImageDownloadTask(item.getStoreImageName(), loader,
                        itemImage, this, handler);
                executor.execute(currentImageDownload);
            }
        }
    }

    /**
     * Maps a tab index to that tab's displayed list. Any other index, or a tab not built yet,
     * gives null.
     */
    private List<Item> getChosenItemList(int categoryIndex) {
        List<Item> list = null;
        if (categoryIndex == ITEMS_INDEX) {
            list = displayedWeapons;
        }
        else if (categoryIndex == SHIPS_INDEX) {
            list = displayedShips;
        }
        else if (categoryIndex == PREMIUM_INDEX) {
            list = displayedPremium;
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTitleString() {
        return R.string.ShopButton;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int[] getTabNames() {
        return new int[] { R.string.ShopItemsTab, R.string.ShopShipsTab, R.string.PremiumTab };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id; later showings reuse the dialog, and onPrepareDialog
        // runs before each one.
        Dialog dialog = null;

        switch (id) {
        case LOADING_DIALOG:
            // Cancelling the loading dialog leaves the shop, the same as leaveShop.
            dialog = createLoadingDialog(R.string.LoadingLabel, true, 0,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setContinueMusic(true);
                            finish();
                        }
                    });
            break;
        // topup dialog
        case 99:
            // A clicked view whose tag is an Integer starts the topup with that option index;
            // other clicks are ignored.
            dialog = createTopupDialog(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getTag() instanceof Integer) {
                        startTopupFlow((Integer) v.getTag());
                    }
                }
            });
            break;
        case BUYING_DIALOG:
            dialog = createLoadingDialog(R.string.BuyingLabel, false, 0, null);
            break;
        case CANNOT_AFFORD_DIALOG:
            View.OnClickListener cancel = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // OK only closes the dialog.
                    dismissDialog(CANNOT_AFFORD_DIALOG);
                }
            };
            dialog = createGeneralDialog(id, getString(R.string.CannotAfford), 0, null, 0, null,
                    R.string.OkButton, cancel);
            break;
        case INSTRUCTIONS_DIALOG:
            // The cancel variable declared in the previous case is reused for this OK handler.
            cancel = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog(INSTRUCTIONS_DIALOG);
                }
            };

            dialog = createGeneralDialog(id, null, 0, null, 0, null, R.string.OkButton, cancel);

            // Overrides the general dialog's text: the welcome text, sized in pixels from the
            // dimension resource, and aligned left.
            TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
            text.setText(R.string.StoreWelcome);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                    R.dimen.NormalTextSize));
            text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            break;
        case COMPLETE_PURCHASE_DIALOG:
            dialog = createLoadingDialog(R.string.PurchaseProgressMessage, false, 0, null);
            break;
        case EQUIP_DIALOG:
            // The slot buttons are filled in onPrepareDialog each time the dialog is shown.
            dialog = createGeneralDialog(id, getString(R.string.EquipReplaceConfirmation), 0, null,
                    0, null, R.string.CancelButton, null);
            break;
        case EQUIPPING_DIALOG:
            dialog = createLoadingDialog(R.string.EquippingLabel, false, 0, null);
            break;
        case PURCHASE_ERROR_DIALOG:
            // Both buttons also close the purchase progress dialog and reset currentTopup and
            // handlingError, which ends the pending topup.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.PurchaseErrorTitle)
                    .setMessage(R.string.PurchaseErrorMessage)
                    .setPositiveButton(R.string.OkButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismissDialog(PURCHASE_ERROR_DIALOG);
                            // dismissDialog throws when no dialog with that id was ever shown, so
                            // the exception is ignored.
                            try {
                                dismissDialog(COMPLETE_PURCHASE_DIALOG);
                            }
                            catch (Exception e) {
                                // Do nothing.
                            }

                            currentTopup = null;
                            handlingError = false;
                        }
                    })
                    .setNegativeButton(R.string.ContactSupportButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dismissDialog(PURCHASE_ERROR_DIALOG);

                                    try {
                                        dismissDialog(COMPLETE_PURCHASE_DIALOG);
                                    }
                                    catch (Exception e) {
                                        // Do nothing.
                                    }

                                    // send email
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    // The support email is built only when a player exists; the
                                    // product id is read before currentTopup is cleared below.
                                    Player player = GameClient.getCurrentPlayer();

                                    if (player != null) {
                                        String emailMessage = getString(
                                                R.string.SupportEmailMessage, player.getName(),
                                                ((BaseGameApplication) getApplication())
                                                        .getUserAgent(null),
                                                currentTopup != null ? currentTopup.getProductId()
                                                        : "unknown");

                                        String[] recipient = { "support@vendor.example" };

                                        sendIntent.putExtra(Intent.EXTRA_EMAIL, recipient);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                                getString(R.string.SupportEmailSubject));

                                        // The message/rfc822 type asks for an email-type handler
                                        // in the chooser.
                                        sendIntent.setType("message/rfc822");
                                        startActivity(Intent.createChooser(sendIntent,
                                                getString(R.string.SupportEmailTitle)));
                                    }

                                    currentTopup = null;
                                    handlingError = false;

                                }
                            }).create();
            break;
        default:
            dialog = null;
        }

        return dialog;
    }

    // purchase the current item
    private void purchaseItem() {
        // Reads the row from the categoryIndex and currentItemIndex fields; the item is captured
        // as final for the worker.
        List<Item> list = getChosenItemList(categoryIndex);
        if (list != null && currentItemIndex >= 0 && currentItemIndex < list.size()) {
            final Item item = list.get(currentItemIndex);

            // The request is sent before the busy dialog appears, and completion is awaited off
            // the UI thread for up to 25 seconds.
            final Future<?> purchaseTask = gc.purchaseItem(item.getId());
            showDialog(BUYING_DIALOG);
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        purchaseTask.get(25L, TimeUnit.SECONDS);

                        // Local inventory is updated without refetching. Example: owning 2 with
                        // quantity per unit 5 gives 7, and a first purchase stores 5. Items with
                        // quantity per unit 0 are not recorded.
                        if (item.getQuantityPerUnit() > 0) {
                            if (inventory.containsKey(item.getId())) {
                                inventory.put(item.getId(),
                                        inventory.get(item.getId()) + item.getQuantityPerUnit());
                            }
                            else {
                                inventory.put(item.getId(), item.getQuantityPerUnit());
                            }
                        }

                        if (item.getItemType() == 1) {
                            BaseGameApplication.unlockAchievement(985);
                        }
                        else if (item.getItemType() == 0) {
                            BaseGameApplication.unlockAchievement(986);
                        }

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Skipped when the activity is finishing. Rerunning itemSelected
                                // recomputes the buy and equip buttons from the updated inventory.
                                if (!isFinishing()) {
                                    itemSelected(currentItemIndex, categoryIndex);
                                    updateMoney();
                                    dismissDialog(BUYING_DIALOG);
                                    showFakeToast(getString(R.string.BoughtLabel,
                                            getItemString(item.getNameKey())));
                                }

                            }
                        });
                    }
                    catch (InterruptedException e1) {
                    }
                    catch (ExecutionException e) {
                        boolean isApi = e.getCause() instanceof ClientApiException;
                        Log.e(LOG_TAG, "", e);

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    // On failure only the busy dialog closes; no message is shown.
                                    dismissDialog(BUYING_DIALOG);
                                }
                            }
                        });

                    }
                    catch (TimeoutException e) {
                        Log.e(LOG_TAG, "Timed out", e);
                        // A timeout likewise just closes the busy dialog, through the same
                        // finishing check.
                        postDismissDialog(BUYING_DIALOG);
                    }
                }

            });
        }
    }

    // Closes a progress dialog from a worker thread, unless the activity is finishing.
    private void postDismissDialog(final int id) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    dismissDialog(id);
                }
            }
        });
    }

    // equip the currently selected item
    private void equipItem(final int id, final int equipSlot) {
        // Does nothing if the id is already equipped, or if there is no current player, which
        // isItemEquipped treats as equipped.
        if (!isItemEquipped(id)) {
            showDialog(EQUIPPING_DIALOG);
            final Future<?> equipTask = gc.equipItem(id, equipSlot);
            // The item is captured now, from the current tab and row fields, for the toast's name.
            final List<Item> list = getChosenItemList(categoryIndex);
            final Item item = list.get(currentItemIndex);
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Waits up to 25 seconds off the UI thread.
                        equipTask.get(25L, TimeUnit.SECONDS);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    dismissDialog(EQUIPPING_DIALOG);
                                    // dismissDialog throws IllegalArgumentException when
                                    // EQUIP_DIALOG was never shown, which is the case when a free
                                    // slot was used directly; the toast shows either way.
                                    try {
                                        itemSelected(currentItemIndex, categoryIndex);
                                        updateMoney();
                                        dismissDialog(EQUIP_DIALOG);
                                    }
                                    catch (IllegalArgumentException e) {
                                    }
                                    showFakeToast(getString(R.string.EquippedLabel,
                                            getItemString(item.getNameKey())));

                                }
                            }
                        });
                    }
                    catch (InterruptedException e) {
                    }
                    catch (ExecutionException e) {
                        Log.e(LOG_TAG, "", e);
                        // On error or timeout only the progress dialog closes.
                        postDismissDialog(EQUIPPING_DIALOG);
                    }
                    catch (TimeoutException e) {
                        Log.e(LOG_TAG, "Timed out", e);
                        postDismissDialog(EQUIPPING_DIALOG);
                    }
                }

            });
        }
    }

    /**
     * True when there is no current player, or when the id is in either item slot or the ship
     * slot.
     */
    private boolean isItemEquipped(int id) {
        Player p = GameClient.getCurrentPlayer();
        return p == null || p.getEquipItem1() == id || p.getEquipItem2() == id
                || p.getEquipShip() == id;
    }

    /**
     * Waits up to 3 seconds on the caller's thread for the billing answer. No answer yet, a false
     * answer, a timeout or any exception all count as unsupported.
     */
    private boolean isBillingSupported() {
        try {
            return billingSupportedRequest != null
                    && billingSupportedRequest.get(
                            3L, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, so the equip choices reflect the current slots.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case EQUIP_DIALOG:
            Button equip = (Button) dialog.findViewById(R.id.ok_button);
            Button equip2 = (Button) dialog.findViewById(R.id.ok_button2);
            Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
            // The cancel button is hidden; the two ok buttons become the replace choices.
            cancel.setVisibility(View.GONE);

            Item item1 = null, item2 = null;
            Player player = GameClient.getCurrentPlayer();

            if (player != null) {
                // Finds the items in slot 1 and slot 2 in one pass, stopping early once both are
                // found. If an equipped id is not in the catalogue, that slot's button is left as
                // it was.
                Iterator<Item> i = masterItemsList.iterator();
                while (i.hasNext()) {
                    Item item = i.next();

                    if (player.getEquipItem1() == item.getId()) {
                        item1 = item;
                    }
                    if (player.getEquipItem2() == item.getId()) {
                        item2 = item;
                    }

                    if (item1 != null && item2 != null) {
                        break;
                    }
                }

                List<Item> list = getChosenItemList(categoryIndex);

                if (list != null && currentItemIndex >= 0 && currentItemIndex < list.size()) {

                    Item chosenItem = list.get(currentItemIndex);

                    if (chosenItem != null) {

                        final int chosenItemId = chosenItem.getId();

                        // Each button names the item it would replace and equips the chosen item
                        // into that slot. Example: slot 0 holds item 5, so ok_button shows item
                        // 5's name and a click calls equipItem with the chosen id and slot 0.
                        if (item1 != null) {
                            equip.setText(getItemString(item1.getNameKey()));
                            equip.setVisibility(View.VISIBLE);
                            equip.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    equipItem(chosenItemId, 0);
                                }
                            });
                        }

                        if (item2 != null) {
                            equip2.setText(getItemString(item2.getNameKey()));
                            equip2.setVisibility(View.VISIBLE);
                            equip2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    equipItem(chosenItemId, 1);
                                }
                            });
                        }
                    }
                }

            }
            break;
        case LOADING_DIALOG:
        case COMPLETE_PURCHASE_DIALOG:
            // The loading and purchase progress dialogs share the base class's preparation.
            prepareLoadingDialog(dialog);
            break;
        case PURCHASE_ERROR_DIALOG:
            // Marks the error as being handled, so the onResume timer does not show it again;
            // reset when a button is pressed or the topup ends.
            handlingError = true;
            break;
        }
    }

    /**
     * Receives billing service callbacks and carries a topup through the purchase intent, the
     * response codes and the final signed data. Registered in onCreate and cleared in onDestroy.
     */
    class BillingListener implements BillingService.Listener {

        @Override
        public void notifyRequestPurchaseReady(final Future<Bundle> request) {
            // Request the purchase through the Android Market app.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    PendingIntent buyIntent = null;
                    try {
                        // Waits up to 15 seconds off the UI thread. A missing RESPONSE_CODE
                        // defaults to RESULT_ERROR, and codes are compared by enum ordinal, so the
                        // enum order must match the integer codes.
                        Bundle response = request.get(15L, TimeUnit.SECONDS);

                        int responseCode = response.getInt("RESPONSE_CODE",
                                BillingReceiver.ResponseCode.RESULT_ERROR.ordinal());

                        if (responseCode == BillingReceiver.ResponseCode.RESULT_OK.ordinal()) {
                            // Only an OK response yields a purchase intent; anything else falls
                            // through to the error dialog.
                            buyIntent = response.getParcelable("PURCHASE_INTENT");
                        }
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG,
                                "Error requesting purchase for product ID "
                                        + currentTopup.getProductId(), e);
                    }

                    if (buyIntent != null) {
                        final IntentSender intentSender = buyIntent.getIntentSender();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Launches the billing screen from the main thread; a failure
                                    // to send shows the error dialog.
                                    startIntentSender(intentSender, new Intent(), 0, 0, 0);
                                }
                                catch (IntentSender.SendIntentException e) {
                                    Log.e(LOG_TAG, "Error calling Android Market", e);
                                    showDialog(PURCHASE_ERROR_DIALOG);
                                }
                            }
                        });
                    }
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(PURCHASE_ERROR_DIALOG);
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void notifyResponseCode(long requestId, int responseCode) {
            // A user cancel ends the topup with a toast, and OK needs no action here; any other
            // code shows the error dialog. This method touches the UI directly, without posting
            // through handler.
            if (responseCode == BillingReceiver.ResponseCode.RESULT_USER_CANCELED.ordinal()) {

                trackEvent("Topup", "Cancel", currentTopup.getProductId(), 1);

                Toast.makeText(Shop.this, R.string.PurchaseCancelMessage, Toast.LENGTH_SHORT)
                        .show();

                dismissDialog(COMPLETE_PURCHASE_DIALOG);

                currentTopup = null;
                handlingError = false;
            }
            else if (responseCode != BillingReceiver.ResponseCode.RESULT_OK.ordinal()) {
                showDialog(PURCHASE_ERROR_DIALOG);
            }

        }

        @Override
        public void notifyBillingSupported(Future<Boolean> request) {
            // Stored for isBillingSupported, which waits on it later.
            Shop.this.billingSupportedRequest = request;

        }

        @Override
        public void notifyPurchaseComplete(final Set<Long> knownNonces, final String signedData,
                final String signature) {
            try {
                // Unknown JSON fields are ignored, so extra fields in the signed data do not make
                // parsing fail.
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                final MarketPurchaseData mpd = mapper.readValue(signedData,
                        MarketPurchaseData.class);

                // Only purchase data whose nonce is in knownNonces is handled; anything else is
                // dropped silently. Data with no orders just removes its nonce from the set.
                if (knownNonces.contains(mpd.getNonce())) {
                    if (mpd.getOrders() == null || mpd.getOrders().isEmpty()) {
                        knownNonces.remove(mpd.getNonce());
                    }
                    else {
                        executor.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {

                                    // Pending state is cleared before the award call, so the
                                    // onResume timer will not raise an error while it runs.
                                    trackEvent("Topup", "Complete", currentTopup.getProductId(), 1);

                                    currentTopup = null;
                                    handlingError = false;

                                    Player player = GameClient.getCurrentPlayer();
                                    // The balance before the award, compared afterwards to decide
                                    // whether to show the success toast.
                                    final long oldBalance = player.getErnCash();

                                    // The signed data and signature go to the server, awaited for
                                    // up to 35 seconds. Any failure here shows the error dialog
                                    // and leaves the notifications unconfirmed.
                                    gc.awardTopup(signedData, signature).get(
                                            35L, TimeUnit.SECONDS);

                                    final List<String> confirmedOrders = new ArrayList<String>(mpd
                                            .getOrders().size());
                                    // Each order's notificationId is collected for confirmation.
                                    for (Map<String, String> order : mpd.getOrders()) {
                                        confirmedOrders.add(order.get("notificationId"));
                                    }

                                    final String[] notifyIds = confirmedOrders
                                            .toArray(new String[confirmedOrders.size()]);

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Confirm the notifications through
                                            // the BillingService.
                                            Intent intent = new Intent(Shop.this,
                                                    BillingService.class);
                                            // Confirmation is sent only after the award call has
                                            // succeeded.
                                            intent.setAction("com.alralor.erncon.CONFIRM_NOTIFICATIONS");
                                            intent.putExtra("notifyIds", notifyIds);
                                            startService(intent);

                                            updateMoney();

                                            // Either dialog may never have been shown, so dismiss
                                            // failures are ignored.
                                            try {
                                                dismissDialog(COMPLETE_PURCHASE_DIALOG);
                                            }
                                            catch (Exception e) {
                                                // Do nothing.
                                            }

                                            try {
                                                // topup dialog
                                                dismissDialog(99);
                                            }
                                            catch (Exception e) {
                                                // Do nothing.
                                            }

                                            Player player = GameClient.getCurrentPlayer();
                                            long newBalance = player.getErnCash();
                                            // The success toast appears only if the balance rose,
                                            // for example from 40 to 140; an unchanged balance
                                            // shows nothing.
                                            if (newBalance > oldBalance) {
                                                showFakeToast(getString(R.string.TopupSuccessMessage));
                                            }
                                        }
                                    });
                                }
                                catch (Exception e) {
                                    Log.e(LOG_TAG, "Error awarding topup", e);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialog(PURCHASE_ERROR_DIALOG);
                                        }
                                    });
                                }
                            }
                        });

                    }
                }
            }
            catch (Exception e) {
                // Parse failures, and any other exception before the background work starts, show
                // the error dialog directly.
                Log.e(LOG_TAG, "Could not deserialized signedData payload", e);
                showDialog(PURCHASE_ERROR_DIALOG);
            }
        }

    }
}
