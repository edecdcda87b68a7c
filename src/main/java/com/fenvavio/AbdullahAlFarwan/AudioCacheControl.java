/*
 * Declares what a bound client can do with audio cache items, each named by its source key: set
 * status, priority and pinning, start or queue downloads, delete, and look up items and their
 * paths.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.app.PendingIntent;

import com.fenvavio.AbdullahAlFarwan.CacheItem.ItemStatus;

/**
 * What a client bound to AudioCacheService through ServiceBinder may call.
 */
public interface AudioCacheControl
{
	/**
	 * AudioCacheMap calls onStatusChanged after it releases its lock, both when an item is first
	 * added and when its status changes.
	 */
	interface StatusCallback
	{
		void onStatusChanged(String name, ItemStatus status);
	}

	void setItemPriority(String key, int priority);

	void setItemStatusAt(String key, int priority, ItemStatus status);

	void setItemStatus(String key, ItemStatus status);

	void setItemPinned(String key, boolean pinned);

	String getCacheDirectory();

	boolean queueDownload(String key);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCache(String key);

	CacheItem getCacheItem(String key);

	boolean hasItem(String key);

	boolean isInCache(String key);

	String getCachePath(String key);

	String getItemPath(String key);
}
