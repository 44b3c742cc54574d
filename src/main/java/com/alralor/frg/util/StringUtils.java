package com.alralor.frg.util;

public class StringUtils {
	
	/**
	 * Checks if the string is empty or null
	 */
	public static boolean isStringEmpty(String str) {
		return (str == null || str.length() == 0);
	}
	
	

}
