/*
 * Keeps the in-memory index of cached audio that the loader, saver and updater services move to
 * and from the private cache file. Every access to the item table goes through the map's own lock.
 * Setters create an item on first use through obtain, which can evict another item through add.
 * Status changes and evictions are reported through the two volatile callbacks, which callers may
 * replace at any time.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.os.Environment;

import com.fenvavio.AbdullahAlFarwan.CacheItem.ItemStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a source URI to its CacheItem and holds at most capacity items. An add past the capacity
 * drops the lowest-priority unpinned item, the oldest first among equals, and deletes its file.
 * The map is written to a cache file as one line an item: status, priority, pinned, path and key,
 * separated by tabs.
 */
public class AudioCacheMap
{
	/**
	 * Called from add while the map's lock is held, after the evicted item's file has been
	 * handled.
	 */
	public interface DeleteCallback
	{
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Volatile, so a callback set on one thread is seen by the thread that changes a status; each
	 * use reads it once into a local.
	 */
	public volatile AudioCacheControl.StatusCallback statusCallback;
	public volatile DeleteCallback deleteCallback;
	private final int capacity;
	/**
	 * Insertion order decides ties in eviction, where the earliest added wins, and sets the line
	 * order that writeTo produces.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
	{
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The cache folder. The map has no Context, so it lies in the external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * Returns the key's item, adding a new one when the key is not held; null for an empty key.
	 */
	private synchronized CacheItem obtain(String key)
	{
		// Setters therefore silently ignore a null or empty key and never store an item under it.
		if (key == null || key.length() == 0)
			return null;
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			add(key, item);
		}
		return item;
	}

	/**
	 * The caller must hold the lock. When every held item is pinned, nothing is dropped and the
	 * map grows past capacity. Example: capacity 2 holding a with priority 1 and b with priority
	 * 0; adding c drops b, the lowest unpinned item.
	 */
	private synchronized void add(String key, CacheItem item)
	{
		if (items.size() >= capacity)
		{
			Map.Entry<String, CacheItem> lowest = null;
			for (Map.Entry<String, CacheItem> e : items.entrySet())
				if (!e.getValue().pinned && (lowest == null || e.getValue().priority < lowest.getValue().priority))
					lowest = e;
			if (lowest != null)
			{
				// The path is resolved before the remove because getCachePath looks the item up by
				// key; after removal it would give "".
				String path = getCachePath(lowest.getKey());
				items.remove(lowest.getKey());
				File file = new File(path);
				// Counts as deleted when there was no file name or no file on disk, so the
				// callback then reports success.
				boolean deleted = path.length() == 0 || !file.exists() || file.delete();
				DeleteCallback callback = deleteCallback;
				if (callback != null)
					callback.onDeleted(lowest.getKey(), path, deleted);
			}
		}
		items.put(key, item);
	}

	public void setStatus(String key, ItemStatus status)
	{
		CacheItem item;
		boolean changed;
		synchronized (this)
		{
			// contains and obtain run under one lock, so no other thread can add the key between
			// them.
			boolean isNew = !contains(key);
			item = obtain(key);
			if (item == null)
				return;
			// A new item always counts as a change, even when the status equals the default READY.
			changed = isNew || item.status != status;
			item.status = status;
		}
		// The callback runs after the lock is released, so the listener does not run while other
		// threads wait on the map.
		AudioCacheControl.StatusCallback callback = statusCallback;
		if (changed && callback != null)
			callback.onStatusChanged(key, status);
	}

	public void setStatusAt(String key, int priority, ItemStatus status)
	{
		// These are two separately locked calls, so another thread can see the new priority before
		// the new status.
		setPriority(key, priority);
		setStatus(key, status);
	}

	public synchronized void setPriority(String key, int priority)
	{
		CacheItem item = obtain(key);
		if (item != null)
			item.priority = priority;
	}

	public synchronized void setPinned(String key, boolean pinned)
	{
		CacheItem item = obtain(key);
		if (item != null)
			item.pinned = pinned;
	}

	public synchronized void setPath(String key, String path)
	{
		CacheItem item = obtain(key);
		if (item != null)
			item.path = path;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		// An item counts as cached once it has a file name; whether the file exists is not
		// checked.
		return item != null && item.path.length() > 0;
	}

	/**
	 * A new file name inside getDirectory(), keeping the extension of the key's last segment.
	 */
	public String allocatePath(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
		// Only a bare file name is returned; getCachePath resolves stored names against
		// getDirectory.
		return UUID.randomUUID() + extension;
	}

	public synchronized String getItemPath(String key)
	{
		// An unknown key yields the empty item's "".
		return getItem(key).path;
	}

	/**
	 * The absolute path of the key's file, or "" when it has none.
	 */
	public synchronized String getCachePath(String key)
	{
		String path = getItemPath(key);
		// Example: a stored name abc.mp3 becomes the AudioCache folder under external storage
		// joined with abc.mp3.
		return path.length() == 0 ? "" : new File(getDirectory(), path).getAbsolutePath();
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A fresh item each time, so changes made to it never reach the map.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Adds the other map's items whose keys this map lacks.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> others;
		// The other map is copied under its lock and merged under this one, so the two locks are
		// never held together and two maps merging into each other cannot deadlock. The copied
		// entries still refer to the same CacheItem objects.
		synchronized (other)
		{
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> e : others.entrySet())
				if (!items.containsKey(e.getKey()))
					add(e.getKey(), e.getValue());
		}
	}

	public synchronized void writeTo(OutputStream out) throws IOException
	{
		// The writer is flushed but not closed, which leaves the caller's stream open for the
		// caller to close.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			// The key is written last, so readFrom's split limit keeps any tab inside it.
			writer.write(item.status.name() + '\t' + item.priority + '\t' + item.pinned + '\t' + item.path + '\t'
				+ e.getKey() + '\n');
		}
		writer.flush();
	}

	/**
	 * Adds the items written by writeTo. A line that is not in that form throws IOException.
	 */
	public synchronized void readFrom(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null)
		{
			// With limit 5, everything after the fourth tab stays in the key. A blank line fails
			// too, since it splits into one field.
			String[] fields = line.split("\t", 5);
			if (fields.length < 5 || fields[4].length() == 0)
				throw new IOException("Not an audio cache line: " + line);
			CacheItem item = new CacheItem();
			try
			{
				// NumberFormatException is an IllegalArgumentException, so both parse failures
				// become IOException here; lines read before it stay added.
				item.status = ItemStatus.valueOf(fields[0]);
				item.priority = Integer.parseInt(fields[1]);
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Not an audio cache line: " + line, e);
			}
			// parseBoolean gives false for anything but true, in any case, so this field never
			// fails.
			item.pinned = Boolean.parseBoolean(fields[2]);
			item.path = fields[3];
			// Removing first moves a repeated key to the end of the order. The earlier item is
			// replaced without its file being deleted.
			items.remove(fields[4]);
			add(fields[4], item);
		}
	}
}
