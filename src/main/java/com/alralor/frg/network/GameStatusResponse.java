package com.alralor.frg.network;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Starts with an empty client list sized for numClients; getClients hands out that same list, so
 * callers fill it through it.
 */
public class GameStatusResponse {
	final boolean latch;
	final boolean accepted;
	final ArrayList<Client> clientList;
	
	GameStatusResponse(boolean l, boolean a, int numClients) {
		latch = l;
		accepted = a;
		clientList = new ArrayList<Client>(numClients);
	}
	
	public boolean isLatch() {
		return latch;
	}
	
	public boolean isAccepted() {
		return accepted;
	}
	
	public ArrayList<Client> getClients() {
		return clientList;
	}
	
	/**
	 * Keep serialVersionUID unchanged, or instances serialized earlier will no longer deserialize.
	 * The id has no getter and only appears in toString.
	 */
	public static class Client implements Serializable {
		private static final long serialVersionUID = -8929334367244762298L;
		
		final long id;
		final boolean accepted;
		final String name;
		final byte robotDef;
		final byte icon;
		final boolean multitouchControl;
		
		Client(long id, boolean a, String n, byte rd, byte ic, boolean mc) {
			this.id = id;
			accepted = a;
			name = n;
			robotDef = rd;
			icon = ic;
			multitouchControl = mc;
		}
		
		public boolean isAccepted() {
			return accepted;
		}
		
		public String getName() {
			return name;
		}
		
		public byte getRobotDef() {
			return robotDef;
		}
		
		public byte getIcon() {
			return icon;
		}
		
		public boolean isMultitouchControl() {
			return multitouchControl;
		}
		
		@Override
		public String toString() {
			return "GameStatusResponse.Client id: " + id + ", name: " + name;
		}
	}
}
