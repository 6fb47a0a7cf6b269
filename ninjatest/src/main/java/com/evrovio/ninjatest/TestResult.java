/*
 * Holds the outcome of running one query: hits as text, a record count, failed and passed flags, a
 * diagnostic code, client state and an exception message. TargetConfig and TargetConfigInstance
 * create and store these results, and streamToXmlFile and addProperty convert them to and from XML
 * fields. The query can be set only once after construction, which governs how import treats the
 * repeated query field.
 */
package com.evrovio.ninjatest;

import java.io.IOException;

import org.apache.log4j.Logger;

public class TestResult extends Exportable {
  public static final String objectName = "result";
  /**
   * An empty string means "no query yet"; setQuery checks it to allow a single assignment.
   */
  String query = "";
  protected String hits = null;
  protected int records = 0;
  protected boolean failed = false;
  protected boolean passed = false;
  protected String diagnosticCode = null;
  protected String clientState = null;
  private static Logger logger = Logger.getLogger(TestResult.class);
  protected String exceptionMessage = "";
  
  public TestResult() {
  }
  
  public TestResult(String query) {
    this.query=query;
  }
  
  public void setQuery(String query) {
    // Setting an empty query does not lock the field, since the guard only tests for a non-empty
    // value.
    if (this.query.length() > 0) throw new UnsupportedOperationException("Can only set the query of a TestResult once.");
    this.query=query;
  }

  public String getQuery() {
    return query;
  }

  public void setFailed(boolean isFailed) {
    failed = isFailed;
  }
  
  public void setPassed(boolean isPassed) {
    passed = isPassed;
  }
  
  public void setDiagnosticCode(String diagnostic) {
    diagnosticCode=diagnostic;
  }

  public String getDiagnosticCode() {
    return diagnosticCode;
  }

  public boolean failed() {
    return failed;
  }
  
  public boolean passed() {
    return passed;
  }

  /**
   * Long.parseLong throws NumberFormatException for null, so unset hits return -2. Any other text
   * that is not a number is logged and the exception is rethrown.
   */
  public Long getHitCount() {
    try {
      return Long.parseLong(hits);
    } catch (NumberFormatException nfe) {
      if (hits == null) return -2L;
        logger.error("Cannot parse [" + hits + "] as a number");
      throw nfe;
    }
  }
  
  public void setHits(String hits) {
    this.hits = hits;
  }
  
  public void setRecordCount(int count) {
    records = count;
  }
  
  public int getRecordCount() {
    return records;
  }
  
  public String getClientState() {
    return clientState;
  }
  
  public void setClientState(String clientState) {
    this.clientState = clientState;
  }
  
  public void setException(String message) {
    this.exceptionMessage = message;
  }
  
  public String getException() {
    return exceptionMessage;
  }
  
  public boolean hasException() {
    return exceptionMessage.length() > 0;
  }
  
  @Override
  public void streamToXmlFile() {
    try {
      fieldBegin(objectName, ElementType.obj);
      xmlField("query", getQuery());
      xmlField("diag", getDiagnosticCode());
      xmlField("fail", failed());
      xmlField("pass", passed());
      // hits are written as parsed by getHitCount, so null is exported as "-2", and non-numeric
      // hits throw NumberFormatException here, which the IOException handler does not catch.
      xmlField("hits", getHitCount() + "");
      xmlField("state", getClientState());
      xmlField("query", getQuery());
      xmlField("records", getRecordCount() + "");
      xmlField("exception", getException());
      fieldEnd(objectName);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    
  }

  @Override
  public void addProperty(String name, String content) {
    if (name.equals("query") && getQuery().length() > 0) {
      // Read once: streamToXmlFile writes the query twice, and setQuery allows one query only.
    } else if (name.equals("diag")) setDiagnosticCode(content);
    else if (name.equals("fail")) setFailed(content.equals(TRUE));
    else if (name.equals("pass")) setPassed(content.equals(TRUE));
    else if (name.equals("hits")) setHits(content);
    else if (name.equals("records")) setRecordCount(Integer.parseInt(content));
    else if (name.equals("state")) setClientState(content);
    else if (name.equals("query")) setQuery(content);
    else if (name.equals("exception")) setException(content);
  }

  @Override
  public void addObject(Object o) {
    throw new UnsupportedOperationException("Cannot add child objects to TestResult object."); 
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder("");
    str.append("Results for query '" + getQuery() + "': ");
    // A failed result shows its diagnostic code; otherwise it is labelled Passed or Issues,
    // followed by the record and hit counts, where hits may be the -2 value for unset hits.
    str.append( (failed ? "Failed (" + getDiagnosticCode() + ")" : ( passed ? "Passed " : " Issues " ) + " Records: " + getRecordCount() + ", hits: " + getHitCount() ) );
    str.append(newline);
    return str.toString();
  }
}
