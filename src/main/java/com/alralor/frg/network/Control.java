/*
 * Carries one frame of player input (look and view coordinates, movement and action flags) and
 * converts it to and from a fixed 12-byte ByteBuffer layout. toByteBuffer on the sending side and
 * fromByteBuffer on the receiving side must keep the same field order.
 */
package com.alralor.frg.network;

import java.nio.ByteBuffer;

public class Control {
    public short playerLookX;

    public short playerLookY;

    // movement in X
    public byte playerMoveX;

    // movement in Y
    public byte playerMoveY;

    // player is firing
    public boolean playerFire = false;

    // player pressed item 1 or 2, which selects that weapon slot and fires
    public boolean item1Pressed = false;

    public boolean item2Pressed = false;

    // player boosting
    public boolean playerBoost = false;

    // player targeting
    public boolean playerTarget = false;

    // player ability is pressed on this frame
    public boolean playerAbility = false;

    // This flag tells the game server to clear the movement input vector after one move
    public boolean clearMoveAfterUseX;
    public boolean clearMoveAfterUseY;

    // flag to disable boost.
    public boolean playerDisableBoost = false;

    public short viewX;

    public short viewY;

    /**
     * Writes look X/Y (2 bytes each), move X/Y (1 byte each), a flag byte, a second flag byte that
     * is always zero, then view X/Y (2 bytes each), for 12 bytes in the buffer's current byte
     * order.
     */
    public void toByteBuffer(ByteBuffer out) {
        out.putShort(playerLookX);
        out.putShort(playerLookY);
        out.put(playerMoveX);
        out.put(playerMoveY);
        byte flags = 0;
        if (playerFire)
            flags = Byte.MIN_VALUE; 
        if (playerBoost)
            flags |= 0x20; 
        if (playerTarget)
            flags |= 0x10; 
        if (clearMoveAfterUseX)
            flags |= 4; 
        if (clearMoveAfterUseY)
            flags |= 2; 
        if (playerDisableBoost)
            flags |= 1; 
        out.put(flags);
        byte flags2 = 0;
        out.put(flags2);
        out.putShort(this.viewX);
        out.putShort(this.viewY);
    }
    
    /**
     * Reads fields in exactly the order toByteBuffer writes them; item1Pressed, item2Pressed and
     * playerAbility are not in the encoded form, so they keep their current values.
     */
    public void fromByteBuffer(ByteBuffer in) {
        this.playerLookX = in.getShort();
        this.playerLookY = in.getShort();
        this.playerMoveX = in.get();
        this.playerMoveY = in.get();
        
        byte flags = in.get();

        // The byte is sign-extended before masking, but the mask keeps only bit 7: a flag byte of
        // 0xA0 is -96, and -96 & 0x80 gives 128, so playerFire and playerBoost both come out true.
        this.playerFire = (flags & 0x80) == 128;
        this.playerBoost = (flags & 0x20) == 32;
        this.playerTarget = (flags & 0x10) == 16;
        this.clearMoveAfterUseX = (flags & 0x4) == 4;
        this.clearMoveAfterUseY  = (flags & 0x2) == 2;
        this.playerDisableBoost = (flags & 0x1) == 1;
        
        // second flags byte is skipped
        in.get();
        this.viewX = in.getShort();
        this.viewY = in.getShort();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Control:\n");
        sb.append("look: ").append(this.playerLookX).append(",").append(this.playerLookY).append("\n");
        sb.append("view: ").append(this.viewX).append(",").append(this.viewY).append("\n");
        sb.append("move: ").append(this.playerMoveX).append(",").append(this.playerMoveY).append("\n");
        sb.append("playerFire: ").append(this.playerFire).append("\n");
        sb.append("item1Pressed: ").append(this.item1Pressed).append("\n");

        sb.append("playerBoost: ").append(this.playerBoost).append("\n");
        sb.append("playerTarget: ").append(this.playerTarget).append("\n");
        sb.append("playerAbility: ").append(this.playerAbility).append("\n");
        sb.append("playerDisableBoost: ").append(this.playerDisableBoost).append("\n");
        sb.append("clear: ").append(this.clearMoveAfterUseX).append(", ").append(this.clearMoveAfterUseY);

        return sb.toString();
    }
}
