/*
 * Keeps HTTP cookies in a record store and sends them back on later requests. open creates the
 * connection, attaches every stored cookie that matches the host, sets fixed headers and wraps the
 * result in CookieAwareHttpConnection. storeCookies reads Set-Cookie headers from a response and
 * saves each one as a HOST#name=value record, replacing any older record for the same host and
 * name. The store name is a static field shared by all methods and changed by each call to the
 * two-argument open.
 */
package com.lannelor.webplayer.session;

import com.lannelor.webplayer.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RMSCookieConnector {
	
	/**
	 * Each two-argument open overwrites this. The one-argument open passes the current value, so
	 * it keeps the name from the last call rather than going back to cookieStore.
	 */
	private static String storeName = "cookieStore";
	
	private RMSCookieConnector() {}
	
	public static HttpConnection open(String url) throws Exception {
		return open(url, storeName);
	}
	
	public static HttpConnection open(String url, String storeName) throws Exception {
		RMSCookieConnector.storeName = storeName;
		HttpConnection conn = (HttpConnection)Connector.open(url);
		addCookies(conn, url);
		conn.setRequestProperty("User-Agent", "Radio365(Win)/1.2");
		conn.setRequestProperty("Content-Language", "en-US");
		// Cookies and headers are set right after Connector.open, while the connection is still in
		// its setup state and before anything is sent.
		return new CookieAwareHttpConnection(conn);
	}
	
	/**
	 * Closes input, output and connection in that order, skipping nulls and ignoring any
	 * IOException, so every non-null one gets a close attempt.
	 */
	public static void close(HttpConnection conn, InputStream in, OutputStream out) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Walks the response headers by index until getHeaderFieldKey returns null. Any failure,
	 * including opening the store, is rethrown as an IOException with the same message, and the
	 * store is closed in every case.
	 */
	public static void storeCookies(HttpConnection m_connection) throws IOException {
		Log.write("RMSCookieConnector.getCookie");
		int i = 0;
		RecordStore store = null;
		try {
			String hostName = null;
			store = RecordStore.openRecordStore(storeName, true);
			while (m_connection.getHeaderFieldKey(i) != null) {
				String headerKey = m_connection.getHeaderFieldKey(i);
				String headerVal = m_connection.getHeaderField(i);
				Log.write("Header fields: " + headerKey + "; "
						+ headerVal);

				if (headerKey.equalsIgnoreCase("set-cookie")) {
					hostName = m_connection.getHost();
					String cookieNameVal = null;
					if (headerVal.indexOf(";") != -1) {
						// Keeps only the name=value part before the first semicolon, so attributes
						// such as Path or Expires are not stored.
						cookieNameVal = headerVal.substring(0, headerVal.indexOf(";"));
					} else {
						cookieNameVal = headerVal;
					}
					Log.write("Set cookie: " + cookieNameVal + "; " + hostName);
					if (hostName != null) { 
						// For host a.example.com and header sid=42; Path=/ the record is
						// A.EXAMPLE.COM#sid=42, and the key used to find older copies is
						// A.EXAMPLE.COM#sid=.
						String rmsDataStr = hostName.toUpperCase() + '#' + cookieNameVal;
						// A cookie set again replaces the record of the same host and name.
						String key = rmsDataStr.substring(0, rmsDataStr.indexOf('=') + 1);
						RecordEnumeration en = store.enumerateRecords(null, null, false);
						// A cookie with no equals sign gives an empty key, which skips the search,
						// so no record is deleted and the new one is added beside any old ones.
						while (key.length() > 0 && en.hasNextElement()) {
							int id = en.nextRecordId();
							if (new String(store.getRecord(id)).startsWith(key)) store.deleteRecord(id);
						}
						en.destroy();
						store.addRecord(rmsDataStr.getBytes(), 0, rmsDataStr.length());
					}
				}
				i++;
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) {}
		}
	}
	
	public static void addCookies(HttpConnection conn, String url) throws Exception {
		Log.write("RMSCookieConnector.addCookie");
		String hostName = null;
		int k = url.indexOf("/", 7);
		int j = url.indexOf(":", 7);
		if (k == -1 && j == -1) {
			hostName = url.substring(7, url.length());
		} else if (k != -1) {
			if (j == -1) {
				hostName = url.substring(7, k);
			} else if (k < j) {
				hostName = url.substring(7, k);
			} else {
				hostName = url.substring(7, j);
			}
		} else {
			hostName = url.substring(7, j);
		}
		hostName = hostName.toUpperCase();

		StringBuffer cookiesBuffer = new StringBuffer();
		RecordStore store = RecordStore.openRecordStore(storeName, true);

		RecordEnumeration en = null;
		try {
			en = store.enumerateRecords(null, null, false);
			String recentRecord = null;
			while (en.hasNextElement()) {
				recentRecord = new String(en.nextRecord());
				j = recentRecord.indexOf("#");
				if (j != -1) {
					String key = recentRecord.substring(0, j);
					String cookieVal = recentRecord.substring(j + 1, recentRecord.length());
					// The cookie's own host, or a host within its domain.
					if (hostName.equals(key) || hostName.endsWith("." + key)) {
						cookiesBuffer.append(cookieVal).append("; ");
					}
				}
			}
		} finally {
			if (en != null) en.destroy();
			store.closeRecordStore();
		}
		String cookies = cookiesBuffer.toString();
		Log.write("Add cookies: " + cookies);		
		// The cookie header is set only when at least one record matched.
		if (null != cookies && !cookies.equals("")) {
			conn.setRequestProperty("cookie", cookies);
		}
	}
	
	/**
	 * Deletes the whole store under the current static name. The record store API fails when no
	 * store of that name exists, and that exception reaches the caller.
	 */
	public static void removeCookies() throws Exception {
		Log.write("Remove cookies");		
		RecordStore.deleteRecordStore(storeName);
	}

}
