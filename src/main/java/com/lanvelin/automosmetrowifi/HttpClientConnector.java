/*
 * Performs one HTTP request per execute call with the Apache HttpClient. It reads the request
 * settings held by HttpConnector and leaves respCode, location and the body stream in input. A new
 * client and context are built on each call. The cookie store lasts for the connector's lifetime
 * and is attached to every request, so cookies carry between calls unless loadCookies or
 * saveCookies clear it.
 */
package com.lanvelin.automosmetrowifi;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class HttpClientConnector extends HttpConnector {
	private CookieStore cookieStore;
	
	protected HttpClientConnector() {
		super();
		
		logTag = "HttpConnectorOld";
		cookieStore = new BasicCookieStore();
	}

	@Override
	protected final void execute() throws Throwable {
		// define connection timeout
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		HttpConnectionParams.setSoTimeout(params, readTimeout);
		// Redirects are not followed automatically; the caller reads the Location header itself.
		HttpClientParams.setRedirecting(params, false);
		
		DefaultHttpClient client = new DefaultHttpClient(params);
		HttpContext httpContext = new BasicHttpContext();
		
		// prepare request type
		HttpRequestBase httpRequest;
		
		// POST sends data as the request body; any other method is sent as GET with no body.
		if (method == HttpMethod.POST) {
			HttpPost post = new HttpPost(address);
			StringEntity entity = new StringEntity(data);
			post.setEntity(entity);
			httpRequest = post;
		} else {
			httpRequest = new HttpGet(address);
		}
		
		// prepare cookies
		if (!loadCookies) {
			// Clearing the store before the request makes it go out with no cookies.
			cookieStore.clear();
		}
		
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		
		if (referer != null) {
			httpRequest.addHeader("Referer", referer);
		}
		
		// use the default host name verifier on the shared SSL socket factory
		if (!readBody) {
			X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier(hostnameVerifier);
			registry.register(new Scheme("https", socketFactory, 443));
			new SingleClientConnManager(client.getParams(), registry);
		}
		
		// Reset before the request, so a call that throws leaves null instead of the previous
		// redirect target.
		location = null;
		
		// execute request
		HttpResponse httpResponse = client.execute(httpRequest, httpContext);
		
		// save latest visited page as referer
		if (followRedirects) {
			// With followRedirects set, the next request names this address as its referer unless
			// setReferer is called in between.
			referer = address;
		}
		
		// get response code
		respCode = httpResponse.getStatusLine().getStatusCode();
		
		// get redirect url
		Header locationHeader = httpResponse.getFirstHeader("Location");
		
		// Only the first Location header is kept.
		if (locationHeader != null) {
			location = locationHeader.getValue();
		}
		
		// get input stream for page
		HttpEntity entity = httpResponse.getEntity();
		// The body stream is left open and unread here.
		input = entity.getContent();
		
		// Clearing the store after the response drops any cookies it set when saveCookies is off.
		if (!saveCookies) {
			cookieStore.clear();
		}
	}
}
