/*
 * Runs a set of SRU test searches against one target and stores every result on the TargetConfig
 * under the client's realm. The constructor loads the target's Explain record. testTarget sends a
 * main keyword search, and only when it finds hits does it derive further searches from the
 * Explain's indices, boolean operators and sort fields, each built on the main query. Every search
 * goes through sendAndSave, which sends through MetaproxyClient, parses the XML in getResults and
 * stores the outcome. With concurrent requests on, the extra searches run on SendAndSaveThread
 * threads, which testTarget joins before it returns.
 */
package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.SruDiagnostics;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.data.DataAccessException;
import com.evrovio.ninjatest.mp.explain.DateIndex;
import com.evrovio.ninjatest.mp.explain.ExplainDataAccess;
import com.evrovio.ninjatest.mp.explain.FieldXpathsUsi;
import com.evrovio.ninjatest.mp.explain.IdentifierIndex;
import com.evrovio.ninjatest.mp.explain.Index;
import com.evrovio.ninjatest.mp.explain.LimiterIndex;
import com.evrovio.ninjatest.mp.explain.Support;
import com.evrovio.ninjatest.mp.explain.TargetExplain;
import com.evrovio.ninjatest.utils.Utils;
import com.evrovio.ninjatest.utils.XmlUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetaproxyTargetTester {
	
	/**
	 * Fallback search terms: the first is used when the target has no testing term, and the rest
	 * are tried in order while the main search finds nothing.
	 */
	final private static List<String> keywords = Arrays.asList("water", "agua", "year", "light", "money");
	/**
	 * Indices whose CQL name is listed here get no test search.
	 */
	final private static List<String> excludedIndices = Arrays.asList("net.path");
	private static Logger logger = Logger.getLogger(MetaproxyTargetTester.class);
	private MetaproxyClient mpClient = null;
	private TargetConfig target = null;
	private TargetExplain targetExplain = null;
	private boolean concurrentRequests = false;
	/**
	 * Collects every started sub-request thread and is never cleared, so a later testTarget call
	 * joins the earlier, finished threads again as well; that join returns at once.
	 */
	private List<Thread> threadList = new ArrayList<Thread>();
	
	public MetaproxyTargetTester(MetaproxyClient client, TargetConfig target) throws DataAccessException {
		mpClient = client;
		this.target = target;
		// The builder's udb is set to this target before the Explain URI is read from the same
		// builder.
		client.getUrlBuilder().setUdb(target.getUdb());
		ExplainDataAccess explainDA = new ExplainDataAccess();
		try {
			targetExplain = explainDA.getTargetExplain(mpClient.getTargetExplainUri());
		} catch (DataAccessException dae) {
			// A failed Explain lookup is still stored as a test result with the error text before
			// the exception is rethrown, so the target shows the failure.
			SruTestResult result = new SruTestResult();
			result.setException("Error retrieving target Explain record: " + dae.getMessage());
			target.setTestResult(client.getRealmName(), result);
			throw new DataAccessException("Error retrieving target Explain record.", dae);
		} 
	}
	
	public void setConcurrentRequestsOn(boolean trueOrFalse) {
		concurrentRequests = trueOrFalse;
	}
	
	public void testTarget(int attempt) throws InterruptedException, MpRequestException {
		logger.debug("************************** Testing target [" + target.getUdb() + "] *******************");	
		
		SruTestResult mainResult = testSimpleSearch(attempt);
		// Index, boolean and sort tests need both the Explain record and at least one hit, because
		// they reuse the main query and terms taken from its records.
		if (targetExplain != null && mainResult != null && mainResult.getHitCount() > 0) {
			testIndices(mainResult, attempt);
			testBooleanOperations(mainResult, attempt);
			testSorting(mainResult, attempt);
			if (concurrentRequests) {
				// Joining every thread makes all concurrent results stored on the target before
				// testTarget returns.
				for (Thread thread : threadList) {
					thread.join();
				}
			}
		} else {
			if (targetExplain == null && mainResult.passed()) {
				logger.error("No Explain found. No further testing done for this target.");
			} else if (targetExplain == null) {
				logger.error("No Explain found.");
			} 
		}
	}
	
	private SruTestResult testSimpleSearch(int attempt) {
		Iterator<String> terms = keywords.iterator();
		// Test simple search
		SearchRequest request = new SearchRequest(target.getUdb(), attempt);
		request.setMaximumRecords(10);
		
		// A realm-specific testing term takes priority over the keyword list; an empty string
		// counts as no term.
		String searchSuggestion = target.getTargetOccurrence(mpClient.getRealmName()).getTestingTerm();
		if (logger.isDebugEnabled()) {
			if (searchSuggestion != null && searchSuggestion.length() > 0) {
				logger.debug("Found testing term for [" + target.getUdb() + "]: [" + searchSuggestion + "]");
			} else {
				logger.debug("Found no testing term for [" + target.getUdb() + "] using default terms.");
				logger.debug(target.toString());
			}
		}
		String queryTerms = (searchSuggestion != null && searchSuggestion.length() > 0)? searchSuggestion : terms.next();
		request.setCriterion(new SearchCriterion(queryTerms));
		request.isMajor(true);
		// Marked major, this is the main search the later tests build on.
		SruTestResult mainResult = sendAndSave(request, mpClient);
		if (targetExplain != null) {
			if (mainResult.failed()) {
				logger.error(mainResult.getSruDiagnostics().getMessage());
			} else {
				if (mainResult.getHitCount() == 0) {
					int retries = 0;
					// The same request object is reused, so each retry replaces the criterion and
					// is saved as its own result. With no testing term, "water" is used first and
					// at most four retries follow ("agua" through "money"); with a testing term
					// all five keywords can be tried. The cap of 20 is never reached with five
					// keywords. A diagnostics reply sets hits to -1 in getResults, which also ends
					// the loop.
					while ((retries < 20) && 
							(mainResult.getHitCount() == 0) && 
							terms.hasNext()) {
						
						String term = terms.next();
						logger.debug("No records found - trying with search for " + term);
					
						request.setCriterion(new SearchCriterion(term));
						mainResult = sendAndSave(request, mpClient);
						
						retries++;
					}
				}
			}
			// testIndices, testSorting and others read the Explain back through the main result.
			mainResult.setExplain(targetExplain);
		} 
		return mainResult;
	}
	
	private void testIndices(SruTestResult mainResult, int attempt) {
		logger.debug("Testing indices: " + targetExplain.getIndices());
		for(Index index : targetExplain.getIndices()) {
			// Limiter indices are tested as the main query ANDed with the index's first default
			// term, so a hit count shows the limiter narrows a known result set.
			if (index instanceof LimiterIndex) {
				SearchRequest subRequest = new SearchRequest(target.getUdb(), attempt);
				subRequest.setMaximumRecords(3);
				subRequest.isMajor(false);
				String queryTerm = index.getFirstDefaultTerm();
				subRequest.setCriteria("AND", 
						new SearchCriterion(mainResult.getQuery()), 
						new SearchCriterion(index, "=", queryTerm));
				if (concurrentRequests) {
					SendAndSaveThread thread = new SendAndSaveThread(this, subRequest, mpClient);
					threadList.add(thread);
					thread.start();
				} else {
					sendAndSave(subRequest, mpClient);
				}
			} else if (index instanceof DateIndex) {
				SearchRequest subRequest = new SearchRequest(target.getUdb(), attempt);
				subRequest.setMaximumRecords(3);
				subRequest.isMajor(false);
				// setTerms fills the index's terms from the main result's records; the first one
				// is used as the search term.
				index.setTerms(mainResult);
				subRequest.setCriteria("AND", 
						new SearchCriterion(mainResult.getQuery()),
						new SearchCriterion(index, "=", index.getTerms().get(0)) );
				if (concurrentRequests) {
					SendAndSaveThread thread = new SendAndSaveThread(this, subRequest, mpClient);
					threadList.add(thread);
					thread.start();
				} else {
					sendAndSave(subRequest, mpClient);
				}
				// The inner checks repeat this outer condition, so a range request always gets
				// both bounds: main query AND index > earliest date AND index < latest date. "%3E"
				// and "%3C" are the URL-encoded forms of > and <.
				if (targetExplain.dateRangeStartSupported() && targetExplain.dateRangeEndSupported()) {
					SearchRequest dateRangeRequest = new SearchRequest(target.getUdb(), attempt);
					dateRangeRequest.setMaximumRecords(3);
					dateRangeRequest.isMajor(false);
					dateRangeRequest.setCriteria("AND",
							new SearchCriterion(mainResult.getQuery()));
					if (targetExplain.dateRangeStartSupported()) {
						dateRangeRequest.addCriterion(new SearchCriterion(index, "%3E", 
								((DateIndex)index).getEarliestDateTerm()));
					}
					if (targetExplain.dateRangeEndSupported()) {
						dateRangeRequest.addCriterion(new SearchCriterion(index, "%3C", 
								((DateIndex)index).getLatestDateTerm()));
					}
					if (concurrentRequests) {
						SendAndSaveThread thread = new SendAndSaveThread(this, dateRangeRequest, mpClient);
						threadList.add(thread);
						thread.start();
					} else {
						sendAndSave(dateRangeRequest, mpClient);
					}
				}
			} else if (excludedIndices.contains(index.getCQL())) {
				// Do nothing
			} else {
				// Any other index is searched alone with the first term taken from the main
				// result, without the main query.
				SearchRequest subRequest = new SearchRequest(target.getUdb(), attempt);
				subRequest.setMaximumRecords(3);
				subRequest.isMajor(false);
				index.setTerms(mainResult);
				// A hyphenated identifier is searched both as given and without hyphens, when OR
				// is supported; for example "1234-5678" becomes 1234-5678 OR 12345678.
				if (index instanceof IdentifierIndex && 
						mainResult.getExplain().isOrSupported() &&
						index.getTerms().get(0).contains("-")) {
					subRequest.setCriteria("OR",
							new SearchCriterion(index, "=", index.getTerms().get(0)),
							new SearchCriterion(index, "=", index.getTerms().get(0).replace("-", "")));
				} else {
					subRequest.setCriterion(new SearchCriterion(index, "=", index.getTerms().get(0)));
				}
				if (concurrentRequests) {
					SendAndSaveThread thread = new SendAndSaveThread(this, subRequest, mpClient);
					threadList.add(thread);
					thread.start();
				} else {
					sendAndSave(subRequest, mpClient);
				}
			}
		}
	}
	
	private void testBooleanOperations(SruTestResult mainResult, int attempt) {
		logger.debug("Testing boolean operators");
		for (Support boolOp : targetExplain.getBooleans()) {
			SearchRequest boolSearch = new SearchRequest(target.getUdb(), attempt);
			boolSearch.setMaximumRecords(3);
			boolSearch.isMajor(false);
			// The second term is another word from the main result's title field, joined to the
			// main query with the operator, such as AND, OR or NOT.
			String secondTerm = mainResult.getAnotherWord(mainResult.getQuery(), "title");
			boolSearch.setCriteria(boolOp.getSupport(), 
					new SearchCriterion(mainResult.getQuery()), 
					new SearchCriterion(secondTerm));
			if (concurrentRequests) {
				SendAndSaveThread thread = new SendAndSaveThread(this, boolSearch, mpClient);
				threadList.add(thread);
				thread.start();
			} else {
				sendAndSave(boolSearch, mpClient);
			}
		}
	}
	
	private void testSorting(SruTestResult mainResult, int attempt) {
		for (Support sortField : mainResult.getExplain().getCapabilities().getSortFields()) {
			logger.debug("Testing sorting by [" + sortField.getSupport() + "]");
			SearchRequest sortingRequest = new SearchRequest(target.getUdb(), attempt);
			// Ten records rather than three, so the order of the returned records can be checked.
			sortingRequest.setMaximumRecords(10);
			sortingRequest.isMajor(false);
			sortingRequest.setCriterion(new SearchCriterion(mainResult.getQuery()));
			// A sort field with an empty name falls back to sorting by dc.date.
			if (sortField.getSupport().equals("")) {
				sortingRequest.setSorting("dc.date");
			} else {
				sortingRequest.setSorting(sortField.getSupport());
			}
			if (concurrentRequests) {
				SendAndSaveThread thread = new SendAndSaveThread(this, sortingRequest, mpClient);
				threadList.add(thread);
				thread.start();
			} else {
				sendAndSave(sortingRequest, mpClient);
			}
		}
	}

	/**
	 * Public because SendAndSaveThread calls it on this tester. It always returns a non-null
	 * result: a non-200 status, a protocol error and an IO error each become a result carrying an
	 * exception message.
	 */
	public SruTestResult sendAndSave(SearchRequest request, MetaproxyClient usiClient) {
		SruTestResult result = null;
		try {
			String response = usiClient.send(request);
			// Only a 200 response is parsed as SRU XML. Any other status keeps the HTML body text
			// in the exception message.
			if (usiClient.getStatusCode() == 200) {
				result = getResults(request, response);
			} else {
				result = new SruTestResult(request);
				String exception = (new StringBuilder().
						append("Exception occurred when trying to perform test [").
						append((request != null) ? request.getQuery() : "no request").
						append("]: ").
						append(" Status Code: ").
						append(usiClient.getStatusCode()).
						append(", ").
						append(usiClient.getReasonPhrase()).
						append(" Response was: ").
						append(Utils.getHtmlBodyContent(response))).toString();
				result.setException(exception);
			}
			if (result.hasException()) {
				logger.error("Could not perform the test: " + result.getException());
			} else if (result.getHitCount() < 0) {
				logger.error(result.getSruDiagnostics().getMessage());
			} else {
				// URLDecoder can throw UnsupportedEncodingException, an IOException, which the
				// catch below turns into a failed result.
				logger.debug("Found " + result.getHitCount() + " hits for " + URLDecoder.decode(request.getQuery(), "UTF-8"));
			}
		} catch (ClientProtocolException cpe) {	
			result = new SruTestResult(request);
			result.setException("Protocol error when sending request [" + request.getQuery() + "]:" + cpe.getMessage());
			logger.error(result.getException());
		} catch (IOException ioe) {
			result = new SruTestResult(request);
			result.setException("IO error sending request [" + request.getQuery() + "]:" + ioe.getMessage());
			logger.error(result.getException());
		}
		// Every outcome, including errors, is stored under the client's realm, so each request
		// appears in the report.
		target.setTestResult(usiClient.getRealmName(), result);
		return result;
	}
	
	public SruTestResult getResults(SearchRequest request, String response) {
		SruTestResult result = new SruTestResult(request);
		Document sruResponse = null;
		
		try {
			// A parse failure returns a result holding only the exception and the raw response.
			sruResponse = XmlUtils.docFromString(response);
		} catch (IllegalStateException ise) {
			result.setException("Error parsing DOM from SRU response [" + response + "]" + ise.getMessage());
			return result;
		}
		// A response that is neither diagnostics nor searchRetrieve returns a result with neither
		// passed nor failed set.
		if (SruTestResult.isDiagnosticsResponse(sruResponse)) {
			SruDiagnostics diag = null;
			try {
				diag = new SruDiagnostics(sruResponse);
			} catch (MpRequestException e) {
				result.setException(e.getMessage());
				logger.error("Error retrieving diagnostics: " + e.getMessage());
				return result;
			}
			result.setDiagnostic(diag);
			result.setFailed(true);
			// A hit count of -1 marks a diagnostics result; sendAndSave and the retry loop test
			// for it.
			result.setHits("-1");
		} else if (SruTestResult.isSearchResultResponse(sruResponse)) {		
			try {
				result.setPassed(true);
				// The hit count is the text of zs:numberOfRecords. Records are only read when it
				// is above zero.
				result.setHits(XmlUtils.getText(sruResponse.getDocumentElement(), "zs:numberOfRecords"));
				if (result.getHitCount() > 0) {
					// getElementsByTagName matches the qualified tag name, so records are found
					// only when the response uses the zs prefix.
					NodeList recordNodes = sruResponse.getElementsByTagName("zs:record");
					
					for (int i = 0; i < recordNodes.getLength(); i++) {
						Element record = (Element) recordNodes.item(i);
						ResultRecord resultRecord = new ResultRecord();
						for (String fieldName : FieldXpathsUsi.getAll().keySet()) {
							NodeList fieldNodes = XmlUtils.getNodeList(record, FieldXpathsUsi.get(fieldName));
							if (fieldNodes.getLength() > 0) {
								// For each field, only the first non-blank node text is kept;
								// blank matches are skipped, and a field with no text is left out
								// of the record.
								for (int j = 0; j < fieldNodes.getLength(); j++) {
									String content = fieldNodes.item(j).getTextContent().trim(); 
									if (content.length() > 0 ) {
										resultRecord.addFieldContent(fieldName, content);
										break;
									}
								}
							}	
						}
						result.addRecord(resultRecord);
					}
				} 
			} catch (XPathExpressionException e) {
				result.setException("XPath error while retrieving SRU result: "+e.getMessage());
				return result;
			} catch (DOMException e) {
				result.setException("DOM error while retrieving SRU result: "+e.getMessage());
				return result;
			}
		}
		return result;
	}
}
