/*
 * Models one search criterion, which is either a keyword search (no index) or an index search made
 * of an index, a relation operator and terms. It turns the criterion into a URL-encoded query
 * fragment that SearchRequest joins with others. Confidence and significance come from the index,
 * or from DefaultIndex constants for keyword searches. Criteria can be compared by shape rather
 * than by value, and each one reads and writes itself as a "criterion" XML element through the
 * Exportable hooks.
 */
package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.Exportable;
import com.evrovio.ninjatest.mp.explain.DefaultIndex;
import com.evrovio.ninjatest.mp.explain.Index;
import com.evrovio.ninjatest.mp.explain.LimiterIndex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchCriterion extends Exportable {
	public final static String objectName = "criterion";
	/**
	 * Default terms used when no keywords are given; a null index is what makes the criterion a
	 * keyword search.
	 */
	String terms = "water";
	Index index = null;
	String operator = "=";
	
	public SearchCriterion() { }
	
	public SearchCriterion(String keywords) {
		terms = keywords;
	}
	public SearchCriterion(Index index, String relationOperator, String terms) {
		this.index = index;
		this.operator = relationOperator;
		this.terms = terms;
	}
	
	public boolean isIndexCriterion() {
		return index != null;
	}
	
	public boolean isKeywordSearch() {
		return index == null;
	}
	public int getQueryTermConfidence() {
		return index == null ? DefaultIndex.CONFIDENCE_BEST : index.getTermConfidence();
	}
	public int getSignificance() {
		return index == null ? DefaultIndex.SIGNIFICANCE_IMPORTANT : index.getSignificance();
	}
	/**
	 * Keyword searches become just the URL-encoded terms, so "hot water" gives "hot+water". Index
	 * searches become the index's CQL name, the operator, and the normalized, encoded terms
	 * wrapped in %22, the encoded double quote.
	 */
	public String getExpression() {
		if (isKeywordSearch()) { return encode(terms); }
		else if (isIndexCriterion()) {
			try {
				return (index.getCQL() + operator + "%22" 
						+ URLEncoder.encode(index.normalizeTerm(terms), "UTF-8") 
						+ "%22");
			} catch (UnsupportedEncodingException uee) {
				uee.printStackTrace();
			}
			return "encoding failed";
		} else return "type of criterion not resolved";
	}
	/**
	 * Two criteria match when both are keyword searches or both are index searches with the same
	 * CQL name, and they share the operator. Terms are compared only for a LimiterIndex, so two
	 * searches on the same non-limiter index for different words still match.
	 */
	public boolean sameTypeAs(SearchCriterion otherCriterion) {
		if (isIndexCriterion() && !otherCriterion.isIndexCriterion()) return false;
		if (!isIndexCriterion() && otherCriterion.isIndexCriterion()) return false;
		if (index != null && otherCriterion.index != null) {				
			if (!index.getCQL().equals(otherCriterion.index.getCQL())) {
				return false;
			}
		}
		if (!operator.equals(otherCriterion.operator)) return false;
		if (index!= null && index instanceof LimiterIndex &&  !terms.equals(otherCriterion.terms)) {
			return false;
		}
		return true;
	}

	private String encode(String string) {
		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void streamToXmlFile() {
		try {
			fieldBegin("criterion", ElementType.obj);
			xmlField("terms", terms);
			if (index != null) {
				index.streamToXmlFile();
			}
			xmlField("operator", operator);
			fieldEnd("criterion");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	@Override
	public void addObject(Object object) {
		// Only an Index can be nested in a criterion; anything else is rejected with an exception.
		if (object instanceof Index) {
			index = (Index) object;
		} else {
			throw new UnsupportedOperationException("Cannot add object " + object + " to a SearchCriterion.");
		}
		
	}

	@Override
	public void addProperty(String name, String content) {
		// Property names other than these two are ignored.
		if (name.equals("terms")) {
			terms = content;
		} else if (name.equals("operator")) {
			operator = content;
		}
		
	}
}
