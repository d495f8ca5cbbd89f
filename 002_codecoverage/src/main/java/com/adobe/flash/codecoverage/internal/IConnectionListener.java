package com.adobe.flash.codecoverage.internal;

import com.adobe.flash.codecoverage.Session;

/** Notified about new and severed player connections.
 * 
 */
public interface IConnectionListener {

	/**
	 * Notifies that a player has connected to the client.
	 */
	void playerConnected(Info info);
	
	/**
	 * Notifies that a player has disconnected from the client.
	 */
	void playerDisconnected(Info info, Session session);
}
