package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alralor.erncon.R;

import matchmaker.MatchmakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The list screens that load server data: Shop, OnlineGame and Social against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest {

    private MatchmakerServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startWithServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String text(BaseShopActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void shopOpensWithItsTabsItemsAndPremiumRows() throws Exception {
        Shop shop = Robolectric.buildActivity(Shop.class).setup().get();
        Host.idleUntil(() -> shop.findViewById(R.id.Background).getVisibility() == View.VISIBLE);

        assertEquals("Items", ((ToggleButton) shop.findViewById(R.id.Category1)).getText().toString());
        assertEquals("Ships", ((ToggleButton) shop.findViewById(R.id.Category2)).getText().toString());
        assertEquals("Shop", text(shop, R.id.CurrentCategory));
        ListView list = (ListView) shop.findViewById(R.id.item_selector);
        assertTrue(list.getAdapter().getCount() > 0);
        assertTrue(text(shop, R.id.item_cost).length() > 0);

        ((ToggleButton) shop.findViewById(R.id.Category3)).setChecked(true);
        Host.idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("90 gold", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.Name)).getText().toString());
    }

    @Test
    public void onlineGameListsMissionsWithTheirDuration() throws Exception {
        OnlineGame missions = Robolectric.buildActivity(OnlineGame.class).setup().get();
        Host.idleUntil(() -> missions.findViewById(R.id.Background).getVisibility() == View.VISIBLE);

        assertEquals("Missions", text(missions, R.id.CurrentCategory));
        assertEquals("Recent", ((ToggleButton) missions.findViewById(R.id.Category2)).getText().toString());
        ListView list = (ListView) missions.findViewById(R.id.item_selector);
        assertEquals("Fighter Battle", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.Name)).getText().toString());
        assertTrue(text(missions, R.id.item_amount).endsWith(" minutes"));
        assertEquals("Start", ((Button) missions.findViewById(R.id.buy_button)).getText().toString());
    }

    @Test
    public void socialOpensOnTheAlliesTab() throws Exception {
        Social social = Robolectric.buildActivity(Social.class).setup().get();
        Host.idleUntil(() -> social.findViewById(R.id.Background).getVisibility() == View.VISIBLE);

        assertEquals("Allies", ((ToggleButton) social.findViewById(R.id.Category1)).getText().toString());
        assertEquals("Recent", ((ToggleButton) social.findViewById(R.id.Category2)).getText().toString());
        assertEquals(View.VISIBLE, social.findViewById(R.id.no_items_panel).getVisibility());
        assertEquals("You have no allies yet.", text(social, R.id.sarah_text));
    }
}
