/*
 * Fetches XML documents over HTTP GET and parses them into DOM trees for the data-access
 * subclasses. getResponse runs the request through a per-instance client, using the stored user
 * name and password, and a shared response handler that records the status line. getDocument then
 * reads that status and parses the body only on 200, turning each failure into a
 * DataAccessException. Because the handler keeps only the latest status, requests on one instance
 * must not overlap.
 */
package com.evrovio.ninjatest.data;

import com.evrovio.ninjatest.utils.XmlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public abstract class HttpDataAccess {

	
    private static Logger _logger = Logger.getLogger(HttpDataAccess.class);

	/**
	 * Holds the status line of the most recent response; getDocument reads it right after
	 * getResponse returns.
	 */
	DataResponseHandler responseHandler = new DataResponseHandler();
	protected DefaultHttpClient client = new DefaultHttpClient();
	private String un = "";
	private String pw = "";

	protected Document getDocument(String url) throws DataAccessException {
		String response = "No response";
		try {
			response = getResponse(url);
			if (responseHandler.getStatusCode() == 200) {
				return XmlUtils.docFromString(response);
			} else {
            	// Any status other than 200, even another 2xx code such as 204, is reported as an
            	// error carrying the server's code and reason.
            	_logger.error("Error accessing data from [" + url + "]:" + responseHandler.getReasonPhrase());
				throw new DataAccessException("Error accessing data. The server at [" + url + "] said: " + responseHandler.getStatusCode() + " - " + responseHandler.getReasonPhrase());
			}
		} catch (IllegalStateException ise) {
			// Catch IllegalState and ClientProtocol exceptions and rethrow an appropriate DataAccessException
            _logger.error("Could not parse document for " + url + ": " + ise.getMessage());
            // The message includes the raw response text, or "No response" if the request itself
            // threw before a body was read.
            throw new DataAccessException("Error DOM parsing response from [" + url + "]: " + response, ise);
		} catch (ClientProtocolException cpe) {
            // ClientProtocolException extends IOException, so this clause must stay ahead of the
            // IOException one.
            _logger.error("Protocol exception when accessing " + url + ": " + cpe.getMessage());
			throw new DataAccessException("Protocol exception when accessing url [" + url + "]", cpe);
		} catch (IOException ioe) {
            _logger.error("IO error when accessing " + url + ": " + ioe.getMessage());
			throw new DataAccessException("IO error when accessing data at [" + url + "]: ", ioe);
		}
	}

    protected String getResponse(String url)
            throws ClientProtocolException, IOException {
        HttpGet httpget = new HttpGet(url);

        // Credentials are set again on every request for any host, port and realm, so a call to
        // setCredentials takes effect from the next request on.
        client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST,-1, AuthScope.ANY_REALM), new UsernamePasswordCredentials(un, pw));
        byte[] response = client.execute(httpget, responseHandler);
        return new String(response);
    }
    
    public void setCredentials(String un, String pw) {
        this.un = un;
        this.pw = pw;
    }
	

	public class DataResponseHandler implements ResponseHandler<byte[]> {
		private StatusLine statusLine = null;
		public byte[] handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity();
			statusLine = response.getStatusLine();
			if (entity != null) {
				return EntityUtils.toByteArray(entity);
			} else {
				return null;
			}
		}
		
		public int getStatusCode() {
			return statusLine.getStatusCode();
		}
		
		public String getReasonPhrase() {
		    return statusLine.getReasonPhrase();
        }
		
	}

	protected String encode(String string) {
		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the Java platform, so this branch is not expected to
			// run; if it does, callers get null.
			e.printStackTrace();
			return null;
		}
	}
	
}
