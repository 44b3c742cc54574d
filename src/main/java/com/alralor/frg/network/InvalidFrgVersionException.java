package com.alralor.frg.network;

/**
 * An exception indicating that the version of one system is not compatible with another
 *
 */
public class InvalidFrgVersionException extends RuntimeException {
	/**
	 * Unchecked, and carries no message.
	 */
	private static final long serialVersionUID = 7832030457119811690L;
	
}
