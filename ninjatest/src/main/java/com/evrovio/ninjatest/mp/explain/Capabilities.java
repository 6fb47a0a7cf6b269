/*
 * Holds a target's explain capabilities as three lists (response fields, supported operators,
 * searchable indices), plus a separate list of unchecked response fields. Callers either receive
 * the lists through the constructor or rebuild them from XML through addObject, which routes each
 * child by its runtime type. The getters that filter supports scan the supports list on every call
 * and return a fresh list. streamToXmlFile writes the three main lists, in that order, inside one
 * capabilities element; the unchecked fields are not written.
 */
package com.evrovio.ninjatest.mp.explain;

import com.evrovio.ninjatest.Exportable;
import com.evrovio.ninjatest.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handy helper class to work with the info in the
 * {@code TargetExplain.getCapabilities}object.<br/>
 * As of now this class provides access to three types of information:
 * <ul>
 * <li>Response fields</li> the fields that will be returned
 * <li>Index fields</li> the indexes that can be searched
 * <li>Supported operators <li/> the operators that can be used on the indexes
 * </li> </ul>
 */
public class Capabilities extends Exportable {
	public static final String objectName = "capabilities";
	private List<ResponseField> responseFields = new ArrayList<ResponseField>();
	private List<Support> supports = new ArrayList<Support>();
	private List<Index> indices = new ArrayList<Index>();
	private List<ResponseField> uncheckedResponseFields = new ArrayList<ResponseField>();

	public Capabilities() {
	}

	/**
	 * Stores the given lists themselves rather than copies, so later addObject calls append to the
	 * caller's lists.
	 */
	public Capabilities(List<Index> indices,
			List<ResponseField> responseFields, List<Support> supports) {
		this.responseFields = responseFields;
		this.supports = supports;
		this.indices = indices;
	}

	/**
	 * The constructor has no parameter for these, so this must be called separately, as
	 * ExplainDataAccess does right after construction.
	 */
	public void setUncheckedResponseFields(
			List<ResponseField> uncheckedResponseFields) {
		this.uncheckedResponseFields = uncheckedResponseFields;
	}

	public List<ResponseField> getUncheckedResponseFields() {
		return this.uncheckedResponseFields;
	}

	public List<ResponseField> getResponseFields() {
		return responseFields;
	}

	public List<Support> getSupports() {
		return supports;
	}

	/**
	 * Matches the support type exactly and case-sensitively, so a type of "Boolean" would not be
	 * counted.
	 */
	public List<Support> getBooleans() {
		List<Support> booleans = new ArrayList<Support>();
		for (Support support : supports) {
			if (support.getType().equals("boolean")) {
				booleans.add(support);
			}
		}
		return booleans;
	}

	public List<Support> getSortFields() {
		List<Support> sortFields = new ArrayList<Support>();
		for (Support support : supports) {
			if (support.getType().equals("sort")) {
				sortFields.add(support);
			}
		}
		return sortFields;
	}

	public List<Support> getDateRangeLimiters() {
		List<Support> rangeLimits = new ArrayList<Support>();
		for (Support support : supports) {
			// The types "boolean", "sort" and "daterange" are the values read from the explain
			// record's supports type attribute.
			if (support.getType().equals("daterange")) {
				rangeLimits.add(support);
			}
		}
		return rangeLimits;
	}

	public List<Index> getIndices() {
		return indices;
	}

	/**
	 * Rebuilds the filtered list on each call, so it reflects supports added since the last call.
	 */
	public boolean supportsBooleans() {
		return getBooleans().size() > 0;
	}

	/**
	 * Children are written in a fixed order: response fields, then supports, then indices. An
	 * IOException is printed and swallowed, so the XML may be left with an unclosed element.
	 */
	public void streamToXmlFile() {
		try {
			fieldBegin(objectName, ElementType.obj);
			for (ResponseField field : this.responseFields) {
				field.streamToXmlFile();
			}
			for (Support support : this.supports) {
				support.streamToXmlFile();
			}
			for (Index index : this.indices) {
				index.streamToXmlFile();
			}

			fieldEnd(objectName);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Objects of any other type are silently ignored rather than rejected.
	 */
	public void addObject(Object object) {
		if (object instanceof ResponseField) {
			this.responseFields.add((ResponseField) object);
		} else if (object instanceof Support) {
			this.supports.add((Support) object);
		} else if (object instanceof Index) {
			this.indices.add((Index) object);
		}
	}

	/**
	 * Capabilities carries only child objects, so any plain property met while rebuilding from XML
	 * ends in this exception.
	 */
	public void addProperty(String name, String content) {
		throw new UnsupportedOperationException(
				"Capabilities has no plain properties that can be added ");
	}

	public String toString() {
		return " Response fields " + getResponseFields() + Utils.newline()
				+ " Supported indices " + getIndices() + Utils.newline()
				+ " Supported operators " + getSupports() + Utils.newline();
	}
}
