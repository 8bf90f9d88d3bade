/*
 * Fact that carries a type name and a mutable map of named values. getContentsMap returns the live
 * map, so callers fill it in place, and getContentsObject returns null for a missing key.
 */
package edu.melvatix.dasu.drools;

import java.util.HashMap;

/**
 * A named bag of values handed to Statistics for reporting.
 */
public class ReportableFact extends FactTemplate {
	private static final long serialVersionUID = 1L;

	public String factType;
	public HashMap<String, Object> contents = new HashMap<String, Object>();

	public ReportableFact(String factType) {
		this.factType = factType;
	}

	public String getFactType() {
		return factType;
	}

	public HashMap<String, Object> getContentsMap() {
		return contents;
	}

	public Object getContentsObject(String key) {
		return contents.get(key);
	}
}
