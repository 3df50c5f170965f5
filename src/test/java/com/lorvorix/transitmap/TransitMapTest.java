/*
 * Runs TransitMap.main end to end with command-line options and checks the HTML page it writes.
 * The first test scans the shared tree from SourcesTest plus an extra relation file and fills the
 * bundled template. The second supplies its own template and keys. The third checks that an absent
 * template stops the run before any output file exists.
 */
package com.lorvorix.transitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TransitMap keeps one model per run, so each test here adds to it: assertions look only at their own parts. */
public class TransitMapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesPageFromBundledTemplate() throws Exception {
		File root = SourcesTest.osbTree(tmp.newFolder("osb"));
		// The relation file adds a # comment line and a link from Store to an outside name, which
		// should appear as a node of its own.
		File rel = SourcesTest.write(tmp.getRoot(), "rel.txt", "# extra\n{\"source\":\"ProjA/Biz/Store.biz\",\"target\":\"ext/Crm\"}\n");
		File out = new File(tmp.getRoot(), "out.html");
		// The non-ASCII title value checks that the page comes out in UTF-8, since read decodes it
		// as UTF-8.
		TransitMap.main(new String[] { "-o", out.getPath(), "-k", "TRANSIT_MAP_TITLE=Prod ü",
				root.getPath(), rel.getPath() });
		String html = read(out);
		assertTrue(html.contains("<title>Prod ü</title>"));
		assertTrue(html.contains("<script src=\"https://d3js.org/d3.v7.min.js\"></script>"));
		// Every TRANSIT_MAP_ placeholder in the bundled template is expected to be replaced,
		// including those not given with -k.
		assertFalse(html.contains("TRANSIT_MAP_"));
		assertTrue(html.contains("\"name\":\"ext\\/Crm\""));
		// jms.OrdersQueue is not a file in the tree; it is derived from the JMS URI of
		// Orders.proxy.
		assertTrue(html.contains("\"name\":\"jms.OrdersQueue\""));
		assertTrue(html.contains("\"links\":[\n{\"source\":"));
	}

	@Test
	public void ownTemplateTakesKeys() throws Exception {
		File template = SourcesTest.write(tmp.getRoot(), "own.html", "<h1>TRANSIT_MAP_TITLE in ENV</h1>\nvar d = TRANSIT_MAP_D3_DATA;\n");
		File rel = SourcesTest.write(tmp.getRoot(), "rel.txt", "{\"name\":\"Own/One.proxy\"}\n");
		File out = new File(tmp.getRoot(), "own-out.html");
		TransitMap.main(new String[] { "-o", out.getPath(), "-t", template.getPath(), "-k", "ENV:prod=1",
				rel.getPath() });
		String html = read(out);
		// ENV is replaced by prod=1, so this key splits at the colon, and TRANSIT_MAP_TITLE, which
		// has no value, becomes empty.
		assertTrue(html.startsWith("<h1> in prod=1</h1>\nvar d = {\n\"nodes\":[\n"));
		assertTrue(html.contains("\"name\":\"Own\\/One.proxy\""));
	}

	@Test
	public void missingTemplateStops() throws Exception {
		File rel = tmp.newFile("rel.txt");
		File out = new File(tmp.getRoot(), "none-out.html");
		try {
			TransitMap.main(new String[] { "-o", out.getPath(), "-t", "no-such-template.html", rel.getPath() });
			fail();
		} catch (FileNotFoundException ex) {
			// The exception message is expected to be exactly the template path as given.
			assertEquals("no-such-template.html", ex.getMessage());
		}
		// No partial page may be left behind.
		assertFalse(out.exists());
	}
}
