/*
 * Loads named SQL queries from a text file into a shared static map. A line starting with "--"
 * begins a new query named by the rest of that line, and the non-blank lines after it, trimmed and
 * joined with single spaces, form its text. loadQueryMap reads StatQueries.sql from the configured
 * CStoreStats directory once per process, while readQueryMap always rebuilds the map.
 */
package com.norvatia.cstorestats.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SQLQueryUtil {
	public static Map<String, String> queryMap = null;
	private static Boolean mapSet = false;

	public static void readQueryMap(String queryFilePath) {
		String[] sqlQueryLines = getLines(queryFilePath);

		queryMap = new HashMap<String, String>();

		String queryKey = null;
		StringBuilder queryString = new StringBuilder();
		int lineno = 0;
		int headerLineno = 0;
		// Lines split on "\n" may keep a trailing "\r", which trim removes. Lines before the first
		// header are dropped, because the key is still null when the first header flushes them.
		for (String line : sqlQueryLines) {
			++lineno;
			if (isEmptyLine(line)) {
				continue;
			}

			line = line.trim();

			// Each header flushes the previous query before taking its own name; for example "--
			// totals" followed by "SELECT 1" maps totals to "SELECT 1".
			if (isQueryHeader(line)) {
				addToQueryMap(queryMap, queryKey, queryString, headerLineno);
				queryKey = removeCommentsFromSQLLine(line);
				headerLineno = lineno;
				queryString.setLength(0);
			} else {
				queryString.append(line).append(' ');
			}
		}

		// Flushes the last query, which has no later header to add it.
		addToQueryMap(queryMap, queryKey, queryString, headerLineno);
		mapSet = true;
	}

	private static String[] getLines(String file) {
		String[] lines = null;
		try {
			byte[] encoded = Files.readAllBytes(Paths.get(file));
			lines = new String(encoded, Charset.defaultCharset()).split("\n");
		} catch (IOException e) {
			StatsLogger.logFatal("Error while reading sql file: " + e.getMessage(), e);
			throw new UncheckedIOException(e);
		}

		return lines;
	}

	private static boolean isEmptyLine(String line) {
		return line.trim().isEmpty();
	}

	private static boolean isQueryHeader(String line) {
		return line.startsWith("--");
	}

	private static String removeCommentsFromSQLLine(String line) {
		return line.replaceFirst("--", "");
	}

	private static void addToQueryMap(Map<String, String> queryMap, String queryKey, StringBuilder queryString, int lineno) {
		if (queryKey != null) {
			queryKey = queryKey.trim();
			// Names may hold only word characters, so "-- daily totals" throws; a repeated name
			// overwrites the earlier query.
			if (!queryKey.matches("\\w+")) {
				throw new IllegalArgumentException("Invalid query header " + queryKey + " at line " + lineno);
			}
			queryMap.put(queryKey, queryString.toString().trim());
		}
	}

	public static void loadQueryMap() {
		if (mapSet) {
			return;
		}
		String queryFilePath = StatsProperties.INSTANCE.getCStoreStatsDirectory() + "/StatQueries.sql";
		readQueryMap(queryFilePath);
	}
}
