package com.lannelor.webplayer.common;

/**
 * Constants, here is only Config
 *  
 *
 */
public interface Constants {
	// Maximal size of packet to show on screen in MainScreen
	static final int MAX_SIZE = 10;

	// Default packet length !!!If you wish to change this, it is better if
	// package size divides by three
	static final int PACKET_SIZE = 1024;

	// Maximal prefeach buffer size, if you wish to get more from few stations
	static final int PREFETCH_BUFFER = 8;

	// Set to true if you wish to show on screen the DEBUG information !!!can
	// slow down application
	static final boolean LOG_FILE = true;

	// Set to true if DEMO version
	static final boolean DEMO = true;

	// Default e-mail recipient
	static final String EMAIL_TO = "player@mail.example";

	/**
	 * Carriage return plus line feed. Text protocols such as HTTP end each header line with this
	 * pair.
	 */
	public static final String END = "\r\n";

	public static final String UNKNOWN = "unknown";

	// Media types and their version
	public static final String MEDIA_AMR = "audio/amr";

	public static final String MEDIA_MPEG = "audio/mpeg";

	public static final String MEDIA_MPEG3 = "audio/mpeg3";

	public static final String MEDIA_AAC = "audio/aac";

	public static final String MEDIA_AACP = "audio/aacp";

	public static final String MEDIA_AGP = "audio/3gp";

	public static final String MEDIA_VGP = "video/amr";

	public static final String MEDIA_VMPEG = "video/mpeg";

	public static final String MEDIA_AGGP = "audio/3gpp";

	public static final String MEDIA_MP3 = "audio/mp3";

	public static final String MEDIA_VGGP = "video/3gpp";

	/**
	 * This array gathers every media type declared above. A new type must be added here as well to
	 * appear in it.
	 */
	public static final String[] MIME = { MEDIA_MPEG3, MEDIA_MPEG, MEDIA_AMR, MEDIA_AACP, MEDIA_AGGP, MEDIA_AAC, MEDIA_AGP, MEDIA_VMPEG, MEDIA_VGP,
			MEDIA_MP3, MEDIA_VGGP };

	public static final String COOKIE_STORE = "cookieStore";

	/**
	 * Both version strings start with a space, so appending one to a name needs no separator.
	 */
	public static final String DEMO_VER = " Demo v ";

	public static final String FULL_VER = " v ";

	public static final String SR = "||";

	public static final String CFG_USER_365 = "user 365";

	public static final String CFG_PWD_365 = "pwd 365";

}
