package com.lannelor.webplayer.util;

/**
 * Splits a link such as "http://host:8000/path?q" into protocol ("http://"), host, port (80 when
 * the link has none) and path ("/" when the link has none, query kept).
 */
public class UrlParser {
	private String protocol = "";
	private String host;
	private int port = 80;
	private String path = "/";
	
	public UrlParser(String url) {
		int start = url.indexOf("://");
		if (start != -1) {
			protocol = url.substring(0, start + 3);
			url = url.substring(start + 3);
		}
		int slash = url.indexOf('/');
		int query = url.indexOf('?');
		if (slash == -1 || (query != -1 && query < slash)) {
			slash = query;
		}
		if (slash != -1) {
			path = url.substring(slash);
			if (path.startsWith("?")) {
				path = "/" + path;
			}
			url = url.substring(0, slash);
		}
		int colon = url.indexOf(':');
		if (colon != -1) {
			port = Integer.parseInt(url.substring(colon + 1).trim());
			url = url.substring(0, colon);
		}
		host = url;
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Letters, digits and "-_.*" stay, a space becomes "+", every other UTF-8 byte becomes %XX.
	 */
	public static String URLencode(String text) {
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			char c = (char) (bytes[i] & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.*".indexOf(c) != -1) {
				sb.append(c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}
}
