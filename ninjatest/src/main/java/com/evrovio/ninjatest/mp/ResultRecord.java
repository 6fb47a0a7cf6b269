/*
 * Holds one search result record as field-name to text pairs and writes it as a resultRecord XML
 * object. Fields live in a TreeMap, so they export in alphabetical order of name and a repeated
 * name keeps its last value. addProperty and addFieldContent write to the same map, and the record
 * has no child objects.
 */
package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.Exportable;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class ResultRecord extends Exportable {
	
	public final static String objectName = "resultRecord";

	protected Map<String, String> resultRecordFields = new TreeMap<String, String>();
	
	public void addFieldContent(String name, String content) {
		this.resultRecordFields.put(name, content);
	}
	
	public boolean hasField(String fieldName) {
		return resultRecordFields.containsKey(fieldName);
	}
	
	/**
	 * True only when the field exists and has non-whitespace content.
	 */
	public boolean hasFieldEmpty(String fieldName) {
		return (resultRecordFields.containsKey(fieldName) && 
				resultRecordFields.get(fieldName).trim().length() > 0);
	}
	
	public String getFieldContent(String fieldName) {
		return resultRecordFields.get(fieldName);
	}

	@Override
	public void addProperty(String name, String content) {
		this.resultRecordFields.put(name, content);
	}

	@Override
	public void addObject(Object object) {
		// No children
	}
	
	public void streamToXmlFile() {
		try {
			fieldBegin(objectName, ElementType.obj);
			for(String fieldName : resultRecordFields.keySet()) {
				xmlField(fieldName, resultRecordFields.get(fieldName));
			}
			fieldEnd(objectName);
		} catch (IOException ioe) {
			// On an IOException the trace is printed and the remaining fields and the closing
			// element are not written.
			ioe.printStackTrace();
		}
	}
}
