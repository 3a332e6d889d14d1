/*
 * A stand-in for Baidu search's ReverseGeoCodeResult (com.baidu.mapapi.search.geocode), which no
 * package registry serves: only the type of OnGetGeoCoderResultListener's second method (the app
 * asks for no reverse geocoding, so none is ever made).
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
}
