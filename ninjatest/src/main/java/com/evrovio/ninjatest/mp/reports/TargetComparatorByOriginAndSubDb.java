/*
 * Orders target configs by a text key of origin, lowercased multi-db base path and display name,
 * compared as plain case-sensitive strings.
 */
package com.evrovio.ninjatest.mp.reports;

import com.evrovio.ninjatest.TargetConfig;

import java.util.Comparator;

public class TargetComparatorByOriginAndSubDb implements
		Comparator<TargetConfig> {

	@Override
	public int compare(TargetConfig config1, TargetConfig config2) {
		// A null base path adds "_" with no trailing space, so origin "A" and name "x" give "A
		// _x", while path "Db" gives "A db x".
		String sortKey1 = config1.getFieldValue("targetOrigin")
				+ " "
				+ (config1.getMultiDbBasePath() == null ? "_" : config1
						.getMultiDbBasePath().toLowerCase() + " ")
				+ config1.getDisplayName();
		String sortKey2 = config2.getFieldValue("targetOrigin")
				+ " "
				+ (config2.getMultiDbBasePath() == null ? "_" : config2
						.getMultiDbBasePath().toLowerCase() + " ")
				+ config2.getDisplayName();
		return sortKey1.compareTo(sortKey2);
	}

}
