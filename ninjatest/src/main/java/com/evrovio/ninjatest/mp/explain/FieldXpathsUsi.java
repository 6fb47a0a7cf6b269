/*
 * Static lookup table from lowercase field names to XPath expressions, each rooted at the record's
 * recordData/mods element. get and has lowercase the name they are given, so "Author" finds the
 * "author" entry. The TreeMap keeps keys sorted, so getAll iterates them alphabetically. getAll
 * returns the live map, so any change a caller makes alters lookups everywhere.
 */
package com.evrovio.ninjatest.mp.explain;

import java.util.Map;
import java.util.TreeMap;

public class FieldXpathsUsi {
	private static Map<String, String> xpaths = new TreeMap<String, String>();
	static {
		// Every expression is relative to a record node and starts with this prefix.
		String context = "zs:recordData/md:mods/";
		xpaths.put("author", context
				+ "md:name[@type='personal' and md:role/md:roleTerm='author']/md:displayForm");
		xpaths.put("title", context + "md:titleInfo/md:title");
		xpaths.put("date", context + "md:originInfo/md:dateIssued");
		xpaths.put("subject", context + "md:subject/md:topic");
		xpaths.put("description", context + "md:abstract[@type='description']");
		xpaths.put("issn", context + "md:identifier[@type='issn']");
		xpaths.put("isbn", context + "md:identifier[@type='isbn']");
		xpaths.put("permalink", context + "md:identifier[@type='permalink']");
		xpaths.put("issue", context
				+ "md:relatedItem[@type='host']/md:part/md:detail[@type='issue']/md:number");
		xpaths.put("volume", context
				+ "md:relatedItem[@type='host']/md:part/md:detail[@type='volume']/md:number");		
		xpaths.put("citation", context + "id:citation");
		xpaths.put("journaltitle", context + "md:relatedItem[@type='host']/md:titleInfo/md:title");

		// Selects only an identifier that has no attributes, which separates it from the typed
		// isbn, issn and permalink identifiers.
		xpaths.put("id", context + "md:identifier[not(@*)]");
		xpaths.put("publisher", context + "md:originInfo/md:publisher");
		xpaths.put("doctype", context + "id:medium");
		xpaths.put("url", context + "md:location/md:url");
		xpaths.put("location", context
				+ "md:location/md:holdingSimple/md:copyInformation/md:subLocation");
		xpaths.put("callno", context
				+ "md:location/md:holdingSimple/md:copyInformation/md:shelfLocator");
		xpaths.put("extent", context + "md:physicalDescription/md:extent");
		xpaths.put("available", context
				+ "md:location/md:holdingSimple/md:copyInformation/id:circ/id:available");
		// Selects the whole holdingSimple element rather than one text leaf.
		xpaths.put("holding", context + "md:location/md:holdingSimple");
		xpaths.put("page", context
				+ "md:relatedItem[@type='host']/md:part/md:extent[@unit='pages']/md:start");
		xpaths.put("endpage", context
				+ "md:relatedItem[@type='host']/md:part/md:extent[@unit='pages']/md:end");
				
	};

	public static String get(String fieldName) {
		// Returns null for a name that has no entry.
		return xpaths.get(fieldName.toLowerCase());
	}

	public static boolean has(String fieldName) {
		return xpaths.containsKey(fieldName.toLowerCase());
	}
	
	public static Map<String, String> getAll() {
		return xpaths;
	}
	
	
}
