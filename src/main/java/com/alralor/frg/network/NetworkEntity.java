/*
 * Holds one peer's name, key and addresses: the private address and port are fixed at
 * construction, while the external ones can be set later. nameSize records how many bytes writeUTF
 * needs for the name, a two-byte length followed by its modified UTF-8 bytes, so "Bob" gives 5.
 * touch stamps lastUpdate at creation and again on each later call.
 */
package com.alralor.frg.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Data describing a network entity involved in a peer-to-peer game instance.
 * Contains network connection information
 */
public class NetworkEntity implements Serializable {
  private static final long serialVersionUID = -5955070467972813555L;

  protected static final Random RAND = new SecureRandom();

  boolean validExternal = false;
  public InetAddress externalAddr;
  public int externalPort;

  boolean validPrivate = false;
  public final String name;
  public final InetAddress privateAddr;
  public final int privatePort;
  public final long key;
  public final int nameSize;

  protected long lastUpdate;
  public boolean ready;

  protected NetworkEntity(final String name, final long key, final InetAddress priv, final int privPort) {
    this.name = name;
    final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    final DataOutputStream dOut = new DataOutputStream(bOut);
    try {
      dOut.writeUTF(name);
      dOut.flush();
    } catch (IOException ioex) {
      // writeUTF raises an IOException when the encoded name exceeds 65535 bytes; that surfaces
      // here as an IllegalArgumentException.
      throw new IllegalArgumentException("Could not determine size of name", ioex);
    }
    nameSize = bOut.size();
    privateAddr = priv;
    privatePort = privPort;
    this.key = key;
    ready = false;
    touch();
  }

  public NetworkEntity(final String name, final InetAddress priv, final int privPort) {
    this(name, getNextId(), priv, privPort);
  }

  public NetworkEntity(final String name, final long key, final InetAddress priv, final int privPort,
          final InetAddress external, final int extPort) {
    this(name, key, priv, privPort);
    // External address and port are set only after the delegated constructor has filled in the
    // rest.
    setRemoteAddr(external);
    setRemotePort(extPort);
  }

  public void setRemoteAddr(final InetAddress ext) {
    externalAddr = ext;
  }

  public void setRemotePort(final int extPort) {
    externalPort = extPort;
  }

  public void touch() {
    lastUpdate = System.currentTimeMillis();
  }

  public long getLastUpdate() {
    return lastUpdate;
  }

  public static long getNextId() {
    long result;
    // Draws again whenever the SecureRandom value is -1, so -1 is never returned as a key.
    do {
      result = RAND.nextLong();
    } while (result == -1l);
    return result;
  }
}
