/*
 * Resolves a station link before playback: getDirectLink looks at the link's path and returns the
 * link unchanged unless it ends in .pls or .m3u, in which case fetch downloads the playlist over
 * HTTP and the lines are scanned for the first stream link. stop() can be called from another
 * thread; it sets the stopped flag and closes the shared connection so the read loop ends and the
 * fetch fails rather than returning a partial list.
 */
package com.lannelor.webplayer.util;

import com.lannelor.webplayer.WebPlayerMidlet;
import com.lannelor.webplayer.common.Log;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Turns a playlist link into the stream link: a .pls gives its File1= entry, an .m3u its first
 * URL line. Any other link is the stream link itself.
 */
public class LinkAnalyzer {
	private WebPlayerMidlet midlet;
	private String url;
	private boolean stopped;
	private HttpConnection connection;
	
	public LinkAnalyzer(WebPlayerMidlet midlet, String url) {
		this.midlet = midlet;
		this.url = url.trim();
	}
	
	/**
	 * Ends a fetch in progress; getDirectLink then fails.
	 */
	public void stop() {
		stopped = true;
		try {
			if (connection != null) connection.close();
		} catch (Exception e) {}
	}
	
	public String getDirectLink() throws Exception {
		// The path is lowercased and its query dropped, so "/LIST.PLS?id=3" still counts as a .pls
		// playlist.
		String path = new UrlParser(url).getPath().toLowerCase();
		if (path.indexOf('?') != -1) path = path.substring(0, path.indexOf('?'));
		boolean pls = path.endsWith(".pls");
		if (!pls && !path.endsWith(".m3u")) return url;
		
		if (midlet != null) midlet.setPlayerStatus("Reading playlist..");
		String list = fetch();
		int start = 0;
		// Lines are split on '\n' and trimmed, so CRLF endings lose their '\r' before matching.
		while (start < list.length()) {
			int end = list.indexOf('\n', start);
			if (end == -1) end = list.length();
			String line = list.substring(start, end).trim();
			start = end + 1;
			// The prefix test ignores case, and substring(6) drops the six characters of "file1=".
			if (pls && line.toLowerCase().startsWith("file1=")) return line.substring(6).trim();
			// For .m3u the first line holding "://" that is not a '#' comment wins, so "#EXTINF"
			// lines are skipped.
			if (!pls && line.indexOf("://") != -1 && !line.startsWith("#")) return line;
		}
		throw new Exception("no stream link in playlist " + url);
	}
	
	private String fetch() throws Exception {
		InputStream in = null;
		StringBuffer sb = new StringBuffer();
		Log.write("Fetching playlist: " + url);
		try {
			connection = (HttpConnection) Connector.open(url);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception("playlist not found: " + connection.getResponseCode());
			}
			in = connection.openInputStream();
			int ch;
			// The flag is checked before each byte, and stop() closing the connection breaks a
			// read that is blocked.
			while (!stopped && (ch = in.read()) != -1) {
				sb.append((char) ch);
			}
		} finally {
			if (in != null) in.close();
			if (connection != null) connection.close();
			connection = null;
		}
		if (stopped) throw new Exception("stopped");
		return sb.toString();
	}
}
