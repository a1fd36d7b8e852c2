/*
 * Holds the player's saved settings in static tables: options, the radio list and live365 entries.
 * Each table has its own record store whose records are two UTF strings, key then value.
 * getInstance builds the one instance, whose constructor loads all three tables and gives the
 * radio list defaults when its store is empty. Accessors change the tables in memory only. save
 * writes them back, and close saves and then drops the tables and the instance. The tables are
 * null before getInstance and after close.
 */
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

public class Contents {
	/**
	 * Read by getImage; nothing here loads it from or saves it to storage, and clear empties it.
	 */
	private static Hashtable images;
	private static Hashtable radios;
	private static Hashtable options;
	private static Hashtable live365;
	/**
	 * Set by getInstance and reset by close; since the tables are static, the instance only marks
	 * whether loading has happened.
	 */
	private static Contents instance = null;
	
	/**
	 * Each store is opened with create enabled, so a first run makes three empty stores. A failure
	 * on one store is logged and the others still load, leaving that table empty.
	 */
	private Contents() {
		RecordStore store = null;
		Log.write("Contents loading..");
		radios = new Hashtable();
		images = new Hashtable();
		options = new Hashtable();
		live365 = new Hashtable();
		try {
			store = RecordStore.openRecordStore("webPlayerOptions", true);
			if (store != null) {
				loadTable(store, options);
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			Log.write("Error in initilization storage for options: " + e.getMessage());
		}
		store = null;
		try {
			store = RecordStore.openRecordStore("webPlayerList", true);
			if (store != null) {
				int recs = store.getNumRecords();
				// An empty radio store means nothing was saved yet, so the defaults go into memory
				// only and reach storage on the next save.
				if (recs == 0) {
					addDefaultRadios();
				} else {
					loadTable(store, radios);
				}
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			Log.write("Error in initilization storage for radio list: " + e.getMessage());
		}
		store = null;
		try {
			store = RecordStore.openRecordStore("webPlayerLive365", true);
			if (store != null) {
				loadTable(store, live365);
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			Log.write("Error in initilization storage for live365 options: " + e.getMessage());
		}
	}
	
	private static void addDefaultRadios() {
		radios.put("HOT 108 JAMZ", "http://207.200.96.230:8040/listen.pls");
		radios.put("SkyFM - Smooth Jazz", "http://www.sky.fm/mp3/smoothjazz_low.pls");
		radios.put("Pressure Radio", "http://tess.fast-serv.com:9270");
		radios.put("Hot Hits Atlanta", "http://64.72.124.36:9602");
		radios.put("Radio Paradize", "http://www.radioparadise.com/musiclinks/rp_32.m3u");
		radios.put("Deepinside", "http://eu.deepinside.co.uk:8040/listen.pls");
		radios.put("Rtsp 3G Test", "rtsp://stream.example/live.sdp");
		radios.put("AACP Test", "http://deea.duras.ro:8000/listen.pls");
	}
	
	/**
	 * Reads each record as key then value with readUTF and puts the pair into the table. The table
	 * is cleared only when the store has records, so an empty store leaves existing entries in
	 * place. An error partway is logged and keeps the entries read so far.
	 */
	private static void loadTable(RecordStore store, Hashtable table) {
		if (store != null) {
			try {
				RecordEnumeration en = store.enumerateRecords(null, null, false);
				try {
					String key, val;
					int size = store.getNumRecords();
					if (size > 0) {
						table.clear();
					}
					while (en.hasNextElement()) {
						int id = en.nextRecordId();
						byte[] bytes = store.getRecord(id);
						ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
						DataInputStream dis = new DataInputStream(bais);
						key = dis.readUTF();
						val = dis.readUTF();
						table.put(key, val);
					}
				} finally {
					if (en != null) {
						en.destroy();
					}
				}
			} catch (Exception e) {
				Log.write("Cannot load items from storage: " + e.getMessage());
			}
		}		
	}
	
	/**
	 * Replaces the store's contents with one record per table entry: the key, then the value's
	 * toString, each written with writeUTF. An error after clearRecords is logged, and the store
	 * may then hold only part of the table.
	 */
	private static void saveTable(RecordStore store, Hashtable table) {
		if (store != null) {
			try {
				clearRecords(store);
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				byte[] data;
				Enumeration keys = table.keys();
				String id;
				while (keys.hasMoreElements()) {
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					id = (String) keys.nextElement();
					String lnk = table.get(id).toString();
					dos.writeUTF(id);
					dos.writeUTF(lnk);
					data = baos.toByteArray();
					store.addRecord(data, 0, data.length);
				}
			} catch (Exception e) {
				Log.write("Cannot store item list: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Errors are logged, not thrown, so saveTable goes on to add records even if some old ones
	 * remain.
	 */
	private static void clearRecords(RecordStore store) {
		if (store != null) {
			try {
				RecordEnumeration en = store.enumerateRecords(null, null, false);
				try {
					int size = store.getNumRecords();
					int recId;
					while (en.hasNextElement()) {
						recId = en.nextRecordId();
						store.deleteRecord(recId);
					}
					size = store.getNumRecords();
					if (size == 1) {
						en.reset();
						recId = en.nextRecordId();
						store.deleteRecord(recId);
					}
				} finally {
					if (en != null) {
						en.destroy();
					}
				}
			} catch (Exception e) {
				Log.write("Cannot clear record store: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Empties options, radios and images but not live365, and writes nothing to storage.
	 */
	public static void clear() {
		if (!options.isEmpty()) {
			options.clear();
		}
		if (!radios.isEmpty()) {
			radios.clear();
		}
		if (!images.isEmpty()) {
			images.clear();
		}
	}
	
	private static void saveRadios() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("webPlayerList", true);
			if (store != null) {
				saveTable(store, radios);
				store.closeRecordStore();
			}
		} catch (Exception e) {
			Log.write("Error in saving radio list: " + e.getMessage());
		}
	}
	
	private static void saveOptions() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("webPlayerOptions", true);
			if (store != null) {
				saveTable(store, options);
				store.closeRecordStore();
			}
		} catch (Exception e) {
			Log.write("Error in saving options: " + e.getMessage());
		}
	}
	
	private static void saveLive365() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("webPlayerLive365", true);
			if (store != null) {
				saveTable(store, live365);
				store.closeRecordStore();
			}
		} catch (Exception e) {
			Log.write("Error in finalization storage for live365 options: " + e.getMessage());
		}
	}
	
	/**
	 * The finally block runs even if a save throws, so the tables are always dropped. Any static
	 * accessor called afterward, before getInstance, fails on a null table.
	 */
	public static void close() {
		try {
			saveOptions();
			saveRadios();
			saveLive365();
		} finally {
			clear();
			options = null;
			radios = null;
			live365 = null;
			images = null;
			instance = null;
			System.gc();
		}
	}
	
	/**
	 * Each writer logs its own failure, so one failing store does not stop the others from being
	 * written.
	 */
	public static void save() {
		saveOptions();
		saveRadios();
		saveLive365();
	}
	
	public static String getImage(String name) {
		return (String) images.get(name);
	}
	
	/**
	 * getImage returns null for an unknown name and Image.createImage then throws, so this logs
	 * and returns null.
	 */
	public static Image displayImage(String type) {
		try {
			return Image.createImage(getImage(type));
		} catch (Exception e) {
			Log.write("Cannot get image " + type + ":" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Only an IOException is caught; other exceptions from createImage reach the caller.
	 */
	public static Image displayImage(InputStream is) {
		try {
			return Image.createImage(is);
		} catch (IOException e) {
			Log.write("Cannot display stream image:" + e.getMessage());
		}
		return null;		
	}
	
	/**
	 * Returns the live table, not a copy, so changes made through it are what save writes.
	 */
	public static Hashtable getLive365() {
		return live365;
	}
	
	public static boolean hasLive365(String key) {
		if (live365.containsKey(key)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns an empty string rather than null for a missing key, as getRadioLink and getOption
	 * do.
	 */
	public static String getLive365(String key) {
		if (hasLive365(key)) {
			return (String) live365.get(key);
		}
		return "";
	}
	
	public static String getRadioLink(String id) {
		if (hasRadio(id)) {
			return (String) radios.get(id);
		}
		return "";		
	}
	
	public static void putRadio(String id, String lnk) {
		radios.put(id, lnk);
	}
	
	public static void removeRadio(String id) {
		if (radios.containsKey(id)) {
			radios.remove(id);
		}
	}
	
	public static boolean hasRadio(String id) {
		if (radios.containsKey(id)) {
			return true;
		}
		return false;		
	}
	
	/**
	 * The order follows the Hashtable's key enumeration, not insertion or name order.
	 */
	public static String[] listRadio() {
		String[] radiolist = new String[radios.size()];
		Enumeration keys = radios.keys();
		int i = 0;
		while (keys.hasMoreElements()) {
			radiolist[i] = (String) keys.nextElement();
			i++;
		}
		return radiolist;		
	}
	
	/**
	 * Saves only the radio list, leaving options and live365 as last stored.
	 */
	public static void saveList() {
		saveRadios();		
	}
	
	/**
	 * Like getLive365, returns the live table, so edits through it are saved with the list.
	 */
	public static Hashtable getRadio() {
		return radios;
	}
	
	public static String getOption(String key) {
		if (hasOption(key)) {
			return (String) options.get(key);
		}
		return "";
	}
	
	public static void putOption(String key, String val) {
	 	options.put(key, val);
	}
	
	public static void removeOption(String key) {
		if (options.containsKey(key)) {
			options.remove(key);
		}
	}
	
	public static boolean hasOption(String key) {
		if (options.containsKey(key)) {
			return true;
		}
		return false;		
	}
	
    /**
     * Shows only the options table.
     */
    public String toString() {
        return options.toString();
    }
    
    public static Hashtable getOptions() {
    	return options;
    }
    
    /**
     * Creates the instance, and so loads from storage, only on the first call or the first call
     * after close.
     */
    public static Contents getInstance() {
    	if (instance == null) {
    		instance = new Contents();
    	}
    	return instance; 
    }
}
