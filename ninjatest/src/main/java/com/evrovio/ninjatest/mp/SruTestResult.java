/*
 * Holds the outcome of one SRU search: the request that produced it, the parsed result records,
 * any SRU diagnostics and the target's explain data. Field statistics (counts, frequencies, sample
 * content, a second search word) are computed from the stored records. Supported fields come from
 * the explain, which a sub-result borrows from its set's major result for the same attempt, so
 * setResultSet must be called before getExplain on a non-major result. The result writes itself
 * through streamToXmlFile and is rebuilt through addProperty and addObject. sameResultStatus
 * compares two results by pass/fail, diagnostic code, zero versus non-zero hits and field
 * presence.
 */
package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.Exportable;
import com.evrovio.ninjatest.SruDiagnostics;
import com.evrovio.ninjatest.TestResult;
import com.evrovio.ninjatest.mp.explain.DefaultIndex;
import com.evrovio.ninjatest.mp.explain.FieldXpathsUsi;
import com.evrovio.ninjatest.mp.explain.ResponseField;
import com.evrovio.ninjatest.mp.explain.TargetExplain;
import com.evrovio.ninjatest.utils.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SruTestResult extends TestResult {
	private SearchRequest request = null;
	private TargetExplain explain = null;
	private List<ResultRecord> resultRecords = new ArrayList<ResultRecord>();
	private SruDiagnostics sruDiagnostics = null;
	public static final String objectName = "sruResult";
	/**
	 * Set by SruTestResultSet's constructor; only getExplain reads it.
	 */
	private SruTestResultSet resultSet = null;

	public SruTestResult() {
		super();
	}

	public SruTestResult(SearchRequest request) {
		super(request.getQuery());
		this.request = request;
	}

	public SearchRequest getSearchRequest() {
		return request;
	}

	public void setExplain(TargetExplain explain) {
		this.explain = explain;
	}

	/**
	 * Returns this result's own explain if set. Otherwise a non-major result falls back to the
	 * major result its set picks for the same attempt number, and a major result without its own
	 * explain gets null.
	 */
	public TargetExplain getExplain() {
		if (explain != null)
			return explain;
		if (!isMajor() ) {
			if (resultSet.getMajorResult(request.getAttemptNumber()) != null)
				return resultSet.getMajorResult(request.getAttemptNumber()).getExplain();
			return null;
		}
		return null;
	}

	public void setResultSet(SruTestResultSet set) {
		this.resultSet = set;
	}

	/**
	 * Returns an empty list rather than null when no explain is reachable, so callers can iterate
	 * without checks.
	 */
	public List<ResponseField> getSupportedFields() {
		if (getExplain() != null) {
			return getExplain().getResponseFields();
		}
		return new ArrayList<ResponseField>();
	}

	public List<ResponseField> getUncheckedResponseFields() {

		if (getExplain() != null) {
			return getExplain().getCapabilities().getUncheckedResponseFields() ;
		}
		return new ArrayList<ResponseField>();
	}

	/**
	 * Only major results select fields; a sub-result always gets an empty list, even if a borrowed
	 * explain has fields of that importance.
	 */
	public List<ResponseField> getSupportedFields(int importance) {
		List<ResponseField> selectedFields = new ArrayList<ResponseField>();
		if (isMajor()) {
			for (ResponseField field : getSupportedFields()) {
				if (field.getImportance() == importance)
					selectedFields.add(field);
			}
		}
		return selectedFields;
	}

	/**
	 * Share of records containing the field: 3 of 10 records gives 0.3. With a record count of
	 * zero this is 0.0/0, which is NaN, and NaN compares false against any threshold.
	 */
	public double getFieldFrequency(String fieldName) {
		double fieldPresentCount = getFieldCount(fieldName);
		return fieldPresentCount / getRecordCount();
	}

	public int getFieldCount(String fieldName) {
		int fieldCount = 0;
		for (ResultRecord record : resultRecords) {
			if (record.hasField(fieldName))
				fieldCount++;
		}
		return fieldCount;
	}

	public void addRecord(ResultRecord record) {
		resultRecords.add(record);
	}

	public int getRecordCount() {
		// Takes the larger of the inherited records value and the number of stored records, so
		// fewer stored records never lower a count that was set elsewhere.
		return Math.max(records, resultRecords.size());
	}

	/**
	 * Collects distinct non-empty values in record order as a short sample. For example, values of
	 * 200 and 150 characters bring the running length to 350 after the second, so the loop ends
	 * with two entries.
	 */
	public List<String> getContent(String fieldName) {
		Set<String> content = new LinkedHashSet<String>(); //LinkedHashSet gets rid of duplicates
		int contentStored = 0;
		for (ResultRecord record : resultRecords) {
			String fieldContent = record.getFieldContent(fieldName.toLowerCase());
			if (fieldContent != null && fieldContent.length() > 0) {
				if (content.add(fieldContent))
					contentStored += fieldContent.length();
				// Duplicates add nothing to contentStored, but the limit is still checked after
				// each non-empty value.
				if (contentStored > 300)
					break;
			}
		}
		return new ArrayList<String>(content);
	}

	public String getSortByFieldName() {
		String sortByIndex = this.request.getSorting();
		if (sortByIndex != null && this.getExplain() != null && this.getExplain().getIndex(sortByIndex) != null)  //TODO: consider verifying that the index is marked as sortable
			return this.getExplain().getIndex(sortByIndex).getCorrespondingFieldName();
		else return null;
	}

	/**
	 * Returns the first token, scanning records in order and splitting on comma, period and space,
	 * that is longer than two characters, does not match the excluded-character pattern, is not a
	 * stop word or thanThis, and does not start with thanThis. Tokens are lowercased but thanThis
	 * is compared as given; the sentinel text is returned when nothing qualifies.
	 */
	public String getAnotherWord(String thanThis, String fromFieldName) {
		String anotherWord = "no words found";
		List<String> stopWords = new ArrayList<String>();
		stopWords.add(thanThis);
		stopWords.addAll(DefaultIndex.stopWords);			
		for (ResultRecord record : resultRecords) {
			String fieldContent = record.getFieldContent(fromFieldName.toLowerCase());
			if (fieldContent != null && fieldContent.length() > 0) {
				StringTokenizer tokenizer = new StringTokenizer(fieldContent, ",. ");
				while (tokenizer.hasMoreTokens()) {
					String word = tokenizer.nextToken().toLowerCase();
					if (!word.matches(DefaultIndex.excludedCharacters) 
							&& word.length() > 2
							&& !stopWords.contains(word) 
							&& !word.startsWith(thanThis)) {
						anotherWord = word;
						// This only leaves the token loop; the check below ends the record loop.
						break;
					}
				}
			}
			if (!anotherWord.equals("no words found"))
				break;
		}
		return anotherWord.toLowerCase();
	}

	public List<String> getAllContent(String fieldName) {
		List<String> contents = new ArrayList<String>();
		for (ResultRecord record : resultRecords) {
			String fieldContent = record.getFieldContent(fieldName.toLowerCase());
			if (fieldContent != null && fieldContent.length() > 0) {
				contents.add(fieldContent);
			}
		}
		return contents;
	}	

	public boolean hasDates() {
		return getAllContent("date").size() > 0;
	}

	/**
	 * Also copies the code into the inherited diagnosticCode, which failure output and
	 * sameResultStatus read.
	 */
	public void setDiagnostic(SruDiagnostics diagnostics) {
		this.sruDiagnostics = diagnostics;
		this.diagnosticCode = diagnostics.getCode();
	}

	public SruDiagnostics getSruDiagnostics() {
		return sruDiagnostics;
	}

	/**
	 * True when XmlUtils finds a zs:diagnostics node under the root. An XPath error is swallowed
	 * and counts as absent.
	 */
	public static boolean isDiagnosticsResponse(Document sruResponse) {
		Element diagnosticsElement = null;
		try {
			Element root = sruResponse.getDocumentElement();
			diagnosticsElement = (Element) XmlUtils.getNode(root, "zs:diagnostics");
		} catch (XPathExpressionException e) {}
		return diagnosticsElement != null;
	}

	/**
	 * Same pattern as above: the presence of zs:numberOfRecords marks a search-result response.
	 */
	public static boolean isSearchResultResponse(Document sruResponse) {
		Element recordCountElement = null;
		try {
			Element root = sruResponse.getDocumentElement();
			recordCountElement = (Element) XmlUtils.getNode(root, "zs:numberOfRecords");
		} catch (XPathExpressionException e) {}
		return recordCountElement != null;
	}

	/**
	 * A result without a request, such as one built empty for loading from XML, counts as major
	 * and reports attempt "1".
	 */
	public boolean isMajor() {
		if (request == null)
			return true;
		return request.isMajor();
	}

	public String getAttemptNumber() {
		if (request == null)
			return "1";
		return request.getAttemptNumber() + "";
	}

	/**
	 * Counts fields from this result's own explain, not a borrowed one, whose importance is at
	 * least the given level and whose frequency is below the minimum. With fields A (importance 2,
	 * frequency 0.1) and B (importance 1, frequency 0), importance 2 and minimum 0.5, only A
	 * counts and the result is 1. Without its own explain the result is -1.
	 */
	public int countAdvertisedFieldsMissing(int importance, double minimumFrequency) {
		int missingFields = 0;
		if (this.explain != null) {
			for (ResponseField field :  this.explain.getResponseFields()) {
				if (getFieldFrequency(field.getName()) < minimumFrequency  &&  field.getImportance() >= importance ) {
					missingFields ++;
				}
			}
		} else {
			missingFields = -1;
		}
		return missingFields;
	}

	public int getQueryTermConfidence() {
		return getSearchRequest().getQueryTermConfidence();
	}

	public int getSignificance() {
		return getSearchRequest().getSignificance();
	}

	/**
	 * The field table appears only when the query did not fail and had hits. It lists each known
	 * field that is absent from the supported fields, with sample content.
	 */
	public String toString() {
		StringBuilder str = new StringBuilder("");
		str.append("Results for query \'" + getQuery() + "\': " );
		str.append((failed ? "Failed (" + getDiagnosticCode() + ")"  :  (passed ? "Passed " : " Issues ") + 
				" Records: " + getRecordCount() + ", hits: " + getHitCount()));
		str.append(newline);
		if (!failed && getHitCount() > 0) {
			str.append("Checking advertised fields:" + newline);
			str.append(" " + fixedLengthLeftAligned("Field", 12));
			str.append(fixedLengthLeftAligned("Example", 9));
			str.append(newline);
			for (String field : FieldXpathsUsi.getAll().keySet()) {
				if (!getSupportedFields().contains(new ResponseField(field))) {
					str.append(" "   + fixedLengthLeftAligned(field, 12));
					str.append(getContent(field)) ;
					str.append(newline);
				}
			}
		}
		return str.toString();
	}

	protected String fixedLengthRightAligned(String str, int length) {
		return String.format("%" + length + "s", str);
	}

	protected String fixedLengthLeftAligned(String str, int length) {
		return String.format("%-" + length + "s", str);
	}

	/**
	 * Checks in order: pass against fail, diagnostic codes when both failed, zero against non-zero
	 * hits. For two major results it then checks for the same supported fields and for each field
	 * being present in both or neither; the counts themselves may differ.
	 */
	public boolean sameResultStatus(SruTestResult otherResult) {
		if (passed() && otherResult.failed() )
			return false;
		if (failed() && otherResult.passed() )
			return false;
		if (failed() && otherResult.failed()) {
			if (!getDiagnosticCode().equals(otherResult.getDiagnosticCode()))
				return false;
		}
		if (getHitCount() == 0 && otherResult.getHitCount() > 0)
			return false;
		if (getHitCount() > 0 && otherResult.getHitCount() == 0) 
			return false;
		if (isMajor() && otherResult.isMajor()) {
			if (!listsMatch(getSupportedFields(), otherResult.getSupportedFields())) 
				return false;
			for (ResponseField thisField : getSupportedFields()) {
				int thisCount = getFieldCount(thisField.getName());
				int otherCount = otherResult.getFieldCount(thisField.getName());
				if (thisCount == 0  && otherCount > 0) {
					return false;
				}
				if (thisCount > 0 && otherCount == 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares by size plus membership in one direction, so lists with repeated entries can match
	 * without being equal: [x,x,y] matches [x,y,y].
	 */
	public boolean listsMatch(List<ResponseField> listA, List<ResponseField> listB) {
		if (listA.size() != listB.size())
			return false;
		for (ResponseField entry : listA) {
			if (!listB.contains(entry))
				return false;
		}
		return true;
	}

	@Override
	public void streamToXmlFile() {
		try {
			fieldBegin(objectName, Exportable.ElementType.obj);
			xmlField("query", getQuery());
			if (request != null)
				request.streamToXmlFile();
			xmlField("diag", getDiagnosticCode());
			xmlField("fail", failed());
			xmlField("pass", passed());
			xmlField("hits", getHitCount() + "");
			xmlField("state", getClientState());
			xmlField("exception", getException());
			if (this.resultRecords != null) {
				for (ResultRecord record : this.resultRecords)
					record.streamToXmlFile();
			}
			if (this.sruDiagnostics != null) 
				this.sruDiagnostics.streamToXmlFile();
			if (this.explain != null) 
				this.explain.streamToXmlFile();
			fieldEnd(objectName);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}	
	}

	/**
	 * The query is adopted only when it is still empty, so a query taken from the constructor's
	 * request is kept. Flags are true only when the content equals Exportable.TRUE.
	 */
	public void addProperty(String name, String content) {
		super.addProperty(name, content);
		if (name.equals("query") && getQuery().length() == 0)
			setQuery(content);
		else if (name.equals("diag"))
			setDiagnosticCode(content);
		else if (name.equals("fail"))
			setFailed(content.equals(Exportable.TRUE));
		else if (name.equals("pass"))
			setPassed(content.equals(Exportable.TRUE));
		else if (name.equals("hits"))
			setHits(content);
		else if (name.equals("state"))
			setClientState(content);
		else if (name.equals("exception"))
			setException(content);
	}

	/**
	 * Objects of any other type are ignored. The request is assigned directly, without the
	 * constructor's query copy.
	 */
	public void addObject(Object o) {
		if (o instanceof SruDiagnostics)
			setDiagnostic((SruDiagnostics) o);
		else if (o instanceof SearchRequest) 
			request = (SearchRequest) o;
		else if (o instanceof ResultRecord)
			addRecord( (ResultRecord) o);
		else if (o instanceof TargetExplain)
			setExplain((TargetExplain) o);
	}

}
