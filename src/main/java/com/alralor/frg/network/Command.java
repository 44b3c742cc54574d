/*
 * Declares the byte codes that identify network command messages, covering game creation, joining,
 * leaving, reporting, listing, kicking and delisting; the constants are plain byte values compared
 * by number, with no behaviour of their own.
 */
package com.alralor.frg.network;

public class Command {
  
    public static final byte GAME_CREATED = 0;
    public static final byte JOIN_GAME = 1;
    public static final byte HOST_UPDATE = 2;
    public static final byte LEAVE_GAME = 3;
    public static final byte HOST_REPORTING = 3;
    
    public static final byte CLIENT_REPORTING = 4;
    public static final byte GET_GAME_LIST = 5;
    public static final byte CLIENT_UPDATE = 6;
    public static final byte KICK_CLIENT = 7;
    
    public static final byte GAME_LATCH = 8;
    public static final byte CREATE_GAME = 9;
    
    public static final byte DELIST_GAME = 10;
    public static final byte GAME_CREATOR_HELLO = 11;
    public static final byte GAME_CREATOR_GOODBYE = 12;
};
