/*
 * A plain mutable record whose public fields AudioCacheMap reads and writes under its own lock.
 */
package com.fenvavio.AbdullahAlFarwan;

/**
 * One entry of an AudioCacheMap: the file name of the cached audio inside the cache folder, its
 * download status, its priority for staying in the map and whether it is pinned there.
 */
public class CacheItem
{
	public enum ItemStatus
	{
		QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	/**
	 * An empty name means no cached file; isCached and getCachePath test for it.
	 */
	public String path = "";
	public ItemStatus status = ItemStatus.READY;
	public int priority;
	public boolean pinned;

	/**
	 * The item handed out for a key that the map does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
