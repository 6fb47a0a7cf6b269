package com.evrovio.ninjatest.mp;

/**
 * Sends the account credentials as unencoded x-username and x-password query parameters. The realm
 * is not put into the URL.
 */
public class UrlBuilderUdbAndAccount extends UrlBuilder {

    String userName = "";
    String password = "";

    public UrlBuilderUdbAndAccount(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getUrl(SearchRequest requst) {
        // A null user name or password, as returned when -u lacks a "/", appears as the text
        // "null".
        return (baseUrl + udb + 
                "?version=1.1" + 
                "&x-username=" + userName +
                "&x-password=" + password +
                "&operation=searchRetrieve" +
                "&maximumRecords=" + requst.getMaximumRecords() + 
                "&query=" + requst.getQuery() + "&" + recordSchema);
    }

    @Override
    public String getTargetExplainUri() {
        return explainUrl + "IR-Explain---1" + 
        "?version=1.1" +
        "&x-username=" + userName +
        "&x-password=" + password +
        "&operation=searchRetrieve&query=udb==" + udb + "&maximumRecords=1";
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
