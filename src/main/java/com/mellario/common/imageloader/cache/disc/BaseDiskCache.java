/*
 * Maps cache keys to files inside cacheDir: getFile asks the FileNameGenerator for a name and
 * resolves it against the directory, while subclasses supply put.
 */
package com.mellario.common.imageloader.cache.disc;

import com.mellario.common.imageloader.cache.disc.generator.FileNameGenerator;

import java.io.File;

public abstract class BaseDiskCache implements DiskCache {

	protected File			cacheDir;
	protected FileNameGenerator	generator;

	public BaseDiskCache(final File cacheDir, final FileNameGenerator generator) {
		this.cacheDir = cacheDir;
		this.generator = generator;
	}

	@Override
	public File getFile(final String key) {
		final String fileName = generator.generate(key);
		// Only the path is built here; the file is neither created nor checked for existence.
		final File cacheFile = new File(this.cacheDir, fileName);
		return cacheFile;
	}

}
