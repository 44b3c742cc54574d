package com.alralor.frg.network;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.alralor.frg.Bullet;
import com.alralor.frg.Flag;
import com.alralor.frg.GameController;
import com.alralor.frg.GameObject;
import com.alralor.frg.MathUtil;
import com.alralor.frg.Particle;
import com.alralor.frg.Robot;
import com.alralor.frg.def.ParticleDef;
import com.alralor.frg.def.Powerup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ClientCommunicator {
   private static final String LOG_TAG = ClientCommunicator.class.getSimpleName();
   /**
    * Size in bytes of the receive buffer, the send buffer and the inflate buffer; a payload that
    * inflates past it does not fit inflateBuffer.
    */
   private static final int DEFAULT_PACKET_SIZE = 20 * 1024;

   // Boost states
   static final byte[] BOOST_ON_DATA = new byte[] {1};
   /**
    * A new byte[1] holds a single zero, so the off states differ from the on states only in that
    * byte.
    */
   static final byte[] BOOST_OFF_DATA = new byte[1];

   // Item states
   static final byte[] ITEM_ON_DATA = new byte[] {1};
   static final byte[] ITEM_OFF_DATA = new byte[1];

   /**
    * Hooks into the game model that receiveNetwork, applyState and handleReliableChunk call while
    * applying server data; it is set through setCallback.
    */
   public static interface Callback {
      public void addGameObject(GameObject obj);
      public GameObject getGameObject(int id);
      public void replaceGameObject(int id, GameObject newObj);
      public Bullet getBullet(int spawnerId, byte idByte);
      public void addJoinMessage(int clientId, String name);
      public void clientDisconnected(String name, int objectId);
      public void refreshNames();
      public void addKillMessage(String killerName,
            String victimName,
            boolean iWasKilled,
            String winner,
            boolean iKilledSomebody,
            int objectId);
      public void tenSecondWarning();
      public void thirtySecondWarning();
      public void addFlagCapturedMessage(String capperName, int clientId, int flagId);
      public void addFlagScoredMessage(String scorerName, String cappedFlagName, boolean iScored);
      public void addText(String text);
   }

   private static final int MAX_PING_HISTORY = 3;
   final byte robotType;
   final String name;
   final byte[] nameBytes;
   /**
    * One array shared by every queued fire chunk, so a resend of any unacknowledged fire chunk
    * carries the weapon from the latest addFiringChunk call.
    */
   final byte[] firingData = new byte[1];

   public final Long key;
   public final Long gameId;
   final InetAddress externalAddr;
   final int externalPort;
   public InetAddress preferredAddr;
   int preferredPort;
   final InetAddress privateAddr;
   final int privatePort;

   final DatagramSocket socket;

   /**
    * lastAckStateId is the newest server state id processed (-1 before any) and is echoed to the
    * server on each send; updateIndex counts sends and stamps newly queued reliable chunks.
    */
   int lastAckStateId = -1, updateIndex = 0;
   /**
    * serverAckUpdateIndex is the highest chunk stamp the server reports as received, used to drop
    * chunks from reliableChunks; lastReliableIndex is the highest server reliable chunk already
    * handled, echoed back and used to skip repeats.
    */
   int serverAckUpdateIndex = -1, clientSequence = 0, lastReliableIndex = -1;

   /**
    * These three maps are keyed by object id and are filled by CLIENT_MAPPING chunks and cleared
    * by RELIABLE_DISCONNECT chunks.
    */
   public final SparseArray<Long> clientLookup;
   public final SparseArray<GameStatusResponse.Client> clientInfo;
   public final SparseArray<Control> clientControls;
   /**
    * Reset for each accepted state packet and set when a mapping or disconnect chunk changes the
    * client list, so refreshNames runs once per packet.
    */
   boolean namesChanged;

   final byte[] recvBuffer;
   final DatagramPacket recv;

   int controlUpdateIndex = -1;

   Callback cb;
   GameState lastAckState = null;

   /**
    * Counts down once per join request and wraps back to TOTAL_SENDS when it drops below zero.
    */
   int currentNumSends = NetworkUtils.TOTAL_SENDS;
   /**
    * Ring of the last three round-trip times in ms; pingHistoryIndex counts all samples so far and
    * picks the slot modulo three.
    */
   int[] pingHistory = new int[MAX_PING_HISTORY];
   int pingIndex = 0;
   int pingHistoryIndex = 0;
   long lastPingTime = SystemClock.uptimeMillis();
   /**
    * Send time of each ping keyed by its ping index, so a reply carrying that index can be turned
    * into a round-trip time.
    */
   SparseArray<Long> pendingPings = new SparseArray<Long>(10);

   final boolean multitouchControls;

   public int totalSent, totalRecv;

   public boolean gameOver = false;
   public long winnerId = 0;
   public ArrayList<ScorePair> scores;

   /**
    * The DatagramPacket below wraps sendBuffer's backing array, so whatever sendBuffer holds up to
    * its position is what goes out.
    */
   final ByteBuffer sendBuffer;
   final DatagramPacket send;

   /**
    * Outgoing reliable chunks in the order queued, so stamps rise from head to tail; entries leave
    * only in sendNetwork once acknowledged.
    */
   final LinkedList<ReliableChunk> reliableChunks = new LinkedList<ReliableChunk>();
   /**
    * Reused list of object keys to prune in applyState, kept as a field to avoid allocating on
    * each state.
    */
   ArrayList<Integer> tmpDelete = new ArrayList<Integer>(10);

   /**
    * One Inflater reused for every packet; receiveNetwork resets it before feeding each new
    * datagram.
    */
   final Inflater inflate = new Inflater();
   final ByteBuffer inflateBuffer = ByteBuffer.allocate(DEFAULT_PACKET_SIZE)
         .order(ByteOrder.BIG_ENDIAN);

   /**
    * Only stores the connection details and allocates buffers; no traffic is sent until
    * sendNetwork is called.
    */
   public ClientCommunicator(long key, long gameId,
                             InetAddress externalAddr, int externalPort,
                             InetAddress privateAddr, int privatePort,
                             DatagramSocket socket,
                             byte robotType,
                             boolean multitouchControls,
                             String playerName) throws SocketException {
      this.robotType = robotType;
      this.multitouchControls = multitouchControls;
      this.name = playerName;
      this.nameBytes = name.getBytes();

      this.key = key;
      this.gameId = gameId;
      this.externalAddr = externalAddr;
      this.externalPort = externalPort;
      this.privateAddr = privateAddr;
      this.privatePort = privatePort;

      this.socket = socket;
      clientLookup = new SparseArray<Long>();
      clientInfo = new SparseArray<GameStatusResponse.Client>();
      clientControls = new SparseArray<Control>();

      recvBuffer = new byte[DEFAULT_PACKET_SIZE];
      recv = new DatagramPacket(recvBuffer, recvBuffer.length);

      sendBuffer = ByteBuffer.allocate(DEFAULT_PACKET_SIZE).order(ByteOrder.BIG_ENDIAN);
      send = new DatagramPacket(sendBuffer.array(), sendBuffer.capacity());
      // The UDP header is written once at the start of sendBuffer; each send rewinds to just past
      // it, so those bytes are never rewritten.
      NetworkUtils.writeUdpHeader(sendBuffer);
   }

   public void setCallback(Callback cb) {
      this.cb = cb;
   }

   /**
    * Builds and sends one datagram; call it once per tick, since each call in the connected branch
    * advances updateIndex and resending of queued chunks depends on repeated calls.
    */
   public void sendNetwork(Control control) throws IOException {
      if (preferredAddr != null) {
         // Positioning past the header overwrites the previous packet's body while keeping the
         // header bytes written by the constructor.
         sendBuffer.rewind();
         sendBuffer.position(NetworkUtils.HEADER_BYTES_LENGTH);
         // key identifies this client, and the two ints tell the server which state and which
         // reliable chunk this client last accepted.
         sendBuffer.putLong(key);
         sendBuffer.putInt(lastAckStateId);
         sendBuffer.putInt(lastReliableIndex);

         if (control != null) {
            control.toByteBuffer(sendBuffer);
         }

         // walk reliable chunk list and send any that the server hasn't
         // acknowledged receiving yet.  Also remove any that it has
         // acknowledged.
         if (reliableChunks.size() > 0) {
            int index = 0;
            Iterator<ReliableChunk> chunkIt = reliableChunks.iterator();
            while (chunkIt.hasNext()) {
               ReliableChunk chunk = chunkIt.next();
               // A chunk stays queued while its stamp is above the server's acknowledged index;
               // with serverAckUpdateIndex 7, a chunk stamped 8 is sent again and one stamped 7 is
               // removed.
               if (serverAckUpdateIndex < chunk.updateSeq) {
                  sendBuffer.put(NetworkUtils.RELIABLE_CHUNK);
                  sendBuffer.putInt(chunk.updateSeq);
                  sendBuffer.put(chunk.chunkType);
                  if (chunk.data != null) {
                     sendBuffer.putShort((short) chunk.data.length);
                     sendBuffer.put(chunk.data);
                  } else {
                     sendBuffer.putShort((short) 0);
                  }
                  // The check comes after the chunk is written and index is counted from zero, so
                  // the break fires on the 102nd unacknowledged chunk, leaving later chunks for
                  // following sends.
                  if (index > 100) {
                     // we don't want to glut the network, only send 100 at a time
                     break;
                  }
               } else {
                  chunkIt.remove();
               }
               index++;
            }
         }

         // At most one ping per second: when lastPingTime is 5000 and the clock reads 5999 nothing
         // is added, and at 6000 a ping goes out and lastPingTime becomes 6000.
         long currentTime = SystemClock.uptimeMillis();
         if (currentTime - lastPingTime >= 1000) {
            sendBuffer.put(NetworkUtils.PING);
            sendBuffer.putInt(pingIndex);
            // Each ping carries the client's current averaged round-trip time, cast to a short.
            sendBuffer.putShort((short) getPingTimeMS());
            pendingPings.append(pingIndex++, currentTime);
            lastPingTime = currentTime;
         }

         // A zero byte closes the chunk list.
         sendBuffer.put((byte) 0);

         // Only the bytes written so far are sent, not the full 20 KB array.
         send.setData(sendBuffer.array(), 0, sendBuffer.position());
         socket.send(send);

         // Chunks queued after this point get the next stamp, so each chunk is stamped with the
         // index of the first packet that can carry it.
         updateIndex++;
      } else {
         // With no address learned from the server yet, every call sends a join request instead of
         // game input.
         sendBuffer.rewind();
         sendBuffer.position(NetworkUtils.HEADER_BYTES_LENGTH);
         sendBuffer.putLong(key);
         // INVALID_STATE in the place of the acknowledged state id marks this packet as a join
         // request.
         sendBuffer.putInt(Client.INVALID_STATE);
         sendBuffer.put(robotType);
         sendBuffer.put((byte) (multitouchControls ? 1 : 0));
         // The name length is sent as one byte followed by the raw name bytes, encoded with the
         // platform default charset.
         sendBuffer.put((byte) nameBytes.length);
         sendBuffer.put(nameBytes);
         Log.d(LOG_TAG, "Sending to external " + externalAddr.getHostAddress() + ":" + externalPort);
         send.setAddress(externalAddr);
         send.setPort(externalPort);
         send.setData(sendBuffer.array(), 0, sendBuffer.position());
         socket.send(send);
         currentNumSends--;
         if (currentNumSends < 0) {
            currentNumSends = NetworkUtils.TOTAL_SENDS;
         }
      }
      // Counts the header and body of the packet just sent, in both branches.
      totalSent += sendBuffer.position();
   }

   /**
    * Processes queued datagrams until the socket times out or a datagram makes the method return
    * early; malformed datagrams are logged and skipped, and the loop moves on to the next.
    */
   public void receiveNetwork() throws IOException {
      while (true) {
         try {
            try {
               // receive shrinks the packet length to the last datagram's size, so it is restored
               // before each call or later datagrams would be cut short.
               recv.setLength(recvBuffer.length);
               socket.receive(recv);
               totalRecv += recv.getLength();
               if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                  Log.d(LOG_TAG, "Received packet from: " + recv.getAddress());
                  Log.d(LOG_TAG, "Packet size: " + recv.getLength());
                  Log.d(LOG_TAG, "Game private address: " + privateAddr);
               }

               // Datagrams shorter than the header or failing the packet check fall through
               // without being parsed.
               if (recv.getLength() >= NetworkUtils.HEADER_BYTES_LENGTH &&
                     NetworkUtils.isFrgPacket(recvBuffer)) {
                  // Everything after the header is compressed; inflating into inflateBuffer's
                  // array and then limiting it to the inflated byte count keeps reads from running
                  // into leftovers of an earlier packet.
                  inflate.reset();
                  inflate.setInput(recvBuffer, NetworkUtils.HEADER_BYTES_LENGTH,
                              recv.getLength() - NetworkUtils.HEADER_BYTES_LENGTH);
                  int bytesInflated = inflate.inflate(inflateBuffer.array());
                  inflateBuffer.rewind();
                  inflateBuffer.limit(bytesInflated);

                  long id = inflateBuffer.getLong();
                  // This is a ping reply, keyed by the index sent in the PING chunk. It returns rather
                  // than continues, so any datagrams still queued wait for the next call. The same
                  // holds for the returns below.
                  if (id == -1) {
                     // This is special - it's a ping response
                     int recvPingIndex = inflateBuffer.getInt();
                     Long pingTimeAt = pendingPings.get(recvPingIndex);
                     if (pingTimeAt != null) {
                        pingHistory[(pingHistoryIndex++) % MAX_PING_HISTORY] =
                           (int) (SystemClock.uptimeMillis() - pingTimeAt);
                     }
                     return;
                  }
                  if (id != gameId) {
                     Log.d(LOG_TAG, "Invalid game id: " + id);
                     return;
                  }

                  long clientKey = inflateBuffer.getLong();
                  if (clientKey != key) {
                     Log.d(LOG_TAG, "Received packet for somebody else.  Ignoring.");
                     return;
                  }

                  // The first datagram that passes the game id and key checks fixes where later
                  // sends go, so replies reaching the client by any route switch it from the
                  // external address to that sender.
                  if (preferredAddr == null) {
                     // we can now use this, because only OUR client ID hits us here.
                     preferredAddr = recv.getAddress();
                     preferredPort = recv.getPort();
                     send.setAddress(preferredAddr);
                     send.setPort(preferredPort);
                  }

                  // A state id equal to or older than lastAckStateId ends the call without reading
                  // further, so repeated or reordered packets are not applied twice.
                  int stateId = inflateBuffer.getInt();
                  // Only states newer than the last acknowledged one are processed
                  if (lastAckStateId < stateId) {
                     // The server's acknowledgement of this client's chunk stamps; the next
                     // sendNetwork drops chunks stamped at or below it.
                     serverAckUpdateIndex = inflateBuffer.getInt();

                     // A packet may carry multiple reliable chunks.
                     // We ack the highest chunk ID we get.
                     int maxReliableChunkIndex = -1;

                     // Reset here so only changes made while reading this packet trigger
                     // refreshNames below.
                     namesChanged = false;

                     // Chunks are read back to back until the inflated bytes run out; each case
                     // must consume exactly its own bytes or the next chunk id is read from the
                     // wrong place.
                     while (inflateBuffer.hasRemaining()) {
                        byte chunkId = inflateBuffer.get();
                        switch (chunkId) {
                           case NetworkUtils.FULL_STATE:
                              try {
                                 // A full state replaces the base for later deltas only after
                                 // applyState succeeds.
                                 GameState newState = new GameState(10);
                                 newState.readFullState(inflateBuffer);
                                 applyState(newState);
                                 lastAckState = newState;
                              } catch (Exception ex) {
                                 Log.e(LOG_TAG, "Unexpected error while reading full state", ex);
                                 // The packet cannot be read past a bad chunk, and its state
                                 // id stays unacknowledged.
                                 return;
                              }
                              break;
                           case NetworkUtils.DELTA_STATE:
                              // A delta is built on a copy of the last accepted state, so
                              // lastAckState always holds the state the server's next delta refers
                              // to.
                              if (lastAckState != null) {
                                 try {
                                    GameState newState = new GameState(lastAckState);
                                    newState.readDeltaState(inflateBuffer);
                                    applyState(newState);
                                    lastAckState = newState;
                                 } catch (Exception ex) {
                                    Log.e(LOG_TAG, "Unexpected error while reading delta state", ex);
                                    return;
                                 }
                              } else {
                                 Log.w(LOG_TAG, "Received delta state before any state as been acknowledged!");
                              }
                              break;
                           case NetworkUtils.RELIABLE_CHUNK: // reliable data with length
                              // Passing lastReliableIndex lets chunks already handled in an
                              // earlier packet be skipped; the return value is -1 for a skipped
                              // chunk.
                              int reliableChunkIndex = handleReliableChunk(lastReliableIndex);
                              maxReliableChunkIndex = reliableChunkIndex > maxReliableChunkIndex ?
                                    reliableChunkIndex : maxReliableChunkIndex;
                              break;
                           // Game-over data is read only when the winner flag is 1, and gameOver
                           // is set in that case alone.
                           case NetworkUtils.GAME_STATE_UPDATE: { // game over
                              byte winner = inflateBuffer.get();
                              if (winner == 1) {
                                 winnerId = inflateBuffer.getLong();
                                 short scoreSize = inflateBuffer.getShort();
                                 // Each score entry is an int and a short, 6 bytes, so with 30
                                 // bytes remaining at most 5 entries are accepted, and a negative
                                 // or larger count is treated as a malformed packet.
                                 if (scoreSize < 0 || scoreSize > inflateBuffer.remaining() / 6) {
                                    throw new BufferUnderflowException();
                                 }
                                 scores = new ArrayList<ScorePair>(scoreSize);
                                 for (int i=0; i<scoreSize; i++) {
                                    ScorePair sp = new ScorePair(inflateBuffer.getInt(), inflateBuffer.getShort());
                                    scores.add(sp);
                                 }
                                 gameOver = true;
                              }}
                              break;
                           // A count byte is followed by that many pairs of object id and control
                           // state, and a Control is created for any id not yet known.
                           case NetworkUtils.CONTROLS: { // control state
                              byte numClients = inflateBuffer.get();
                              while (numClients > 0) {
                                 int objId = inflateBuffer.getInt();
                                 Control clientControl = clientControls.get(objId);
                                 if (clientControl == null) {
                                    clientControl = new Control();
                                    clientControls.append(objId, clientControl);
                                 }
                                 clientControl.fromByteBuffer(inflateBuffer);
                                 numClients--;
                              }
                           } break;
                           // An unknown chunk id throws an unchecked exception that is not caught
                           // below, so it leaves receiveNetwork and the state id is not
                           // acknowledged.
                           default:
                              Log.w(LOG_TAG, "Unknown chunk id: " + chunkId);
                              throw new RuntimeException("Unexpected chunk id: " +
                                    chunkId + " in state ID " + stateId);
                        }
                     }

                     // The reliable index only moves forward, so a packet with only skipped chunks
                     // (-1) leaves it unchanged.
                     if (maxReliableChunkIndex > lastReliableIndex)
                        lastReliableIndex = maxReliableChunkIndex;

                     // Set only after the whole packet is parsed, so a packet abandoned partway
                     // can be accepted again if it arrives later.
                     lastAckStateId = stateId;
                  } else {
                     return;
                  }
               } // Otherwise, we reject the packet

               if (namesChanged) {
                  cb.refreshNames();
               }
            } catch (DataFormatException dfex) {
               Log.e(LOG_TAG, "Malformed packet - rejecting", dfex);
            } catch (BufferUnderflowException bufex) {
               Log.e(LOG_TAG, "Malformed packet - rejecting", bufex);
            }
         } catch (SocketTimeoutException intentionallyEmpty) {
            break;
         }
      }
   }

   /**
    * Reads and discards every queued datagram until the socket times out; other I/O errors are
    * logged and also end the draining.
    */
   public void flushRecvBuffer() {
      try {
         while (true) {
            recv.setLength(recvBuffer.length);
            socket.receive(recv);
         }
      } catch (SocketTimeoutException ste) {
         // This is what we expect
      } catch (IOException ioe) {
         Log.w(LOG_TAG, "Unexpected error while draining receive buffer", ioe);
      }
   }

   public float getPingTime() {
      return getPingTimeMS() / 1000.0f;
   }

   /**
    * Averages the samples taken so far, or the last three once the ring fills; no samples give 0.
    */
   public int getPingTimeMS() {
      // With two samples of 40 and 60 ms the first branch gives (40 + 60) / 2 = 50; with none it
      // divides 0 by 1 and returns 0.
      int delta = 0;
      if (pingHistoryIndex < MAX_PING_HISTORY) {
         for (int i=0; i<pingHistoryIndex; i++)
            delta += pingHistory[i];

         delta /= Math.max(pingHistoryIndex, 1);
      } else {
         for (int recent : pingHistory)
            delta += recent;

         // Once three samples exist the ring holds only the latest three, so a fourth sample
         // overwrites slot 0 and the average covers samples two to four.
         delta /= MAX_PING_HISTORY;
      }

      return delta;
   }

   /**
    * Merges each object of a newly read state into the game through the Callback, adding objects
    * the client lacks, and edits gs so it can serve as the base for later deltas.
    */
   void applyState(GameState gs) {
      SparseArray<GameObject> objects = gs.objects;
      int size = objects.size();

      // The averaged round-trip time in seconds is passed to each merge.
      float pingTime = getPingTime();

      // Keys are collected and removed after the loop because removing from the SparseArray while
      // walking it by index would shift later entries.
      tmpDelete.clear();
      for (int i=0; i<size; i++) {
         int key = objects.keyAt(i);
         GameObject obj = objects.get(key);
         // Local objects are found by the server object id first.
         GameObject destGameObject = cb.getGameObject(obj.id);
         // A BULLET_TYPE object is cast to Bullet.
         if (destGameObject == null && obj.objType == GameObject.BULLET_TYPE) {
            // this is a special case, because a bullet may be spawned on the client
            // and its ID may not yet be set.  If that's the case, we want to try and
            // grab it by a different method.
            destGameObject = cb.getBullet(obj.spawnerId, ((Bullet) obj).playerGenId);
            if (destGameObject != null) {
               int oldId = destGameObject.id;
               // The local bullet takes the server's id so later states find it through
               // getGameObject.
               destGameObject.id = obj.id;
               // The locally spawned bullet moves from its old id to the server's.
               cb.replaceGameObject(oldId, destGameObject);
            }
         }
         if (destGameObject != null) {
            // Objects the client already has take the server's values through mergeDelta, and the
            // object from gs stays in the state.
            destGameObject.mergeDelta(obj, pingTime);
         } else {
            if (obj.killMe) {
               // We don't have a copy, but it's supposed to be dying, so skip it
               tmpDelete.add(key);
            } else {
               cb.addGameObject(obj);
               // We need to replace the item in the objects queue with a copy of this object
               // so that we delete the correct copies in the future.
               try {
                  // If clone fails, the entry stays the same instance that was just handed to the
                  // game.
                  objects.put(key, (GameObject) obj.clone());
               } catch (CloneNotSupportedException e) {
                  Log.e(LOG_TAG, "Unexpected clone exception", e);
               }
            }
         }
      }

      // Dropping never-created dying objects keeps the state from holding entries with no local
      // counterpart.
      if (!tmpDelete.isEmpty()) {
         // prune out non-necessary creates
         size = tmpDelete.size();
         for (int i=0; i<size; i++) {
            objects.remove(tmpDelete.get(i));
         }
      }
   }

   public void addChatMessage(String chat) {
      // The check is on the encoded byte count, which the one-byte prefix holds.
      if (chat.getBytes().length < 100) {
         byte[] msgData = chat.getBytes();
         byte[] data = new byte[1 + msgData.length];
         // The byte count goes in a one-byte prefix; "hi" becomes {2, 'h', 'i'}, and the check
         // above keeps the count below 100 so it fits in a byte.
         data[0] = (byte) msgData.length;
         System.arraycopy(msgData, 0, data, 1, msgData.length);
         reliableChunks.add(new ReliableChunk(ReliableChunk.RELIABLE_CHAT, updateIndex, data));
      } // else drop it on the floor
   }

   /**
    * Queues a reliable chunk carrying the target object id.
    */
   public void addTargetIdChunk(int id) {
      byte[] data = new byte[4];
      // The id is stored low byte first, unlike the big-endian buffers elsewhere: 0x01020304
      // becomes {0x04, 0x03, 0x02, 0x01}.
      data[3] = (byte) ((id >> 24)&0xFF);
      data[2] = (byte) ((id >> 16)&0xFF);
      data[1] = (byte) ((id >> 8)&0xFF);
      data[0] = (byte) (id&0xFF);
      reliableChunks.add(new ReliableChunk(ReliableChunk.RELIABLE_TARGET_ID, updateIndex, data));
   }

   /**
    * Queues a fire chunk for the selected weapon; the chunk keeps a reference to the shared
    * firingData array.
    */
   public void addFiringChunk(byte selectedWeapon) {
      firingData[0] = selectedWeapon;
      reliableChunks.add(new ReliableChunk(ReliableChunk.RELIABLE_FIRE, updateIndex, firingData));
   }

   public void addDisableFiringChunk() {
      reliableChunks.add(new ReliableChunk(ReliableChunk.RELIABLE_FIRE_OFF, updateIndex, null));
   }

   /**
    * The boost and item chunks send one data byte, 1 for on and 0 for off.
    */
   public void addBoostChunk(boolean on) {
      reliableChunks.add(new ReliableChunk(ReliableChunk.BOOST,
                                           updateIndex,
                                           on ? BOOST_ON_DATA : BOOST_OFF_DATA));
   }

   public void addItem1Chunk(boolean on) {
      reliableChunks.add(new ReliableChunk(ReliableChunk.ITEM1_PRESSED,
                                           updateIndex,
                                           on ? ITEM_ON_DATA : ITEM_OFF_DATA));
   }

   public void addItem2Chunk(boolean on) {
      reliableChunks.add(new ReliableChunk(ReliableChunk.ITEM2_PRESSED,
                                           updateIndex,
                                           on ? ITEM_ON_DATA : ITEM_OFF_DATA));
   }

   /**
    * The disable and disconnect chunks carry no data, so sendNetwork writes a zero length for
    * them.
    */
   public void addDisableBoostChunk() {
      reliableChunks.add(new ReliableChunk(ReliableChunk.DISABLE_BOOST, updateIndex, null));
   }
   
   public void addDisconnectChunk() {
      reliableChunks.add(new ReliableChunk(ReliableChunk.RELIABLE_DISCONNECT, updateIndex, null));
   }

   /**
    * Reads one reliable chunk from inflateBuffer at its current position: a stamp, a type byte, a
    * short length and that many data bytes. It returns the stamp when the chunk is handled and -1
    * when it was already seen, so receiveNetwork can track the highest handled stamp.
    */
   public int handleReliableChunk(int lastAckReliable) {
      int updateSeq = inflateBuffer.getInt();
      byte chunkType = inflateBuffer.get();
      short dataLength = inflateBuffer.getShort();
      // A negative length or one past the remaining bytes is treated as a malformed packet, which
      // receiveNetwork logs and skips.
      if (dataLength < 0 || dataLength > inflateBuffer.remaining()) {
         throw new BufferUnderflowException();
      }
      // Any stamp at or below the last acknowledged one, for example 4 when lastAckReliable is 5,
      // has its data skipped so the buffer stays aligned for the next chunk.
      if (updateSeq <= lastAckReliable) {
         // we've already read this, skip to the next
         inflateBuffer.position(inflateBuffer.position() + dataLength);
         // -1 keeps a skipped chunk from raising the caller's maximum.
         updateSeq = -1;
      } else {
         byte[] data = null;
         if (dataLength > 0) {
            data = new byte[dataLength];
            inflateBuffer.get(data);
         }

         if (data != null) {
            // Handle the chunks with data
            switch (chunkType) {
               case ReliableChunk.RELIABLE_CHAT:
                  break;
               // Layout: object id int, client key long, unsigned name length byte, the name
               // bytes, then three more bytes, the last read as a flag that is true when it equals
               // 1.
               case ReliableChunk.CLIENT_MAPPING: { // client connect
                  ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                  int objId = buffer.getInt();
                  // This local key shadows the field, so within this case key is the received
                  // client's key and this.key is our own.
                  long key = buffer.getLong();
                  Log.d(LOG_TAG, String.format("Client key %d maps to object id %d", key, objId));
                  if (key == this.key) {
                     Log.d(LOG_TAG, "It's me!");
                  }
                  // Masking with 0xFF reads the length as 0 to 255 instead of a signed byte.
                  byte[] nameBytes = new byte[buffer.get() & 0xFF];
                  buffer.get(nameBytes);

                  GameStatusResponse.Client clientInfoObj = new GameStatusResponse.Client(
                        key, true, new String(nameBytes), buffer.get(),
                        buffer.get(), buffer.get() == 1);

                  clientInfo.append(objId, clientInfoObj);
                  clientLookup.append(objId, key);
                  clientControls.append(objId, new Control());
                  cb.addJoinMessage((int) key, clientInfoObj.getName());
                  namesChanged = true;
               } break;
               case ReliableChunk.RELIABLE_DISCONNECT: { // client disconnect
                  ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                  int discId = buffer.getInt();
                  // The client record is fetched before deletion so its name can go into the
                  // disconnect message; an unknown id still clears the three maps and marks the
                  // names as changed.
                  GameStatusResponse.Client disconnectedClient = clientInfo.get(discId);
                  clientInfo.delete(discId);
                  clientLookup.delete(discId);
                  clientControls.delete(discId);
                  if (disconnectedClient != null) {
                     cb.clientDisconnected(disconnectedClient.getName(), discId);
                  }
                  namesChanged = true;
               } break;
               // Layout: killer id, victim id and winner id as ints, then two more ints that are
               // read only when a particle is spawned.
               case ReliableChunk.ROBOT_DEATH: { // kill
                  ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                  GameStatusResponse.Client killer = clientInfo.get(buffer.getInt());
                  int victimId = buffer.getInt();
                  GameStatusResponse.Client victim = clientInfo.get(victimId);
                  GameStatusResponse.Client winner = clientInfo.get(buffer.getInt());

                  if (killer != null && victim != null) {
                     cb.addKillMessage(killer.getName(), victim.getName(), key == victim.id,
                                       winner == null ? "" : winner.getName(), key == killer.id,
                                       victimId);
                  } else if (killer == null && victim != null) {
                     cb.addKillMessage(null, victim.getName(), key == victim.id,
                           winner == null ? "" : winner.getName(), false, victimId);
                  }
                  GameObject obj = cb.getGameObject(victimId);
                  if (obj != null && obj.objType == GameObject.ROBOT) {
                     Robot robot = (Robot) obj;
                     // Robots with a death time play their own death animation; others are
                     // replaced at once by an explosion particle and marked to be removed locally.
                     if (robot.def.getDeathTime() > 0) {
                        robot.currentLife = 0;
                        robot.displayEpicDeathAnimation();
                     } else {
                        cb.addGameObject(Particle.getParticle(0,
                              buffer.getInt(),
                              buffer.getInt(),
                              0, 0,
                              MathUtil.rand.nextInt(360),
                              robot.getDeathExplosionDefinition(),
                              null));
                        robot.killMe = true; // Kill it on this end too
                     }
                  } else {
                     // A victim that is not a known robot still gets a generic hit explosion.
                     cb.addGameObject(Particle.getParticle(0, buffer.getInt(), buffer.getInt(),
                           0, 0, MathUtil.rand.nextInt(360), ParticleDef.EXPLOSION_HIT, null));
                  }
               } break;
               case ReliableChunk.FLAG_CAPTURED: {
                  ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                  int clientId = buffer.getInt();
                  int flagId = buffer.getInt();
                  GameStatusResponse.Client capper = clientInfo.get(clientId);
                  if (capper != null) {
                     cb.addFlagCapturedMessage(capper.getName(), clientId, flagId);
                  }
               } break;
               case ReliableChunk.FLAG_SCORED: {
                  ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                  GameStatusResponse.Client scorer = clientInfo.get(buffer.getInt());
                  // The object is treated as a flag only when it is an instance of Flag.
                  GameObject flagObj = cb.getGameObject(buffer.getInt());
                  Flag flag = flagObj instanceof Flag ? (Flag) flagObj : null;
                  GameStatusResponse.Client flagCapper = clientInfo.get(buffer.getInt());
                  // The flag is reset and the message added only when the scorer, the flag and the
                  // client named by the third id are all found.
                  if (scorer != null && flagCapper != null && flag != null) {
                     flag.reset();
                     cb.addFlagScoredMessage(scorer.getName(),
                                             flagCapper.getName(),
                                             key == scorer.id);
                  }
               } break;
               case ReliableChunk.POWERUP_DROPPED: { // powerup
                  ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                  int powerupId = buffer.getInt();

                  // The id is matched against four Powerup entries; any other id leaves the chunk
                  // ignored and its four floats unread.
                  Powerup powerupType = null;
                  if (powerupId == Powerup.GEM.id) {
                     powerupType = Powerup.GEM;
                  } else if (powerupId == Powerup.HEALTH.id) {
                     powerupType = Powerup.HEALTH;
                  } else if (powerupId == Powerup.CASH.id) {
                     powerupType = Powerup.CASH;
                  } else if (powerupId == Powerup.AMMO.id) {
                     powerupType = Powerup.AMMO;
                  }
                  if (powerupType != null) {
                     GameObject p = GameController.createPowerup(0, powerupType, buffer.getFloat(),
                           buffer.getFloat(), buffer.getFloat(), buffer.getFloat(), null);
                     cb.addGameObject(p);
                  }
               } break;
               case ReliableChunk.PLAYER_TELEPORTED: {
                  ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                  GameObject obj = cb.getGameObject(buffer.getInt());
                  if (obj != null && obj.objType == GameObject.ROBOT) {
                     Robot r = (Robot) obj;
                     r.pendingTeleport = true;
                     // The old position is kept before the new coordinates overwrite x and y, and
                     // pendingTeleport marks the robot as moved.
                     r.oldTeleportX = r.x;
                     r.oldTeleportY = r.y;
                     r.x = buffer.getFloat();
                     r.y = buffer.getFloat();
                  }
               } break;
               case ReliableChunk.PLAYER_AUTO_HEALTH: { // boost
                  ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                  GameObject obj = cb.getGameObject(buffer.getInt());
                  if (obj != null && obj.objType == GameObject.ROBOT) {
                     Robot r = (Robot) obj;
                     // Restarting the heal timer and its animation interval replays the heal
                     // effect from the beginning.
                     r.powerupTime = Robot.HEAL_EFFECT_TIME;
                     r.powerupAnimationInterval = 0;
                  }
               } break;
               default:
                  Log.w(LOG_TAG, "Unknown chunk: " + chunkType);
            }
         } else {
            // Handle the chunks without data
            switch (chunkType) {
               // The timer warnings are recognised only when the chunk has no data.
               case ReliableChunk.THIRTY_SECOND_WARNING:
                  cb.thirtySecondWarning();
                  break;
               case ReliableChunk.TEN_SECOND_WARNING:
                  cb.tenSecondWarning();
                  break;
               default:
                  Log.w(LOG_TAG, "Unknown chunk (no data): " + chunkType);
            }
         } 
      }
      // Either the stamp of a handled chunk or -1 for one skipped as already seen.
      return updateSeq;
   }

   /**
    * True only after a game-over chunk named this client's key; winnerId stays 0 until then.
    */
   public boolean isWinner() {
      return winnerId == key;
   }
}
