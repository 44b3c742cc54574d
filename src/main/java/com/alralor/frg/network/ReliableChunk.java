/*
 * Represents one reliably delivered message: its type byte, taken from the codes declared here,
 * the update sequence number it belongs to, and its payload bytes. The fields are final and are
 * set only by the package-private constructor, so chunks are created only within this package.
 */
package com.alralor.frg.network;

public class ReliableChunk {
	public static final byte RELIABLE_CHAT = (byte)0x01;
	public static final byte RELIABLE_TARGET_ID = (byte)0x02;
	public static final byte RELIABLE_FIRE = (byte)0x03;
	public static final byte RELIABLE_FIRE_OFF = (byte)0x04;
	public static final byte RELIABLE_DISCONNECT = (byte)0x05;
	public static final byte RELIABLE_CLIENT_INFO = (byte)0x09;
	public static final byte CLIENT_MAPPING = (byte)0x0A;
	public static final byte ROBOT_DEATH = (byte)0x0B;
	public static final byte THIRTY_SECOND_WARNING = (byte)0x0C;
	public static final byte TEN_SECOND_WARNING = (byte)0x0D;
	public static final byte BOOST = (byte)0x0E;
	public static final byte DISABLE_BOOST = (byte)0x0F;
	public static final byte FLAG_CAPTURED = (byte)0x10;
	public static final byte FLAG_SCORED = (byte)0x11;
	public static final byte POWERUP_DROPPED = (byte)0x12;
	public static final byte POWERUP_GRABBED = (byte)0x13;
	public static final byte ITEM1_PRESSED = (byte)0x14;
	public static final byte ITEM2_PRESSED = (byte)0x15;
	public static final byte PLAYER_TELEPORTED = (byte)0x16;
	public static final byte PLAYER_AUTO_HEALTH = (byte)0x17;
	
	public final byte chunkType;
	
	public final int updateSeq;
	public final byte[] data;
	
	/**
	 * The data array is stored as given and not copied, so later changes made by the caller show
	 * through.
	 */
	ReliableChunk(byte chunkType, int updateSeq, byte[] data) {
		this.chunkType = chunkType;
		this.updateSeq = updateSeq;
		this.data = data;
	}
}
