package com.esri.core.tasks.geocode;

/**
 * Plain holder of local locator cache options. By default nothing is preloaded, redundant
 * relations are excluded, and the memory limit is 200.
 */
public class LocatorSettings {
	
	private boolean mPreloadDictionaries = false;
	private boolean mCacheRelations = false;
	private boolean mExcludeRedundantRelations = true;
	/**
	 * No unit is given for this limit and no range is checked; any long value is accepted.
	 */
	private long mMemoryLimit = 200;
	
	/**
	 * Gets flag indicating whether dictionaries files associated with the locator will be preloaded and cached in memory.
	 */
	public boolean getPreloadDictionaries()
	{
		return mPreloadDictionaries;
	}
	
	/**
	 * Sets flag indicating whether dictionaries files associated with the locator will be preloaded and cached in memory.
	 * @param v the flag
	 */
	public void setPreloadDictionaries(boolean v)
	{
		mPreloadDictionaries = v;
	}
	
	/**
	 * Gets flag indicating whether relation files associated with the locator will be preloaded and cached in memory.
	 */
	public boolean getCacheRelations()
	{
		return mCacheRelations;
	}
	
	/**
	 * Sets flag indicating whether relation files associated with the locator will be preloaded and cached in memory.
	 * @param v the flag
	 */
	public void setCacheRelations(boolean v)
	{
		mCacheRelations = v;
	}
	
	
	/**
	 * Gets flag indicating whether redundant relations will be excluded.
	 */
	public boolean getExcludeRedundantRelations()
	{
		return mExcludeRedundantRelations;
	}
	
	/**
	 * Sets flag indicating whether redundant relations will be excluded.
	 * @param exclude the flag
	 */
	public void setExcludeRedundantRelations(boolean exclude)
	{
		mExcludeRedundantRelations = exclude;
	}
	
	
	/**
	 * Gets the memory limit used for caching locator files in memory.
	 */
	public long getMemoryLimit()
	{
		return mMemoryLimit;
	}
	
	/**
	 * Sets the memory limit used for caching locator files in memory.
	 * @param v the memory limit
	 */
	public void setMemoryLimit(long v)
	{
		mMemoryLimit = v;
	}
	
}
