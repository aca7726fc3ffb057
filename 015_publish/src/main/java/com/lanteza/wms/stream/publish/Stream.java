package com.lanteza.wms.stream.publish;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Server side stream: plays a playlist of live streams and stored media one item after the
 * other and publishes the packets under its own name through a Publisher.
 */
public class Stream implements Runnable
{
	private static final int START_LIVE = -2;
	private static final int START_LIVE_OR_FILE = -1;

	private Publisher publisher = null;
	private String name = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private int currentIndex = -1;
	private PlaylistItem currentItem = null;
	private IPublishingProvider provider = null;
	private boolean repeat = false;
	private boolean running = true;
	/**
	 * Pause in milliseconds between calls to the provider.
	 */
	private long playInterval = 75;
	private Object lock = new Object();
	private Thread thread = null;

	public static Stream createInstance(IVHost vhost, String appName, String name)
	{
		Publisher publisher = Publisher.createInstance(vhost, appName);
		// Null when no Publisher could be created for the application.
		if (publisher == null)
			return null;
		return new Stream(publisher, name);
	}

	/**
	 * Publishes under name and starts a daemon thread at once, so the stream runs until close
	 * without keeping the JVM alive.
	 */
	protected Stream(Publisher publisher, String name)
	{
		this.publisher = publisher;
		this.name = name;
		publisher.publish(name);

		thread = new Thread(this, Stream.class.getSimpleName() + "-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public String getName()
	{
		return name;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	/**
	 * Adds a live stream or stored media to the playlist.
	 *
	 * @param itemName	stream or file name
	 * @param start		seconds into the media to start from, -1 live stream if there is one else media, -2 live stream only
	 * @param length	seconds to play, -1 to the end
	 * @param reset		true to drop the playlist and play this item now
	 */
	public boolean play(String itemName, int start, int length, boolean reset)
	{
		synchronized(lock)
		{
			if (!running)
				return false;
			if (reset)
			{
				// A reset closes the running item before the playlist is dropped.
				closeProvider();
				playlist.clear();
				currentIndex = -1;
				currentItem = null;
			}
			PlaylistItem item = new PlaylistItem(itemName, start, length, playlist.size());
			playlist.add(item);
			// A new item starts now only when nothing is playing; otherwise it waits its turn in
			// the playlist.
			if (provider == null)
				openItem(playlist.size() - 1);
		}
		return true;
	}

	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				if (!running)
					break;
				// The lock is held through provider.play so that play and close cannot swap the
				// provider during the call. The sleep is outside the lock so those calls can get
				// in.
				if (provider != null)
				{
					boolean more = false;
					try
					{
						more = provider.play(publisher);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Stream.class).error("Stream.run[" + name + "]: " + e.toString());
					}
					// An exception counts as the end of the item, so a failing item is skipped,
					// not retried.
					if (!more)
						nextItem();
				}
			}
			try
			{
				Thread.sleep(playInterval);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	private final void nextItem()
	{
		closeProvider();
		int nextIndex = currentIndex + 1;
		if (nextIndex >= playlist.size())
		{
			// At the end of the list the stream stops with no provider unless repeat is on. A
			// later play() opens the new item straight away.
			if (!repeat || playlist.size() == 0)
			{
				currentItem = null;
				return;
			}
			nextIndex = 0;
		}
		openItem(nextIndex);
	}

	private final void openItem(int index)
	{
		currentIndex = index;
		currentItem = playlist.get(index);

		String itemName = currentItem.getName();
		int start = currentItem.getStart();
		int length = currentItem.getLength();
		// Each item starts at the publisher's highest timecode, so timecodes keep rising from one
		// item to the next.
		long timeOffset = publisher.getMaxTimecode();

		boolean isLive = start == START_LIVE;
		if (start == START_LIVE_OR_FILE)
			isLive = publisher.getAppInstance().getStreams().getStream(itemName) != null;

		if (isLive)
			provider = new PublishingProviderLive(publisher, timeOffset, itemName);
		else
		{
			provider = new PublishingProviderMediaReader(publisher, timeOffset, itemName);
			if (start > 0)
				provider.seek(start * 1000L);
		}
		if (length >= 0)
			provider.setDuration(length * 1000L);
	}

	private final void closeProvider()
	{
		if (provider != null)
			provider.close();
		provider = null;
	}

	public void close()
	{
		synchronized(lock)
		{
			// A second close does nothing. unpublish and close run after the lock is released.
			if (!running)
				return;
			running = false;
			closeProvider();
			playlist.clear();
			currentItem = null;
		}
		publisher.unpublish();
		publisher.close();
	}

	public void closeAndWait()
	{
		close();
		// Joining from the stream's own thread would wait on itself, so it is skipped; an
		// interrupt ends the wait early.
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
