/*
 * Base for builders that turn a SearchRequest into a test URL and give each target's explain URL.
 * It holds the shared settings that UrlBuilderFactory fills in and that subclasses read directly.
 */
package com.evrovio.ninjatest.mp;

public abstract class UrlBuilder {
    String udb = "";
    String baseUrl = "";
    String explainUrl = "";
    String targetUri = "";
    String realm = "";
    /**
     * Kept as a ready query-string fragment, not a bare schema name, so a subclass can append it
     * after "&".
     */
    String recordSchema = "recordSchema=mods";

    public void setUdb(String udb) {
        this.udb = udb;
    }
    public String getBaseUrl() {
        return baseUrl;
    }
    
    public String getRealm() {
        return realm;
    }
    public String getUdb() {
        return udb;
    }

    public String getTargetUri() {
        return targetUri;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }
    
    public String getRecordSchema() {
        return recordSchema;
    }

    public void setRecordSchema(String recordSchema) {
        this.recordSchema = recordSchema;
    }

    public void setTargetUri(String targetUri) {
        this.targetUri = targetUri;
    }
    
    public void setExplainUrl(String explainUrl) {
        this.explainUrl = explainUrl;
    }
    
    public abstract String getTargetExplainUri();

    public abstract String getUrl(SearchRequest request); 
}
