/*
 * Sends each search request as an HTTP GET and returns the response body as text. getUrl sets the
 * shared UrlBuilder's udb from the request and then builds the URL from it. The inner handler
 * reads the body and keeps the status line and content type of the response it handled last. The
 * charset used for decoding and the status getters therefore describe the latest send. The status
 * line stays null until a response arrives, so getStatusCode and getReasonPhrase need a send
 * first.
 */
package com.evrovio.ninjatest.mp;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class MetaproxyClient {
	
	private static Logger logger = Logger.getLogger(MetaproxyClient.class);
	/**
	 * One handler per client, reused for every send, so its stored status and content type always
	 * belong to the latest response this client received.
	 */
	UsiResponseHandler handler = new UsiResponseHandler();
	HttpClient client = null;
	UrlBuilder urlBuilder = null;

	public MetaproxyClient(HttpClient httpClient, UrlBuilder urlBuilder) {
		this.client = httpClient;
		this.urlBuilder = urlBuilder;
	}
	
	public String getRealmName() {
		return urlBuilder.getRealm();
	}
	
	public String send(SearchRequest request) throws ClientProtocolException, IOException {
		String url = getUrl(request);
		logger.debug("Sending request " + url);
		HttpGet httpget = new HttpGet(url);
		request.timeStamp();
	
		 // execute the http get
        byte[] response = client.execute(httpget, handler);
        // The body bytes are decoded with the charset the response declares, UTF-8 if none. A
        // response without a body gives "".
        return response != null ? new String(response, handler.getCharset()) : "";
	}
	
	public String getUrl(SearchRequest request) {
		// The builder is shared, so it keeps this request's udb after the call.
		urlBuilder.setUdb(request.getUdb());
		return urlBuilder.getUrl(request);
	}

	public UrlBuilder getUrlBuilder() {
		return urlBuilder;
	}
	
	public String getBaseUrl() {
		return urlBuilder.getBaseUrl();
	}

	public String getTargetExplainUri() {
		return urlBuilder.getTargetExplainUri();
	}
	
	/**
	 * Returns the body bytes, or null when the response has no entity. Keeps the latest status
	 * line and content type for the getters below.
	 */
	public class UsiResponseHandler implements ResponseHandler<byte[]> {
		private StatusLine statusLine = null;
		private ContentType contentType = null;
		@Override
		public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity();
			// The status line is stored before the entity check, so it is recorded even for a
			// response without a body.
			statusLine = response.getStatusLine();
            if (entity != null) {
                // getLenient gives null rather than throwing on an unparsable Content-Type. With
                // no entity, contentType keeps the previous response's value, but send does not
                // decode in that case.
                contentType = ContentType.getLenient(entity);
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
		public Charset getCharset() {
			// For example, "text/xml; charset=ISO-8859-1" decodes as ISO-8859-1, and "text/xml"
			// with no charset decodes as UTF-8.
			return contentType != null && contentType.getCharset() != null ? contentType.getCharset() : StandardCharsets.UTF_8;
		}
	}

	public int getStatusCode() {
		return handler.getStatusCode();
	}
	
	public String getReasonPhrase() {
		return handler.getReasonPhrase();
	}
}
