/*
 * Builds an ItemHelper from a list of Items and checks how it turns each item's extJson into a
 * RobotDef or WeaponDef according to the item type. Unknown JSON keys are ignored. Malformed JSON
 * gives no def while the item itself can still be looked up. Only items of weapon type become
 * weapons. The scaled getters return new objects and leave the cached ones unchanged.
 */
package com.alralor.frg.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.alralor.frg.def.RobotDef;
import com.alralor.frg.def.WeaponDef;
import com.alralor.frg.network.api.Item;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemHelperTest {

    /**
     * A bare Item with only the fields ItemHelper reads: id, type and extJson.
     */
    private static Item item(int id, int type, String extJson) {
        Item i = new Item();
        i.setId(id);
        i.setItemType(type);
        i.setExtJson(extJson);
        return i;
    }

    @Test
    public void extJsonBecomesRobotAndWeaponDefs() {
        ItemHelper helper = new ItemHelper(Arrays.asList(
                item(48, Item.TYPE_VEHICLE, "{\"maxLife\":900,\"maxSpeed\":120,\"hitbox\":[-10,-10,10,10],\"notARobotField\":1,"
                        + "\"weaponPivotPoints\":[[{\"x\":3,\"y\":-4},{\"x\":5,\"y\":6}]]}"),
                item(79, Item.TYPE_WEAPON, "{\"damage\":40,\"fireRate\":140,\"w\":15,\"h\":30,\"bulletWidth\":25,\"bulletHeight\":25,"
                        + "\"bulletAnim\":\"Plasma\",\"smokeTrail\":\"self\",\"pivotPoints\":[[7,12],[7,10],[7,0]]}"),
                item(80, Item.TYPE_WEAPON, "{\"damage\":"),
                item(29, Item.TYPE_CONVERSION, "{\"damage\":1}")));

        RobotDef robot = helper.getRobotDef(48);
        assertEquals(48, robot.getId());
        assertEquals(900, robot.maxLife);
        assertEquals(-4, robot.weaponPivotPoints[0][0].y);
        assertEquals(5, robot.weaponPivotPoints[0][1].x);
        // The multipliers scale life and speed: 900 × 1.5 = 1350 and 120 × 1.1 = 132. The result
        // is a new object, and the next-but-one check shows the cached def keeps 900.
        RobotDef boosted = helper.getRobotDef(48, 1.5f, 1.1f);
        assertNotSame(robot, boosted);
        assertEquals(1350, boosted.maxLife);
        assertEquals(132, boosted.maxSpeed);
        assertEquals(900, robot.maxLife);

        WeaponDef weapon = helper.getWeaponDef(79);
        assertEquals(79, weapon.getId());
        assertEquals(3, weapon.pivotPoints.length);
        // The pair [7,12] is read as x = 7, y = 12.
        assertEquals(12, weapon.pivotPoints[0].y);
        assertEquals(0, weapon.pivotPoints[2].y);
        // Neither smokeDef nor bulletPoly is a JSON key; the test expects both to be filled in
        // from the weapon's other fields.
        assertNotNull(weapon.smokeDef);
        assertNotNull(weapon.bulletPoly);
        // 40 damage × 0.9 = 36.
        assertEquals(36, helper.getWeaponDef(79, 0.9f).damage);

        // The parse failure gives a null def, yet getItem still finds the item.
        assertNull(helper.getWeaponDef(80));
        assertEquals(80, helper.getItem(80).getId());
        assertNull(helper.getWeaponDef(29));
        // Only item 79 counts: 80 failed to parse and 29 is not a weapon type.
        assertEquals(1, helper.getAllWeapons().size());
    }
}
