package com.alralor.frg.network;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.alralor.logging.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.Deflater;

import org.slf4j.Logger;

/**
 * The game host's half of the UDP protocol ClientCommunicator speaks: reads joins, controls, acks
 * and reliable chunks from clients into their Client records, and sends each joined client its
 * state (full or delta from the state it acknowledged), its queued reliable chunks, the other
 * clients' controls and finally the game over.
 */
public class ServerCommunicator {
	static final Logger log = LogUtils.getLogger(ServerCommunicator.class);
	private static final int DEFAULT_PACKET_SIZE = 20 * 1024;

	final long gameId;
	final ArrayList<Client> clients;
	final DatagramSocket socket;

	int stateId = 0;
	final SparseArray<GameState> sentStates = new SparseArray<GameState>();

	final byte[] recvBuffer = new byte[DEFAULT_PACKET_SIZE];
	final DatagramPacket recv = new DatagramPacket(recvBuffer, recvBuffer.length);
	final ByteBuffer payload = ByteBuffer.allocate(DEFAULT_PACKET_SIZE).order(ByteOrder.BIG_ENDIAN);
	final byte[] sendBuffer = new byte[DEFAULT_PACKET_SIZE];
	final DatagramPacket send = new DatagramPacket(sendBuffer, sendBuffer.length);
	final Deflater deflate = new Deflater();

	public ServerCommunicator(long gameId, ArrayList<Client> clients, DatagramSocket socket) {
		this.gameId = gameId;
		this.clients = clients;
		this.socket = socket;
		NetworkUtils.writeUdpHeader(sendBuffer);
	}

	/**
	 * Reads every queued datagram until the socket's receive timeout.
	 */
	public void receive() throws IOException {
		while (true) {
			try {
				recv.setLength(recvBuffer.length);
				socket.receive(recv);
			} catch (SocketTimeoutException ste) {
				return;
			}
			if (recv.getLength() < NetworkUtils.HEADER_BYTES_LENGTH || !NetworkUtils.isFrgPacket(recvBuffer)) {
				continue;
			}
			ByteBuffer in = ByteBuffer.wrap(recvBuffer, NetworkUtils.HEADER_BYTES_LENGTH,
					recv.getLength() - NetworkUtils.HEADER_BYTES_LENGTH);
			try {
				Client client = getClient(in.getLong());
				if (client != null) {
					readClientPacket(client, in);
				}
			} catch (BufferUnderflowException bufex) {
				log.warn("Malformed packet - rejecting");
			}
		}
	}

	Client getClient(long key) {
		for (Client c : clients) {
			if (c.key == key) {
				return c;
			}
		}
		return null;
	}

	void readClientPacket(Client client, ByteBuffer in) throws IOException {
		client.lastResponseTime = System.currentTimeMillis();
		client.touch();
		int ackState = in.getInt();
		if (ackState == Client.INVALID_STATE) {
			// join: robot type, control mode, a one-byte name length and the name
			client.robotDef = in.get();
			client.multitouchControl = in.get() == 1;
			client.preferredAddress = recv.getAddress();
			client.preferredPort = recv.getPort();
			client.ready = true;
			return;
		}
		if (ackState > client.lastAckState) {
			client.lastAckState = ackState;
		}
		int ackReliable = in.getInt();
		if (ackReliable > client.lastAckReliable) {
			client.lastAckReliable = ackReliable;
		}
		Iterator<ReliableChunk> it = client.reliableMessages.iterator();
		while (it.hasNext()) {
			if (it.next().updateSeq <= client.lastAckReliable) {
				it.remove();
			}
		}
		if (client.control == null) {
			client.control = new Control();
		}
		client.control.fromByteBuffer(in);

		// Chunks queued between two client sends share one sequence, so all chunks above the index
		// acknowledged before this packet are handled.
		int lastUpdate = client.lastUpdateIndex;
		while (in.hasRemaining()) {
			byte chunkId = in.get();
			if (chunkId == NetworkUtils.RELIABLE_CHUNK) {
				int updateSeq = in.getInt();
				byte chunkType = in.get();
				byte[] data = new byte[in.getShort()];
				in.get(data);
				if (updateSeq > lastUpdate) {
					handleReliableChunk(client, chunkType, data);
					if (updateSeq > client.lastUpdateIndex) {
						client.lastUpdateIndex = updateSeq;
					}
				}
			} else if (chunkId == NetworkUtils.PING) {
				int pingIndex = in.getInt();
				client.pingTimeMs = in.getShort();
				payload.clear();
				payload.putLong(-1);
				payload.putInt(pingIndex);
				sendPayload(recv.getAddress(), recv.getPort());
			} else {
				break;
			}
		}
	}

	void handleReliableChunk(Client client, byte chunkType, byte[] data) {
		switch (chunkType) {
			case ReliableChunk.RELIABLE_TARGET_ID:
				client.pendingTargetId = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | data[3] << 24;
				break;
			case ReliableChunk.RELIABLE_FIRE:
				client.pendingFiring = Client.PRESS_STATUS_ON;
				break;
			case ReliableChunk.RELIABLE_FIRE_OFF:
				client.pendingFiring = Client.PRESS_STATUS_OFF;
				break;
			case ReliableChunk.BOOST:
				client.pendingBoost = data[0] == 1 ? Client.PRESS_STATUS_ON : Client.PRESS_STATUS_OFF;
				break;
			case ReliableChunk.DISABLE_BOOST:
				client.pendingDisableBoost = true;
				break;
			case ReliableChunk.ITEM1_PRESSED:
				client.pendingItem1Pressed = data[0] == 1 ? Client.PRESS_STATUS_ON : Client.PRESS_STATUS_OFF;
				break;
			case ReliableChunk.ITEM2_PRESSED:
				client.pendingItem2Pressed = data[0] == 1 ? Client.PRESS_STATUS_ON : Client.PRESS_STATUS_OFF;
				break;
			case ReliableChunk.RELIABLE_DISCONNECT:
				client.disconnect = true;
				break;
			default:
				// chat is not relayed
		}
	}

	/**
	 * Sends state to every joined client: a delta from the state it last acknowledged when that
	 * state is still held, else the full state; then its unacknowledged reliable chunks and the
	 * controls keyed by robot object id. The state is kept, so it must not change afterwards.
	 */
	public void send(GameState state, SparseArray<Control> controls) throws IOException {
		stateId++;
		sentStates.put(stateId, state);
		int oldest = stateId;
		for (Client client : clients) {
			if (client.preferredAddress == null) {
				continue;
			}
			writePacketStart(client);
			GameState base = sentStates.get(client.lastAckState);
			try {
				if (base != null) {
					payload.put(NetworkUtils.DELTA_STATE);
					base.writeDeltaState(state, payload);
				} else {
					payload.put(NetworkUtils.FULL_STATE);
					state.writeFullState(payload);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			int count = 0;
			for (ReliableChunk chunk : client.reliableMessages) {
				if (chunk.updateSeq > client.lastAckReliable && count++ < 100) {
					payload.put(NetworkUtils.RELIABLE_CHUNK);
					payload.putInt(chunk.updateSeq);
					payload.put(chunk.chunkType);
					payload.putShort((short) (chunk.data == null ? 0 : chunk.data.length));
					if (chunk.data != null) {
						payload.put(chunk.data);
					}
				}
			}
			if (controls != null && controls.size() > 0) {
				payload.put(NetworkUtils.CONTROLS);
				payload.put((byte) controls.size());
				for (int i = 0; i < controls.size(); i++) {
					payload.putInt(controls.keyAt(i));
					controls.valueAt(i).toByteBuffer(payload);
				}
			}
			sendPayload(client.preferredAddress, client.preferredPort);
			client.lastSendTime = System.currentTimeMillis();
			if (base != null && client.lastAckState < oldest) {
				oldest = client.lastAckState;
			}
		}
		// States older than every client's usable baseline are no longer needed.
		while (sentStates.size() > 0 && sentStates.keyAt(0) < oldest) {
			sentStates.removeAt(0);
		}
	}

	/**
	 * Tells every joined client the game is over, with the winner's key and the kills of each robot
	 * object id.
	 */
	public void sendGameOver(long winnerId, SparseIntArray scores) throws IOException {
		stateId++;
		for (Client client : clients) {
			if (client.preferredAddress == null) {
				continue;
			}
			writePacketStart(client);
			payload.put(NetworkUtils.GAME_STATE_UPDATE);
			payload.put((byte) 1);
			payload.putLong(winnerId);
			payload.putShort((short) scores.size());
			for (int i = 0; i < scores.size(); i++) {
				payload.putInt(scores.keyAt(i));
				payload.putShort((short) scores.valueAt(i));
			}
			sendPayload(client.preferredAddress, client.preferredPort);
		}
	}

	void writePacketStart(Client client) {
		payload.clear();
		payload.putLong(gameId);
		payload.putLong(client.key);
		payload.putInt(stateId);
		payload.putInt(client.lastUpdateIndex);
	}

	void sendPayload(java.net.InetAddress addr, int port) throws IOException {
		deflate.reset();
		deflate.setInput(payload.array(), 0, payload.position());
		deflate.finish();
		int length = NetworkUtils.HEADER_BYTES_LENGTH + deflate.deflate(sendBuffer,
				NetworkUtils.HEADER_BYTES_LENGTH, sendBuffer.length - NetworkUtils.HEADER_BYTES_LENGTH);
		send.setData(sendBuffer, 0, length);
		send.setAddress(addr);
		send.setPort(port);
		socket.send(send);
	}
}
