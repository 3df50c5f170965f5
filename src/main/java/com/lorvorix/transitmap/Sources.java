/*
 * Walks a configuration tree for files ending in .proxy, .biz and .flow and turns them into
 * newline-separated JSON objects: one node object per file, followed by one link object per
 * reference that file makes. collectFiles first builds the parser and compiled XPath expressions
 * into instance fields, which the private helpers then share. File paths relative to the root,
 * joined with "/", serve both as node names and as link targets. References come from service
 * elements' ref attributes and, for proxies, optionally from path-like text inside embedded
 * XQuery.
 */
package com.lorvorix.transitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Sources {
	private DocumentBuilderFactory dbFactory;
	private DocumentBuilder db;
	private XPathFactory xpf;
	private XPath xpath;
	private XPathExpression uriExpr;
	private XPathExpression staticReferenceExpr;
	private XPathExpression staticFlowReferenceExpr;
	private XPathExpression xqueryExpr;

	/**
	 * Only subdirectories of rootDir are walked, so files lying directly in rootDir are never
	 * listed; e.g. a proxy "A/In.proxy" with a service ref="A/Out" type="ref:ProxyRef" yields
	 * {"name":"A/In.proxy",...} then {"source":"A/In.proxy","target":"A/Out.proxy","value":1}.
	 */
	public String collectFiles(String rootDir, boolean doNotSearchInXQ) throws Exception {
		dbFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness gives attributes a local name, which getNamedAttr compares; without
		// it getLocalName returns null and no ref or type attribute would ever match.
		dbFactory.setNamespaceAware(true);
		// Do not resolve external entities in the parsed configuration files
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setExpandEntityReferences(false);
		db = dbFactory.newDocumentBuilder();
		xpf = XPathFactory.newInstance();
		xpath = xpf.newXPath();
		// local-name() tests match elements whatever namespace prefix the file uses.
		uriExpr = xpath
				.compile("//*[local-name()='endpointConfig']" 
						+ "/*[local-name()='URI']" 
						+ "/*[local-name()='value']" 
						+ "/text()");
		staticReferenceExpr = xpath
				.compile("//*[local-name()='service']");
		// Unlike staticReferenceExpr, only service elements that carry a ref attribute are
		// selected.
		staticFlowReferenceExpr = xpath
				.compile("//*[local-name()='service'][@ref]");
		xqueryExpr = xpath
				.compile("//*[local-name()='xqueryText']/text()");
		List<String> names = new ArrayList<String>();
		File rootFile = new File(rootDir);
		File[] entries = rootFile.listFiles();
		for (File dir : entries) {
			if (!dir.getName().startsWith(".") && dir.isDirectory()) {
				collect(names, null, dir);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String file : names) {
			JSONObject jo = new JSONObject();
			jo.put("name", file);
			List<JSONObject> foundRefs = new ArrayList<>();
			if (file.endsWith(".proxy")) {
				Document xml = readXml(rootDir, file);
				String uri = readUri(xml);
				if (null != uri) {
					jo.put("uri", uri);
					// Only a URI starting with "/" also becomes the title, e.g. "/customer/v1";
					// any other URI is kept only under "uri".
					if (uri.startsWith("/")) {
						jo.put("title", uri);
					}
				}
				foundRefs.addAll(findStaticReferences(jo, xml));
				if (!doNotSearchInXQ) {
					foundRefs.addAll(findXQueryReferences(rootFile, jo, xml));
				}
			} else if (file.endsWith(".flow")) {
				Document xml = readXml(rootDir, file);
				foundRefs.addAll(findFlowStaticReferences(jo, xml));
			} else if (file.endsWith(".biz")) {
				Document xml = readXml(rootDir, file);
				String uri = readUri(xml);
				if (null != uri) {
					jo.put("uri", uri);
				}
			}
			// The node line always precedes the link lines it produced.
			sb.append(jo.toJSONString()).append("\n");
			for (JSONObject fr : foundRefs) {
				sb.append(fr.toJSONString()).append("\n");
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private Collection<? extends JSONObject> findXQueryReferences(File rootFile, JSONObject jo, Document xml) throws Exception {
		List<JSONObject> jsonObjects = new ArrayList<>();
		NodeList result = (NodeList) xqueryExpr.evaluate(xml, XPathConstants.NODESET);
		for (int n=0; n<result.getLength(); n++) {
			Node item = result.item(n);
			String val = item.getNodeValue();
			Pattern pattern = Pattern.compile("(\\w+[\\w\\s\\.\\_\\-]*\\/){1,}\\w+[\\w\\s\\.\\_\\-]*");
			Matcher matcher = pattern.matcher(val);
			int pos = 0;
			while (matcher.find(pos)) {
				int start = matcher.start();
				int end = matcher.end();
				String candidate = val.substring(start, end);
				File candidateProxy = new File(rootFile.getPath() + "/" + candidate + ".proxy");
				if (candidateProxy.exists()) {
					String name = candidate + ".proxy";
					JSONObject link = new JSONObject();
					link.put("source", jo.get("name"));
					link.put("target", name);
					link.put("value", 1);
					jsonObjects.add(link);
				}
				File candidateBiz = new File(rootFile.getPath() + "/" + candidate + ".biz");
				if (candidateBiz.exists()) {
					JSONObject link = new JSONObject();
					link.put("source", jo.get("name"));
					link.put("target", candidate + ".biz");
					link.put("value", 1);
					jsonObjects.add(link);
				}
				// Searching resumes at the end of the previous match, so matches never overlap;
				// every match has length above zero, so the loop always advances.
				pos = end;
			}
		}
		return jsonObjects;
	}

	@SuppressWarnings("unchecked")
	private List<JSONObject> findStaticReferences(JSONObject src, Document xml) throws Exception {
		List<JSONObject> links = new ArrayList<>();
		NodeList result = (NodeList) staticReferenceExpr.evaluate(xml, XPathConstants.NODESET);
		for (int n=0; n<result.getLength(); n++) {
			Node item = result.item(n);
			NamedNodeMap attrs = item.getAttributes();
			Node refn = getNamedAttr(attrs, "ref");
			if (null != refn) {
				String ref = refn.getNodeValue();
				Node typen = getNamedAttr(attrs, "type");
				if (null != typen) {
					String type = typen.getNodeValue();
					String target = ref 
							+ ("ref:ProxyRef".equals(type) ? ".proxy" : ".biz");
					JSONObject link = new JSONObject();
					link.put("source", src.get("name"));
					link.put("target", target);
					link.put("value", 1);
					links.add(link);
				}
			}
		}
		return links;
	}

	/**
	 * Returns the first attribute whose local name matches, ignoring any prefix, so "x:ref"
	 * matches "ref"; null when none does.
	 */
	private Node getNamedAttr(NamedNodeMap attrs, String name) {
		int l = attrs.getLength();
		for (int i=0; i<l; i++ ) {
			Node attr = attrs.item(i);
			if (name.equals(attr.getLocalName())) {
				return attr;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<JSONObject> findFlowStaticReferences(JSONObject src, Document xml) throws Exception {
		List<JSONObject> links = new ArrayList<>();
		NodeList result = (NodeList) staticFlowReferenceExpr.evaluate(xml, XPathConstants.NODESET);
		for (int n=0; n<result.getLength(); n++) {
			Node item = result.item(n);
			NamedNodeMap attrs = item.getAttributes();
			Node refn = getNamedAttr(attrs, "ref");
			if (null != refn) {
				String ref = refn.getNodeValue();
				Node typen = getNamedAttr(attrs, "isProxy");
				if (null != typen) {
					String type = typen.getNodeValue();
					String target = ref 
							+ ("true".equals(type) ? ".proxy" : ".biz");
					JSONObject link = new JSONObject();
					link.put("source", src.get("name"));
					link.put("target", target);
					link.put("value", 1);
					links.add(link);
				}
			}
		}
		return links;
	}

	private String readUri(Document xml) throws Exception {
		// Only the first endpoint URI value is returned when there are several; null when there
		// are none.
		NodeList result = (NodeList) uriExpr.evaluate(xml, XPathConstants.NODESET);
		if (result.getLength() > 0) {
			Node item = result.item(0);
			return item.getNodeValue();
		}
		return null;
	}

	private Document readXml(String rootDir, String file) throws Exception {
		File fXmlFile = new File(rootDir + "/" + file);
		return db.parse(fXmlFile);
	}

	/**
	 * Builds relative names by recursion: the root call passes parent null for directory "A", its
	 * children get parent "A", grandchildren "A/B"; entries starting with "." are skipped at every
	 * level and other extensions are dropped.
	 */
	private static void collect(List<String> names, String parent, File f) {
		if (f.getName().startsWith(".")) {
			return;
		}
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				collect(names, (null != parent ? parent + "/" : "") + f.getName(), child);
			}
		} else {
			String name = f.getName();
			if (name.endsWith(".proxy") || name.endsWith(".biz") || name.endsWith(".flow")) {
				if (null != parent) {
					name = parent + "/" + name;
				}
				names.add(name);
			}
		}
	}
}
