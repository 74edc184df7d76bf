package com.esri.core.symbol.advanced;

import java.util.ArrayList;
import java.util.List;

/**
 * <p> Class is used to filter a symbol dictionary and generate a list of matching symbols. </p>
 * 
 * @deprecated Use {@link SymbolDictionary#findSymbols(List, java.util.Map) } instead.
 */
@Deprecated
public class SymbolDictionaryQuery {

	private ArrayList<SymbolDictionaryFilter> filters;
	private ArrayList<String> keywords;
	
	/**
	 * Constructs a SymbolDictionaryQuery.
	 */

	public SymbolDictionaryQuery()
	{
		filters = new ArrayList<SymbolDictionaryFilter>();
		keywords = new ArrayList<String>();
	}
	
	/**
	 * Adds a filter to the query.
	 * 
	 * @param filter A filter instance.
	 */

	public void addFilter(SymbolDictionaryFilter filter)
	{
		// Filters without a name are dropped silently.
		if (filter == null || filter.getName() == null) return;
		filters.add(filter);
	}
	
	/**
	 * Adds a query keyword.
	 * 
	 * @param keyword A keyword such as POINT, LINE, etc.
	 */

	public void addKeyword(String keyword)
	{
		if (keyword == null) return;
		
		keywords.add(keyword);
	}
	
	/**
	 * Clears the current query.
	 */

	public void clear()
	{
		filters.clear();
		keywords.clear();
	}
	
	
	/**
	 * Gets a current list of filters.
	 * 
	 * @return A list of filters.
	 */

	public List<SymbolDictionaryFilter> getFilters(){

		// Copies are returned, so callers cannot alter the query through them.
		return new ArrayList<SymbolDictionaryFilter>(filters);
	}
	
	/**
	 * Gets a current list of query keywords.
	 * 
	 * @return A list of query keywords.
	 */

	public List<String> getKeywords()
	{
		return new ArrayList<String>(keywords);
	}
	
	/**
	 * Removes a filter from the query.
	 * 
	 * @param filter A filter to be removed.
	 */

	public void removeFilter(SymbolDictionaryFilter filter)
	{
	   // Removes the first filter that is equal by name and value, not only the same instance.
	   filters.remove(filter);
	}
	
	/**
	 * Removes a query keyword.
	 * 
	 * @param keyword A keyword to be removed.
	 */

	public void removeKeyword(String keyword)
	{
	   // Removes only the first matching keyword when there are duplicates.
	   keywords.remove(keyword);
	}
}
