/*
 * Builds one 32-byte UDP announcement at construction and resends it every 500 ms from run until
 * quit is set or the thread is interrupted. The constructor fills the fixed header: the letters
 * FRG, the region, a host or client reporting command, then id and key. sendPing rewrites only
 * bytes 22 to 25 before each send, and bytes 26 to 31 stay zero. run and any outside sendPing call
 * share the same buffer and packet.
 */
package com.alralor.frg.network;

import com.alralor.logging.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import org.slf4j.Logger;

/**
 * Announces to the matchmaker server that this client is (still) available.
 */
public class MatchMakerAnnouncer implements Runnable {
  private static final Logger logger = LogUtils.getLogger(MatchMakerAnnouncer.class);
  public volatile boolean quit = false;

  byte numPlayers = -1;
  public final InetAddress destAddr;
  public final int destPort;
  public final long id;
  public final long key;
  final byte[] longOut;
  public final DatagramSocket socket;
  final boolean host;
  final byte[] buffer;
  final DatagramPacket packet;

  MatchMakerAnnouncer(DatagramSocket socket, InetAddress destAddr, int destPort,
                      long id, long key, boolean isHost, short region) {
    this.destAddr = destAddr;
    this.destPort = destPort;
    this.id = id;
    this.key = key;
    ByteBuffer byteBuffer = ByteBuffer.allocate(8);
    longOut = byteBuffer.array();
    LongBuffer longConvert = byteBuffer.asLongBuffer();
    this.socket = socket;
    host = isHost;
    //FRG<region:short><host:byte><id:long><key:long> then at offset 22: <ready:byte><robotDef:byte><icon:byte><multiTouch:byte>
    buffer = new byte[32];
    buffer[0] = 'F';
    buffer[1] = 'R';
    buffer[2] = 'G';
    // Region goes high byte first: region 0x0102 gives byte 3 = 0x01 and byte 4 = 0x02.
    buffer[3] = (byte) ((0xff00 & region) >> 8);
    buffer[4] = (byte) (0xff & region);
    if (host) {
      buffer[5] = Command.HOST_REPORTING;
    } else {
      buffer[5] = Command.CLIENT_REPORTING;
    }
    ((Buffer) longConvert).rewind();
    longConvert.put(id);
    System.arraycopy(longOut, 0, buffer, 6, longOut.length);
    ((Buffer) longConvert).rewind();
    longConvert.put(key);
    System.arraycopy(longOut, 0, buffer, 14, longOut.length);
    packet = new DatagramPacket(buffer, buffer.length);
    packet.setAddress(destAddr);
    packet.setPort(destPort);
  }

  @Override
  public void run() {
    try {
      int numErrors = 0;
      while (!quit) {
        try {
          // The periodic ping reports not ready, numPlayers in the robotDef byte and -1 as icon.
          sendPing(false, numPlayers, (byte) -1, false);
        } catch (IOException ioex) {
          logger.error("Unable to send packet", ioex);
          // Failures add up over the loop's whole life; a successful send does not reset the
          // count.
          numErrors++;
          if (numErrors >= 15) {
            logger.error("Too many IO errors - quitting MatchMakerAnnouncer");
            return;
          }
        }
        Thread.sleep(500);
      }
    } catch (InterruptedException ex) {
      logger.debug("MatchMakerAnnouncer interrupted", ex);
    }
  }

  public void sendPing(boolean ready, byte robotDef, byte icon, boolean multitouchControl)
          throws IOException {
    buffer[22] = ready ? (byte) 1 : (byte) 0;
    buffer[23] = robotDef;
    buffer[24] = icon;
    buffer[25] = !multitouchControl ? (byte) 0 : (byte) 1;
    socket.send(packet);
  }

  public long getClientKey() {
    return key;
  }

  public long getGameId() {
    return id;
  }
}
