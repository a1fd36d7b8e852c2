package com.lannelor.webplayer.util;

import com.lannelor.webplayer.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Options, radio links, images and live365 settings live in static tables. Every static method
 * expects getInstance to have run first, because before that, and again after close, the tables
 * are null.
 */
public class Contents {

	private static Hashtable radios = null;

	private static Hashtable images = null;

	private static Hashtable options = null;

	private static Hashtable live365 = null;

	private static Contents instance;

	private Contents() {
		RecordStore rs = null;
		RecordStore rsl = null;
		Log.write("Contents loading..");
		radios = new Hashtable();
		images = new Hashtable();
		options = new Hashtable();
		live365 = new Hashtable();

		try {
			// Passing true creates the store when it does not exist yet, so a first run loads
			// nothing instead of failing.
			rs = RecordStore.openRecordStore("webPlayerOptions", true);
			if (rs != null) {
				loadRecords(rs, options);
				rs.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
			Log.write("Error in initilization storage for options: " + rse.getMessage());

		}
		// The radio table is filled from the built-in list below, not from a record store.
		loadDefaultRadios();
		try {
			rsl = RecordStore.openRecordStore("webPlayerLive365", true);
			if (rsl != null) {
				loadRecords(rsl, live365);
				rsl.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
			Log.write("Error in initilization storage for live365 options: " + rse.getMessage());
		}
	}

	private static void loadDefaultRadios() {
		radios.put("HOT 108 JAMZ", "http://207.200.96.230:8040/listen.pls");
		radios.put("SkyFM - Smooth Jazz", "http://www.sky.fm/mp3/smoothjazz_low.pls");
		radios.put("Pressure Radio", "http://tess.fast-serv.com:9270");
		radios.put("Hot Hits Atlanta", "http://64.72.124.36:9602");
		radios.put("Radio Paradize", "http://www.radioparadise.com/musiclinks/rp_32.m3u");
		radios.put("Deepinside", "http://eu.deepinside.co.uk:8040/listen.pls");
		radios.put("Rtsp 3G Test", "rtsp://stream.example/live.sdp");
		radios.put("AACP Test", "http://aacp.example:8000/listen.pls");
	}

	/**
	 * Each record holds one key and one value as two UTF strings, the same format saveRecords
	 * writes. The table is cleared only when the store has records, so an empty store leaves it as
	 * it was. A failure part way keeps the entries read so far.
	 */
	private static void loadRecords(RecordStore rs, Hashtable t) {
		String key;
		String value;
		if (rs != null) {
			DataInputStream dis = null;
			RecordEnumeration re = null;
			try {
				re = rs.enumerateRecords(null, null, false);
				try {
					int num = (rs).getNumRecords();
					if (num > 0) {
						t.clear();
					}
					while (re.hasNextElement()) {
						int recordId = re.nextRecordId();
						javax.microedition.rms.RecordStore r = rs;
						byte[] data = r.getRecord(recordId);
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						dis = new DataInputStream(bais);
						key = dis.readUTF();
						value = dis.readUTF();
						t.put(key, value.toString());
					}
				} finally {
					if (re != null)
						re.destroy();
				}
			} catch (Exception e) {
				Log.write("Cannot load items from storage: " + e.getMessage());
			}
		}
	}

	/**
	 * The store is emptied before writing, so if a write fails the store keeps only the entries
	 * written before it. writeUTF throws for a string over 65535 encoded bytes.
	 */
	private static void saveRecords(RecordStore rs, Hashtable t) {
		if (rs != null) {
			try {
				// clear all values
				clearRecords(rs);
				Enumeration k = t.keys();
				while (k.hasMoreElements()) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					String key = (String) k.nextElement();
					String value = (String) t.get(key).toString();
					dos.writeUTF(key);
					dos.writeUTF(value);
					byte[] data = baos.toByteArray();
					rs.addRecord(data, 0, data.length);
				}
			} catch (Exception e) {
				Log.write("Cannot store item list: " + e.getMessage());
			}
		}
	}

	/**
	 * Clear all values in Storage
	 * 
	 * @param rs
	 */
	private static void clearRecords(RecordStore rs) {
		if (rs != null) {
			try {
				// With keepUpdated false the enumeration is a fixed snapshot of record IDs, so
				// deleting records while walking it does not disturb the walk.
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				try {
					(rs).getNumRecords();
					int counts = 0;
					while (re.hasNextElement()) {
						int recordId = re.nextRecordId();
						(rs).deleteRecord(recordId);
					}
					int lastRecord;
					if ((lastRecord = (rs).getNumRecords()) == 1) {
						re.reset();
						(rs).deleteRecord(re.nextRecordId());
					}
				} finally {
					if (re != null)
						re.destroy();
				}
			} catch (Exception e) {
				Log.write("Cannot clear record store: " + e.getMessage());
			}
		}
	}

	/**
	 * The live365 table is not cleared here.
	 */
	public static void clear() {
		if (!options.isEmpty())
			options.clear();

		if (!radios.isEmpty())
			radios.clear();

		if (!images.isEmpty())
			images.clear();
	}

	private static void saveRadioList() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("webPlayerList", true);
			if (rs != null) {
				saveRecords(rs, radios);
				rs.closeRecordStore();
			}
		} catch (Exception rse) {
			Log.write("Error in saving radio list: " + rse.getMessage());
		}
	}

	private static void saveOptions() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("webPlayerOptions", true);
			if (rs != null) {
				saveRecords(rs, options);
				rs.closeRecordStore();
			}
		} catch (Exception rse) {
			Log.write("Error in saving options: " + rse.getMessage());
		}
	}

	private static void saveLive365() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("webPlayerLive365", true);
			if (rs != null) {
				saveRecords(rs, live365);
				rs.closeRecordStore();
			}
		} catch (Exception rse) {
			Log.write("Error in finalization storage for live365 options: " + rse.getMessage());
		}
	}

	public static void close() {
		try {
			saveOptions();
			saveRadioList();
			saveLive365();
		} finally {
			// This runs even if saving throws. Resetting instance makes the next getInstance build
			// new tables and reload them from storage.
			clear();
			options = null;
			radios = null;
			live365 = null;
			images = null;
			instance = null;
			System.gc();
		}
	}

	public static void save() {
		saveOptions();
		saveRadioList();
		saveLive365();
	}

	public static String getImage(String url) {
		return (String) images.get(url);
	}

	public static Image displayImage(String url) {
		Image img = null;
		try {
			// getImage yields null for an unknown url. The exception that follows is caught and
			// null is returned.
			img = Image.createImage(getImage(url));
		} catch (Exception e) {
			Log.write("Cannot get image " + url + ":" + e.getMessage());
		}
		return img;
	}

	public static Image displayImage(InputStream is) {
		Image img = null;
		try {
			// Only IOException is caught, so other exceptions from createImage reach the caller.
			img = Image.createImage(is);
		} catch (IOException e) {
			Log.write("Cannot display stream image:" + e.getMessage());
		}
		return img;
	}

	public static Hashtable getLive365() {
		return live365;
	}

	public static boolean hasLlive365(String key) {
		if (live365.containsKey(key)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A missing key gives an empty string, never null. The same holds for getRadioLink and
	 * getOption.
	 */
	public static String getLive365(String k) {
		if (hasLlive365(k))
			return (String) live365.get(k);
		else
			return "";
	}

	public static String getRadioLink(String k) {
		if (hasRadio(k))
			return (String) radios.get(k);
		return "";
	}

	public static void putRadio(String key, String val) {
		radios.put(key, val);
	}

	public static void removeRadio(String key) {
		if (radios.containsKey(key))
			radios.remove(key);
	}

	public static boolean hasRadio(String key) {
		if (radios.containsKey(key)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Names come in Hashtable enumeration order, not insertion order.
	 */
	public static String[] listRadio() {
		String k;
		int i = 0;
		String[] val = new String[radios.size()];
		Enumeration enume = radios.keys();
		while (enume.hasMoreElements()) {
			k = (String) enume.nextElement();
			val[i] = k;
			i++;
		}
		return val;
	}

	public static void saveList() {
		saveRadioList();
	}

	/**
	 * This returns the live table, not a copy, so changes made through it are what save writes.
	 */
	public static Hashtable getRadio() {
		return radios;
	}

	public static String getOption(String k) {
		if (hasOption(k))
			return (String) options.get(k);
		else
			return "";
	}

	public static void putOption(String key, String val) {
		options.put(key, val);
	}

	public static void removeOption(String key) {
		if (options.containsKey(key))
			options.remove(key);
	}

	public static boolean hasOption(String key) {
		if (options.containsKey(key))
			return true;
		else
			return false;
	}

	public String toString() {
		return options.toString();
	}

	public static Hashtable getOptions() {
		return options;
	}

	public static Contents getInstance() {
		if (instance == null) {
			instance = new Contents();
		}
		return instance;
	}

}
