package com.lannelor.webplayer.service;

import com.lannelor.webplayer.WebPlayerMidlet;
import com.lannelor.webplayer.common.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.kxml.parser.ParseEvent;
import org.kxml.parser.XmlParser;

/**
 * Parst the Live365.com presets xml document into
 * station name version of URL link.
 *
 * Its implementation does not need strict schema of
 * presets document, so it may be updated freely
 */
public class Live365 extends Live365Channel {
    private int replaceMode = 0;
    private int gcLevel = 0;
    private String rowCount = "0";
    private String stationId ="";
    private String stationTitle ="";
    private String broadcasterUrl = "";
    private String connectionType = "";
    // map of station id and title
    private Hashtable presets = new Hashtable();
    private Hashtable links;
    private Hashtable presetLinks = new Hashtable();
    private Hashtable stations;

    public Live365(
            WebPlayerMidlet owner, Hashtable stations,
            int replaceMode, int gcLevel, String username, String password,
            Hashtable links, String linkPrefix
    ){
        super( owner, username, password, linkPrefix );
        this.stations = stations;
        this.replaceMode = replaceMode;
        this.gcLevel = gcLevel;
        this.links = links;

        // active threaded processing, once all fields are set
        new Thread(this).start();
    }//Live365().

    public final String getErrorPrefix(){
        return "Live365 Loader Error: ";
    }//getErrorPrefix().

    public void stop(){
        stopped = true;
        if( presets != null && !presets.isEmpty() )
            presets.clear();
        if( presetLinks != null && !presetLinks.isEmpty() )
            presetLinks.clear();
    }//stop().

    /**
     * This is XML sax parser mechanism
     * @param parser pull parser
     * @throws IOException
     */
    private void parsePresets( XmlParser parser )
        throws IOException
    {
        // store the station collected by the previous recursion level
        // once both its id and title are known
        if( !stationId.equals("") && !stationTitle.equals("") ){
            presets.put( stationId, stationTitle );
            presetLinks.put(
                stationTitle,
                "" + broadcasterUrl + "||" + connectionType
            );
            // reset base attribute values so we can start filling parser
            // with actual values for this iteration
            stationId = "";
            stationTitle = "";
            broadcasterUrl = "";
            connectionType = "";
        }//if.

        String tag = null;
        ParseEvent event;

        boolean read = true;
        while( read ){
            switch(( event = parser.read() ).getType()){
                case 8:
                    read = false;
                    break;
                case 16:
                    read = false;
                    break;
                case 64:
                    if(
                        ( tag = event.getName() ).equalsIgnoreCase("DIRECTORY_ROWS_RETURNED")
                    ){
                        // stop when the server returned no rows
                        rowCount = parser.read().getText();
                        // test for ZERO to exit
                        if( Integer.parseInt(rowCount) == 0 )
                            read = false;
                    }//if.
                    if( tag.equalsIgnoreCase("STATION_ID") )
                        stationId = parser.read().getText();
                    if( tag.equalsIgnoreCase("STATION_TITLE") )
                        stationTitle = parser.read().getText();
                    if( tag.equalsIgnoreCase("STATION_BROADCASTER_URL") )
                        broadcasterUrl = parser.read().getText();
                    if( tag.equalsIgnoreCase("STATION_CONNECTION") )
                        connectionType = parser.read().getText();

                    // recourse this hirarical XML proceessing
                    parsePresets( parser );
                    break;
            }//switch.
        }//while.

    }//parsePresets().

    private void loadPresets(){
        String presetXml;
        String playUrl;
        Hashtable links = new Hashtable();

        Log.write("Starting live365 loader..");

        try{
            // login answers false only when the loader was stopped
            if( !login(username, password) )
                return;

            // use the session id from the login
            session = getSession();
            playUrl = "http://www.live365.com/cgi-bin/api_presets.cgi?action=get&app_id=live365:Radio365Win&sessionid=" + session + "&station=" + username + "&access=ALL&first=&rows=50";

            Log.write("Live365 presets link: " + playUrl);

            presetXml = fetch( playUrl );

            if( stopped )
                return;
            if( presetXml.equals("") )
                throw new Exception("no presets xml");

            if( debug )
                Log.write("got presets: " + presetXml);

            code = "";
            reason = "";

            parseLoginResponse( parseXml( presetXml ) );

            if( !code.equals("") )
                throw new Exception("getting presets failed - "+reason);

            // invoke gc to reclaim spase for the perser
            if( gcLevel == 0 )
                System.gc();

            parsePresets( parseXml( presetXml ) );

            // invoke gc to reclaim spase for the perser
            if( gcLevel == 0 )
                System.gc();

            Log.write("Live365 radio presets: " + presets.toString());

            if( presets.isEmpty() )
                throw new IOException("there are no saved presets");

            // build play links keyed by station title
            Enumeration e = presets.keys();
            while( e.hasMoreElements() ){
                String key = (String) e.nextElement();
                String val = presets.get(key).toString();
                // make api to play station
                String url = "http://www.live365.com/play/" + key + "?sessionid=";
                if( !url.equals("") )
                    links.put( val, url );
            }//while.

            // stop if cancelled
            if( stopped )
                return;

            // check how to proceed
            if( replaceMode == 0 ){
                stations.clear();
                this.links.clear();
            }//if.

            // copy play links into the station list
            e = links.keys();
            while( e.hasMoreElements() ){
                String key = (String) e.nextElement();
                String val = links.get(key).toString();
                // append value pair to return vaslue
                stations.put( key, val );
            }//while.

            // copy broadcaster info per station title
            e = presetLinks.keys();
            while( e.hasMoreElements() ){
                String key = (String) e.nextElement();
                String val = presetLinks.get(key).toString();
                this.links.put( key, val );
            }//while.

            // dump out if conddition is active
            if( debug ){
                Log.write( stations.toString() );
            }//if.

            // release the temporary map
            links.clear();
            // invoke gc to reclaim spase for the perser
            if( gcLevel == 0 )
                System.gc();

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

    }//loadPresets().

    public void run() {
        if( !stopped )
            loadPresets();
    }//run().

}//Live365.
