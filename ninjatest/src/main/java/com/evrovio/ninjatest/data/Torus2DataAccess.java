/*
 * Reads realms, user accounts and target configurations from a Torus2 record store over HTTP. Each
 * protected get…Document method builds a query URL from baseUrl, a fixed path and the realm, then
 * fetches and parses it via getDocument. The public methods walk the returned layer or record
 * elements into Realm maps sorted by identity, or into lists of TargetConfig. baseUrl must end
 * with a slash for every URL except the target record URI, which adds one itself.
 */
package com.evrovio.ninjatest.data;

import com.evrovio.ninjatest.Realm;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.utils.Credentials;
import com.evrovio.ninjatest.utils.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Torus2DataAccess  extends TargetDataAccess {
    private static Logger          logger            = Logger.getLogger(Torus2DataAccess.class);

    private static String          realmsPath        = "torus2/admin.admin/records/";
    private static String          usersPath         = "torus2/identity.USERS/records/";

    /**
     * Inserted into the searchables URL as is, so it must already be URL-encoded; when it is null,
     * the query becomes an empty quoted string instead.
     */
    protected String targetFilter = "";
    protected String baseUrl = "";
    
    public Torus2DataAccess() {
        
    }
    
    public Torus2DataAccess(String baseUrl, String targetFilter) {
        this.baseUrl = baseUrl;
        this.targetFilter = targetFilter;
    }

    @Override
    public String getVersion() {
        return "2";
    }
	
    protected Document getUsersDocument() throws ClientProtocolException, IllegalStateException, IOException, DataAccessException {
        // Fetches all user records in one request; getRealms matches them to realms locally.
        String url = baseUrl + usersPath + "?layers=final";
        logger.info("Sending torus2 request for users: " + url);
        return getDocument(url);
    }

    protected Document getUserAccountDocument(String userName, String password) throws DataAccessException {
        // Each value is CQL-escaped, then URL-encoded and wrapped in encoded quotes. For example,
        // user a"b becomes userName==%22a%5C%22b%22.
        String url = baseUrl + usersPath + "?query=userName==%22" + encode(cqlEscape(userName)) + "%22%20and%20password==%22" + encode(cqlEscape(password)) + "%22";
        // The log line carries the user name but not the password or the full query.
        logger.info("Send torus2 request for a user account: " + baseUrl + usersPath + " (user [" + userName + "])"); 
        return getDocument(url);
    }

    /**
     * Puts a backslash before each backslash, double quote, asterisk, question mark and caret, so
     * a*b becomes a\*b. String.valueOf turns a null value into the text "null".
     */
    private static String cqlEscape(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"' || c == '*' || c == '?' || c == '^') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

	protected Document getSearchablesDocument(String realm) throws ClientProtocolException, IllegalStateException, IOException, DataAccessException {
		String url = baseUrl + "torus2/" + encode(normalizeRealm(realm)) + "/records/?query=" +  (targetFilter == null? "%22%22" : targetFilter) + "%20sortBy%20displayName&layers=final";
        logger.info("Sending torus2 request for searchables: " + url); 
		return getDocument(url);
	}

	protected Document getSearchableDocument(String realm, String targetId) throws ClientProtocolException, IllegalStateException, IOException, DataAccessException {
		// targetId is inserted without encoding, so it must already be URL-safe.
		String url = baseUrl + "torus2/" + encode(normalizeRealm(realm)) + "/records/?query=udb==" + targetId +  "&layers=final";
        logger.info("Sending torus2 request for searchables: " + url); 
		return getDocument(url);
	}

    protected Document getRealmsDocument() throws ClientProtocolException, IllegalStateException, IOException, DataAccessException {
        String url = baseUrl + realmsPath + "?layers=final";
        logger.info("Sending torus2 request for realms: " + url);
        return getDocument(url);
    }

    protected Document getRealmDocument(String realm) throws ClientProtocolException, IllegalStateException, IOException, DataAccessException {
        // Unlike the searchables queries, this one uses the realm raw: it is neither normalized
        // nor encoded.
        String url = baseUrl + realmsPath + "?query=identityId==" + realm + "&layers=final";
        logger.info("Sending torus2 request for realm: " + url);
        return getDocument(url);
    }

	public String getTargetRecordUri(String realm,	String targetRecordId) {
	    return baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "torus2/" + encode(normalizeRealm(realm)) + "/records/" + targetRecordId + "/?layers=final";
	}
	
    public List<TargetConfig> getSearchables(String realm) {
		List<TargetConfig> targets = new ArrayList<TargetConfig>();
		try {
			// Errors from the request or from building targets are logged, and an empty or partial
			// list is returned instead of an exception. Records failing configOkay are dropped.
			Document searchablesDoc = getSearchablesDocument(realm);

			NodeList records = searchablesDoc.getDocumentElement().getElementsByTagName("record");
			for (int i = 0; i < records.getLength(); i++) {
				Element record = (Element) records.item(i);
				TargetConfig target = new TargetConfig(record, this);		
				if (target.configOkay()) {
					targets.add(target);						
				}
			}
		} catch (Exception e) {
            logger.error("Could not retrieve targets for realm [" + realm + "]: " + e.getMessage());
		}
		return targets;
	}
    
	public List<TargetConfig> getSearchables(String realm, String... targetIds) {
		List<TargetConfig> targets = new ArrayList<TargetConfig>();
		// Makes one request per id. A failure for one id is logged and the loop moves on, so the
		// result holds targets only for the ids that succeeded. Passing no ids means no requests
		// and an empty list.
		for ( String targetId : targetIds ) {
			try {
				Document searchablesDoc = getSearchableDocument(realm, targetId);
				NodeList records = searchablesDoc.getDocumentElement().getElementsByTagName("record");
				for (int i = 0; i < records.getLength(); i++) {
					Element record = (Element) records.item(i);
					TargetConfig target = new TargetConfig(record, this);
					if (target.configOkay()) {
						targets.add(target);						
					}
				}
			} catch (Exception e) {
                logger.error("Could not retrieve targets for realm [" + realm + "]: " + e.getMessage());
			}
		}
		return targets;
	}

    @Override
    public Map<String, Realm> getRealms(boolean pickUserAccount) throws DataAccessException {
        // The TreeMap keeps realms sorted by identityId; a later layer with the same identityId
        // replaces the earlier one.
        Map<String, Realm> realmMap = new TreeMap<String, Realm>();

        Document realmsDoc;
        try {
            realmsDoc = getRealmsDocument();
            Document usersDoc = null;
            if (pickUserAccount) {
                // Users are fetched once up front and searched per realm, instead of making one
                // request per realm.
                usersDoc = getUsersDocument();
            }
            NodeList realms = realmsDoc.getElementsByTagName("layer");
            for (int i = 0; i < realms.getLength(); i++) {
                Element adminRecordLayer = (Element) realms.item(i);
                String displayName = XmlUtils.getElementTextContent(adminRecordLayer, "displayName");
                displayName = displayName != null ? displayName.trim() : "";
                String identityId = XmlUtils.getElementTextContent(adminRecordLayer, "identityId");
                identityId = identityId != null ? identityId.trim() : "";
                // Layers missing either a display name or an identity id, after trimming, are
                // skipped.
                if (displayName.length() > 0 && identityId.length() > 0) {
                    Realm realm = new Realm(displayName, identityId);
                    if (pickUserAccount) {
                        NodeList userRecordLayers = null;
                        try { 
                            // Selects the user layers whose trimmed identityId equals this
                            // realm's, and only the first match supplies credentials. An XPath
                            // error is logged and leaves the realm without credentials, but the
                            // realm is still added.
                            userRecordLayers = XmlUtils.getNodeList(usersDoc.getDocumentElement(), "//layer/identityId[normalize-space(.)='" + identityId + "']/..");
                        } catch (XPathExpressionException e) {
                            logger.error("Failed to retrieve users for identityId [" + identityId + "]: " + e);
                        }
                        if (userRecordLayers != null && userRecordLayers.getLength() > 0)  {
                            // Missing fields become empty strings, and all three values are
                            // trimmed.
                            String userName = Objects.toString(XmlUtils.getElementTextContent((Element)userRecordLayers.item(0), "userName"), "").trim();
                            String password = Objects.toString(XmlUtils.getElementTextContent((Element)userRecordLayers.item(0), "password"), "").trim();
                            String name = Objects.toString(XmlUtils.getElementTextContent((Element)userRecordLayers.item(0), "displayName"), "").trim();
                            Credentials creds = new Credentials();
                            creds.setName(name);
                            creds.setUsername(userName);
                            creds.setPassword(password);
                            realm.setCredentials(creds);
                        }
                    }

                    realmMap.put(realm.getIdentityId(), realm);   
                    // Progress is logged whenever the map size reaches a multiple of 25.
                    if (realmMap.size() % 25 == 0 )
                        logger.info("Built " + realmMap.size() + " realm objects");
                }
            }
            return realmMap;
        } catch (DataAccessException dae) {
            // A DataAccessException from the fetch is rethrown unchanged; any other failure is
            // wrapped in a new one.
            logger.error("Could not retrieve realms: " + dae.getMessage());
            throw dae;
        } catch (Exception e){
            logger.error("Could not retrieve realms " + e.getMessage());
            throw new DataAccessException("Could not retrieve realms from Torus2 repository: ", e);
        }
    }

    @Override
    public Map<String, Realm> getRealm(String realmName) throws DataAccessException {
        Map<String, Realm> realmMap = new TreeMap<String, Realm>();

        Document realmsDoc;
        try {
            // Parses layers the same way as getRealms but without the user lookup. Here every
            // exception, even a DataAccessException, is wrapped in a new one.
            realmsDoc = getRealmDocument(realmName);
            NodeList realms = realmsDoc.getElementsByTagName("layer");
            for (int i = 0; i < realms.getLength(); i++) {
                Element adminRecordLayer = (Element) realms.item(i);
                String displayName = XmlUtils.getElementTextContent(adminRecordLayer, "displayName");
                displayName = displayName != null ? displayName.trim() : "";
                String identityId = XmlUtils.getElementTextContent(adminRecordLayer, "identityId");
                identityId = identityId != null ? identityId.trim() : "";
                if (displayName.length() > 0 && identityId.length() > 0) {
                    Realm realm = new Realm(displayName, identityId);
                    realmMap.put(realm.getIdentityId(), realm);   
                    if (realmMap.size() % 25 == 0 )
                        logger.info("Built " + realmMap.size() + " realm objects");
                }
            }
            return realmMap;
        } catch (Exception e){
            logger.error("Could not retrieve realms " + e.getMessage());
            throw new DataAccessException("Could not retrieve realms", e);
        }
    }
    
    @Override
    public Map<String, Realm> getRealm(String userName, String password) throws DataAccessException {
        Map<String,Realm> realmMap = new TreeMap<String, Realm>();
        
        // Exceptions from the fetch are not caught here and reach the caller directly.
        Document userAccountDoc = getUserAccountDocument(userName, password);
        NodeList userAccounts = userAccountDoc.getElementsByTagName("layer");
        for (int i = 0; i < userAccounts.getLength(); i++) {
            Element userAccountLayer = (Element) userAccounts.item(i);
            String identityId = XmlUtils.getElementTextContent(userAccountLayer, "identityId");
            identityId = identityId != null ? identityId.trim() : "";
            logger.debug("Found identityId [" + identityId + "] for user [" + userName + "]");
            if (identityId.length() > 0) {
                // The identityId is used as both display name and id. An empty map means that no
                // account matched or that none had an identityId.
                Realm realm = new Realm(identityId, identityId);
                realmMap.put(realm.getIdentityId(), realm);
            }
        }
        return realmMap;
    }
    
    
	public String normalizeRealm(String realm) {
	    // Any name without a dot gets the searchable. prefix, so abc becomes searchable.abc while
	    // x.y stays x.y.
	    return realm.contains(".")? realm : "searchable." + realm;
	}

    @Override
    public String getRealm(Map<String, String> recordFieldsMap) {
        // Returns null when the map has no realm key.
        return recordFieldsMap.get("realm");
    }
}
