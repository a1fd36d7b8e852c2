package com.lannelor.webplayer.service;

import com.lannelor.webplayer.WebPlayerMidlet;
import com.lannelor.webplayer.common.CommonThread;
import com.lannelor.webplayer.common.Log;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This class has a responsobility for
 * downloading a station list
 * and storing it within
 * the given station table
 */
public class ListLoader extends CommonThread {
    // the server url
    private String url = "";
    // the asociation to fill
    private Hashtable list;
    // modes 0 is replace, 1 is add
    private int mode = 0;

    /**
     * @param owner of resulting status
     * @param url to retrieve station list from
     * @param list of radio stations [name]=url
     * @param mode 0 is replace, 1 is add
     */
    public ListLoader( WebPlayerMidlet owner, String url, Hashtable list, int mode ){
        super( owner );

        this.url = url;
        this.list = list;
        this.mode = mode;

        // start the threaded activity
        new Thread(this).start();
    }//ListLoader().

    /**
     * @return string prefix that will be appended
     * before displaying error message
     */
    public final String getErrorPrefix(){
        return "List Loader Error: ";
    }//getErrorPrefix().

    private String loadList( String url ){
        HttpConnection c = null;
        InputStream is = null;
        int ch = 0;
        StringBuffer sb = new StringBuffer();

        try{
            try{
                Log.write("Starting loader..");
                c = (HttpConnection) Connector.open( url );

                // set the headers to the server
                c.setRequestProperty( "User-Agent", "mWebPlayer" );
                c.setRequestProperty( "Content-Language", "en-US" );

                // response code
                if( c.getResponseCode() != HttpConnection.HTTP_OK )
                    throw new Exception("bad server response");

                // grab input stream
                is = c.openInputStream();
                // read until end of stream or stop
                while( !stopped && ch != -1 ) {
                    ch = is.read();
                    if( ch != -1 )
                        sb.append( (char) ch );
                }//while.

                Log.write("List: " + sb.toString().trim());

                // return what found
                return sb.toString().trim();
            }
            finally{
                if( is != null )
                    is.close();
                if( c != null )
                    c.close();
            }//try-finally.

        } catch( Exception e ){
            // record error situation
            error = true;
            // report the error if any
            reportError( e.getMessage() );

        }//try-catch(Exception).

        return "";
    }//loadList().

    private void parseBuffer(){
        int start = 0;
        int eq = 0;
        int end = 0;
        // tempporary name-url holder
        Hashtable tmp = new Hashtable();

        String response = loadList( url ).trim();

        if( stopped )
            return;

        Log.write("Got list");

        try{

            // report failure if we got no text
            if( response.equals("") )
                throw new Exception("empty server response");
            // if the servers is trying to tell me that we have problem -
            // cancel the operation
            if( (start = response.toLowerCase().indexOf("error:")) != -1 ){
                String _msg = response.substring( start + 6 ).trim();
                throw new Exception(_msg);
            }//if.

            // entries look like name=url;
            start = 0;
            while( !stopped && start < response.length() - 1 ){
                eq = response.indexOf("=", start);
                end = response.indexOf(";", start);
                if( eq == -1 || end == -1 )
                    throw new Exception("invalid list format");

                //  add pair name=URL
                String nam = response.substring(start, eq).trim();
                String link = response.substring(eq + 1, end).trim();

                if( !nam.equals("") && !link.equals("") )
                    tmp.put( nam, link );
                else
                    throw new Exception("wrong list format");

                start = end + 1;
            }//while.

            Log.write("Parsed list");

            if( !tmp.isEmpty() ){
                // check what is to do do?
                if( mode == 0 )
                    list.clear();

                Enumeration e = tmp.keys();
                while( !stopped && e.hasMoreElements() ){
                    // grab station name
                    String key = (String) e.nextElement();
                    // grab station lin value
                    String val = tmp.get(key).toString();
                    // store into member list
                    list.put( key, val );
                }//while.

                // clear it and keep memory save on devices
                tmp.clear();
            }//if.

            // mark as finished
            stopped = true;

            // notify owner to reload the radio list
            if( midlet != null )
                midlet.loadRadioList();

        } catch( Exception e ){
            // dettect an error
            error = true;
            // invoke report mechanism
            reportError( e.getMessage() );
        }//try-catch(Exception).

    }//parseBuffer().

    public void run() {
        if( !stopped )
            parseBuffer();
    }//run().

}//ListLoader.
