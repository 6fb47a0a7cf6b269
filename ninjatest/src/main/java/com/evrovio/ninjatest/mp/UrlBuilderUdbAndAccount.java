package com.evrovio.ninjatest.mp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends the account credentials as URL-encoded x-username and x-password query parameters. The
 * realm is not put into the URL.
 */
public class UrlBuilderUdbAndAccount extends UrlBuilder {

    String userName = "";
    String password = "";

    public UrlBuilderUdbAndAccount(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getUrl(SearchRequest request) {
        // A null user name or password, as returned when -u lacks a "/", appears as the text
        // "null".
        return (baseUrl + udb + 
                "?version=1.1" + 
                "&x-username=" + encode(userName) +
                "&x-password=" + encode(password) +
                "&operation=searchRetrieve" +
                "&maximumRecords=" + request.getMaximumRecords() + 
                "&query=" + request.getQuery() + "&" + recordSchema);
    }

    @Override
    public String getTargetExplainUri() {
        return explainUrl + "IR-Explain---1" + 
        "?version=1.1" +
        "&x-username=" + encode(userName) +
        "&x-password=" + encode(password) +
        "&operation=searchRetrieve&query=udb==" + udb + "&maximumRecords=1";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is a charset every Java platform supports, so this is not expected in practice.
            return String.valueOf(value);
        }
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getPassword() {
        return password;
    }

}
