/*
 * Graph node whose attributes all live in one JSON object. The nested comparator orders nodes by
 * project, then by name, the order the model sorts and binary-searches by.
 */
package com.lorvorix.transitmap.model;

import java.util.Comparator;

import org.json.simple.JSONObject;

public class Resource {
	public JSONObject json = new JSONObject();


	public static final class ResourceComparator implements
			Comparator<Resource> {
		@Override
		public int compare(Resource o1, Resource o2) {
			// A missing project or name makes compareTo throw; both objects are printed to stderr
			// and the error is rethrown unchecked.
			try {
				String res1Prj = (String) o1.json.get("project");
				String res2Prj = (String) o2.json.get("project");
				int cmp = res1Prj.compareTo(res2Prj);
				if (cmp != 0) {
					return cmp;
				}
				String res1Name = (String) o1.json.get("name");
				String res2Name = (String) o2.json.get("name");
				return res1Name.compareTo(res2Name);
			} catch (Exception ex) {
				ex.printStackTrace();
				System.err.println(o1.json.toJSONString());
				System.err.println(o2.json.toJSONString());
				throw new RuntimeException(ex);
			}
		}
	}
}
