/*
 * Contract for a disk cache that stores a file under a key and returns the file for a key.
 */
package com.mellario.common.imageloader.cache.disc;

import java.io.File;

public interface DiskCache {

	File getFile(String key);

	void put(String key, File file);

}
