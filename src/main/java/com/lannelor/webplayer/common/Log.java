/*
 * Keeps an in-memory list of debug messages through static members. write adds a message only
 * while debug is on, entries stay until clear is called, and read returns the whole list as one
 * string.
 */
package com.lannelor.webplayer.common;

import java.util.Vector;

/**
 * Log
 *
 */
public class Log {
    
    private static Log instance;
    private static boolean debug;
    private static Vector entries = new Vector();
    
    private Log(){
    }

    public static Log getInstance(){
        if (instance == null){
            instance = new Log();
        }
        return instance;
    }

    public static void setDebug(boolean debug){
        Log.debug = debug;
    }

    public static boolean getDebug(){
        return debug;
    }

       

    /**
     * With debug off, messages are discarded rather than stored for later.
     */
    public static void write(String str){
        if (!debug){
            return;
        }

        entries.addElement(str);
    }    

    public static void clear(){
        entries.removeAllElements();
    }

    public static String read(){
        return entries.toString();
    }
}
