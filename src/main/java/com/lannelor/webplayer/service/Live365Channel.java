package com.lannelor.webplayer.service;

import com.lannelor.webplayer.WebPlayerMidlet;
import com.lannelor.webplayer.common.CommonThread;
import com.lannelor.webplayer.common.Log;
import com.lannelor.webplayer.session.RMSCookieConnector;
import com.lannelor.webplayer.util.UrlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

import org.kxml.parser.ParseEvent;
import org.kxml.parser.XmlParser;

/**
 * Parst the Live365.com Login response xml document into
 * broadcaсt link
 *
 * Its implementation does parse returned XML and grab
 * session id value
 */
public class Live365Channel extends CommonThread {
    public boolean debug = false;
    public String username = "";
    public String password = "";
    public String code = "";
    public String reason = "";
    public String session = "";
    private boolean link;
    // prefix of the channel request link, the session id is appended
    private String linkPrefix;
    private String channel = "";

    public Live365Channel(
            WebPlayerMidlet owner, String username, String password, String linkPrefix
    ){
        super( owner );
        // setyp fro simple parms
        this.username = username;
        this.password = password;
        // protextive assumption
        if( linkPrefix != null )
            this.linkPrefix = linkPrefix;

        // start without stored cookies
        try{
            // protective clean up
            RecordStore.deleteRecordStore("cookieStore");
        }//try.
        catch( Exception ee ){}//catch(Exception).

        // the creator starts the thread once the object is fully built

    }//Live365Channel().

    public String getErrorPrefix(){
        return "Live365 Channel Error: ";
    }//getErrorPrefix().

    public boolean isLink(){
        // return link flag to detect watched link
        return link;
    }//isLink().

    public String getSession(){
        return session;
    }//getSession().

    public String getChannel(){
        return channel;
    }//getChannel().

    public final boolean login( String username, String password ) throws IOException {

        Log.write("Starting live365 channel login..");

        try{
            String preLoginLink =
                    "http://www.live365.com/cgi-bin/login.cgi?" +
                    "membername=" + username + "&" + "password=" + password;

            // the password is left out of the log
            Log.write( "Live365 pre-login link: " + preLoginLink.substring( 0, preLoginLink.indexOf("&password=") ) );

            String preLoginResponse = fetch( preLoginLink );

            if( stopped )
                return false;
            if( preLoginResponse.equals("") )
                throw new IOException("pre-login failed");
            if( debug )
                Log.write("got pre-login: " + preLoginResponse);

            String loginLink =
                    "http://www.live365.com/cgi-bin/api_login.cgi?" +
                    "action=login&" +
                    "org=live365&" +
                    "device_type=Radio365Win&" +
                    "set_cookies=N&" +
                    "xml=1&" +
                    "member_name=" + username + "&" + "password=" + password;

            // the password is left out of the log
            Log.write("Live365 login link: " + loginLink.substring( 0, loginLink.indexOf("&password=") ));

            String loginResponse = fetch( loginLink );

            if( stopped )
                return false;
            if( loginResponse.equals("") )
                throw new IOException("no login xml");

            if( debug )
                Log.write("got login: " + loginResponse);

            // parse response
            parseLoginResponse( parseXml(loginResponse) );

            if( Integer.parseInt( code ) != 0 )
                throw new IOException("login failed - "+reason);
            if( session.equals("") )
                throw new IOException("no session id");

            // encode session id
            session = UrlParser.URLencode(session);
            
        } catch( IOException e ){
            throw new IOException(e.getMessage());
        }//try-catch(Exception).

        return true;
    }//login().

    public static XmlParser parseXml( String xml ) throws IOException {
        return new XmlParser(new InputStreamReader(new ByteArrayInputStream( xml.getBytes() )));
    }//parseXml().

    /**
     * This is XML sax parser mechanism
     * @param parser pull parser
     * @throws IOException
     */
    public final void parseLoginResponse( XmlParser parser )
        throws IOException
    {
        ParseEvent event;
        String tag;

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
                    if( ( tag = event.getName() ).equalsIgnoreCase("code") )
                        code = parser.read().getText();
                    if( tag.equalsIgnoreCase("reason") )
                        reason = parser.read().getText();
                    if( tag.equalsIgnoreCase("session_id") )
                        session = parser.read().getText();

                    // values of these tags are read and skipped
                    if( tag.equalsIgnoreCase("application_id") )
                        parser.read().getText();
                    if( tag.equalsIgnoreCase("device_id") )
                        parser.read().getText();
                    if( tag.equalsIgnoreCase("member_status") )
                        parser.read().getText();

                    // recourse this hirarical XML proceessing
                    parseLoginResponse( parser );
                    break;
            }//switch.
        }//while.

    }//parseLoginResponse().

    public final String fetch( String url ) throws IOException {
        HttpConnection c = null;
        InputStream is = null;
        StringBuffer sb = new StringBuffer();
        String result = "";

        if( debug )
            Log.write("downloading");

        try{
            c = RMSCookieConnector.open( url, "cookieStore" );

            if( debug )
                Log.write("connected");
            is = c.openInputStream();
            if( debug )
                Log.write("input stream");
            // report response code
            int responseCode = c.getResponseCode();
            if( debug )
                Log.write("code");

            // read until end of stream or stop
            int ch = 0;
            while( !stopped && ch != -1 ) {
                ch = is.read();
                if( ch != -1 )
                    sb.append( (char) ch );
            }//while.
            
            Log.write("result");
            String resultLive = sb.toString().trim();

            if( debug ){
                Log.write("Live365 response: " + resultLive);
            }//if.

            // check if 302
            if( responseCode == HttpConnection.HTTP_MOVED_TEMP ){
                String begin = "<LIVE365_PLAY_URL";
                String end = "</LIVE365_PLAY_URL>";

                // check to what station this is redirected
                if( resultLive.indexOf(begin) != -1 ){
                    // cut out the play url element
                    result = resultLive.substring( resultLive.indexOf(begin), resultLive.indexOf(end) + end.length() );
                }
                else
                {
                    // need to parse and procedd further
                    begin = "HREF=\"";
                    end = "\"";

                    // check to what station this is redirected
                    int hrefAt, quoteAt;
                    if( (hrefAt = resultLive.indexOf(begin)) == -1 )
                        throw new IOException("bad live365 redirect link");
                    if( (quoteAt = resultLive.indexOf(end, hrefAt + begin.length() + 2)) == -1 )
                        throw new IOException("bad live365 redirect link");

                    // extract link
                    String link = resultLive.substring( hrefAt + begin.length(), quoteAt ).trim();
                    // alert log for registering action
                    Log.write("Live365 redirect link: " + link );

                    // recurse into presets
                    if( link.indexOf("genre=Presets") == -1 )
                        result = fetch( "http://www.live365.com" + link );
                    else
                        result = "OK";
                }//if-else.

            }
            else if( responseCode == HttpConnection.HTTP_OK ){
                result = resultLive;
            }
            else
            {
                throw new IOException("bad live365 server response");
            }//if-else.

        } catch( Throwable t ){
            // failures are passed on with their cause
            throw new IOException( t.getMessage() );
        } finally{
            if( is != null )
                is.close();
            if( c != null )
                c.close();
        }//try-catch-finally.

        return result;
    }//fetch().

    private String resolveChannelLink( String link ) throws Exception {
        String xml = fetch( link );

        if( stopped )
            return "";

        code = "";
        reason = "";

        parseLoginResponse( parseXml(xml) );

        if( Integer.parseInt(code) == 0 ){
            String lnk = null;
            
            int a;
            
            if( (a = xml.indexOf("![CDATA[")) != -1 ){
                // grab it from embeded CDATA statement
                int b = xml.indexOf("]", a);
                lnk = xml.substring(a + 8, b).trim();
                // set resolution flag
                this.link = true;
                // return link value
                return lnk;
            }//if.
            else{
                // assert no link
                throw new Exception("getting Live365.com link failed - no link ");
            }//if-else.
                                               
        }
        else
            throw new Exception("getting Live365.com link failed - "+reason);

    }//resolveChannelLink().

    public void run() {
        
        // no resolved link yet
        link = false;

        if( !stopped ){

            try {
                // first login
                login(username, password);

                Log.write("Live365.com request link: " + linkPrefix + session);

                if (linkPrefix != null)
                    channel = resolveChannelLink(linkPrefix + session);

                stopped = true;

            } catch( Exception e ){
                // dettect an error
                error = true;
                // invoke report mechanism
                reportError( e.getMessage() );
            }//try-catch(Exception).

        }//if.

    }//run().

}//Live365Channel.
