/*
 * Keeps a de-duplicated set of target configs keyed by config id, plus the realms they belong to,
 * and answers lookups by zurl, UDB and realm through three secondary indexes that map each key to
 * a sorted set of config ids. Realms are loaded first (loadRealm/loadRealms), then loadTargets
 * queries the data access object once per realm and feeds the results through addTarget, which
 * updates the main map and the indexes together. Realm lookups pass through dao.normalizeRealm, so
 * a data access object must be set, by the constructor or by setTorusVersion, before they are
 * used. The cache also round-trips to XML: streamToXmlFile writes settings, realms and targets,
 * and addProperty/addObject rebuild them on read.
 */
package com.evrovio.ninjatest;

import com.evrovio.ninjatest.data.CfRepoToroidDataAccess;
import com.evrovio.ninjatest.data.DataAccessException;
import com.evrovio.ninjatest.data.TargetDataAccess;
import com.evrovio.ninjatest.data.Torus2DataAccess;
import com.evrovio.ninjatest.mp.TargetComparatorByDisplayName;
import com.evrovio.ninjatest.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class TargetCache extends Exportable {
	private static Logger logger = Logger.getLogger(TargetCache.class);
	/**
	 * Primary store keyed by config id; every id in the three index maps below has an entry here,
	 * because addTarget stores a config before indexing it.
	 */
	private Map<String, TargetConfig> targetConfigs = new TreeMap<String, TargetConfig>();
	/**
	 * Secondary indexes: key to the set of config ids carrying it; TreeSet values keep the ids
	 * sorted, which decides which match the lookups below return.
	 */
	private Map<String, Set<String>> configHashesByZurl = new TreeMap<String, Set<String>>();
	private Map<String, Set<String>> configHashesByUdb = new TreeMap<String, Set<String>>();
	private Map<String, Set<String>> configHashesByRealm = new TreeMap<String, Set<String>>();
	private Map<String, Realm> realms = new TreeMap<String, Realm>();
	private String torusVersion = "0";
	private TargetDataAccess dao = null;
	private String runDate = "";
	private String targetSource = "";
	public static String SELECTOR_TARGET_URI = "target-uri";
	public static String SELECTOR_REALM = "realm";
	public static String SELECTOR_USER_ACCOUNT = "user-account";
	private String targetSelector = SELECTOR_REALM;
	private String realmUserUserName = "";
	private String realmUserPassword = "";
	private String testUrl = "";
	private String targetFilter = "";
	private String mainRealm = "";
	
	/**
	 * Leaves dao null until setTorusVersion picks one, for example when a read-back XML file
	 * supplies the torusVersion property.
	 */
	public TargetCache() {
	}
	
	/**
	 * The dao is assigned before setTorusVersion runs, so that call only records the version and
	 * never replaces this dao.
	 */
	public TargetCache(TargetDataAccess dao) {
		this.dao = dao;
		this.setTorusVersion(dao.getVersion());
	}
	
	public String getRunDate() {
		return runDate;
	}

	public void setDate(String date) {
		this.runDate = date;
	}

	public void setTargetSource(String url) {
		this.targetSource = url;
	}
	
	public String getTargetSource() {
		return targetSource;
	}

	public void setTargetSelector(String type) {
		this.targetSelector = type;
	}

	public String getTargetSelector() {
		return targetSelector;
	}
	
	public void setRealmUserUserName(String realmUserUserName) {
		this.realmUserUserName = realmUserUserName;
	}
	
	public String getRealmUserUserName() {
		return realmUserUserName;
	}
	
	public void setRealmUserPassword(String realmUserPassword) {
		this.realmUserPassword = realmUserPassword;
	}
	
	public String getRealmUserPassword() {
		return realmUserPassword;
	}
	
	public void setTestUrl(String url) {
		this.testUrl = url;
	}

	public String getTestUrl() {
		return testUrl;
	}
	
	public String getMainRealm() {
		return mainRealm;
	}

	public void setMainRealm(String mainRealm) {
		// Null becomes the empty string, so callers can compare or concatenate without a null
		// check.
		this.mainRealm = mainRealm == null ? "" : mainRealm;
	}

	public String getTargetFilter() {
		return targetFilter;
	}

	public void setTargetFilter(String targetFilter) {
		this.targetFilter = targetFilter == null ? "" : targetFilter;
	}

	/**
	 * Creates a data access object only when none exists: "2" and "cfrepo" select an
	 * implementation, and any other value leaves dao null, so later realm-normalizing lookups need
	 * one of those two values or the dao constructor.
	 */
	public void setTorusVersion(String versionNumber) {
		this.torusVersion = versionNumber;
		if (dao == null) {
			if (versionNumber.equals("2")) {
				dao = new Torus2DataAccess();
			}
			else if (versionNumber.equals("cfrepo")) {
				dao =  new CfRepoToroidDataAccess();
			}
		}
	}
	
	public String getTorusVersion() {
		return torusVersion;
	}

	public void addTargets(List<TargetConfig> targetList) {
		for (int i = 0; i < targetList.size(); i++) {
			addTarget(targetList.get(i));
		}
	}
	
	/**
	 * A config id seen before is not stored twice; the new target's first realm occurrence is
	 * merged into the stored config, and the new target is still indexed, so its zurl, UDB and
	 * realms point at the stored id.
	 */
	public void addTarget(TargetConfig target) {
		if (targetConfigs.containsKey(target.getConfigId())) {
			targetConfigs.get(target.getConfigId()).addRealmOccurrence(target.getFirstTargetInstance());
		}
		else {
			targetConfigs.put(target.getConfigId(), target);	
		}
		indexTarget(target);	
	}
	
	/**
	 * Only a dot after position zero triggers the strip: "a.b.c" is looked up as "b.c", while ".b"
	 * is looked up unchanged.
	 */
	public Realm getRealm(String realmId) {
		// Drop any prefix up to the first dot before looking up the realm
		if (realmId.indexOf('.') > 0) {
			realmId = realmId.substring(realmId.indexOf('.')+1);
		}
		return realms.get(realmId);
	}

	public void addRealm(Realm realm) {
		realms.put(realm.getIdentityId(), realm);
	}
	
	/**
	 * Counts tested and untested configs among those indexed for the normalized realm; a realm
	 * with no indexed configs gives notTested 0, so the method returns true.
	 */
	public boolean allConfigsTested(String realm) {
		realm = dao.normalizeRealm(realm);
		logger.info("Checking if all targets in realm " + realm + " were already tested");
		Set<String> hashes = configHashesByRealm.get(realm);
		int tested = 0, notTested = 0;
		if (hashes != null) {
			for (String hash : hashes) {
				TargetConfig config = targetConfigs.get(hash);
				if (config.wasTested()) {
					tested++;
				}
				else {
					notTested++;
				}
			}
		}
		else {
			logger.info("No targets found for realm '" + realm + "'");
		}
		logger.info(tested == 0 ? " None of the targets were tested before. Got " + notTested + " targets to test" : (tested + " targets were already tested ") + (notTested == 0 ? ". No targets to test." : ("but " + notTested + " were not ")));
		return notTested == 0;
	}
	
	
	/**
	 * Several matches are not random: zurlConfigIds is a TreeSet, so the match with the greatest
	 * config id is returned. The index keys are stored as given, so a zurl is normalized before
	 * lookup only when it is not indexed as given.
	 */
	public TargetConfig getTargetByZurlAndRealm (String zurl, String realm) {
		realm = dao.normalizeRealm(realm);
		zurl = configHashesByZurl.containsKey(zurl.trim()) ? zurl : normalizeZurl(zurl);
		Set<String> zurlConfigIds = configHashesByZurl.get(zurl.trim());
		Set<String> realmConfigIds = configHashesByRealm.get(realm.trim());
		int overlapCount = 0;
		TargetConfig selectedTarget = null;
		// Walks every zurl match and keeps the last one also in the realm, counting overlaps only
		// to choose the log message.
		if (zurlConfigIds != null && realmConfigIds != null) {
			for (String configId : zurlConfigIds) {
				if (realmConfigIds.contains(configId)) {
					overlapCount++;
					selectedTarget = targetConfigs.get(configId);
				}
			}
		}
		if (overlapCount == 0) {
			logger.warn("No target found with zurl " + zurl + " in realm " + realm);
		}
		else if (overlapCount > 1) {
			logger.warn(overlapCount + " target with zurl " + zurl + " found in realm " + realm + ". Returning a random pick.");
		}
		return selectedTarget;
	}
	
	/**
	 * The UDB key is used exactly as given, while the realm is normalized; the realm set is
	 * iterated in sorted order, so with several matches the one with the greatest config id is
	 * returned, and null when the realm is not indexed.
	 */
	public TargetConfig getTargetByUdbAndRealm (String udb, String realm) {
		Set<String> configHashesRealm = configHashesByRealm.get(dao.normalizeRealm(realm));
		Set<String> configHashesUdb = configHashesByUdb.get(udb);
		int overlapCount = 0;
		TargetConfig selectedTarget = null;
		if (configHashesRealm != null) {
			for (String configId : configHashesRealm) {
				if (configHashesUdb != null && configHashesUdb.contains(configId)) {
					overlapCount++;
					selectedTarget = targetConfigs.get(configId);			
				}
			}
			if (overlapCount == 0) {
				logger.warn("No target found with UDB " + udb + " in realm " + realm);
			}
			else if (overlapCount > 1) {
				logger.warn(overlapCount + " target with udb " + udb + " found in realm " + realm + ". Returning a random pick.");
			}
		}
		return selectedTarget;
	}
	
	/**
	 * Returns a new list on each call, sorted by display name, so callers may reorder it without
	 * touching the cache.
	 */
	public List<TargetConfig> getTargetConfigs() {
		List<TargetConfig> list = new ArrayList<TargetConfig>(targetConfigs.values());
		Collections.sort(list, new TargetComparatorByDisplayName());
		return list;
	}
	
	public int countTargetConfigsTested() {
		int count = 0;
		for (TargetConfig config : targetConfigs.values()) {
			count += config.wasTested() ? 1 : 0;
		}
		return count;
	}
	
	public int countTargetConfigsFailed() {
		int count = 0;
		for (TargetConfig config : targetConfigs.values()) {
			count += config.failed() ? 1 : 0;
		}
		return count;
	}

	/**
	 * Counts configs whose own occurrence for this realm failed, not configs that failed anywhere;
	 * the realm is passed to getTargetOccurrence as given, while getTargetConfigsByRealm
	 * normalizes it.
	 */
	public int countTargetConfigsFailed(String realm) {
		int count = 0;
		for (TargetConfig config : getTargetConfigsByRealm(realm)) {
			count += (config.getTargetOccurrence(realm) != null && config.getTargetOccurrence(realm).failed()) ? 1 : 0;
		}
		return count;
	}

	
	public int countTargetConfigs(String realm) {
		return getTargetConfigsByRealm(realm).size();
	}

	
	/**
	 * Never returns null: an unknown realm yields an empty list.
	 */
	public List<TargetConfig> getTargetConfigsByRealm(String realm) {
		String nRealm = dao.normalizeRealm(realm);
		Set<String> hashes = configHashesByRealm.get(nRealm);
		List<TargetConfig> targets = new ArrayList<TargetConfig>();
		if (hashes != null) {
			for (String hash : hashes) {
				targets.add(targetConfigs.get(hash));
			}
		}
		return targets;
	}
	
	public TargetConfig getTargetConfigById(String hash) {
		return targetConfigs.get(hash);
	}

	/**
	 * Exact key match, unlike getTargetByZurlAndRealm, which can normalize.
	 */
	public List<TargetConfig> getTargetConfigsByZurl(String zUrl) {
		Set<String> hashes = configHashesByZurl.get(zUrl);
		List<TargetConfig> configs = new ArrayList<TargetConfig>();
		if (hashes != null) {
			for (String hash : hashes) {
				configs.add(targetConfigs.get(hash));
			}
		}
		return configs;
	}
	
	/**
	 * Stops at the first tested config for the exact zurl key; an unindexed zurl gives false.
	 */
	public boolean zurlTested(String zurl) {
		Set<String> hashes = configHashesByZurl.get(zurl);
		boolean targetTested = false;
		if (hashes != null) {
			for (String hash : hashes) {
				if (targetConfigs.get(hash).wasTested()) {
					targetTested = true;
					break;
				}
			}
		}
		return targetTested;
	}
	
	/**
	 * A target is indexed under its zurl, under its UDB when present, and under each realm it
	 * occurs in, so one config can appear in several realm sets.
	 */
	private void indexTarget(TargetConfig target) {
		addToMappedSet(target, target.getZurl(), configHashesByZurl);
		if (target.getUdb() != null) {
			addToMappedSet(target, target.getUdb(), configHashesByUdb);
		}
		for (TargetConfigInstance instance : target.getTargetOccurrences()) {
			addToMappedSet(target, instance.getRealm(), configHashesByRealm);
		}
	}
	
	public int getZurlCount() {
		return configHashesByZurl.size();
	}
	
	public List<String> getZurls() {
		List<String> list = new ArrayList<String>(configHashesByZurl.keySet());
		Collections.sort(list);
		return list;
	}
	
	private void addToMappedSet(TargetConfig target, String key, Map<String, Set<String>> mappedSet) {
		// Null and empty keys are skipped, so a target without a zurl or realm is still stored by
		// id but can't be found through that index.
		if (key != null && key.length() > 0) {
			if (mappedSet.containsKey(key)) {
				mappedSet.get(key).add(target.getConfigId());
			}
			else {
				Set<String> targetSet = new TreeSet<String>();
				targetSet.add(target.getConfigId());
				mappedSet.put(key, targetSet);
			}
		}
	}
	
	private Map<String, Realm> getRealmMap() {
		return realms;
	}
	
	public List<Realm> getRealms() {
		List<Realm> realmList = new ArrayList<Realm>(getRealmMap().values());
		Collections.sort(realmList);
		return realmList;
	}
	
	public int countRealmsTested() {
		int realmsTested = 0;
		for (Realm realm : getRealmMap().values()) {
			realmsTested += realm.wasTested() ? 1 : 0;
		}
		return realmsTested;
	}
	
	public int countRealmsTestedIndirectly() {
		int count = 0;
		for (Realm realm : realms.values()) {
			count += realm.wasTestedIndirectly() ? 1 : 0;
		}
		return count;
	}
	
	// Strips the query part and a trailing slash
	public static String normalizeZurl(String zurl) {
		String normalizedZurl = zurl.contains("?") ? zurl.replaceAll("\\?.*", "") : zurl;
		normalizedZurl = normalizedZurl.endsWith("/") ? normalizedZurl.replaceAll("/$", "") : normalizedZurl;
		return normalizedZurl;
	}
	
	/**
	 * Needs the realm map filled first; with no realms loaded it adds nothing. Progress is logged
	 * every 25 realms, and a null pointer is logged and rethrown so the caller still sees it.
	 */
	public void loadTargets(TargetDataAccess dao) throws DataAccessException {
		try {
			logger.info("Loading target configs into realms, one torus request per realm");
			int realmCntr = 0;
			for (String realm : realms.keySet()) {
				List<TargetConfig> targets = dao.getSearchables(realm);
				addTargets(targets);
				realmCntr++;
				if ((realmCntr % 25) == 0) {
					logger.info(realmCntr + " realms loaded");
				}
			}
		}
		catch (NullPointerException npe) {
			logger.error("Null pointer when loading target configs: " + npe);
			logger.error(npe.getStackTrace());
			throw npe;
		}
	}
	
	public void loadTargets(TargetDataAccess dao, String realm, String... targetIDs) throws DataAccessException {
		List<TargetConfig> targets = dao.getSearchables(realm, targetIDs);
		addTargets(targets);
	}
	
	public String loadRealm(TargetDataAccess dao, String realm) throws DataAccessException {
		// Replaces the whole realm map with the result, dropping any realms loaded before, and
		// returns the argument unchanged.
		realms = dao.getRealm(realm);
		return realm;
	}
	
	public String loadRealm(TargetDataAccess dao, String realmUserUserName, String realmUserPassword) throws DataAccessException {
		realms = dao.getRealm(realmUserUserName, realmUserPassword);
		setRealmUserUserName(realmUserUserName);
		setRealmUserPassword(realmUserPassword);
		// Returns the only realm id when the credentials yield exactly one realm; zero, several or
		// a null map give null.
		return realms != null && realms.size() == 1 ? realms.keySet().iterator().next() : null;
	}
		
	public void loadRealms(TargetDataAccess dao) throws DataAccessException {
		logger.info("Fetching realms with user accounts");
		realms = dao.getRealms(true);
		logger.info("Found " + realms.size() + " realms with user accounts");
	}
	
	/**
	 * Only the "xml" format writes anything; other values return without output. Any error is
	 * printed to standard error and swallowed, and the writer is closed in the finally block
	 * whether or not streaming succeeded.
	 */
	public void exportToFile(String outputDirs, String exportFile, String format) {
		BufferedWriter out = null;
		if (format.equalsIgnoreCase("xml")) {
			try {
				new File(outputDirs).mkdirs();
				OutputStreamWriter fstream = new OutputStreamWriter(new FileOutputStream(Utils.endPath(outputDirs) + exportFile), "UTF-8");
				out = new BufferedWriter(fstream);
				// The writer is set on Exportable before writing the declaration and streaming,
				// because the field-writing calls use that shared writer.
				Exportable.setWriter(out);
				Exportable.writeDeclaration();
				streamToXmlFile();
		  	}
		  	catch (Exception e) {
		      System.err.println("Error: " + e.getMessage());
		  	}
			finally {
				if (out != null) {
					try {
						out.close();
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void streamToXmlFile() {
		try {
			fieldBegin("targetTest", ElementType.container);
			xmlField("date", getRunDate(), ElementType.info);
			xmlField("targetSource", getTargetSource(), ElementType.info);
			xmlField("testUrl", getTestUrl(), ElementType.info);
			xmlField("torusVersion", torusVersion, ElementType.info);
			xmlField("targetSelector", getTargetSelector(), ElementType.info);
			xmlField("realmUserUserName", getRealmUserUserName(), ElementType.info);
			xmlField("realmUserPassword", getRealmUserPassword(), ElementType.info);
			fieldBegin("realms", ElementType.container);
			for (Realm realm : getRealms()) {
				realm.streamToXmlFile();
			}
			fieldEnd("realms");
			fieldBegin("targets", ElementType.container);
			for (TargetConfig config : getTargetConfigs()) {
				config.streamToXmlFile();
			}			
			fieldEnd("targets");
			fieldEnd("targetTest");
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void addObject(Object object) {
		if (object instanceof Realm) {
			addRealm((Realm)object);
		}
		else if (object instanceof TargetConfig) {
			addTarget((TargetConfig)object);
		}
		else {
			throw new UnsupportedOperationException("Cannot add an object of type " + object.getClass() + " to ObjectCache.");
		}
		
	}

	@Override
	public void addProperty(String name, String content) {
		if (name.equals("date")) {
			setDate(content);
		}
		else if (name.equals("targetSource")) {
			setTargetSource(content);
		}
		else if (name.equals("testUrl")) {
			setTestUrl(content);
		}
		else if (name.equals("torusVersion")) {
			// Goes through setTorusVersion so reading this property can also create the data
			// access object.
			setTorusVersion(content);
		}
		else if (name.equals("targetSelector")) {
			setTargetSelector(content);
		}
		else if (name.equals("realmUserUserName")) {
			setRealmUserUserName(content);
		}
		else if (name.equals("realmUserPassword")) {
			setRealmUserPassword(content);
		}
		else {
			System.out.println("Not handling property " + name);
		}
	}
	
}
