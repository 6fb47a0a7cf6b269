/*
 * Builds SRU search and explain URLs that name the realm as a ",realm=" suffix on the database.
 */
package com.evrovio.ninjatest.mp;

public class UrlBuilderRealmAndUdb extends UrlBuilder {

    public UrlBuilderRealmAndUdb(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
	public String getUrl(SearchRequest request) {
        return (baseUrl + udb + ",realm=" + realm + "?version=1.1&operation=searchRetrieve&maximumRecords=" + request.getMaximumRecords() + "&query=" + request.getQuery() + "&" + recordSchema);
	}

	@Override
	public String getTargetExplainUri() {
		// Selects the target by udb within the IR-Explain---1 database.
		return explainUrl + "IR-Explain---1,realm=" + realm + "?version=1.1&operation=searchRetrieve&query=udb==" + udb + "&maximumRecords=1";
	}

}
