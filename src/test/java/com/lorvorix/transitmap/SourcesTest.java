/*
 * Builds a small service tree in a temporary folder and checks the lines that Sources.collectFiles
 * prints for it. write, fragment and uri assemble the XML files, and osbTree lays out the whole
 * tree, which TransitMapTest also reuses. scan runs the scanner on the rule's root and splits the
 * output into lines. The two tests compare those lines with the expected node and link JSON
 * objects, once with the XQuery search and once without it.
 */
package com.lorvorix.transitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SourcesTest {
	/**
	 * Namespace declarations put on every fragment root, so that the prefixed ser, tran, env, con
	 * and xsi names in the test files are well-formed XML.
	 */
	private static final String NS = " xmlns:ser='http://www.bea.com/wli/sb/services'"
			+ " xmlns:tran='http://www.bea.com/wli/sb/transports'"
			+ " xmlns:env='http://www.bea.com/wli/config/env'"
			+ " xmlns:con='http://www.bea.com/wli/sb/pipeline/config'"
			+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates any missing parent folders first, because Files.write fails when the directory does
	 * not exist; it returns the written file so callers can pass its path on.
	 */
	static File write(File root, String path, String content) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		return Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	static String fragment(String body) {
		return "<xml-fragment" + NS + ">" + body + "</xml-fragment>";
	}

	/**
	 * Wraps one endpoint URI in the nested elements that the scanner reads for a node's uri;
	 * Orders.proxy carries two of these to show that only the first is kept.
	 */
	static String uri(String value) {
		return "<ser:endpointConfig><tran:URI><env:value>" + value
				+ "</env:value></tran:URI></ser:endpointConfig>";
	}

	/** Writes a small OSB tree covering every kind of reference the scanner follows. */
	static File osbTree(File root) throws Exception {
		// Orders.proxy holds one reference of each kind: a typed business-service route, a typed
		// proxy call, an untyped call that should yield no link, and XQuery text naming one
		// existing proxy and one absent proxy.
		write(root, "ProjA/Proxies/Orders.proxy", fragment(uri("jms://host:7001/CF/jms.OrdersQueue") + uri("jms://second/CF/ignored")
				+ "<con:route><con:service ref='ProjA/Biz/Store' xsi:type='ref:BusinessServiceRef'/></con:route>"
				+ "<con:call><con:service ref='ProjB/Proxies/Billing' xsi:type='ref:ProxyRef'/></con:call>"
				+ "<con:call><con:service ref='ProjB/Proxies/Untyped'/></con:call>"
				+ "<con:xqueryText>concat('ProjB/Proxies/Audit', 'ProjB/Proxies/Missing')</con:xqueryText>"));
		write(root, "ProjB/Proxies/Billing.proxy", fragment(uri("/billing/v1")));
		write(root, "ProjB/Proxies/Audit.proxy", fragment(uri("http://audit")));
		write(root, "ProjA/Biz/Store.biz", fragment(uri("flow:ProjB/Flows/Split")));
		// Flow references take their suffix from isProxy (true gives .proxy, false gives .biz);
		// the reference without the flag is expected to give no link.
		write(root, "ProjB/Flows/Split.flow", "<process xmlns:bea='http://www.bea.com/alsb/flow/extensions'>"
				+ "<bea:service ref='ProjB/Proxies/Billing' isProxy='true'/>"
				+ "<bea:service ref='ProjA/Biz/Store' isProxy='false'/>"
				+ "<bea:service ref='ProjA/Biz/NoFlag'/></process>");
		// A file at the root, a file in a dot folder and a file without a service extension, all
		// of which should stay out of the output.
		write(root, "Top.proxy", "<xml-fragment/>");
		write(root, ".hidden/Hidden.proxy", "<xml-fragment/>");
		write(root, "ProjB/readme.txt", "not a service");
		return root;
	}

	/**
	 * TemporaryFolder gives each test its own root, so each scan builds a fresh tree.
	 */
	private List<String> scan(boolean noXq) throws Exception {
		File root = osbTree(tmp.getRoot());
		String out = new Sources().collectFiles(root.getPath(), noXq);
		// Turns JSON-escaped slashes back into plain ones, so the expected strings can be written
		// with plain paths.
		return Arrays.asList(out.replace("\\/", "/").split("\n"));
	}

	@Test
	public void scanEmitsNodesAndLinks() throws Exception {
		List<String> lines = scan(false);
		assertTrue(lines.contains("{\"name\":\"ProjA/Biz/Store.biz\",\"uri\":\"flow:ProjB/Flows/Split\"}"));
		assertTrue(lines.contains("{\"name\":\"ProjB/Proxies/Audit.proxy\",\"uri\":\"http://audit\"}"));
		assertTrue(lines.contains("{\"name\":\"ProjB/Flows/Split.flow\"}"));
		// The first URI only; a "/" URI is the title too
		assertTrue(lines.contains("{\"name\":\"ProjA/Proxies/Orders.proxy\",\"uri\":\"jms://host:7001/CF/jms.OrdersQueue\"}"));
		assertTrue(lines.contains("{\"name\":\"ProjB/Proxies/Billing.proxy\",\"title\":\"/billing/v1\",\"uri\":\"/billing/v1\"}"));
		String orders = "{\"source\":\"ProjA/Proxies/Orders.proxy\",\"value\":1,\"target\":\"";
		assertTrue(lines.contains(orders + "ProjA/Biz/Store.biz\"}"));
		assertTrue(lines.contains(orders + "ProjB/Proxies/Billing.proxy\"}"));
		assertTrue(lines.contains(orders + "ProjB/Proxies/Audit.proxy\"}"));
		String split = "{\"source\":\"ProjB/Flows/Split.flow\",\"value\":1,\"target\":\"";
		assertTrue(lines.contains(split + "ProjB/Proxies/Billing.proxy\"}"));
		assertTrue(lines.contains(split + "ProjA/Biz/Store.biz\"}"));
		// Five service files; untyped refs, missing XQuery targets, root files and dot folders give nothing
		assertEquals(10, lines.size());
	}

	@Test
	public void noXqSkipsTheXQuerySearch() throws Exception {
		List<String> lines = scan(true);
		// The full scan gives 10 lines (5 nodes, 3 Orders links and 2 Split links); without the
		// XQuery search the Orders to Audit link is gone, which leaves 9.
		assertEquals(9, lines.size());
		for (String line : lines) {
			// Passing the line as the message shows the offending line if the assertion fails.
			assertFalse(line, line.contains("\"target\":\"ProjB/Proxies/Audit.proxy\""));
		}
	}
}
