package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another live stream, with the state the player
 * keeps while it looks for the point to switch at.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String oldName = null;
	private int playerTransition = 0;

	/**
	 * These public fields start at -1 or false, and the player fills them in while it looks for
	 * the point to switch at.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.oldName = oldName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
