package com.adobe.flash.codecoverage.internal;

import com.adobe.flash.codecoverage.SessionInfo;

/**
 * The <code>Info</code> is passed into a listener to describe a new connection: the
 * host name and the application name of the player session.
 * 
 * @see IConnectionListener
 */
public class Info implements SessionInfo
{
	/**
	 * The id is the only value used for hashing; hostName and the application name are ignored.
	 */
	private int id;
	private String hostName;
	private String application;

	/**
	 * The major version of the Flash Player associated with the current session.
	 * Initially 0.
	 */
	private int playerMajorVersion;

	/**
	 * Info constructor.
	 * 
	 * @param id
	 *            Identifies the new connection.
	 * @param hostName
	 *            The name identifying the machine running Flash Player.
	 */
	Info(int id, String hostName)
	{
		this.id = id;
		this.hostName = hostName;
	}

	/**
	 * Returns the name of the application currently being run.
	 */
	public String getApplication()
	{
		return application;
	}

	/**
	 * Returns the host name of the player session.
	 */
	public String getHostName()
	{
		return hostName;
	}

	/**
	 * Returns the identifier for an established connection.
	 */
	public int getIdentifier()
	{
		return id;
	}

	/**
	 * Sets the name of the application associated with the session.
	 * 
	 * @param application
	 */
	public void setApplication(String application)
	{
		this.application = application;
	}

	@Override
	public int hashCode()
	{
		// equals is not overridden, so HashMap lookups still match by identity; the id only picks
		// the bucket.
		return id;
	}

	/**
	 * Get the major version number of the player running at this session
	 * 
	 */
	public int getPlayerMajorVersion()
	{
		return playerMajorVersion;
	}

	/**
	 * Set the major version of the player running at this session
	 * 
	 */
	public void setPlayerMajorVersion(int playerMajorVersion)
	{
		this.playerMajorVersion = playerMajorVersion;
	}
}
