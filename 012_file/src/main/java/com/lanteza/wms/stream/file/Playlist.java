/*
 * Keeps playlist nodes in play order in a list that only methods holding the instance lock touch,
 * so one instance can be shared by the stream and its player.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered items a file stream plays one after the other.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized PlaylistNode get(int index)
	{
		// An index out of range gives null instead of throwing.
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized void remove(String name)
	{
		// Walks backwards so that removing an entry does not shift entries still to be checked.
		// Every matching entry is removed.
		for (int i = nodes.size() - 1; i >= 0; i--)
		{
			String nodeName = nodes.get(i).getName();
			if (nodeName != null && nodeName.equals(name))
				nodes.remove(i);
		}
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
