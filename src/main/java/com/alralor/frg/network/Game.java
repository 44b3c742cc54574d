package com.alralor.frg.network;

import java.net.InetAddress;

public class Game extends NetworkEntity {

    final static int CLIENT_TIMEOUT = 15000;
    
    public static final int OPEN_DEATHMATCH = 0;
    public static final int OPEN_DEATHMATCH_02 = 1;
    public static final int STEAL_THE_BACON = 2;
    
    public static final int GAME_TIMEOUT = 15000;

    private static final long serialVersionUID = -7492522846183206800L;

    /**
     * Unique id of the game. The lowest 2 bytes are the client region. The
     * rest of it is unique number.
     */
    public final long id;

    /**
     * The maximum number of players allowed in this game.
     */
    public int maxPlayers;
    
    public final int gameType;

    public int missionId;
    
    public int numPlayers;

    public long creationTime = System.currentTimeMillis();
    
    /**
     * The approximate region code this game was created in.
     */
    public final int region;

    /**
     * Unique token that identifies a game instance.
     */
    public final long token;
    
    public final int version;

    public Game(String name, int maxPlayers, InetAddress privAddr, int port,
            long token, int region, int version, int gameType) {
        super(name, privAddr, port);
        this.gameType = gameType;
        this.region = region;
        this.version = version;

        // This will put the region code in the lowest 2 bytes and leave
        // the rest of the bits as an unique id or game number.
        this.id = RAND.nextLong() & 0xFFFFFFFFFFFF0000l | region;
        this.maxPlayers = maxPlayers;
        this.token = token;
    }

    public Game(long id, String name, int maxPlayers, InetAddress privAddr, int localPort,
            InetAddress addr, int port, long token, int gameType) { 
        super(name, privAddr, localPort);
        this.gameType = gameType;
        this.region = 0;
        this.version = 0;
        this.id = id;
        this.maxPlayers = maxPlayers;
        externalAddr = addr;
        externalPort = port;
        this.token = token;
    }
    
    @Override
    public String toString() {
        return String.format(
                "Game: [id: %d], [name: %s], [maxPlayers: %d], [address: %s], [port: %d]", 
                id, name, maxPlayers, externalAddr.toString(), externalPort);
    }
}
