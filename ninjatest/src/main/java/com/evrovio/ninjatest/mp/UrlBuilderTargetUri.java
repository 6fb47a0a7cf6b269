/*
 * Builds URLs that name the target itself inside the path: the URL-encoded target URI follows a
 * fixed database segment, with optional proxy and user values appended after it.
 */
package com.evrovio.ninjatest.mp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilderTargetUri extends UrlBuilder {

    private String auth;
    private String proxyIp;

    public UrlBuilderTargetUri(String baseUrl) {
        this.baseUrl = baseUrl;
        // Realm and udb are fixed to "anonymous"; neither getUrl nor the explain URI reads them.
        realm = "anonymous";
        udb = "anonymous";
    }

    @Override
    public String getUrl(SearchRequest request) {
        try {
            return
                    baseUrl + 
                    "dummy-udb,torus_url=" +
                    targetUriWithCreds() +
                    "?version=1.1" +
                    "&operation=searchRetrieve" +
                    "&query=" + request.getQuery() + 
                    "&maximumRecords=" + request.getMaximumRecords();
        } catch (UnsupportedEncodingException uee) {
            return "no url (unsupported encoding exception";
        }
    }

	@Override
	public String getTargetExplainUri() {
            try
            {
		// Unlike getUrl, the explain URI leaves out the proxy and user values.
		return explainUrl + "IR-Explain---1,torus_url=" + URLEncoder.encode(targetUri, "UTF-8") + "?version=1.1&operation=searchRetrieve&query=&maximumRecords=1";
            }
            catch (UnsupportedEncodingException uee) {
            return "no-url (unsupported encode exception)";
            }
	}

    public void setTargetAuth(String auth) {
        this.auth = auth;
    }
    
    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    /**
     * Only the URI is encoded, so "host:210/db" becomes "host%3A210%2Fdb", while the proxy and
     * user values are appended raw.
     */
    public String targetUriWithCreds() throws UnsupportedEncodingException 
    {
            return URLEncoder.encode(targetUri, "UTF-8") +
            (proxyIp != null ? "&proxy=" + proxyIp : "") +
            (auth != null ? "&user=" + auth : "");
    }

}
