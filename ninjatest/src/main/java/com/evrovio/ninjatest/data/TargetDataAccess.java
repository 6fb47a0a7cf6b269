/*
 * Defines the operations every target source must offer: listing and looking up realms, including
 * by user account, loading target configurations for a realm, building record URIs and normalizing
 * realm names. It extends HttpDataAccess, so implementations fetch their data through the shared
 * HTTP helpers.
 */
package com.evrovio.ninjatest.data;

import com.evrovio.ninjatest.Realm;
import com.evrovio.ninjatest.TargetConfig;

import java.util.List;
import java.util.Map;

public abstract class TargetDataAccess extends HttpDataAccess {

	public abstract Map<String, Realm> getRealms(boolean pickUserAccount) throws DataAccessException;

	public abstract Map<String, Realm> getRealm(String realm) throws DataAccessException;
	public abstract Map<String, Realm> getRealm(String userName, String password) throws DataAccessException;

	public abstract List<TargetConfig> getSearchables(String realm) throws DataAccessException;
	public abstract List<TargetConfig> getSearchables(String realm, String... targetIds) throws DataAccessException;

	public abstract String getTargetRecordUri(String realm, String targetRecordId);

	public abstract String normalizeRealm(String realm);

    public abstract String getRealm(Map<String,String> recordFieldsMap);
	public abstract String getVersion();

}
