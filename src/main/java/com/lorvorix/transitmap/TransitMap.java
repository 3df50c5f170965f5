/*
 * Command-line entry point that parses options, loads each given directory (scanned through
 * Sources) or relation file into one shared Model, filters it, renders it as data into the HTML
 * template and writes the page as UTF-8. The model and sources are static, so every input argument
 * adds to the same model before postProcess runs once. Keys given with -k become template
 * replacements alongside a default empty TRANSIT_MAP_TITLE.
 */
package com.lorvorix.transitmap;

import com.lorvorix.transitmap.model.Model;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransitMap {
	private static Model model = new Model();
	private static Sources sources = new Sources();

	public static void main(String[] args) throws Exception {
		JSAP jsap = new JSAP();

		// Marked required but given a default, so omitting -o writes TransitMap.html in the
		// working directory.
		FlaggedOption optHtml = new FlaggedOption("output")
				.setStringParser(JSAP.STRING_PARSER)
				.setDefault("TransitMap.html")
				.setRequired(true)
				.setShortFlag('o')
				.setLongFlag("output");
		optHtml.setHelp("HTML file to generate");

		FlaggedOption optTemplate = new FlaggedOption("template")
				.setStringParser(JSAP.STRING_PARSER)
				.setShortFlag('t')
				.setLongFlag("template");
		optTemplate.setHelp("HTML template instead of standard one (optional)");

		// Multiple declarations are allowed, so getStringArray("key") later returns every -k value
		// in order.
		FlaggedOption optKeys = new FlaggedOption("key")
				.setStringParser(JSAP.STRING_PARSER)
				.setShortFlag('k')
				.setAllowMultipleDeclarations(true)
				.setLongFlag("key");
		optKeys.setHelp("Key to replace in the HTML template, e.g. -"
                + optKeys.getShortFlag()+" TRANSIT_MAP_TITLE=PROD_01\n" 
                + "Multiple keys are OK.");

		FlaggedOption optInclude = new FlaggedOption("include")
				.setStringParser(JSAP.STRING_PARSER)
				.setShortFlag('i')
				.setAllowMultipleDeclarations(true)
				.setLongFlag("include");
		optInclude.setHelp("Services to include (e.g. to map only selected projects). The value is a regular expression. Multiple entries are OK.\n"
				+"Example: -i CustomerProfile.*\n");

		FlaggedOption optExclude = new FlaggedOption("exclude")
				.setStringParser(JSAP.STRING_PARSER)
				.setShortFlag('x')
				.setAllowMultipleDeclarations(true)
				.setLongFlag("exclude");
		optExclude.setHelp("Services to exclude (e.g. to hide a Dynamic Routing implementations). The value is a regular expression. Multiple services are OK.\n"
				+"Example: -x Common/.*Routing.proxy");

		Switch optNoXq = new Switch("no-search-in-xq")
				.setShortFlag('n')
				.setDefault("false")
				.setLongFlag("no-xq");
		optNoXq.setHelp("Do not try to find references in embedded XQs (default: do scan embedded XQs).");

		Switch optHelp = new Switch("help")
				.setShortFlag('h')
				.setLongFlag("help");
		optHelp.setHelp("Provide this help");

		// Greedy, so it takes all remaining non-flag arguments; it is optional at parse time and
		// an empty list is handled after parsing.
		UnflaggedOption optFiles = new UnflaggedOption("dir-or-file")
				.setStringParser(JSAP.STRING_PARSER)
				.setRequired(false)
				.setGreedy(true);
		optFiles.setHelp("Root directory of OSB configuration in its 11g source form or\n"
                +"manually- or script-created relation files to process.");

		jsap.registerParameter(optHelp);
		jsap.registerParameter(optHtml);
		jsap.registerParameter(optTemplate);
		jsap.registerParameter(optKeys);
		jsap.registerParameter(optInclude);
		jsap.registerParameter(optExclude);
		jsap.registerParameter(optFiles);
		jsap.registerParameter(optNoXq);

		JSAPResult config = jsap.parse(args);
		if (!config.success()) {
			//
			// Print out specific error messages describing the problems
			// with the command line, THEN print usage, THEN print full
			// help.
			//
			reportError(jsap, config);
			System.exit(1);
		}

		if (config.getBoolean("help")) {
			reportHelp(jsap);
			System.exit(0);
		}

		String[] files = config.getStringArray("dir-or-file");

		// With no inputs, help is printed and the exit status is 1 rather than writing an empty
		// map.
		if (files.length == 0) {
			reportHelp(jsap);
			System.exit(1);
		}

		for (String file: files) {
			File ff = new File(file);
			if (ff.isDirectory()) {
				System.out.println("Sources: "+file);
				// The directory's JSON lines are built in memory and read by the model exactly
				// like a relation file, named after the directory path.
				String sourcesFile = sources.collectFiles(file, config.getBoolean("no-search-in-xq"));
				model.readFile(file, new StringReader(sourcesFile));
			} else if (ff.getName().endsWith(".jar")) {
				throw new RuntimeException("OSB deployment JARs are not supported (YET)");
			} else { // Assume a relation file
				FileInputStream fis = new FileInputStream(ff);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				try {
					model.readFile(file, isr);
				} finally {
					isr.close();
				}
			}
		}

		// Include and exclude patterns are applied once, after all inputs are loaded.
		model.postProcess(config.getStringArray("include"), config.getStringArray("exclude"));
		StringWriter sw = new StringWriter();
		model.dump(sw);
		String data = sw.toString();

		Map<String, String> replacingMap = new HashMap<>();
		// Defaults the title to empty so its token is replaced even when no -k is given.
		replacingMap.put("TRANSIT_MAP_TITLE", "");

		String[] keys = config.getStringArray("key");
		for(String key: keys) {
			// Splits on the first "=" or ":" only; "TRANSIT_MAP_TITLE=PROD:01" gives key
			// "TRANSIT_MAP_TITLE" and value "PROD:01", "FOO" alone gives value "", and a later key
			// overrides an earlier one or the default title.
			String[] kv = key.split("[=:]", 2);
			replacingMap.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
		}
		// Without -t the template option is null, which makes HTMLGenerator use its bundled
		// template.
		String html = HTMLGenerator.generate(config.getString("template"), data, replacingMap);

		String outputFile = config.getString("output");
		File outf = new File(outputFile);
		FileOutputStream fos = new FileOutputStream(outf);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
		osw.write(html);
		osw.close();
		System.out.println("Wrote "+outf.getAbsolutePath()+".");
	}

	/**
	 * Prints out a message describing all of the errors encountered
	 * during the attempt to parse the command line arguments.
	 * @param jsap The JSAP object that was used to parse the command line
	 * @param result The result of the command line parse
	 */
	private static void reportError(JSAP jsap, JSAPResult result) {
		System.err.println(TransitMap.class.getSimpleName()+": Generate OSB 11g transit diagram.");
		System.err.println("\nProblems:\n");
		for (Iterator<String> emi = result.getErrorMessageIterator(); emi.hasNext(); ) {
			String next = emi.next();
			System.err.println("  "+next);
			System.err.println();
		}
		reportHelp(jsap);
	}

	/**
	 * Prints out detailed usage information
	 */
	private static void reportHelp(JSAP jsap) {
		System.err.println("TransitMap v1.0: An Utility for Generating Inter-Connectivity Diagram for Oracle OSB\n");
		System.err.println("Usage:\n");
		System.err.println("java -jar "+TransitMap.class.getSimpleName()+".jar "+jsap.getUsage());
		System.err.println(jsap.getHelp());
	}
}
