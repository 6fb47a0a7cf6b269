/*
 * Holds one target's configuration as a name-to-text field map read from a record XML element,
 * plus one TargetConfigInstance per realm in which that configuration occurs. Identity for equals,
 * hashCode, compareTo and getConfigId comes from the display name and a pipe-joined string of
 * "distinguishing" field values, so records that differ only in the listed non-distinguishing
 * fields count as the same target. Test outcomes are stored on the per-realm instances and summed
 * here into occurrence counts. Export writes the fields, then each instance, then the data-access
 * version; import rebuilds the same state through addProperty and addObject.
 */
package com.evrovio.ninjatest;

import com.evrovio.ninjatest.data.TargetDataAccess;
import com.evrovio.ninjatest.data.Torus2DataAccess;
import com.evrovio.ninjatest.utils.Utils;
import com.evrovio.ninjatest.utils.XmlUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TargetConfig extends Exportable implements Comparable<TargetConfig>, Serializable {
  private static final long serialVersionUID = -2293305048762559314L;
  public static final String objectName = "target";
  /**
   * Lazily filled cache of the distinguishing field values; an empty string means "not yet
   * computed", so getSerializedConfig rebuilds it on demand.
   */
  protected String serializedConfig  = "";
  /**
   * TreeMap keeps field names in ascending order, which fixes the order of values in
   * serializedConfig and in the XML export.
   */
  protected Map<String,String> targetRecordFields  = new TreeMap<String,String>();
  /**
   * Keyed by the realm string reported by each instance, so adding a second instance with the same
   * realm replaces the first.
   */
  protected Map<String,TargetConfigInstance> realmOccurrences = new TreeMap<String,TargetConfigInstance>();
  /**
   * Fields left out of the identity string, the distinguishing-field map and getConfigString.
   */
  protected static List<String> nonDistinguishingFields = Arrays.asList( new String[]
      { "displayName", "authentication", "id", "realm", "worldId", "categories", "ignored-categories", "identity", "creationDate", 
        "supported", "lastModified", "comment", "commitComment", "originalUri", "cfProxy", "literalTransform", "serviceProvider",
        "testingTerm"}
  );
  private String targetAuth = "";
  private String targetProxyIp = "";
  protected TargetDataAccess dao = null;
  
  public TargetConfig() {
  }
  
  /**
   * The order matters: the fields must be extracted and dao set before getRealm, which asks dao to
   * read the realm out of targetRecordFields.
   */
  public TargetConfig(Element targetRecord, TargetDataAccess dao) {
    extractTargetRecordFields(targetRecord);
    this.dao = dao;
    TargetConfigInstance instance = new TargetConfigInstance(this.getRealm());
    String auth = targetRecordFields.get("authentication");
    String recordUri = dao.getTargetRecordUri(this.getRealm(), targetRecordFields.get("id"));
    String testingTerm = targetRecordFields.get("testingTerm");
    instance.setTestingTerm(testingTerm);
    instance.setAuthentication(auth);
    instance.setRecordUri(recordUri);
    this.addRealmOccurrence(instance);
  }
 
  private String getRealm() {
    return dao.getRealm(targetRecordFields);
  }

  /**
   * Returns the instance for the lowest realm key; with no occurrences the iterator's next()
   * throws NoSuchElementException.
   */
  public TargetConfigInstance getFirstTargetInstance() {
    return realmOccurrences.get(realmOccurrences.keySet().iterator().next());
  }

  /**
   * Copies each element child of the "layer" element as name to trimmed text, skipping blank ones;
   * a repeated field name keeps the last value. The identity string is then rebuilt from the new
   * fields.
   */
  private void extractTargetRecordFields (Element targetRecord) {
    Element layer = XmlUtils.getOneElement(targetRecord, "layer");
    NodeList fields = layer.getChildNodes();
    for (int j = 0; j < fields.getLength(); j++) {
      if (fields.item(j).getNodeType() == Node.ELEMENT_NODE) {
        Element field = (Element)fields.item(j);
        if (field.getTextContent().trim().length() > 0 ) {
          targetRecordFields.put(field.getNodeName(), field.getTextContent().trim());
        }
      }
    }
    serializeConfig();
  }
  
  public void addRealmOccurrence(TargetConfigInstance occurrence) {
    realmOccurrences.put(occurrence.getRealm(), occurrence);
  }
  
  public Set<String> getRealmOccurrenceRealms() {
    return realmOccurrences.keySet();
  }

  public Collection<TargetConfigInstance> getTargetOccurrences() {
    return realmOccurrences.values();
  }

  
  /**
   * The realm is passed through dao.normalizeRealm before lookup, so callers may give it in a
   * non-normalized form; an unmatched realm yields null.
   */
  public TargetConfigInstance getTargetOccurrence(String realm) {
    return realmOccurrences.get(dao.normalizeRealm(realm));
  }
  
  /**
   * Appends "|" plus each distinguishing value in key order. For example udb="x", zurl="h/db",
   * displayName="D" gives "|x|h/db", because udb sorts before zurl and displayName is excluded.
   */
  private void serializeConfig() {
    StringBuffer serialized = new StringBuffer("");
    for (String name : targetRecordFields.keySet()) {
      if (! nonDistinguishingFields.contains(name)) serialized.append("|" + targetRecordFields.get(name));
    }
    this.serializedConfig=serialized.toString();
  }
  
  public Map<String, String> getDistinguishingFields() {
    Map <String,String> fields = new TreeMap<String,String>();
    for (String name : targetRecordFields.keySet()) {
      if (! nonDistinguishingFields.contains(name)) fields.put(name, targetRecordFields.get(name));
    }
    return fields;
  }
  
  public String getFieldValue(String fieldName) {
    return targetRecordFields.get(fieldName);
  }
  
  public String getZurl() {
    return targetRecordFields.get("zurl");
  }
  
  public String getUdb() {
    return targetRecordFields.get("udb");
  }
  
  public String getDisplayName() {
    return targetRecordFields.get("displayName");
  }
  
  public String getCfProxy() {
    return targetRecordFields.get("cfProxy");
  }

  /**
   * Only for records whose targetOrigin is "CP" (any case) and whose cfSubDB is non-empty. The
   * result is the zurl text after its last slash, e.g. "host:210/books" gives "books". A null
   * zurl, or one whose last slash is absent or at index 0, gives null.
   */
  public String getMultiDbBasePath() {
    String targetOrigin = this.getFieldValue("targetOrigin");
    if (targetOrigin == null || ! targetOrigin.equalsIgnoreCase("CP"))
      return null;
    String cfSubDb = this.getFieldValue("cfSubDB");
    if (cfSubDb == null || cfSubDb.length() <= 0)
      return null;
    return ( (this.getZurl() != null) && (this.getZurl().lastIndexOf("/") > 0) ) ? this.getZurl().substring(this.getZurl().lastIndexOf("/")+1) : null;
  }

  public boolean configOkay() {
    return ( (getZurl() != null) && (getZurl().length() > 0)
        && (getDisplayName() != null) && (getDisplayName().length() > 0) );
  }
  
  /**
   * If every field is non-distinguishing the string stays empty and is recomputed on each call.
   */
  public String getSerializedConfig() {
    if (serializedConfig.length() == 0) serializeConfig();
    return serializedConfig;
  }
  
  /**
   * The decimal form of a String hashCode, so it may be negative, and two different configurations
   * can share an id.
   */
  public String getConfigId() {
    return getSerializedConfig().hashCode() + "";
  }
  
  /**
   * A null display name is concatenated as the text "null", so two targets with no display name
   * and equal distinguishing values are equal.
   */
  public boolean equals(Object o) {
    if (! (o instanceof TargetConfig)) return false;
    return (this.getDisplayName()+this.getSerializedConfig()).equals(((TargetConfig)o).getDisplayName()+((TargetConfig)o).getSerializedConfig());
  }
  
  public int hashCode() {
    return (this.getDisplayName()+this.getSerializedConfig()).hashCode();
  }
  
  public int compareTo(TargetConfig target) {
    return (this.getDisplayName()+this.getSerializedConfig()).compareTo(target.getDisplayName()+target.getSerializedConfig());
  }
  
  public String toString() {
    return this.getDisplayName() + " (" + this.getZurl() + ")";
  }
  
  /**
   * Readable form: the display name followed by "|name::value" for each distinguishing field in
   * name order. cfAuth values go through Utils.maskPw, and newlines are removed from the other
   * values.
   */
  public String getConfigString() {
    StringBuffer serialized = new StringBuffer();
    serialized.append(getDisplayName());
    SortedSet<String> fieldNames = new TreeSet<String>(targetRecordFields.keySet());
    for (String name : fieldNames) {
        if (! nonDistinguishingFields.contains(name)) {
        	if (name.equals("cfAuth"))
	          serialized.append("|" + name + "::" + Utils.maskPw(targetRecordFields.get(name)));
        	else
	          serialized.append("|" + name + "::" + targetRecordFields.get(name).replace("\n", "") );
        }
    }
    return serialized.toString();
  }
  
  /**
   * wasTested, failed and passed each count occurrences, not results: one failing realm makes
   * failed() true even if other realms passed.
   */
  public boolean wasTested() {
    return getTestCount() > 0;
  }
  
  public boolean failed() {
    return getFailureCount() > 0;
  }
  
  public boolean passed() {
    return getPassCount() > 0;
  }
  
  /**
   * Records one query outcome on the realm's occurrence; the realm must match an existing
   * occurrence after normalization.
   */
  public void setTestResult(String realm, String query, String hits, String state, boolean passed, String diagnosticCode) {
    TargetConfigInstance occurrence = getTargetOccurrence(realm);
    TestResult results = new TestResult(query);
    // failed is always the inverse of passed on results built here.
    results.setFailed(! passed);
    results.setPassed(passed);
    results.setDiagnosticCode(diagnosticCode);
    results.setHits(hits);
    results.setClientState(state);
    occurrence.addTestResult(results);
  }
  
  public void setTestResult (String realm, TestResult result) {
    TargetConfigInstance occurrence = getTargetOccurrence(realm);
    occurrence.addTestResult(result);
  }

  public List<TestResult> getTestResults (String realm) {
    return getTargetOccurrence(realm).getTestResults();
  }
  
  public int getOccurrenceCount() {
    return getTargetOccurrences().size();
  }
  
  /**
   * Counts realms that have at least one result.
   */
  public int getTestCount() {
    int testCount = 0;
    for (TargetConfigInstance occurrence : getTargetOccurrences()) {
      if (occurrence.wasTested()) testCount++;
    }
    return testCount;
  }
  
  public int getFailureCount() {
    int failureCount = 0;
    for (TargetConfigInstance occurrence : getTargetOccurrences()) {
      if (occurrence.failed()) failureCount++;
    }
    return failureCount;
  }
  
  /**
   * An instance with no results reports passed(), so untested realms are included in this count.
   */
  public int getPassCount() {
    int passCount = 0;
    for (TargetConfigInstance occurrence : getTargetOccurrences()) {
      if (occurrence.passed()) passCount++;
    }
    return passCount;
  }
  
  /**
   * Tallies occurrences by the diagnostic code of their first result only; occurrences without
   * results are skipped. For example, three realms whose first codes are A, A and B give {A=2,
   * B=1}.
   */
  public Map<String,Integer> getDiagnosticsCount() {
    Map <String,Integer> diagnostics = new TreeMap<String,Integer>();
    Collection<TargetConfigInstance> occurrences = getTargetOccurrences();
    for (TargetConfigInstance occurrence: occurrences) {
      List<TestResult> results = occurrence.getTestResults();
      if (results != null && results.size() > 0) {
        String diag = results.get(0).getDiagnosticCode(); 
        Integer count = (diagnostics.containsKey(diag) ? diagnostics.get(diag) : new Integer(0));
        count++;
        diagnostics.put(results.get(0).getDiagnosticCode(), count);
      }
    }
    return diagnostics;
  }


  public String getTargetAuth() {
    return targetAuth;
  }


  public void setTargetAuth(String targetAuth) {
    this.targetAuth = targetAuth;
  }


  public String getTargetProxyIp() {
    return targetProxyIp;
  }


  public void setTargetProxyIp(String targetProxyIp) {
    this.targetProxyIp = targetProxyIp;
  }


  /**
   * Writes the fields first, then each instance as a nested object, then torusVersion; addProperty
   * relies on that name to restore dao when the file is read back.
   */
  @Override
  public void streamToXmlFile() {
    try {
      fieldBegin(objectName, ElementType.obj);
      for (Map.Entry<String, String> field : targetRecordFields.entrySet())
        xmlField(field.getKey(), field.getValue());
      for (TargetConfigInstance instance : realmOccurrences.values())
        instance.streamToXmlFile();
      xmlField("torusVersion", dao.getVersion());
      fieldEnd(objectName);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  @Override
  public void addObject(Object object) {
    if (object instanceof TargetConfigInstance)
      this.addRealmOccurrence( (TargetConfigInstance)object );
    else
      throw new UnsupportedOperationException("Cannot set a child object of type " + object.getClass() + " on Target.");    
  }


  @Override
  public void addProperty(String name, String content) {
    // The version value itself is not kept; its presence only sets dao to a new Torus2DataAccess
    // so that realm lookups work after import.
    if (name.equals("torusVersion"))
      dao = new Torus2DataAccess();
    else
      targetRecordFields.put(name, content);
  }
 

}
