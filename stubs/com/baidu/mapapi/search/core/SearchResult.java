/*
 * A stand-in for Baidu search's SearchResult (com.baidu.mapapi.search.core), which no package
 * registry serves: the base of the search results, with the error field the app checks.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	public static enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}

	public ERRORNO error;

	public SearchResult() {
	}

	public SearchResult(ERRORNO error) {
		this.error = error;
	}
}
