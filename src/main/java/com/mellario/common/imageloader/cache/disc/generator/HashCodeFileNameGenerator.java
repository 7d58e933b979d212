/*
 * Names files by the decimal String.hashCode of the key, so distinct keys with equal hash codes
 * map to the same file.
 */
package com.mellario.common.imageloader.cache.disc.generator;

public class HashCodeFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(final String key) {
		return String.valueOf(key.hashCode());
	}

}
