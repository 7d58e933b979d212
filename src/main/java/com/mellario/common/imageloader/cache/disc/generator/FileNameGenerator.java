/*
 * Turns a cache key into a file name, which BaseDiskCache resolves inside its cache directory.
 */
package com.mellario.common.imageloader.cache.disc.generator;

public interface FileNameGenerator {

	String generate(String key);

}
