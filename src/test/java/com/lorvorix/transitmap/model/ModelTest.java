/*
 * Feeds relation lines from strings to Model.readFile, runs postProcess with include and exclude
 * patterns, then parses the JSON that dump writes to check the nodes and links. Every test that
 * dumps calls postProcess first. The helpers dump, nodes, links and names take the parsed graph
 * apart, and links maps each numeric source and target back to a node name. The tests cover
 * merging of repeated nodes, fields worked out from a name, filtering, derived JMS and flow links,
 * duplicate removal and output order.
 */
package com.lorvorix.transitmap.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ModelTest {
	/**
	 * Empty pattern arrays, passed to postProcess to mean no includes and no excludes.
	 */
	private static final String[] NONE = new String[0];

	private static Model read(String... lines) throws Exception {
		Model model = new Model();
		// The name given here becomes the prefix of error messages, as
		// objectWithNeitherNameNorSourceStops shows.
		model.readFile("rel.txt", new StringReader(String.join("\n", lines)));
		return model;
	}

	private static JSONObject dump(Model model) throws Exception {
		StringWriter sw = new StringWriter();
		model.dump(sw);
		// Parsing the output back lets tests read fields instead of matching text; json-simple
		// returns integers as Long.
		return (JSONObject) new JSONParser().parse(sw.toString());
	}

	private static JSONArray nodes(JSONObject graph) {
		return (JSONArray) graph.get("nodes");
	}

	/** Links as "sourceName > targetName", by the node indexes the page uses. */
	private static List<String> links(JSONObject graph) {
		JSONArray nodes = nodes(graph);
		List<String> out = new ArrayList<>();
		for (Object o : (JSONArray) graph.get("links")) {
			JSONObject link = (JSONObject) o;
			// A link refers to a node by its position in the nodes array; the parsed number is a
			// Long, so it is cast and then turned into an int index.
			JSONObject source = (JSONObject) nodes.get(((Long) link.get("source")).intValue());
			JSONObject target = (JSONObject) nodes.get(((Long) link.get("target")).intValue());
			out.add(source.get("name") + " > " + target.get("name"));
		}
		return out;
	}

	private static List<String> names(JSONObject graph) {
		List<String> out = new ArrayList<>();
		for (Object o : nodes(graph)) {
			out.add((String) ((JSONObject) o).get("name"));
		}
		return out;
	}

	@Test
	public void relationLinesMergeAndDeduce() throws Exception {
		// Comment lines starting with # or with // after blanks, the empty line and the JSON array
		// line are expected to be skipped; the two P/Svc.proxy lines merge into one node with the
		// uri from the first and the title from the second.
		Model model = read("# comment", "  // comment", "", "[1, 2]",
				"{\"name\":\"P/Svc.proxy\",\"uri\":\"http://a\"}",
				"{\"source\":\"P/Svc.proxy\",\"target\":\"Q/Sub/Ext.biz\"}",
				"{\"name\":\"P/Svc.proxy\",\"title\":\"Main\"}");
		model.postProcess(NONE, NONE);
		JSONObject graph = dump(model);
		assertEquals(2, nodes(graph).size());
		JSONObject svc = (JSONObject) nodes(graph).get(0);
		assertEquals("Main", svc.get("title"));
		assertEquals("http://a", svc.get("uri"));
		assertEquals("P", svc.get("project"));
		assertEquals("proxy", svc.get("type"));
		// Ext.biz exists only as a link target; Q/Sub/Ext.biz gives project Q (before the first
		// slash), type biz (the extension) and title Ext (the last part without its extension).
		JSONObject ext = (JSONObject) nodes(graph).get(1);
		assertEquals("Q/Sub/Ext.biz", ext.get("name"));
		assertEquals("Q", ext.get("project"));
		assertEquals("biz", ext.get("type"));
		assertEquals("Ext", ext.get("title"));
		assertEquals("[P/Svc.proxy > Q/Sub/Ext.biz]", links(graph).toString());
	}

	@Test
	public void objectWithNeitherNameNorSourceStops() throws Exception {
		try {
			read("# first", "{\"name\":\"a\"}", "{\"target\":\"a\"}");
			fail();
		} catch (RuntimeException ex) {
			assertEquals("rel.txt: unknown JSON object type at line 3: {\"target\":\"a\"}", ex.getMessage());
		}
	}

	@Test
	public void includesAndExcludesFilterResourcesAndLinks() throws Exception {
		Model model = read("{\"source\":\"A/One.proxy\",\"target\":\"A/Two.biz\"}",
				"{\"source\":\"A/One.proxy\",\"target\":\"B/Three.biz\"}",
				"{\"source\":\"A/One.proxy\",\"target\":\"A/Skip.biz\"}",
				"{\"name\":\"A/Four\"}");
		// A name must match every include and no exclude: B/Three.biz fails A/.*, A/Four has no
		// proxy or biz extension, and A/Skip.biz is excluded, so the links that touch them go too.
		model.postProcess(new String[] { "A/.*", ".*\\.(proxy|biz)" }, new String[] { ".*Skip.*" });
		JSONObject graph = dump(model);
		assertEquals("[A/One.proxy, A/Two.biz]", names(graph).toString());
		assertEquals("[A/One.proxy > A/Two.biz]", links(graph).toString());
	}

	@Test
	public void derivesJmsFlowAndDropsDuplicates() throws Exception {
		Model model = read("{\"name\":\"P/In.proxy\",\"uri\":\"jms://host:7001/CF/jms.Queue\"}",
				"{\"name\":\"P/Out.biz\",\"uri\":\"jms://host/CF/jms.Queue\"}",
				"{\"name\":\"P/Bad.biz\",\"uri\":\"jms://host/jms.NoFactory\"}",
				"{\"name\":\"P/Call.biz\",\"uri\":\"flow:P/Split\"}",
				"{\"name\":\"P/Lost.biz\",\"uri\":\"flow:P/None\"}",
				"{\"name\":\"P/Split.flow\"}",
				"{\"source\":\"P/In.proxy\",\"target\":\"P/Out.biz\"}",
				"{\"source\":\"P/In.proxy\",\"target\":\"P/Out.biz\"}");
		model.postProcess(NONE, NONE);
		JSONObject graph = dump(model);
		List<String> links = links(graph);
		// The explicit link counts once although it is given twice; the queue links to the proxy
		// that reads it, the biz links to the queue it writes, and Call.biz links to the flow;
		// Bad.biz (no /CF/ segment) and Lost.biz (flow absent) give no links, and both hosts share
		// one queue node.
		assertEquals(4, links.size());
		assertTrue(links.contains("P/In.proxy > P/Out.biz"));
		assertTrue(links.contains("jms.Queue > P/In.proxy"));
		assertTrue(links.contains("P/Out.biz > jms.Queue"));
		assertTrue(links.contains("P/Call.biz > P/Split.flow"));
		// The derived queue node is expected to have type jms, project P, and its own name as its
		// title.
		JSONObject jms = (JSONObject) nodes(graph).get(names(graph).indexOf("jms.Queue"));
		assertEquals("jms", jms.get("type"));
		assertEquals("P", jms.get("project"));
		assertEquals("jms.Queue", jms.get("title"));
	}

	@Test
	public void dumpSortsByProjectThenNameAndLinksByIndex() throws Exception {
		Model model = read("{\"source\":\"B/a.proxy\",\"target\":\"A/z.biz\"}",
				"{\"source\":\"A/b.proxy\",\"target\":\"Plain\"}");
		model.postProcess(NONE, NONE);
		JSONObject graph = dump(model);
		// A name without a slash has an empty project, which sorts first
		assertEquals("[Plain, A/b.proxy, A/z.biz, B/a.proxy]", names(graph).toString());
		// Links keep their input order, while their indexes follow the sorted node list.
		assertEquals("[B/a.proxy > A/z.biz, A/b.proxy > Plain]", links(graph).toString());
	}
}
