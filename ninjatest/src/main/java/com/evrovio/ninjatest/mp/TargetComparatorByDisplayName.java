/*
 * Orders target configs by display name, appending the serialized config to break ties between
 * equal names.
 */
package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.TargetConfig;

import java.util.Comparator;

public class TargetComparatorByDisplayName implements Comparator<TargetConfig> {
	public int compare(TargetConfig config1, TargetConfig config2) {
		return (config1.getFieldValue("displayName") + config1.getSerializedConfig()).compareTo(
				config2.getFieldValue("displayName") + config2.getSerializedConfig());
	}
}
