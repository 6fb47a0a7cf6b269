/*
 * Groups a run's results. Each major result is filed under its attempt number, as a string key in
 * a sorted map, and every other result goes into one sub-result list. Each result gets a
 * back-reference to the set so sub-results can borrow explain data. Most no-argument queries on
 * major results look only at attempt "1", and getMajorResult picks one representative per attempt,
 * preferring a result with hits. Sub-result filters select by significance, confidence range,
 * failure, zero hits, missing fields, and boolean or sort type. sameResultStatus compares two sets
 * through their representatives and paired sub-results.
 */
package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.TestResult;
import com.evrovio.ninjatest.mp.explain.DefaultIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SruTestResultSet {
	private Map<String, List<SruTestResult>> majorResults = new TreeMap<String, List<SruTestResult>>();
	private List<SruTestResult> subResults = new ArrayList<SruTestResult>();

	/**
	 * Every element must be an SruTestResult, or the cast throws ClassCastException. The
	 * back-reference is set before classification, so it is also set on sub-results.
	 */
	public SruTestResultSet(List<TestResult> results) {
		for (TestResult result : results) { 
			SruTestResult sruResult = (SruTestResult) result;
			sruResult.setResultSet(this);
			if (sruResult.isMajor()) {
				String attempt = sruResult.getAttemptNumber();
				if (majorResults.containsKey(attempt)) {
					majorResults.get(attempt).add(sruResult);
				} else {
					List<SruTestResult> attemptResults = new ArrayList<SruTestResult>();
					attemptResults.add(sruResult);
					majorResults.put(attempt, attemptResults);
				}
			} else {
				subResults.add(sruResult);
			}
		}
	}

	/**
	 * True when major results exist under more than one distinct attempt number.
	 */
	public boolean multipleAttempts() {
		return majorResults.size() > 1;
	}
	
	public int majorResultsCount(int attempt) {
		if (majorResults.get(attempt + "") != null )
			return majorResults.get(attempt + "").size();
		return 0;
	}

	/**
	 * Counts attempt "1" only, and expects that key to exist whenever any major result does.
	 */
	public int majorResultsCount() {
		if (majorResults.size() > 0)
			return majorResults.get("1").size();
		return 0;
	}

	/**
	 * Null when there is no attempt "1".
	 */
	public List<SruTestResult> getMajorResults() {
		return majorResults.get("1");
	}

	public List<SruTestResult> getMajorResults(int attempt) {
		return majorResults.get(attempt + "");
	}

	
	/**
	 * True only when every attempt-1 major result has no exception, did not fail and has zero
	 * hits. It is also true when attempt 1 is absent.
	 */
	public boolean allTestsZeroHits() {
		boolean allZero = true;
		if (majorResults.get("1") != null) {
			for (SruTestResult result : majorResults.get("1")) {
				if (result.hasException()) {
					allZero = false;
					break;
				} if (result.failed() || result.getHitCount() > 0) {
					allZero = false;
					break;
				}
			}
		}
		return allZero;
	}
	
	/**
	 * Unlike the version above, this checks hits only, so failed queries with zero hits still
	 * count as zero. Like it, true when the attempt has no results.
	 */
	public boolean allTestsZeroHits(int attempt) {
		if (majorResults.get(attempt + "") == null) {
			return true;
		}
		for (SruTestResult result : majorResults.get(attempt + "")) {
			if (result.getHitCount() > 0) {
				return false;
			}
		}
		return true;
	}

	public SruTestResult getMajorResult() {
		return getMajorResult(1);
	}
	
	/**
	 * With several results, keeps the first one that has hits, or the first overall if none do.
	 * Hit counts [0, 0, 5, 7] select the third result.
	 */
	public SruTestResult getMajorResult(int attempt) {
		SruTestResult selectedResult =  null;
		if (majorResultsCount(attempt) > 1) {
			for (SruTestResult result : majorResults.get(attempt + "")) {
				if (selectedResult == null) {
					selectedResult = result;
				} else {
					if (selectedResult.getHitCount() <= 0  &&  result.getHitCount() > 0) {
						selectedResult = result;
					}
				}
			}
			return selectedResult;
		} else if (majorResultsCount(attempt) == 1) {
			return majorResults.get(attempt + "").get(0);
		}
		return null;
	}

	/**
	 * Every sub-result has a request, since isMajor returns true for a null request, so
	 * getSearchRequest is non-null throughout these filters.
	 */
	public List<SruTestResult> getSubResults(int significance) {
		List<SruTestResult> subResultsBySignificance = new ArrayList<SruTestResult>();
		for (SruTestResult result : subResults) {
			if (result.getSignificance() == significance) {
				subResultsBySignificance.add(result);
			}
		}
		return subResultsBySignificance;
	}
	
	public List<SruTestResult> getSubResults() {
		return subResults;
	}

	/**
	 * Both confidence bounds are inclusive.
	 */
	public List<SruTestResult> getSubResults(int confLevelLow, int confLevelHigh) {
		List<SruTestResult> subResultsConfidenceInterval = new ArrayList<SruTestResult>();
		for (SruTestResult result : subResults) {
			if (result.getQueryTermConfidence() >= confLevelLow && 
					result.getQueryTermConfidence() <= confLevelHigh) {
				subResultsConfidenceInterval.add(result);
			}
		}
		return subResultsConfidenceInterval;
	}

	/**
	 * Only failed sub-results of important significance are returned; failures of other
	 * significance are left out.
	 */
	public List<SruTestResult> getFailedSubResults() {
		List<SruTestResult> failedQueries = new ArrayList<SruTestResult>();
		for (SruTestResult result : getSubResults()){
			if (result.failed()  &&  result.getSignificance() == DefaultIndex.SIGNIFICANCE_IMPORTANT)
				failedQueries.add(result);
		}
		return failedQueries;
	}

	public List<SruTestResult> getFailedSubResults(int confLevelLow, int confLevelHigh) {
		List<SruTestResult> failedQueries = new ArrayList<SruTestResult>();
		for (SruTestResult result : getSubResults()){
			if (result.failed()  &&  result.getSignificance() == DefaultIndex.SIGNIFICANCE_IMPORTANT) {
				if (result.getQueryTermConfidence() >= confLevelLow  && result.getQueryTermConfidence() <= confLevelHigh) 
					failedQueries.add(result);
			}
		}
		return failedQueries;
	}

	public List<SruTestResult> getZeroHitsSubResults() {
		List<SruTestResult> zeroHitsQueries = new ArrayList<SruTestResult>();
		for (SruTestResult result : getSubResults()){
			if (result.getHitCount() == 0)
				zeroHitsQueries.add(result);
		}
		return zeroHitsQueries;
	}


	public List<SruTestResult> getZeroHitsSubResults(int confLevelLow, int confLevelHigh) {
		List<SruTestResult> zeroHitsQueries = new ArrayList<SruTestResult>();
		for (SruTestResult result : getSubResults()){
			if (result.getHitCount() == 0) {
				if (result.getQueryTermConfidence() >= confLevelLow  && result.getQueryTermConfidence() <= confLevelHigh) 
					zeroHitsQueries.add(result);
			}
		}
		return zeroHitsQueries;
	}


	/**
	 * The -1 that marks a result without its own explain is excluded by the positive test.
	 */
	public List<SruTestResult> getFieldsMissingSubResults(int importance, double minimumFrequency) {
		List<SruTestResult> selectedResults = new ArrayList<SruTestResult>();
		for (SruTestResult result : getSubResults()){
			if (result.countAdvertisedFieldsMissing(importance, minimumFrequency) > 0)
				selectedResults.add(result);
		}
		return selectedResults;
	}

	/**
	 * Two sets with no major result are equal regardless of their sub-results. Otherwise the
	 * representatives must match, then the sub-result lists.
	 */
	public boolean sameResultStatus(SruTestResultSet otherSet) {
		if (getMajorResult() == null && otherSet.getMajorResult() != null) {
			return false;
		}
		if (getMajorResult() != null && otherSet.getMajorResult() == null) {
			return false;
		}
		if (getMajorResult() == null && otherSet.getMajorResult() == null)
				return true;
		if (!this.getMajorResult().sameResultStatus(otherSet.getMajorResult()))
			return false;
		if (!listMatch(getSubResults(), otherSet.getSubResults()))
			return false;  //TODO: consider returning comment regarding difference to use in reporting

		return true;
	}

	/**
	 * True as soon as any sub-result is a keyword-only boolean query.
	 */
	public boolean hasKeywordOnlyBooleanResults() {
		for (SruTestResult result : getSubResults()) {
			if (result.getSearchRequest().isBooleanQuery() && result.getSearchRequest().isKeywordOnlyQuery())
				return true;
		}
		return false;
	}

	/**
	 * These lookups return the first match in list order, or null.
	 */
	public SruTestResult getKeywordANDResult() {
		for (SruTestResult result : getSubResults()) {
			if (result.getSearchRequest().isANDQuery() && result.getSearchRequest().isKeywordOnlyQuery()) 
				return result;
		}
		return null;
	}


	public SruTestResult getKeywordORResult() {
		for (SruTestResult result : getSubResults()) {
			if (result.getSearchRequest().isORQuery() && result.getSearchRequest().isKeywordOnlyQuery()) 
				return result;
		}
		return null;
	}


	public SruTestResult getKeywordNOTResult() {
		for (SruTestResult result : getSubResults()) {
			if (result.getSearchRequest().isNOTQuery() && result.getSearchRequest().isKeywordOnlyQuery()) 
				return result;
		}
		return null;
	}

	public boolean hasSortedResults() {
		for (SruTestResult result : getSubResults()) {
			if (result.getSearchRequest().getSorting() != null) 
				return true;
		}
		return false;
	}
	
	public List<SruTestResult> getSortResults() {
		List<SruTestResult> selectedResults = new ArrayList<SruTestResult>();
		for (SruTestResult result : getSubResults()) {
			if (result.getSearchRequest().getSorting() != null) 
				selectedResults.add(result);
		}
		return selectedResults;
	}
	
	/**
	 * Each entry in A is paired with the first entry in B whose request has the same type, and
	 * their statuses must match. An entry in B can pair with several entries in A, so only the
	 * sizes guard against extra entries.
	 */
	public boolean listMatch(List<SruTestResult> listA, List<SruTestResult> listB) {
		if (listA.size() != listB.size() )
			return false;
		for (SruTestResult resultA : listA) {
			SearchRequest requestA = resultA.getSearchRequest();
			boolean matchingRequestFound = false;
			for (SruTestResult resultB : listB) {
				SearchRequest requestB = resultB.getSearchRequest();
				if (requestB.sameTypeAs(requestA)) {
					matchingRequestFound = true;
					if (!resultA.sameResultStatus(resultB))
							return false;
					break;
				}
			}
			if (!matchingRequestFound)
				return false;
		}
		return true;
	}
}
