/*
 * Describes one client in a serializable response: a key, a ready flag, a name, robot and icon
 * numbers, a multitouch flag and, optionally, external and internal address and port pairs. The
 * shorter constructor leaves all four address and port fields null, while the longer one also sets
 * them, so a null address or port marks the shorter form.
 */
package com.alralor.frg.network.api;

import java.io.Serializable;

public class ClientResponse implements Serializable {
	
	private static final long serialVersionUID = -6512079898746190030L;
	
	private int robotDef, icon;
	
	private long key;
	
	private boolean ready, multitouchControl;
	
	private String name, externalAddress, internalAddress;
	
	/**
	 * Boxed Integer so that a port can be absent: it stays null unless the longer constructor or a
	 * setter fills it, and unboxing a null result of getExternalPort or getInternalPort into an
	 * int throws NullPointerException.
	 */
	private Integer externalPort, internalPort;
	
	public ClientResponse() {

	}
	
	public ClientResponse(long key, boolean ready, String name, int robotDef, int icon, boolean multitouchControl) {
		setKey(key);
		setReady(ready);
		setName(name);
		setRobotDef(robotDef);
		setIcon(icon);
		setMultitouchControl(multitouchControl);
	}
	
	/**
	 * The int ports are autoboxed into Integer by the setters; nothing here checks that a port
	 * lies in a valid range or that an address is non-null.
	 */
	public ClientResponse(long key, boolean ready, String name, int robotDef, int icon, boolean multitouchControl,
			String externalAddress, int externalPort, String internalAddress, int internalPort) {
		setKey(key);
		setReady(ready);
		setName(name);
		setRobotDef(robotDef);
		setIcon(icon);
		setMultitouchControl(multitouchControl);
		
		setExternalAddress(externalAddress);
		setExternalPort(externalPort);
		setInternalAddress(internalAddress);
		setInternalPort(internalPort);
	}

	public void setKey(long key) {
		this.key = key;
	}

	public long getKey() {
		return key;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setRobotDef(int robotDef) {
		this.robotDef = robotDef;
	}

	public int getRobotDef() {
		return robotDef;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	public void setMultitouchControl(boolean multitouchControl) {
		this.multitouchControl = multitouchControl;
	}

	public boolean isMultitouchControl() {
		return multitouchControl;
	}

	public void setExternalAddress(String externalAddress) {
		this.externalAddress = externalAddress;
	}

	public String getExternalAddress() {
		return externalAddress;
	}

	public void setExternalPort(Integer externalPort) {
		this.externalPort = externalPort;
	}

	public Integer getExternalPort() {
		return externalPort;
	}

	public void setInternalAddress(String internalAddress) {
		this.internalAddress = internalAddress;
	}

	public String getInternalAddress() {
		return internalAddress;
	}

	public void setInternalPort(Integer internalPort) {
		this.internalPort = internalPort;
	}

	public Integer getInternalPort() {
		return internalPort;
	}

}
