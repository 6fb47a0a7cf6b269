/*
 * Gives a view of a TargetCache limited to one realm, optionally narrowed by a base filter that
 * every query applies except targetConfigsIgnoreBaseFilter and excludedTargets. A config is kept
 * only when the base filter and every extra filter accept it for this realm. The list helpers
 * combine results using List.contains, so matching relies on TargetConfig equality.
 */
package com.evrovio.ninjatest;

import com.evrovio.ninjatest.mp.filters.Filters;
import com.evrovio.ninjatest.mp.filters.TargetFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TargetCacheQueries {
	String realm = "";
	TargetCache repo = null;
	TargetFilter baseFilter = null;
	
	public TargetCacheQueries(TargetCache repo, String primaryRealm, TargetFilter baseFilter) {
		this.repo = repo;
		this.realm = primaryRealm;
		this.baseFilter = baseFilter;
	}

	public TargetCacheQueries(TargetCache repo, String primaryRealm) {
		this.repo = repo;
		this.realm = primaryRealm;
	}

	public List<TargetConfig> targetConfigsIgnoreBaseFilter() {
		return repo.getTargetConfigsByRealm(realm);
	}

	
	public List<TargetConfig> targetConfigs() {
		return targetConfigs(Filters.EmptyFilter);
	}
	
	/**
	 * Every filter is evaluated even after one rejects the config; the result is the logical AND
	 * of all filters, and an empty filter array leaves only the base filter.
	 */
	public  List<TargetConfig> targetConfigs(TargetFilter... filters) {
		List<TargetConfig> configs = repo.getTargetConfigsByRealm(realm);
		List<TargetConfig> filtered = new ArrayList<TargetConfig>();
		if (configs != null) {
			for (TargetConfig config : configs) {
				boolean filterMet = true;
				if (baseFilter != null && !baseFilter.metBy(config, realm, repo)) {
					filterMet = false;
				}
				for (TargetFilter filter : filters) {
					if (! filter.metBy(config, realm, repo)) {
						filterMet = false;
					}
				}
				if (filterMet) {
					filtered.add(config);
				}
			}
		}
		return filtered;
	}
	
	/**
	 * Sorts the base-filtered result with the extra EmptyFilter applied; the list is freshly
	 * built, so sorting it doesn't touch the cache.
	 */
	public List<TargetConfig> targetConfigs(Comparator<TargetConfig> comp) {
		List<TargetConfig> sorted = targetConfigs();
		Collections.sort(sorted, comp);
		return sorted;
	}
	
	public List<TargetConfig> listsIntersect(List<TargetConfig> configsA, List<TargetConfig> configsB) {
		List<TargetConfig> intersect = new ArrayList<TargetConfig>();
		for (TargetConfig config : configsA) {
			if (configsB.contains(config)) {
				intersect.add(config);
			}
		}
		return intersect;
	}
	
	public List<TargetConfig> listsMinus(List<TargetConfig> configsA, List<TargetConfig> configsB) {
		List<TargetConfig> minus = new ArrayList<TargetConfig>();
		for (TargetConfig config : configsA) {
			if (! configsB.contains(config)) {
				minus.add(config);
			}
		}
		return minus;
	}
	
	/**
	 * Items only in A come first in A's order, then all of B, so items in both appear once, at B's
	 * position.
	 */
	public List<TargetConfig> listsUnion(List<TargetConfig> configsA, List<TargetConfig> configsB) {
		List<TargetConfig> union = new ArrayList<TargetConfig>();
		for (TargetConfig config : configsA) {
			if (! configsB.contains(config)) {
				union.add(config);
			}
		}
		union.addAll(configsB);
		return union;
	}
	
	/**
	 * Returns configs the base filter rejects; with no base filter the list is always empty.
	 */
	public List<TargetConfig> excludedTargets() {
		List<TargetConfig> excluded = new ArrayList<TargetConfig>();
		if (baseFilter != null) {
			List<TargetConfig> configs = repo.getTargetConfigsByRealm(realm);
			if (configs != null) {
				for (TargetConfig config : configs) {
					if (!baseFilter.metBy(config, realm, repo)) {
						excluded.add(config);
					}
				}
			}
		}
		return excluded;
	}
	
	public String getRunDate() {
		return repo.getRunDate();
	}
}
