/*
 * Holds one realm's occurrence of a target: its realm, record URI, authentication text, testing
 * term and the list of TestResults gathered for it. TargetConfig creates and adds these instances
 * and adds results to them. Pass/fail state is derived from the stored results on each call. The
 * same fields are written to, and read back from, the XML export through streamToXmlFile,
 * addProperty and addObject.
 */
package com.evrovio.ninjatest;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class TargetConfigInstance extends Exportable {
  public static final String objectName = "inst";
  String realm = "";
  String recordUri = "";
  String authentication = "";
  String testingTerm = "";
  Vector<TestResult> testResults  = new Vector<TestResult> ();
  boolean tested = false;
  boolean failed = false;
  boolean passed = false;
  String diagnostic = "not diagnosed";
  String hits = "";
  String state = "";
  
  public TargetConfigInstance () {
  }
  
  public TargetConfigInstance(String realm) {
    this.realm = realm;
  }
  
  public void addTestResult(TestResult result) {
    testResults.add(result);
  }
  
  public List<TestResult> getTestResults() {
    return testResults;
  }

  /**
   * Gives a placeholder result whose query is "__not_tested__" when there are none, so callers
   * always get an object; the placeholder is not added to the list.
   */
  public TestResult getOneResult() {
    if (testResults.size() > 0) 
      return testResults.get(0);
    else
      return new TestResult("__not_tested__");
  }
  
  public boolean wasTested() {
    return testResults.size() > 0;
  }
  
  /**
   * True as soon as any result is marked failed.
   */
  public boolean failed() {
    for (TestResult result : testResults) {
      if (result.failed()) return true;
    }
    return false;
  }
  
  /**
   * True when no result is marked failed, including when the list is empty, so an untested
   * instance counts as passed.
   */
  public boolean passed() {
    for (TestResult result : testResults) {
      if (result.failed()) return false;
    }
    return true;
  }

  public String getRealm() {
    return realm;
  }
  
  public String getRecordUri() {
    return recordUri;
  }
  
  public String getAuthentication() {
    return authentication;
  }
  
  public boolean hasAuthentication() {
    return (authentication != null && authentication.length() > 0);
  }
  
  public String getTestingTerm() {
    return testingTerm;
  }
  
  @Override
  public void streamToXmlFile() {
    try {
      fieldBegin(objectName, ElementType.obj);
      xmlField("realm", getRealm());
      xmlField("recordUri", getRecordUri());
      xmlField("auth", getAuthentication());
      xmlField("testingTerm", getTestingTerm());
      // Results whose query is the "__not_tested__" placeholder are not exported.
      for (TestResult result : testResults) {
        if (! result.getQuery().equals("__not_tested__"))
          result.streamToXmlFile();
      }
      fieldEnd(objectName);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * These names match those written by streamToXmlFile; any other property name is ignored.
   */
  @Override
  public void addProperty(String name, String content) {
    if (name.equals("realm")) setRealm(content);
    else if (name.equals("auth")) setAuthentication(content);
    else if (name.equals("recordUri")) recordUri = content;
    else if (name.equals("testingTerm")) testingTerm = content;
  }

  @Override
  public void addObject(Object object) {
    if (object instanceof TestResult)
      addTestResult((TestResult)object);
    else
      throw new UnsupportedOperationException("Cannot add an object of type " + object.getClass() + " to ObjectCache.");
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }

  public void setAuthentication(String authentication) {
    this.authentication = authentication;
  }

  public void setRecordUri(String recordUri) {
    this.recordUri = recordUri;
  }

  public void setTestingTerm(String testingTerm) {
    this.testingTerm = testingTerm;
  }
}
