/*
 * Holds one query for a database (udb): a list of criteria joined by an optional boolean operator,
 * optional sorting, a record limit, and bookkeeping such as attempt number, major flag and
 * timestamp. getQuery asks each SearchCriterion for its expression and joins the results into one
 * URL-style query string. The confidence and significance getters take the lowest value among the
 * criteria. The request streams itself, with its criteria nested, as a "request" XML element and
 * is rebuilt from XML through addProperty and addObject.
 */
package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.Exportable;
import com.evrovio.ninjatest.utils.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class SearchRequest extends Exportable {
	public static final String objectName = "request";
	
	public enum SetOperator { AND, OR, NOT };
	private Date timeStamp = null;
	/**
	 * Null means no operator, so getQuery writes the criteria back to back; otherwise the isXQuery
	 * checks compare it case-insensitively against SetOperator names.
	 */
	private String booleanOperator = null; 
	String udb = "";
	int maximumRecords = 0;
	boolean isMajorRequest = true;
	int attemptNumber = 1;
	List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();
	String sortBy = null;	
	private static Logger logger = Logger.getLogger(SearchRequest.class);
	
	public SearchRequest() { }
	
	public SearchRequest(String udb) {
		this.udb = udb;
	}
	public SearchRequest(String udb, int attempt) {
		this.udb = udb;
		this.attemptNumber = attempt;
	}
	public void isMajor(boolean isMajor) {
		isMajorRequest = isMajor;
	}
	public boolean isMajor() {
		return isMajorRequest;
	}
	public void setAttemptNumber(int attempt) {
		attemptNumber = attempt;
	}
	public int getAttemptNumber() {
		return attemptNumber;
	}
	public void timeStamp() {
		Calendar cal = Calendar.getInstance();
		timeStamp = cal.getTime();
	}
	public Date getTimeStamp() {
		return timeStamp;
	}
	public void setMaximumRecords(int max) {
		maximumRecords = max;
	}
	public String getUdb() {
		return udb;
	}
	public boolean isBooleanQuery() {
		return booleanOperator != null;
	}
	public boolean isANDQuery() {
		return booleanOperator != null && booleanOperator.equalsIgnoreCase(SetOperator.AND.toString());
	}
	public boolean isNOTQuery() {
		return booleanOperator != null && booleanOperator.equalsIgnoreCase(SetOperator.NOT.toString());
	}
	public boolean isORQuery() {
		return booleanOperator != null && booleanOperator.equalsIgnoreCase(SetOperator.OR.toString());
	}	
	/**
	 * Also true for an empty list.
	 */
	public boolean isKeywordOnlyQuery() {		
		for (SearchCriterion criterion : criteria) {
			if (criterion.isIndexCriterion()) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Replaces all criteria with one and drops the operator, so isBooleanQuery then returns false.
	 */
	public void setCriterion(SearchCriterion criterion) {
		criteria.clear();
		criteria.add(criterion);
		booleanOperator = null;
	}
	public void setCriteria(String booleanOperator, SearchCriterion... crit) {
		criteria.clear();
		for (SearchCriterion criterion : crit) {
			criteria.add(criterion);
		}
		this.booleanOperator = booleanOperator;
	}
	/**
	 * Appends without changing the operator set earlier.
	 */
	public void addCriterion(SearchCriterion criterion) {
		criteria.add(criterion);
	}
	/**
	 * Starts at 10 and keeps the lowest criterion confidence. If no criterion lowers it, as with
	 * an empty list, -1 is returned instead of 10.
	 */
	public int getQueryTermConfidence() {
		int confidence = 10;
		for (SearchCriterion criterion : criteria) {
			confidence = Math.min(confidence, criterion.getQueryTermConfidence());
		}
		return confidence == 10 ? -1 : confidence; 
	}
	/**
	 * Lowest significance among the criteria, or 10 when there are none.
	 */
	public int getSignificance() {
		int significance = 10;
		for (SearchCriterion criterion : criteria) {
			significance = Math.min(significance, criterion.getSignificance());
		}
		return significance; 
	}
	public int getMaximumRecords() {
		return maximumRecords;
	}
	public void setSorting(String sortBy) {
		this.sortBy = sortBy;
	}
	public String getSorting() {
		return sortBy;
	}
	/**
	 * Expressions are joined by the upper-cased operator between plus signs, and sorting is
	 * appended last. With criteria a and b, operator "and" and sortBy "date", the result is
	 * a+AND+b+sortBy+date.
	 */
	public String getQuery() {
		StringBuilder str = new StringBuilder("");
		Iterator<SearchCriterion> iter = criteria.listIterator();
		while(iter.hasNext()) {
			str.append(iter.next().getExpression());
			if (booleanOperator != null && iter.hasNext()) {
				str.append("+"+booleanOperator.toUpperCase()+"+");
			}
		}
		if (sortBy != null) {
			str.append("+sortBy+"+sortBy);
		}	
		return str.toString();	
	}
	/**
	 * Appending "" turns null into "null", so two null operators or sort keys compare equal
	 * without a null check; the operator comparison here is case-sensitive. Each criterion must
	 * have some same-type criterion in the other request, and one criterion there may match
	 * several here.
	 */
	public boolean sameTypeAs(SearchRequest otherRequest) {
		if (!((booleanOperator+"").equals(otherRequest.booleanOperator+""))) {
			return false;
		}
		if (!((sortBy+"").equals(otherRequest.sortBy+""))) {
			return false;
		}
		if (criteria.size() != otherRequest.criteria.size()) {
			return false;
		}
		for (SearchCriterion thisCriterion : criteria) {
			boolean sameCriterionFound = false;
			for (SearchCriterion otherCriterion : otherRequest.criteria) {				
				if (thisCriterion.sameTypeAs(otherCriterion)) {
					sameCriterionFound = true;
					break;
				}
			}
			if (!sameCriterionFound) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void streamToXmlFile() {
		try {
			fieldBegin("request", ElementType.obj);
			xmlField("udb", getUdb());
			if (booleanOperator != null) {
				xmlField("operator", booleanOperator);
			}
			xmlField("maximumRecords", maximumRecords+"");
			xmlField("isMajor", isMajorRequest);	
			xmlField("timeStamp", getTimeStamp());
			xmlField("attempt", getAttemptNumber()+"");
			xmlField("sortBy", this.sortBy);
			for (SearchCriterion crit : criteria) {
				crit.streamToXmlFile();
			}
			fieldEnd("request");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	@Override
	public void addObject(Object object) {
		// Objects other than criteria are silently ignored.
		if (object instanceof SearchCriterion) {
			addCriterion((SearchCriterion) object);
		}
	}

	/**
	 * Numeric properties throw NumberFormatException on non-numeric text. An unparsable timestamp
	 * is only logged and leaves the old value in place. Unknown names are ignored, and sortBy
	 * matches in any case.
	 */
	@Override
	public void addProperty(String name, String content) {
		if (name.equals("operator")) {
			booleanOperator = content;
		} else if (name.equals("maximumRecords")) {
			maximumRecords = Integer.parseInt(content);
		} else if (name.equals("udb")) {
			udb = content;
		} else if (name.equals("isMajor")) {
			isMajor(content.equals(TRUE));
		} else if (name.equals("timeStamp")) {
			try {
				timeStamp = Utils.dateFormat.parse(content);
			} catch (ParseException e) {
				logger.error("Failed to parse [" + content + "] as date: " + e);
			}
		} else if (name.equals("attempt")) {
			setAttemptNumber(Integer.parseInt(content));
		} else if  (name.equalsIgnoreCase("sortby")) {
			sortBy = content;
		}
	}
}
