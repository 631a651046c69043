/*
 * Performs one request per execute call with HttpURLConnection and fills the same respCode,
 * location and input results as the other connector. Cookies are kept by hand in a CookieManager
 * store. They are sent as one Cookie header when loadCookies is on, and replaced from the
 * response's Set-Cookie headers when saveCookies is on.
 */
package com.lanvelin.automosmetrowifi;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class HttpUrlConnector extends HttpConnector {
	private CookieManager cookieManager;
	
	protected HttpUrlConnector() {
		super();
		
		logTag = "HttpConnectorNew";
		cookieManager = new CookieManager();
	}

	@Override
	protected final void execute() throws Throwable {
		// open connection
		URL url = new URL(address);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		
		// setup follow redirect
		HttpURLConnection.setFollowRedirects(false);
		connection.setInstanceFollowRedirects(false);
		
		// setup connection timeout
		connection.setConnectTimeout(connTimeout);
		connection.setReadTimeout(readTimeout);
		
		// setup request method
		connection.setRequestMethod(methodName(method));
		
		// setup reading
		connection.setDoInput(true);
		
		// setup cookies
		if (loadCookies) {
			if (cookieManager.getCookieStore().getCookies().size() > 0) {
				// Cookies are joined with semicolons using each cookie's string form, for example
				// a=1;b=2.
				connection.setRequestProperty("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
			}
		} else {
			cookieManager.getCookieStore().removeAll();
		}
		
		// setup referer
		if (referer != null) {
			connection.setRequestProperty("Referer", referer);
		}
		
		// setup post data
		if (data != null){
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", Integer.toString(data.getBytes().length));
			
			DataOutputStream dataOut = new DataOutputStream(connection.getOutputStream());
			dataOut.writeBytes(data);
			dataOut.flush();
			dataOut.close();
		}
		
		// connect
		connection.connect();
		
		if (followRedirects) {
			setReferer(address);
		}
		
		// get response code
		try {
			respCode = connection.getResponseCode();
		} catch(IOException e) {
			// An IOException that mentions an authentication challenge is recorded as 401; any
			// other is rethrown.
			if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
				respCode = HttpURLConnection.HTTP_UNAUTHORIZED;
			} else {
				throw e;
			}
		}
		
		// get redirect url
		location = connection.getHeaderField("Location");

		// get input stream
		if (respCode == HttpURLConnection.HTTP_OK) {
			input = connection.getInputStream();
		} else {
			input = connection.getErrorStream();
		}
		
		// save cookies
		if (saveCookies) {
			// The store is emptied first, so after a response with no Set-Cookie header no cookies
			// remain.
			cookieManager.getCookieStore().removeAll();
			
			Map< String, List<String> > headerFields = connection.getHeaderFields();
			List<String> cookiesHeader = headerFields.get("Set-Cookie");
			
			if (cookiesHeader != null) {
				for (String cookie : cookiesHeader) {
					// Only the first cookie parsed from each header is kept.
					HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
					// Max-Age makes the parser guess version 1, whose toString quotes the value and
					// adds $-attributes; version 0 sends back the plain name=value.
					httpCookie.setVersion(0);
					cookieManager.getCookieStore().add(null, httpCookie);
				}
			}
		}
	}
}
