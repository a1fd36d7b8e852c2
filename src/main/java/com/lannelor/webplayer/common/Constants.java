/*
 * Shared constants: buffer sizes, feature flags, the CR LF line terminator, media MIME type names
 * and configuration record names. StreamPlayer's type check uses the aac, aacp, mp3, mpeg and
 * mpeg3 names to map a stream's declared type to one the device supports.
 */
package com.lannelor.webplayer.common;

/**
 * Constants interface
 * 
 */
public interface Constants {
    public final static int MAX_SIZE = 10;

    public final static int PACKET_SIZE = 1024;
    
    public final static int PREFETCH_BUFFER = 8;    // size of preifetched data 

    public final static boolean LOG_FILE = true;

    public final static boolean DEMO = true;
    
    public final static String EMAIL_TO = "contact@mail.example";
    
    public final static String END = "\r\n";

    public final static String UNKNOWN = "unknown";

    public final static String MEDIA_AMR = "audio/amr";

    /**
     * A stream declared with this type is played as audio/mp3 or audio/mpeg3 when the device lists
     * one of those instead.
     */
    public final static String MEDIA_MPEG = "audio/mpeg";

    public final static String MEDIA_MPEG3 = "audio/mpeg3";

    public final static String MEDIA_AAC = "audio/aac";

    /**
     * A stream of this type is accepted as audio/aac when the device lists only that.
     */
    public final static String MEDIA_AACP = "audio/aacp";

    public final static String MEDIA_AGP = "audio/3gp";

    public final static String MEDIA_VGP = "video/amr";

    public final static String MEDIA_VMPEG = "video/mpeg";

    public final static String MEDIA_AGGP = "audio/3gpp";

    public final static String MEDIA_MP3 = "audio/mp3";

    public final static String MEDIA_VGGP = "video/3gpp";

    /**
     * Eleven type names, each equal to one of the MEDIA_ constants above.
     */
    public final static String[] MIME = { "audio/mpeg3", "audio/mpeg",
            "audio/amr", "audio/aacp", "audio/3gpp", "audio/aac", "audio/3gp",
            "video/mpeg", "video/amr", "audio/mp3", "video/3gpp" }; 
    
    public final static String COOKIE_STORE = "cookieStore";

    public final static String DEMO_VER = " Demo v ";
    
    public final static String FULL_VER = " v ";
    
    public final static String SR = "||";
    
    // configuration record names
    public static final String CFG_USER_365 = "user 365";
    public static final String CFG_PWD_365 = "pwd 365";
}
