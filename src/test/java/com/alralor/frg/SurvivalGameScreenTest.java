/*
 * Sets a Player as GameClient's current player, builds SurvivalGame, and checks that the header
 * shows that player's cash, ErnCash and level. It also checks that the first category tab is on,
 * the list holds every level, the stats area shows the first level's description, and the two
 * buttons carry their survival labels.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alralor.erncon.R;
import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.api.Player;
import com.alralor.frg.level.LevelManifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurvivalGameScreenTest {

    @Test
    public void survivalListOpensWithItsLevelStatsAndButtons() {
        Host.start();
        Player player = new Player();
        player.setCash(1250);
        player.setErnCash(40);
        player.setLevel(3);
        player.setXp(900);
        // Must happen before the activity is built, since the labels checked below are expected to
        // come from this player.
        GameClient.setCurrentPlayer(player);

        SurvivalGame screen = Robolectric.buildActivity(SurvivalGame.class).setup().get();

        assertEquals("1250", ((TextView) screen.findViewById(R.id.MoneyLabel)).getText().toString());
        assertEquals("40", ((TextView) screen.findViewById(R.id.GoldLabel)).getText().toString());
        // The level is shown with a "Level " prefix; the xp set above is not checked anywhere on
        // this screen.
        assertEquals("Level 3", ((TextView) screen.findViewById(R.id.LevelLabel)).getText().toString());
        ToggleButton tab = (ToggleButton) screen.findViewById(R.id.Category1);
        assertTrue(tab.isChecked());
        assertEquals("Survival", tab.getText().toString());
        ListView list = (ListView) screen.findViewById(R.id.item_selector);
        // One list row for each entry in LEVEL_LIST.
        assertEquals(LevelManifest.LEVEL_LIST.size(), list.getAdapter().getCount());
        // With nothing chosen yet, the stats area holds the description of the first survival
        // level.
        assertEquals(screen.getString(R.string.survival_01Desc), ((TextView) screen.findViewById(R.id.item_stats)).getText().toString());
        // On this screen the shared buy and equip buttons read Start and Leaders.
        assertEquals("Start", ((Button) screen.findViewById(R.id.buy_button)).getText().toString());
        assertEquals("Leaders", ((Button) screen.findViewById(R.id.equip_button)).getText().toString());
    }
}
