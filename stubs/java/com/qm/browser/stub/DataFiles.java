package com.qm.browser.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the stand-in server (StandInServer): reads the handlers' data files under stubs/data.
 */
final class DataFiles {
	private DataFiles() {
	}

	static String text(String name) {
		try {
			return new String(Files.readAllBytes(new File(StandInServer.dataDir(), name).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("stubs/data/" + name, e);
		}
	}

	static JsonObject json(String name) {
		return JsonParser.parseString(text(name)).getAsJsonObject();
	}
}
