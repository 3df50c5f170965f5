/*
 * Builds a service graph from line-delimited JSON, then writes it as a nodes-and-links JSON
 * document. Call readFile once per input, then postProcess, then dump. readFile parses each line
 * into a named resource or a link and creates any resources that a link names but that were not
 * yet seen. postProcess filters by name patterns, removes duplicate links, adds JMS and flow nodes
 * and edges derived from each resource's uri, and fills in default attributes. dump sorts the
 * nodes and refers to them by position in that order. The resource map and link list are shared by
 * every step.
 */
package com.lorvorix.transitmap.model;

import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Model {
	private JSONParser parser = new JSONParser();
	/**
	 * Keyed by each resource's name; the key and the json "name" value stay equal.
	 */
	private Map<String, Resource> resources = new java.util.HashMap<String, Resource>();
	private List<Link> links = new ArrayList<Link>();


	/**
	 * A line whose JSON has a "source" key is a link; otherwise one with a "name" key is a
	 * resource. A resource line merges its keys into any existing entry, so a later line overrides
	 * earlier attributes, including those deduced for a node first seen as a link end.
	 */
	public void readFile(String fileName, Reader reader) throws Exception {
		System.out.println("Reading " + fileName + "...");
		int resourceCounter = 0;
		int linkCounter = 0;
		LineNumberReader ldr = new LineNumberReader(reader);
		while (true) {
			String line = ldr.readLine();
			if (line == null) {
				break;
			}
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("//")) {
				continue;
			}
			// JSON values other than objects (arrays, numbers) are parsed and then ignored.
			Object obj = parser.parse(new StringReader(line));
			if (obj instanceof JSONObject) {
				JSONObject json = (JSONObject) obj;
				if (json.containsKey("source")) {
					Link link = new Link();
					link.json = json;
					// resolveLink returns how many end resources it had to create, so those count
					// as collected resources too.
					resourceCounter += resolveLink(link);
					links.add(link);
					linkCounter++;
				} else if (json.containsKey("name")) {
					Resource res = resources.get(json.get("name"));
					if (res == null) {
						res = new Resource();
						resources.put((String) json.get("name"), res);
						resourceCounter++;
					}
					// Copy key by key instead of replacing res.json, so the Resource object that
					// links already hold stays current.
					for (Object key : json.keySet()) {
						Object value = json.get(key);
						res.json.put(key, value);
					}
					normalizeResource(res);
				} else {
					throw new RuntimeException(fileName + ": unknown JSON object type at line "
							+ ldr.getLineNumber() + ": " + json.toJSONString());
				}
			}
		}
		assertResources("After reading " + fileName);
		System.out.println("Collected " + resourceCounter + " resources, " + linkCounter + " links.");
	}

	private void assertResources(String msg) {
	}


	/**
	 * Patterns are full-match regexes on resource names. A resource survives only if it matches
	 * every include and no exclude, and a link survives only if both of its ends pass the same
	 * test.
	 */
	public void postProcess(String[] includes, String[] excludes)
			throws Exception {
		int removedCount = 0;

		// Remove 'not-included' or 'excludes' services
		for (Iterator<Map.Entry<String, Resource>> it = resources.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Resource> entry = it.next();
			boolean didRemove = false;
			for (String include : includes) {
				// Example: includes {"A/.*", ".*proxy"} removes "A/x.biz", because it fails the
				// second pattern.
				if (!Pattern.matches(include, entry.getKey())) {
					didRemove = true;
					it.remove();
					break;
				}
			}
			if (!didRemove) {
				for (String exclude : excludes) {
					if (Pattern.matches(exclude, entry.getKey())) {
						didRemove = true;
						it.remove();
						break;
					}
				}
			}
			// removedCount adds up resources and links alike, so the printed total mixes both.
			if (didRemove)
				removedCount++;
		}

		assertResources("After removing not-included");
		// Remove links for 'not-included' or 'excludes' services
		for (Iterator<Link> it = links.iterator(); it.hasNext();) {
			Link link = it.next();

			// Every link has both ends set by readFile, so these lookups read the names of
			// resources already in the map.
			String linkSource = (String) link.source.json.get("name");
			String linkTarget = (String) link.target.json.get("name");

			boolean didRemove = false;
			for (String include : includes) {
				if (!Pattern.matches(include, linkSource)
						|| !Pattern.matches(include, linkTarget)) {
					didRemove = true;
					it.remove();
					break;
				}
			}
			if (!didRemove) {
				for (String exclude : excludes) {
					if (Pattern.matches(exclude, linkSource)
							|| Pattern.matches(exclude, linkTarget)) {
						didRemove = true;
						it.remove();
						break;
					}
				}
			}

			if (didRemove)
				removedCount++;
		}
		System.out.println("Removed " + removedCount
				+ " not-included or excluded services and links.");

		// Remove duplicate links
		Set<String> sourceTargetSet = new java.util.HashSet<String>();
		int dupLinkCounter = 0;
		System.out.println("Total links: " + links.size());
		for (Iterator<Link> it = links.iterator(); it.hasNext();) {
			Link link = it.next();
			String linkSourceName = (String) link.source.json.get("name");
			String linkTargetName = (String) link.target.json.get("name");
			// Concatenate names to form a unique link key.
			String id = linkSourceName + " => " + linkTargetName;
			if (sourceTargetSet.contains(id)) {
				it.remove();
				dupLinkCounter++;
			} else {
				sourceTargetSet.add(id);
			}
		}
		if (dupLinkCounter > 0) {
			System.out.println("Removed " + dupLinkCounter
					+ " duplicate link(s).");
		}

		assertResources("After removing links");

		// Create JmsResource for each Proxy.uri or Biz.uri
		// Create Link from JmsResource -> Proxy (or Biz -> JmsResource)
		// Use separate list to avoid ConcurrentModificationExceptions
		List<String> resourceNames = new ArrayList<String>(resources.keySet());
		for (String name : resourceNames) {
			Resource res = resources.get(name);
			createLinkedJmsResources(res);
		}

		assertResources("After adding JMS resources");

		// Create biz=>flow links
		for (String name : resourceNames) {
			Resource res = resources.get(name);
			createLinkedFlowResources(res);
		}

		assertResources("After adding Biz-Flow links");

		assertResources("After removing duplicate links");

		// Finally, normalize JSONs for resources (e.g., resource.title)
		for (String name : resources.keySet()) {
			Resource res = resources.get(name);
			normalizeResource(res);
		}

		assertResources("After normalizing resources");
	}


	/**
	 * A "biz" resource with uri "flow:X" gets an edge to the resource named "X.flow", but only if
	 * that resource already exists; no flow node is created. These links leave value at 0 and
	 * carry no "value" key.
	 */
	private void createLinkedFlowResources(Resource res) {
		final String resUri = (String) res.json.get("uri");
		final String resName = (String) res.json.get("name");
		final String resType = (String) res.json.get("type");
		if (resUri != null && resUri.startsWith("flow:")) {
			if ("biz".equals(resType)) {
				Link link = new Link();
				String flowName = resUri.substring("flow:".length()) + ".flow";
				Resource flowRes = resources.get(flowName);
				if (flowRes != null) {
					link.json.put("source", resName);
					link.json.put("target", flowName);
					link.source = res;
					link.target = flowRes;
					links.add(link);
				}
			}
		}
	}

	private void createLinkedJmsResources(Resource res) {
		final String resUri = (String) res.json.get("uri");
		if (resUri != null) {
			if (resUri.startsWith("jms://")) {
				Resource newRes = new Resource();
				String jndiName;
				Pattern jmsUriPattern = Pattern
						.compile("jms\\:\\/\\/[^\\/]*\\/[^\\/]+\\/(.*)");
				Matcher m = jmsUriPattern.matcher(resUri);
				if (m.matches()) {
					jndiName = m.group(1);
				} else {
					return;
				}
				// The JMS node is created at most once per captured name; later matches reuse it
				// and fill only a missing project.
				if (!resources.containsKey(jndiName)) {
					newRes.json.put("name", jndiName);
					newRes.json.put("type", "jms");
					newRes.json.put("project", res.json.get("project"));
					resources.put(jndiName, newRes);
				} else {
					newRes = resources.get(jndiName);
					// Set JMS resource's Project if it wasn't set yet
					if (newRes.json.get("project") == null) {
						newRes.json.put("project", res.json.get("project"));
					}
				}
				String resType = (String) res.json.get("type");
				// Direction depends on type: JMS feeds a proxy, and a biz feeds JMS. Other types
				// get the node but no edge.
				if ("proxy".equals(resType)) {
					// Create Link from JMS to the Proxy
					Link link = new Link();
					link.source = newRes;
					link.target = res;
					link.value = 1f;
					link.json.put("source", newRes.json.get("name"));
					link.json.put("target", res.json.get("name"));
					link.json.put("value", 1);
					links.add(link);
				} else if ("biz".equals(resType)) {
					// Create Link from the Biz to JMS
					Link link = new Link();
					link.source = res;
					link.target = newRes;
					link.value = 1f;
					link.json.put("target", newRes.json.get("name"));
					link.json.put("source", res.json.get("name"));
					link.json.put("value", 1);
					links.add(link);
				}
			}
		}
	}

	/**
	 * Fills defaults in place and may be called again. A null or empty project is derived from the
	 * name's first path segment, a missing uri becomes empty, and the type comes from the name's
	 * suffix and may stay null. A jms node gets its full name as title; every other node gets the
	 * last path segment without its extension.
	 */
	private void normalizeResource(Resource res) {
		Object name = res.json.get("name");
		if (!(name instanceof String)) {
			throw new RuntimeException(
					"Missing or non-string 'name' attribute for "
							+ res.json.toJSONString());
		}
		Object project = res.json.get("project");
		if (project == null || "".equals(project)) {
			res.json.put("project", deduceProject((String) name));
		}
		if (res.json.get("uri") == null) {
			res.json.put("uri", "");
		}
		if (res.json.get("type") == null) {
			res.json.put("type", deduceType((String) name));
		}
		if (res.json.get("title") == null) {
			if (!"jms".equals(res.json.get("type"))) {
				String title = deduceTitleFromName((String) name);
				res.json.put("title", title);
			} else {
				res.json.put("title", name);
			}
		}
	}

	/**
	 * A missing end resource is created by deduction from its name, so no link is left with an
	 * absent end.
	 */
	private int resolveLink(Link link) throws Exception {
		String sourceName = getString(link.json, "source");
		String targetName = getString(link.json, "target");
		int counter = 0;

		Resource res = resources.get(sourceName);
		if (res == null) {
			// Deduce source resource
			res = createDeducedResource(sourceName);
			resources.put((String) res.json.get("name"), res);
			counter++;
		}
		link.source = res;
		res = resources.get(targetName);
		if (res == null) {
			// Deduce target resource
			res = createDeducedResource(targetName);
			resources.put((String) res.json.get("name"), res);
			counter++;
		}
		link.target = res;

		// Set project name when missing on one node but given
		// for another one that is linked.
		Resource source = link.source;
		Resource target = link.target;
		String project1 = (String) source.json.get("project");
		String project2 = (String) target.json.get("project");
		// Copies the project across the edge when only one end has it: a source with none and a
		// target in "P" both end up in "P".
		if (project1 == null && project2 != null) {
			source.json.put("project", project2);
		}
		if (project1 != null && project2 == null) {
			target.json.put("project", project1);
		}
		// When neither end has a project, the key is stored with a null value; normalizeResource
		// later replaces it with a derived one.
		if (project1 == null && project2 == null) {
			source.json.put("project", null);
			target.json.put("project", null);
		}
		return counter;
	}

	/**
	 * Each node's json gets an "index" key matching its position after the sort. Each link is
	 * written as its two end indexes with a constant value of 1, whatever its stored value.
	 */
	public void dump(StringWriter sw) {
		Resource.ResourceComparator resComparator = new Resource.ResourceComparator();

		sw.write("{\n");
		sw.write("\"nodes\":[\n");
		assertResources("Before sort");
		List<Resource> resList = new ArrayList<Resource>(resources.values());
		Collections.sort(resList, resComparator);
		int i = 0;
		for (Iterator<Resource> it = resList.iterator(); it.hasNext(); i++) {
			Resource res = it.next();
			JSONObject obj = res.json;
			obj.put("index", i);
			if (i != 0) {
				sw.write(",\n");
			}
			sw.write(obj.toJSONString());
		}
		sw.write("\n],\n");


		sw.write("\"links\":[\n");

		// Links refer to nodes by their index in the sorted list
		i = 0;
		for (Link link : links) {
			Resource source = link.source;
			Resource target = link.target;
			// The binary search depends on resList being sorted with this same comparator, and on
			// project and name together being unique, which holds because names are map keys.
			int index1 = Collections.binarySearch(resList, source,
					resComparator);
			int index2 = Collections.binarySearch(resList, target,
					resComparator);
			JSONObject obj = new JSONObject();
			obj.put("source", index1);
			obj.put("target", index2);
			obj.put("value", 1);
			if (i++ != 0) {
				// not first item
				sw.write(",\n");
			}
			sw.write(obj.toJSONString());
		}
		sw.write("\n]\n");
		sw.write("}\n");
	}

	/**
	 * Absent keys give null, while present values of any other type throw with the offending
	 * object in the message.
	 */
	private String getString(JSONObject obj, String key) {
		Object value = obj.get(key);
		if (value == null) {
			return null;
		}
		if (!(value instanceof String)) {
			throw new RuntimeException(
					"Attrbute " + key + " must be string in " + obj.toJSONString());
		}
		return (String) value;
	}

	private Resource createDeducedResource(String name) throws Exception {
		Resource res = new Resource();
		res.json.put("name", name);
		res.json.put("type", deduceType(name));
		res.json.put("project", deduceProject(name));
		String title = deduceTitleFromName(name);
		res.json.put("title", title);
		return res;
	}

	/**
	 * Example: "MyProject/Services/Orders.proxy" gives "Orders". A trailing slash or dot is not
	 * stripped, so "a/b/" stays whole.
	 */
	private String deduceTitleFromName(String name) {
		String title = name;
		int slashLoc = title.lastIndexOf('/');
		if (slashLoc >= 0 && slashLoc < title.length() - 1) {
			title = title.substring(slashLoc + 1);
		}
		// Strip the file extension, if any
		int dotLoc = title.lastIndexOf('.');
		if (dotLoc >= 0 && dotLoc < title.length() - 1) {
			title = title.substring(0, dotLoc);
		}
		return title;
	}

	/**
	 * Returns null when no known suffix matches; the caller stores that null as the type.
	 */
	private String deduceType(String name) {
		if (name.endsWith(".proxy")) {
			return "proxy";
		}
		if (name.endsWith(".biz")) {
			return "biz";
		}
		if (name.endsWith(".jms")) {
			return "jms";
		}
		if (name.endsWith(".flow")) {
			return "flow";
		}
		return null;
	}

	private String deduceProject(String name) {
		// Deduce the Parent from the Path
		// For example:
		// MyProject/Services/Proxies/Service => MyProject
		int slash1 = name.indexOf('/');
		if (slash1 >= 0) {
			return name.substring(0, slash1);
		}
		// Names without a slash give an empty project, which normalizeResource treats as missing.
		return "";
	}

	/**
	 * Returns the exception without throwing it; the message holds the file name, the reader's
	 * current line number and the object.
	 */
	private RuntimeException reportError(String fileName, LineNumberReader ldr,
			JSONObject obj, String error) {
		String message = "in file " + fileName + ":" + ldr.getLineNumber()
				+ ", " + error + ": " + obj.toJSONString();
		return new RuntimeException(message);
	}
}
