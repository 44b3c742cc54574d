/*
 * Writes map bytes in memory with DataOutputStream and checks what GameMap.openMap reads back. The
 * layout is a count of texture files with their names, a count of animations each as name and id,
 * the grid size in cells, one animation id per cell, then an optional obstacle list.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class GameMapTest {

    @Test
    public void openMapReadsTexturesCellsAndObstacles() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF("Space.xml");
        // Two animations, each a name followed by the id that cells refer to.
        out.writeInt(2);
        out.writeUTF("Stars");
        out.writeInt(5);
        out.writeUTF("Dust");
        out.writeInt(9);
        out.writeInt(2); // cells across
        out.writeInt(3); // cells down
        // Ids fill the grid column by column: the first three go to x=0, rows 0 to 2, the next
        // three to x=1, so -1 lands in grid[0][2] and the last 9 in grid[1][2].
        for (int id : new int[] { 5, 9, -1, 5, 5, 9 }) {
            out.writeInt(id);
        }
        // One obstacle: its type code, position 100,200 and two more ints that are not asserted.
        out.writeInt(1);
        out.writeInt(ObstacleDef.EC_SUN);
        out.writeInt(100);
        out.writeInt(200);
        out.writeInt(512);
        out.writeInt(512);

        GameMap map = GameMap.openMap(new ByteArrayInputStream(bytes.toByteArray()));
        // Each cell is 64 pixels: 2 across give 128, 3 down give 192.
        assertEquals(128, map.width);
        assertEquals(192, map.height);
        assertEquals("[Space.xml]", map.usedTextureDefs.toString());
        assertEquals("Stars", map.grid[0][0].animationName);
        assertEquals("Dust", map.grid[0][1].animationName);
        // Id -1 matches no animation, so the cell's name stays null.
        assertNull(map.grid[0][2].animationName);
        assertEquals("Dust", map.grid[1][2].animationName);
        assertEquals(1, map.obstacles.size());
        GameMap.ObstacleLoc sun = map.obstacles.get(0);
        assertSame(ObstacleDef.LOOKUP.get(ObstacleDef.EC_SUN), sun.oDef);
        assertEquals(100, sun.x);
        assertEquals(200, sun.y);
    }

    @Test
    public void obstaclesAreOptional() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(1);
        out.writeInt(-1);

        GameMap map = GameMap.openMap(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(64, map.width);
        assertNull(map.grid[0][0].animationName);
        // With no bytes after the grid, obstacles stays null rather than becoming an empty list.
        assertNull(map.obstacles);
    }
}
