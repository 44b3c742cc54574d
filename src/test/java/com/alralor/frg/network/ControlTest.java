/*
 * Round-trips a Control through toByteBuffer and fromByteBuffer and checks that every field and
 * flag comes back unchanged and that the reader consumes exactly the bytes the writer produced.
 */
package com.alralor.frg.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ControlTest {

    @Test
    public void controlSurvivesItsWireFormat() {
        Control c = new Control();
        // -300 and 1200 fall outside a single byte, so these values prove the look fields keep
        // both their width and their sign.
        c.playerLookX = -300;
        c.playerLookY = 1200;
        c.playerMoveX = -5;
        c.playerMoveY = 9;
        c.playerFire = true;
        c.playerTarget = true;
        c.clearMoveAfterUseY = true;
        c.viewX = 640;
        c.viewY = -2;
        ByteBuffer buf = ByteBuffer.allocate(64);
        c.toByteBuffer(buf);
        // flip sets the limit to the bytes written, so the remaining() check after reading shows
        // nothing was left over or read past.
        buf.flip();

        Control d = new Control();
        d.fromByteBuffer(buf);
        assertEquals(0, buf.remaining());
        assertEquals(-300, d.playerLookX);
        assertEquals(1200, d.playerLookY);
        assertEquals(-5, d.playerMoveX);
        assertEquals(9, d.playerMoveY);
        assertTrue(d.playerFire);
        assertTrue(d.playerTarget);
        assertTrue(d.clearMoveAfterUseY);
        // Flags left false must still read back false, so set bits cannot spill into their
        // neighbours.
        assertFalse(d.playerBoost);
        assertFalse(d.clearMoveAfterUseX);
        assertFalse(d.playerDisableBoost);
        assertEquals(640, d.viewX);
        assertEquals(-2, d.viewY);
    }
}
