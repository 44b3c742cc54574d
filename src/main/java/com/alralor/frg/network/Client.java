/*
 * Holds per-client network state: the chosen robot and icon, acknowledgment and update indexes,
 * send and response times, pending input states and a queue of reliable messages. The ack, update,
 * target and reliable-ack fields start at INVALID_STATE so they read as unset. Each add method
 * appends a ReliableChunk of one fixed type to reliableMessages, stamped with the current
 * reliableChunkIndex, which it then increments. The result is that chunks carry consecutive
 * indexes in the order they were added.
 */
package com.alralor.frg.network;

import java.net.InetAddress;
import java.util.LinkedList;

public class Client extends NetworkEntity {

    private static final long serialVersionUID = 1525222121564234038L;
    /**
     * The value -1 serves as the unset marker for lastAckState, lastUpdateIndex, pendingTargetId
     * and lastAckReliable.
     */
    public static final int INVALID_STATE = -1;
    public static final int CONTROL_BUFFER_SIZE = 10;
    public byte robotDef;
    public byte icon;
    public int lastAckState = INVALID_STATE;
    public int lastUpdateIndex = INVALID_STATE;
    public long lastSendTime;
    public long lastResponseTime;
    public InetAddress preferredAddress;
    public int preferredPort;
    public Boolean [] activeBoosts;
    /**
     * Pending press fields hold three states: NO_PRESS_STATUS (-1), PRESS_STATUS_OFF (0) and
     * PRESS_STATUS_ON (1), so "nothing recorded" stays distinct from "off".
     */
    public byte pendingFiring = NO_PRESS_STATUS;
    public byte pendingBoost = NO_PRESS_STATUS;
    public byte pendingItem1Pressed = NO_PRESS_STATUS;
    public byte pendingItem2Pressed = NO_PRESS_STATUS;
    public boolean pendingPlayerAbility = false;
    public boolean disconnect = false;
    public boolean pendingDisableBoost = false;
    public int pendingTargetId = INVALID_STATE;
    public short pingTimeMs;
    public int currentNumSends;
    //Used for sending packets that need to be 100% sure reach the other side
    public final LinkedList<ReliableChunk> reliableMessages = new LinkedList<>();
    /**
     * The post-increment in each add method gives the first chunk index 0, the next 1, and so on.
     */
    public int reliableChunkIndex = 0;
    public int lastAckReliable = INVALID_STATE;
    public Control control;
    public boolean multitouchControl;

    /**
     * These constants are static and final, so their values are set before any instance field
     * initializer above reads them.
     */
    public static final byte NO_PRESS_STATUS = (byte) -1;
    public static final byte PRESS_STATUS_OFF = (byte) 0;
    public static final byte PRESS_STATUS_ON = (byte) 1;

    /**
     * The pickedBoosts array reference is stored as is, not copied.
     */
    public Client(String name, long id, InetAddress preferredAddress, int preferredPort, Boolean[] pickedBoosts) {
        super(name, id, preferredAddress, preferredPort);
        this.activeBoosts = pickedBoosts;
    }

    /**
     * activeBoosts stays null with this constructor.
     */
    public Client(String name, long id, InetAddress privateAddress, int privatePort, InetAddress externalAddress, int externalPort) {
        super(name, id, privateAddress, privatePort, externalAddress, externalPort);
    }

    @Override
    public String toString() {
        // The name and id are not included in this string.
        return String.format("Client [robotDef:%d, icon:%d, lastAckState:%d, external:%s:%d, private:%s:%d, preferred:%s:%d]",
            robotDef, icon, lastAckState,
            externalAddr, externalPort,
            privateAddr, privatePort,
            preferredAddress, preferredPort);
    }

    public void addClientMappingChunk(byte[] clientInfoBytes) {
        reliableMessages.add(new ReliableChunk(ReliableChunk.CLIENT_MAPPING, reliableChunkIndex++, clientInfoBytes));
    }

    public void addRobotDeathChunk(byte[] bytes) {
        reliableMessages.add(new ReliableChunk(ReliableChunk.ROBOT_DEATH, reliableChunkIndex++, bytes));
    }

    public void addDisconnectChunk(byte[] bytes) {
        reliableMessages.add(new ReliableChunk(ReliableChunk.RELIABLE_DISCONNECT, reliableChunkIndex++, bytes));
    }

    /**
     * Both timer warning chunks carry a null payload, because only their type is needed.
     */
    public void add30SecondChunk() {
        reliableMessages.add(new ReliableChunk(ReliableChunk.THIRTY_SECOND_WARNING, reliableChunkIndex++, null));
    }

    public void add10SecondChunk() {
        reliableMessages.add(new ReliableChunk(ReliableChunk.TEN_SECOND_WARNING, reliableChunkIndex++, null));
    }

    public void addFlagCapturedChunk(byte[] bytes) {
        reliableMessages.add(new ReliableChunk(ReliableChunk.FLAG_CAPTURED, reliableChunkIndex++, bytes));
    }

	public void addFlagScoredChunk(byte[] bytes) {
		reliableMessages.add(new ReliableChunk(ReliableChunk.FLAG_SCORED, reliableChunkIndex++, bytes));
	}

	public void addPowerupDroppedChunk(byte[] bytes) {
		reliableMessages.add(new ReliableChunk(ReliableChunk.POWERUP_DROPPED, reliableChunkIndex++, bytes));
	}
	
	public void addPowerupGrabbedChunk(byte[] bytes) {
		reliableMessages.add(new ReliableChunk(ReliableChunk.POWERUP_GRABBED, reliableChunkIndex++, bytes));
	}

    public void addTeleportedChunk(byte[] bytes) {
        reliableMessages.add(new ReliableChunk(ReliableChunk.PLAYER_TELEPORTED, reliableChunkIndex++, bytes));
    }

	public void addAutoHealthBoost(byte[] bytes) {
		reliableMessages.add(new ReliableChunk(ReliableChunk.PLAYER_AUTO_HEALTH, reliableChunkIndex++, bytes));
	}

}
