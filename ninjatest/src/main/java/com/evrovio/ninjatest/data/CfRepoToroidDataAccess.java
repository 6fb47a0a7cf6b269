/*
 * Serves a single, fixed realm and a fixed target list from one configured URL. The constructor
 * builds a one-entry realm map. getSearchables fetches the XML at that URL through the inherited
 * HTTP client and turns each record element into a TargetConfig stamped with the stored auth and
 * proxy values. Realm lookups and record URIs ignore their arguments and return the stored values.
 */
package com.evrovio.ninjatest.data;

import com.evrovio.ninjatest.Realm;
import com.evrovio.ninjatest.TargetConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CfRepoToroidDataAccess extends TargetDataAccess {
    private static Logger          logger           = Logger.getLogger(CfRepoToroidDataAccess.class);

    /**
     * These fields are set only by the four-argument constructor; the no-argument constructor
     * leaves them at these defaults and the realm map empty.
     */
    String realm = null;
    String targetRecordUri = "";
    Map<String, Realm> realmMap = new HashMap<String, Realm>();
    String targetAuth = "";
    String targetProxyIp = "";

    public CfRepoToroidDataAccess(String cfToroidUrl, String realm, String targetAuth, String targetProxyIp) {
        this.realm = realm;
        this.targetRecordUri = cfToroidUrl;
        // The realm name serves as both display name and identity, so the map holds one entry
        // keyed by that name.
        realmMap.put(realm, new Realm(realm, realm));
        this.targetAuth = targetAuth;
        this.targetProxyIp = targetProxyIp;
    }
    public CfRepoToroidDataAccess() {
    }

    @Override
    public Map<String, Realm> getRealm(String realm) {
        return realmMap;
    }

    @Override
    public String getRealm(Map<String, String> recordFieldsMap) {
        return realm;
    }

    @Override
    public Map<String, Realm> getRealms(boolean pickUserAccount) {
        return realmMap;
    }

    @Override
    public List<TargetConfig> getSearchables(String realm) {
        List<TargetConfig> targets = new ArrayList<TargetConfig>();
        // Any failure, such as a non-200 reply or a parse error, is logged and swallowed, so the
        // caller gets whatever targets were built before it, possibly none.
        try {
            Document searchablesDoc = getSearchablesDocument(URLEncoder.encode(realm, "UTF-8"));

            NodeList records = searchablesDoc.getDocumentElement().getElementsByTagName("record");
            for (int i = 0; i < records.getLength(); i++) {
                Element record = (Element) records.item(i);
                TargetConfig target = new TargetConfig(record, this);
                // Every target gets the same auth and proxy values that were given to the
                // constructor.
                target.setTargetAuth(targetAuth);
                target.setTargetProxyIp(targetProxyIp);
                if (target.configOkay()) {
                    targets.add(target);
                }
            }
        } catch (Exception e) {
            logger.error("Could not retrieve targets for realm [" + realm + "]: " + e.getMessage());
        }
        return targets;

    }

    @Override
    public List<TargetConfig> getSearchables(String realm, String... targetIds) {
        // The id filter is not applied, so the full list from the configured URL comes back.
        return getSearchables(realm);
    }

    protected Document getSearchablesDocument(String realm) throws ClientProtocolException, IllegalStateException, IOException, DataAccessException {
        // The realm argument plays no part in the request; every call fetches the same configured
        // URL.
        logger.info("Sending toroid request for searchables: " + targetRecordUri);
        return getDocument(targetRecordUri);
    }

    @Override
    public String getTargetRecordUri(String realm, String targetRecordId) {
        return targetRecordUri;
    }

    @Override
    public String getVersion() {
        return "cfrepo";
    }

    @Override
    public String normalizeRealm(String realm) {
        return realm;
    }

    @Override
    public Map<String, Realm> getRealm(String userName, String password) throws DataAccessException {
            throw new UnsupportedOperationException("Cannot get a realm by account user/password from CF repo");
    }

}
