package com.selverel.libs.resourceresolver;

/**
 * Maps a resource path (e.g. "asset://...") to the path that should actually be loaded.
 */
public interface ResourceResolver {
	/**
	 * @return the resolved path, or null when the implementation finds none
	 */
	String resolve(String path);
}
