/*
 * Holds a matchmaker game status: latch and accepted flags plus a list of Client entries.
 * getClients returns the list itself, so entries added through it show in this object.
 */
package com.alralor.frg.network;

import java.io.Serializable;
import java.util.ArrayList;

public class GameStatusResponse {
	final boolean latch;
	final boolean accepted;
	final ArrayList<Client> clientList;
	
	/**
	 * numClients only sets the list's initial capacity; the list starts empty.
	 */
	GameStatusResponse(boolean latch, boolean accepted, int numClients) {
		this.latch = latch;
		this.accepted = accepted;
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
	 * The id has no getter; ClientCommunicator reads it directly to compare with its own key.
	 */
	public static class Client implements Serializable {
		private static final long serialVersionUID = -8929334367244762298L;
		
		final long id;
		final boolean accepted;
		final String name;
		final byte robotDef;
		final byte icon;
		final boolean multitouchControl;
		
		/**
		 * The constructor is package-private, so only code in this package can build entries;
		 * there is no setter after that.
		 */
		Client(long id, boolean accepted, String name, byte robotDef, byte icon, boolean multitouchControl) {
			this.id = id;
			this.accepted = accepted;
			this.name = name;
			this.robotDef = robotDef;
			this.icon = icon;
			this.multitouchControl = multitouchControl;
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
			// Shows only the id and the name, leaving out the flags, icon and robot def.
			return "GameStatusResponse.Client id: " + id + ", name: " + name;
		}
	}
}
