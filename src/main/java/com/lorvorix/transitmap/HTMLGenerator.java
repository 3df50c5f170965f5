/*
 * Builds the output page by reading a template line by line, from a given file or else from the
 * classpath resource, applying every caller-supplied replacement to each line and then putting the
 * data string in place of the TRANSIT_MAP_D3_DATA token.
 */
package com.lorvorix.transitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Map;

public class HTMLGenerator {
	private static final String DEFAULT_TEMPLATE = "index-template.html";

	/**
	 * A null templatePath selects the bundled template; a path that does not exist raises
	 * FileNotFoundException before anything is opened.
	 */
	public static String generate(String templatePath, String data, Map<String, String> replacements) throws Exception {
		LineNumberReader r;
		if (null != templatePath) {
			File f = new File(templatePath);
			if (!f.exists()) {
				throw new FileNotFoundException(templatePath);
			}
			FileInputStream fis = new FileInputStream(f);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			r = new LineNumberReader(isr);
		} else {
			InputStream inputStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(DEFAULT_TEMPLATE);
			if (null == inputStream) {
				throw new RuntimeException("Weird! Missing "+DEFAULT_TEMPLATE+"! Expected to be in the JAR.");
			}
			InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
			r = new LineNumberReader(isr);
		}
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while (null != (line = r.readLine())) {
				for (String key : replacements.keySet()) {
					// Each key is used as a regular expression and each value as a replacement
					// string, so "$" and "\" in values have special meaning; the map's iteration
					// order decides which key is applied first.
					line = line.replaceAll(key, replacements.get(key));
				}
				// The data goes in with a literal replace after all keys, so the key patterns
				// never run over the data itself; every line, the last included, ends with '\n'.
				sb.append(line.replace("TRANSIT_MAP_D3_DATA", data)).append('\n');
			}
		} finally {
			r.close();
		}
		return sb.toString();
	}
}
