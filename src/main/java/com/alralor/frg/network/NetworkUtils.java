/*
 * Holds the constants of the game's network protocol and small helpers around them. Stream
 * messages start with one kind byte, while UDP datagrams start with a six-byte header: four marker
 * bytes, then the version as a big-endian short. isFrgPacket checks a received datagram against
 * that header. The other helpers split a millisecond time into minutes and seconds and find a
 * local IPv4, non-loopback address on a named interface.
 */
package com.alralor.frg.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

public class NetworkUtils {
	public static final long MS_TO_NS_CONVERSION = 1000000; //Number of nanoseconds in a millisecond
	public static final int NUM_SENDS_TO_INTERFACE = 2;
	/**
	 * Twice NUM_SENDS_TO_INTERFACE, so 4.
	 */
	public static final int TOTAL_SENDS = NUM_SENDS_TO_INTERFACE*2;
	
	public static final String PLAYER_ID_HEADER = "FRG-PlayerID";
	private static final byte[] HEADER_BYTES = new byte[] {'F', 'R', 'G', 0x00};
	/**
	 * The marker bytes plus two version bytes, so 6; both writeUdpHeader methods fill exactly this
	 * many bytes.
	 */
	public static final int HEADER_BYTES_LENGTH = HEADER_BYTES.length + 2;
	public static final String VERSION_HEADER = "FRG-Version";

	public static final byte NOTHING = (byte)0x0;
	public static final byte FULL_STATE = (byte) 0x1;
	public static final byte DELTA_STATE = (byte) 0x2;
	public static final byte CHAT_MSG = (byte) 0x3;
	public static final byte CONTROLS = (byte) 0x5;
	public static final byte PING = (byte) 0x6;
	public static final byte RELIABLE_CHUNK = (byte) 0x7;
	public static final byte GAME_STATE_UPDATE = (byte) 0x8;
	public static final short VERSION = (short) 0xB;
	
	public static final byte NO_GROUP = 0;

	/**
	 * Stream messages carry only the kind byte, with no marker or version.
	 */
	public static void writeHeader(DataOutputStream s, byte kind) throws IOException {
		s.writeByte(kind);
	}
	
	public static void writeUdpHeader(ByteBuffer b) {
		b.put(HEADER_BYTES);
		b.putShort(VERSION);
	}
	
	public static void writeUdpHeader(byte[] b) {
		System.arraycopy(HEADER_BYTES, 0, b, 0, HEADER_BYTES.length);
		// The version is written high byte first, like ByteBuffer's default big-endian putShort;
		// 0xB gives 0x00 then 0x0B.
		b[4] = (byte)(VERSION >> 8);
		b[5] = (byte)(VERSION >> 0);
	}
	
	/**
	 * data must hold at least six bytes; the version is rebuilt from bytes 4 and 5.
	 */
	public static boolean isFrgPacket(byte[] data) {
		return data[0] == HEADER_BYTES[0] 
				&& data[1] == HEADER_BYTES[1]
				&& data[2] == HEADER_BYTES[2]
				&& data[3] == HEADER_BYTES[3]
				&& ((data[4] << 8) | data[5]) == VERSION;
	}

	public static final int getTotalMinutes(long totalTime) {
		// For example, 125000 ms gives 2 minutes, and getRemainingSeconds gives 5.
		return (int) (totalTime / (60 * 1000)); //Numbers of minutes of the total time
	}
	public static final int getRemainingSeconds(long totalTime) {
		return (int) ((totalTime % (60 * 1000)) / 1000); //Remaining number of seconds of the total time
	}
	
	/**
	 * Returns the first address on the interface that is neither IPv6 nor loopback, or null if
	 * there is none.
	 */
	public static InetAddress getLocalAddress(String nicName) throws SocketException {
        NetworkInterface iface = NetworkInterface.getByName(nicName);
        Enumeration<InetAddress> addresses = iface.getInetAddresses();
        
        InetAddress addr;
        while ( addresses.hasMoreElements() ) {
        	addr = addresses.nextElement();
        	if ( !(addr instanceof Inet6Address ) && !addr.isLoopbackAddress() ) {
        		return addr;
        	}
        }
        return null;
	}
}
