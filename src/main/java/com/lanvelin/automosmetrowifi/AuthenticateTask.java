/*
 * Probes a check address over HTTP, and when a portal redirect is found, posts a login form and
 * probes again, reporting each outcome through MainService.setStatus. All steps share one
 * connector, so the POST goes to the address left by the first probe.
 */
package com.lanvelin.automosmetrowifi;

import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuthenticateTask extends AsyncTask<Void, Void, Void> {
	private static String logTag = "PostSender";
	private MainService service;
	
	public AuthenticateTask(MainService service) {
		super();
		this.service = service;
		// Installs a LoggingExceptionHandler that wraps whatever default handler is set at that
		// moment.
		Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler());
	}
	
	/**
	 * Returns a CheckResult code. A failed send is retried up to attempts times, waiting 250 ms at
	 * first and doubling the wait up to a cap of 5000 ms; when the retries run out the result is
	 * OFFLINE. With redirect true, up to 10 Location hops are followed; with redirect false, a
	 * redirect re-requests the same address up to attempts times.
	 */
	private static int checkConnection(HttpConnector connector, int attempts, boolean redirect) {
		String checkAddr = "http://ya.ru/";
		
		int timeout = 250;
		int retries = attempts;
		int maxIterations = redirect ? 10 : attempts;
		
		connector.setLoadCookies(false);
		
		while (true) {
			try {
				connector.setMethod(HttpMethod.GET).
						setConnTimeout(timeout).
						setAddress(checkAddr).
						setReferer(null).
						setData(null).
						send();
			} catch(Exception e) {
				if (retries-- > 0) {
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException ie) {
						/* ignore */
					}
					
					timeout *= 2;
					
					if (timeout > 5000) {
						timeout = 5000;
					}
					
					continue;
				} else {
					break;
				}
			}
			
			String location = connector.getLocation();
			
			if (location == null) {
				// no redirect: the check page itself was reached only when online
				if (checkAddr.equals("http://ya.ru/")) {
					return CheckResult.ONLINE;
				}
				
				// A page reached through a redirect that does not redirect any further is taken as
				// the portal.
				return CheckResult.REDIRECTED;
			} else {
				if (checkAddr.equals(location)) {
					return CheckResult.OFFLINE;
				}
				
				if (!redirect) {
					location = checkAddr;
				}
				
				if (maxIterations-- > 0) {
					checkAddr = location;
					retries = attempts;
					timeout = 250;
				} else {
					return CheckResult.OFFLINE;
				}
			}
		}
		
		return CheckResult.OFFLINE;
	}
	
	private static String getTagValue(String page, String tag) {
        String result = "";
        
		// Needs name before value with one space between them; returns the first match, or an
		// empty string.
		Pattern pattern = Pattern.compile("name=\"" + tag + "\" value=\"(.*?)\"");
		Matcher matcher = pattern.matcher(page);
		
		if (matcher.find()) {
			result = matcher.group(1);
		}
		
		return result;
	}
	
	/**
	 * Returns null unless both csrf.sign and csrf.ts are found non-empty.
	 */
	private static CsrfToken getCsrfToken(String page) {
		String sign = getTagValue(page, "csrf.sign");
		
		if (sign.isEmpty()) {
			return null;
		}
		
		String ts = getTagValue(page, "csrf.ts");
		
		if (ts.isEmpty()) {
			return null;
		}
		
		return new CsrfToken(sign, ts);
	}
	
	private static Void authenticate() {
		if (!MainService.isRunning() || !MainService.connected) {
			return null;
		}
		
		// An online status is kept during the probe; any other status shows as connecting.
		if (MainService.status != ConnectionStatus.StatusOnline) {
			MainService.setStatus(ConnectionStatus.StatusConnecting);
		}
		
		int result;
		HttpConnector connector = HttpConnector.createConnector();
		
		connector.skipReadBody();
		result = checkConnection(connector, 5, true);
		
		if (result == CheckResult.ONLINE) {
			MainService.setStatus(ConnectionStatus.StatusOnline);
			return null;
		}
		
		if (result == CheckResult.OFFLINE) {
			MainService.setStatus(ConnectionStatus.StatusOffline);
			return null;
		}
		
        String page = connector.readResponse();
	    
	    if (page.isEmpty()) {
	        MainService.setStatus(ConnectionStatus.StatusOffline);
	        return null;
	    }
	    
	    CsrfToken token = getCsrfToken(page);
	    // Sign abc and timestamp 123 give promogoto=&csrf.sign=abc&csrf.ts=123; without a token,
	    // only promogoto= is sent.
	    String data = "promogoto=";
	    
	    if (token != null) {
		    data += "&" +
		    		"csrf.sign=" + token.sign + "&" +
		    		"csrf.ts=" + token.timestamp;
	    }
	    
	    try {
	        connector.setMethod(HttpMethod.POST).setData(data).setLoadCookies(true).setConnTimeout(5000).send();
	    } catch(Exception e) {
	    	MainService.setStatus(ConnectionStatus.StatusOffline);
	    	return null;
	    }
	    
	    // Redirects are not followed here, so a portal that still redirects ends as OFFLINE after
	    // three re-requests.
	    result = checkConnection(connector, 3, false);
	    
	    if (result == CheckResult.ONLINE) {
	    	MainService.setStatus(ConnectionStatus.StatusOnline);
	    	return null;
	    }
	    
	    MainService.setStatus(ConnectionStatus.StatusOffline);
	    return null;
	}
	
	@Override
	protected final Void doInBackground(Void... params) {
		return authenticate();
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
