/*
 * Creates each kind of UrlBuilder from its base URL, applies the other settings through setters,
 * and returns the concrete type so callers can reach its extra setters.
 */
package com.evrovio.ninjatest.mp;

public class UrlBuilderFactory {
    
    public static UrlBuilderRealmAndUdb getUrlBuilderRealmAndUdb(String baseUrl, String explainUrl, String realm, String udb) {
        UrlBuilderRealmAndUdb urlBuilder = new UrlBuilderRealmAndUdb(baseUrl);
        urlBuilder.setExplainUrl(explainUrl);
        urlBuilder.setRealm(realm);
        urlBuilder.setUdb(udb);
        return urlBuilder;
    }

    /**
     * A null targetAuth or proxyIp leaves that parameter out of the target part of the URL.
     */
    public static UrlBuilderTargetUri getUrlBuilderTargetUri(String baseUrl, String explainUrl, String realm, String targetUri, String targetAuth, String proxyIp) {
        UrlBuilderTargetUri urlBuilder = new UrlBuilderTargetUri(baseUrl);
        urlBuilder.setExplainUrl(explainUrl);
        urlBuilder.setRealm(realm);
        urlBuilder.setTargetUri(targetUri);
        urlBuilder.setTargetAuth(targetAuth);
        urlBuilder.setProxyIp(proxyIp);
        return urlBuilder;
    }

    /**
     * The parameter order differs from the other methods: udb comes before the credentials, and
     * realm comes last.
     */
    public static UrlBuilderUdbAndAccount getUrlBuilderUdbAndAccount(String baseUrl, String explainUrl, String udb, String un, String pw, String realm) {
        UrlBuilderUdbAndAccount urlBuilder = new UrlBuilderUdbAndAccount(baseUrl);
        urlBuilder.setExplainUrl(explainUrl);
        urlBuilder.setRealm(realm);
        urlBuilder.setUdb(udb);
        urlBuilder.setUserName(un);
        urlBuilder.setPassword(pw);
        return urlBuilder;
    }
}
