/*
 * Directed edge between two resources, carrying its raw JSON and weight.
 */
package com.lorvorix.transitmap.model;

import org.json.simple.JSONObject;

public class Link {
	public JSONObject json = new JSONObject();
	public Resource source;
	public Resource target;
	public float value;
}
