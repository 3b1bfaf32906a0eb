/*
 * Hands out ids from a class-wide counter under a lock; after Integer.MAX_VALUE it wraps, so the
 * next id is 1.
 */
package com.nokia.phone.tool.ncf.bridge.conn;

public class IDProvider {

	private static IDProvider instance;
	
	private static int lastId = 0;

	public static boolean disabled = false;

	private IDProvider() {
	}

	public static synchronized int getUniqueID() {
		if (lastId == Integer.MAX_VALUE) {
			lastId = 0;
		}
		
		lastId++;

		return lastId;
	}
}
