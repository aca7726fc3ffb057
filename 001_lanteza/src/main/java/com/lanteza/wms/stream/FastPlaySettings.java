/*
 * Holds the speed multiplier, direction, frame rate and start timecode with its offset for fast
 * (trick) play. The three-argument constructor fixes the first three, while start timecode and
 * offset stay settable afterwards. Defaults are multiplier 1.0, direction 1, 30 fps and a zero
 * start.
 */
package com.lanteza.wms.stream;

/**
 * Settings of a fast (trick) play: speed, direction, frame rate and where it starts.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private double fps = 30.0;
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings()
	{
	}

	public FastPlaySettings(double multiplier, int direction, double fps)
	{
		this.multiplier = multiplier;
		this.direction = direction;
		this.fps = fps;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
