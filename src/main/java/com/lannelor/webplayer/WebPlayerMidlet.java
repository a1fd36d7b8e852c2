package com.lannelor.webplayer;

import com.lannelor.webplayer.common.Constants;
import com.lannelor.webplayer.common.Log;
import com.lannelor.webplayer.service.EmailClient;
import com.lannelor.webplayer.service.LcdInit;
import com.lannelor.webplayer.service.ListLoader;
import com.lannelor.webplayer.service.Live365;
import com.lannelor.webplayer.service.TestService;
import com.lannelor.webplayer.util.Contents;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * A single MIDlet that is the command listener for every screen. Screens and commands are created
 * lazily by the get_ methods, and commandAction matches them by identity against these fields.
 * Configuration is read from Contents in startApp and written back through putOption.
 */
public class WebPlayerMidlet extends MIDlet
	implements CommandListener, ItemCommandListener {
	
	//UI components
	private List mainMenu;
	private Command exitCommand;
	private Command selectCommand;
	private List radioList;
	private Command backEnterCommand;
	private Command playRadioCommand;
	private Command addRadioCommand;
	private Command editRadioCommand;
	private Command deleteRadioCommand;
	private Form deleteRadioForm;
	private StringItem deleteConfirmItem;
	private Command cancelDeleteCommand;
	private Command okDeleteCommand;
	private Form addRadioForm;
	private Command cancelAddCommand;
	private Command okAddCommand;
	private Form playerForm;
	private Command backToEnterCommand;
	private Command nextCommand;
	private Command previousCommand;
	private StringItem statusItem;
	private StringItem bitRateItem;
	private StringItem radioItem;
	private StringItem urlItem;
	private TextField radioNameField;
	private TextField sourceField;
	private Command pauseCommand;
	private Command playCommand;
	private Command stopCommand;
	private Command loadListCommand;
	private Form settingsForm;
	private Form aboutForm;
	private Form loadListForm;
	private Command backMainCommand;
	private Command cancelLoadCommand;
	private Command okLoadCommand;
	private Command okSettingsCommand;
	private TextField listNumberField;
	private StringItem authorItem;
	private StringItem aboutUrlItem;
	private StringItem emailItem;
	private StringItem copyrightItem;
	private StringItem versionItem;
	private ChoiceGroup playerModeGroup;
	private ChoiceGroup bufferGroup;
	private ChoiceGroup memoryGroup;
	private List protocolsList;
	private Command backMainMenuCommand;
	private ChoiceGroup runModeGroup;
	private Form emailForm;
	private Command cancelEmailCommand;
	private Command sendEmailCommand;
	private TextField emailFromField;
	private ChoiceGroup emailOptionsGroup;
	private TextField emailMsgField;
	private ChoiceGroup appModeGroup;
	private Command volUpCommand;
	private Command volDownCommand;
	private StringItem mimeTypeItem;
	private Command muteCommand;
	private ChoiceGroup loadListOptionsGroup;
	private Form live365Form;
	private Command okLoad365Command;
	private Command cancel365Command;
	private Command loadLive365Command;
	private TextField loginField;
	private TextField passwordField;
	private ChoiceGroup load365OptionsGroup;
	private TextField rebroadcastField;
	private Command cancelSettingsCommand;
	private Command startTestCommand;
	private Command backTestCommand;
	private Form testForm;
	private Command runTestCommand;
	private Command backTestMenuCommand;
	private ChoiceGroup testGroup;
	private StringItem testResultItem;
	private TextField customBufferField;
	
	//Configuration options
	private int playerMode = 0;					//1-two player
	/**
	 * Buffer size used for a new StreamBuffer. The presets are 5 to 80, and a custom value must be
	 * at least 3.
	 */
	private int bufferSize = 10;
	private int memoryMode = 0;					//0- on
												//1- off
	private int runMode = 0;					//0- normal
												//1- debug
	
	private int appMode = 0;					//0- unlocked
												//1- locked
	
	private int volume = 80;					//0 - 100
												
	private String currentRadio = "";
	private int loaderCount = 0;				//limit for demo version
	private String rebroadcastUrl = "";			//URL for rebroadcasting mode
	
	private Vector contentTypes = new Vector();	//supported mime types
	private Vector protocols = new Vector();	//supported protocols
	
	private StreamBuffer streamBuffer;
	private Contents settings; 					//application settings
	
	private ShoutCastGrabber grabber = null;
	private StreamPlayer player = null;
	private ListLoader listLoader = null;		//Remote list loader
	private Live365 live365Loader = null;		//LIVE365 list loader
	private TestService testService = null;		//Testing service
	
	private int attachLog = 1;
	private int attachMime = 0;
	private int attachSettings = 0;
	
	/**
	 * -1 means no radio is chosen for edit or delete.
	 */
	private int selectedIndex = -1;				//selected index to edit or delete radio
	private byte vendor = 0;					//LCD vendor
	private String selectedRadioName = "";
	private boolean isNewRadio;					//true when adding a new radio,
												//false when editing
	private int bufferIndex = 0;		
		
	private String listNumber = "";				//list id
	private String version = "";
	private List returnList;					//used as return form to main list for all canceling buttons
	
	/**
	 * The three loading-screen cancel commands have the same label and type but are separate
	 * objects. The loading forms are not kept in fields, so commandAction tells them apart only by
	 * identity and checks them before any displayable.
	 */
	private final javax.microedition.lcdui.Command cancelPlaylistCommand = 
		new Command("Cancel", Command.BACK, 2);		
	
	private final javax.microedition.lcdui.Command cancelLive365Command = 
		new Command("Cancel", Command.BACK, 2);				
	
	private final javax.microedition.lcdui.Command cancelTestCommand = 
		new Command("Cancel", Command.BACK, 2);				
	
	/**
	 * No item commands are attached, so item events are ignored.
	 */
	public void commandAction(Command c, Item d)
	{
	}
	
	/**
	 * Logs the text, sets the status line to "Error" or "Warning" and shows a modal alert. It is
	 * synchronized because the grabber, player and loaders are all handed this midlet and can
	 * report from their own threads.
	 */
	public synchronized void showMessage(String msg, boolean error, Object caller)
	{
		Log.write(msg);
		
		javax.microedition.lcdui.Alert alert;
		String alertName = "Error";
		AlertType alertType = AlertType.ERROR;
		
		if (error == false) {
			alertName = "Warning";
			alertType = AlertType.WARNING;
		}
		setPlayerStatus(alertName);
		alert = new Alert(alertName, " "+msg, null, alertType);
		alert.setTimeout(Alert.FOREVER);
	
		getDisplay().setCurrent(alert);
		// Only errors raised by other objects trigger stopAll. stopAll reports its own failures
		// through this method with caller set to this, so the check also stops it from re-entering
		// stopAll.
		if (caller != this && error == true) {
			//Errors reported by other objects stop all operations
			stopAll();
		}
		
	}
	
	/**
	 * Each label gets a line break so the player form shows one value per line.
	 */
	public synchronized void setPlayerStatus(String status)
	{
		Log.write(status);
		get_strStatus().setText(status+"\r\n");
	}
	
	public synchronized void setBitRate(String bitrate)
	{
		Log.write(bitrate);
		get_strBitRate().setText(bitrate+"\r\n");
	}
	
	public synchronized void setRadioName(String radioName)
	{
		Log.write(radioName);
		get_strRadio().setText(radioName+"\r\n");
	}
	
	public synchronized void setUrl(String url)
	{
		Log.write(url);
		get_strUrl().setText(url+"\r\n");
	}
	
	public synchronized void setMimeType(String mime)
	{
		Log.write(mime);
		get_strMimeType().setText(mime+"\r\n");
	}
	
	
	/**
	 * Public entry point that rebuilds the on-screen list from stored settings.
	 */
	public void loadRadioList()
	{
		populateRadioList(settings.listRadio());
	}
	
	/**
	 * Shows the radio list and rebuilds it from scratch in the given order.
	 */
	private void populateRadioList(String[] targetList)
	{
		//put all radio to the list
		this.getDisplay().setCurrent(get_lstRadioList());
		get_lstRadioList().deleteAll();
		
		for (int i=0; i< targetList.length; i++) {
			get_lstRadioList().append(targetList[i], null);
		}
	}
	
	
	/**
	 * Used during shutdown. A failure is shown as an error raised by this midlet, so stopAll is
	 * not re-entered.
	 */
	private void clearResources()
	{
		try {
			
			stopAll();
			Log.clear();
			
		} catch (Exception ex) {
			showMessage("Cannot clear resources: "+ex.getMessage(), true, this);
		}
	}
	
	//Load all supported MIME 
	//protocols * content types
	private void loadSupportedTypes()
	{
		String[] protocolsArray = Manager.getSupportedProtocols(null);
		// startApp runs again on resume, so the lists are filled anew.
		protocols.removeAllElements();
		contentTypes.removeAllElements();
		
		int i = 0;
		for (i=0; i<protocolsArray.length; i++) {
			protocols.addElement(protocolsArray[i].toLowerCase());
		}

		String[] mimesTypesArray = Manager.getSupportedContentTypes(null);
		for (i=0; i< mimesTypesArray.length; i++) {
			contentTypes.addElement(mimesTypesArray[i].toLowerCase());
		}
	
	}
	
	//Displays list of all supported MIME types * protocols
	private void showMimeTypes()
	{
		get_lstProtocols().deleteAll();
		get_lstProtocols().append("Protocols:", null);
		for (int i=0; i<protocols.size(); i++) {
			get_lstProtocols().append((String)protocols.elementAt(i), 
										null);
		}
		
		get_lstProtocols().append("Mime Types:", null);
		for (int i=0; i<contentTypes.size(); i++) {
			get_lstProtocols().append((String)contentTypes.elementAt(i), 
										null);
		}
		
	}
		
	//Text of all supported protocols and MIME types
	private String describeMimeTypes()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Protocols: ");
		buffer.append(protocols.toString());
		buffer.append("Mime Types: ");
		buffer.append(contentTypes.toString());
		
		return buffer.toString();
	}
	
	//Changes radio on the list and plays it:
	//true - next
	//false - previous
	private void changeRadio(boolean next)
	{	
		Log.write("Midlet.playItem");
		int index = -1;
		String[] originalList = this.settings.listRadio();	
		String[] targetList = new String[originalList.length];
		
		// The list is copied and searched; if a name occurs more than once, the last match wins.
		for (int i=0; i< originalList.length; i++) {
			targetList[i] = originalList[i];
			
			if (targetList[i].equals(currentRadio)) {
				index = i;
			}
		}
		// If the current radio is not in the list, next starts from the last entry and previous
		// from the first. An empty list leaves no radio selected.
		if (targetList.length == 0) {
			this.currentRadio = "";
		} else if (index == -1) {
			if (next == true) {
				this.currentRadio = targetList[targetList.length-1];
			} else {
				this.currentRadio = targetList[0];
			}
			
		} else {
			if (next == true) {
				if (index+1 >= targetList.length) {
					this.currentRadio = targetList[0];
				} else {
					this.currentRadio = targetList[index+1];
				}
				
			} else {
				if (index-1 < 0) {
					this.currentRadio = targetList[targetList.length-1];
				} else {
					this.currentRadio = targetList[index-1];
				}
			}
		}
		
		playRadio();
	}
	
	private void showLoadingForm(final String title, final String text, 
								final Command backCommand)
	{
		final Form form = new Form(title);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		form.append(new Gauge(text, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		
		Display.getDisplay(this).setCurrent(form);
	}
	
	/**
	 * Each list load, whether Live365 or custom, counts toward loaderCount. With the check at
	 * greater than 3, four loads succeed (counts 0 to 3) before the warning. destroyApp persists
	 * the count under "loader count" and startApp restores it, so the limit survives restarts.
	 */
	private void startLive365Load(final String user, final String pwd, 
				final int mode)
	{
		Log.write("Loading live365 playlist..");
		if (loaderCount > 3) {
			showMessage("You have reached limit of list loading for demo version. "+
							"Please buy full version to avaoid this restrintion.",
						false, this);
			return;
		}
		loaderCount++;
		
		// Records where the cancel command returns before the loading form replaces the screen.
		this.returnList = get_lstRadioList();
		showLoadingForm("Loading...", "Loading Live365.com presets. "+
				"Please wait.", cancelLive365Command);
		
		// Any earlier Live365 loader is fully stopped before a new one is created, so at most one
		// runs at a time.
		cancelList365();
		
		live365Loader = new 
			Live365(this, settings.getRadio(), mode, memoryMode, 
						user, pwd,settings.getLive365(), null);
		
		
	}
	
	/**
	 * Blocks until the loader reports stopped, then drops it. If no loader exists, it does
	 * nothing.
	 */
	public void cancelList365()
	{
		if (live365Loader != null) {
			Log.write("Stopping live365 list loader..");
			live365Loader.stop();
			try {
				// Exceptions from the sleep are ignored, so the reference is cleared even if the
				// wait is interrupted.
				while (live365Loader.getStop() == false) {
					Thread.sleep(50);
				}
			} catch (Exception ex) {}
			
			live365Loader = null;
		}
	}
	
	//Start new thread to load playlist
	public void loadPlayList(final String listToLoad, final int mode)
	{
		Log.write("Loading playlist..");
		if (loaderCount > 3) {
			showMessage("You have reached limit of list loading for demo version. "+
							"Please buy full version to avaoid this restrintion.",
						false, this);
			return;
		}
		loaderCount++;
		
		this.returnList = get_lstRadioList();
		showLoadingForm("Loading...", "Loading custom radio list. "+
				"Please wait.", cancelPlaylistCommand);
		
		this.stopListLoader();
		
		// The list id is appended as the lid query parameter exactly as typed, without any
		// encoding.
		String url = "http://www.player.example/en/products/mWebPlayer/"+
					 "scripts/load.php?lid="+listToLoad;
		
		listLoader = new 
			ListLoader(this, url, this.settings.getRadio(), mode);
	}
	
	/**
	 * Same stop-and-wait pattern as cancelList365, applied to the custom list loader.
	 */
	private void stopListLoader()
	{
		if (listLoader != null) {
			Log.write("Stopping list loader..");
			listLoader.stop();
			try {
				while (listLoader.getStop() == false) {
					Thread.sleep(50);
				}
			} catch (Exception ex) {}
			
			listLoader = null;
		}
	}
	
	/**
	 * Same stop-and-wait pattern, applied to the test service.
	 */
	private void stopTestService()
	{
		if (this.testService != null) {
			Log.write("Stopping test service..");
			this.testService.stop();
			try {
				while (this.testService.getStop() == false) {
					Thread.sleep(50);
				}
			} catch (Exception ex) {}
			
			this.testService = null;
		}
	}
	
	/**
	 * Public so the test service can bring its result back on screen. The result text is blanked
	 * when no service exists.
	 */
	public void showTest()
	{
		this.getDisplay().setCurrent(get_frmTestService());
		
		get_strTestResult().setText("");
		if (this.testService != null) {
			get_strTestResult().setText(this.testService.getResult());
		}
		
		
	}
	
	/**
	 * testNumber is the selected index in the test group: 0 socket, 1 locked mode, 2 RTSP, 3
	 * network speed. Any other value shows no loading form but still starts a TestService.
	 */
	private void startTest(int testNumber)
	{
		Log.write("Start testing..");
		
		switch (testNumber) {
			case 0:
				showLoadingForm("Testing...", "Testing direct socket connection. "+
						"Please wait.", cancelTestCommand);
				break;
			case 1:
				showLoadingForm("Testing...", "Testing locked mode. "+
						"Please wait.", cancelTestCommand);
				break;
			case 2:
				showLoadingForm("Testing...", "Testing rtsp connection. "+
						"Please wait.", cancelTestCommand);
				break;
			case 3:
				showLoadingForm("Testing...", "Testing network speed. "+
						"Please wait.", cancelTestCommand);
				break;
		}
		
		// The old service is stopped after the loading form is shown, so the gauge is visible
		// during the wait.
		this.stopTestService();
		
		this.testService = new TestService(this, testNumber);
		
	}
	
	/**
	 * Every play starts from a stopped state with a fresh StreamBuffer, so the new grabber and
	 * player never share a buffer with the previous pair.
	 */
	private void playRadio()
	{
		stopAll();
		// The log is cleared here, so an emailed log covers only the current play attempt,
		// starting with version and platform lines.
		Log.clear();
		Log.write("Version: "+this.version);
		Log.write("Model: "+System.getProperty("microedition.platform")); 
		
		Log.write("Midlet.playRadio");
		setPlayerStatus("Starting..");
		streamBuffer = new StreamBuffer(this, this.bufferSize);
		Log.write("Starting with buffer " + Integer.toString(this.bufferSize));
		
		// With no remembered radio, falls back to the first entry in the on-screen list. That list
		// is empty until it has been filled at least once, for example by opening Radio List.
		if (currentRadio.length() == 0) {
			if (get_lstRadioList().size() > 0) {
				currentRadio = get_lstRadioList().getString(0);
			}
		}
		
		boolean isLive365 = false;
		
		// A name must be longer than one character to count as selected. destroyApp applies the
		// same rule before persisting it.
		if (currentRadio.length() > 1) {
			setRadioName(currentRadio);
			String link;
			
			if (settings.hasLive365(currentRadio)) {
				isLive365 = true;
				link = settings.getLive365(currentRadio);
				// A Live365 entry is stored as "url||bitrate". For "host/stream||128", the URL
				// label gets "host/stream" and the bitrate label gets "128"; divider+2 skips both
				// bars. Without the divider, neither label is set.
				int divider = link.indexOf("||");
				
				if (divider != -1) {
					setUrl(link.substring(0, divider));
					setBitRate(link.substring(divider+2,
						link.length()));
				}
			}
			
			// The playable link always comes from getRadioLink, even for Live365 entries; the
			// value above only feeds the labels.
			link = settings.getRadioLink(currentRadio);
			
			Log.write("Item link: "+link);
			
			if (link.length() > 1) {
				this.fetchSource(link, isLive365);
			} else {
				this.showMessage("Cannot play: no radio link", true, this);
			}
			
		} else {
			this.setRadioName("no");
			this.showMessage("Cannot play: no selected radio", true, this);
			
		}	
	}
	
	//Starts the grabber for the selected radio link
	//and the player reading from the stream buffer
	private void fetchSource(final String url, boolean live365)
	{
		Runtime runTime = Runtime.getRuntime();
		Log.write("Midlet.getSourceData");
		Log.write("Link: "+url);
		Log.write("Total memory: "+runTime.totalMemory());
		Log.write("Free memory: "+runTime.freeMemory());
		
		this.setPlayerStatus("Accessing..");
		
		if (this.grabber != null) {
			if (grabber.getStop() == false) {
				this.grabber.stop();
			}
		}
		
		if (this.player != null) {
			if (this.player.getStop() == false) {
				this.player.stop();
			}
		}
		
		if (live365 == true) {
			String user = "";
			String pwd = "";
			
			Log.write("Login to live365..");
			
			if (settings.hasOption("user 365")) {
				user = settings.getOption("user 365").toString();
			}
			
			if (settings.hasOption("pwd 365")) {
				pwd = settings.getOption("pwd 365").toString();
			}
			
			// Live365 playback needs the login and password saved by the Live365 load form under
			// "user 365" and "pwd 365". Without both, nothing is started.
			if (user.equals("") || pwd.equals("")) {
				showMessage("No Live365.com Login data", true, this);
				return;
			}
			
			// bufferIndex+1 is passed, not bufferSize; the size was already given to the
			// StreamBuffer.
			this.grabber = new ShoutCastGrabber(this, url, this.streamBuffer, 
					bufferIndex+1, appMode, user, pwd, rebroadcastUrl);
		} else {
			this.grabber = new ShoutCastGrabber(this, url, this.streamBuffer, 
					bufferIndex+1, appMode, null, null, rebroadcastUrl);
		}
		
		
		
		this.player = new StreamPlayer(this, this.streamBuffer, this.playerMode, this.volume);
	}
	
	//Checks that the address contains @
	private static boolean isValidEmail(String email)
	{
		if (email.indexOf("@") != -1) {
			return true;
		}
		
		return false;
	}
	
	//Send log file to the email specified in arguments
	private void sendEmailLog(String fromEmail, String toEmail, 
									String subject, String msg)
	{
		Log.write("Midlet.sendEmailLog");
		
		if (fromEmail.equals("") || toEmail.equals("") || subject.equals("")
				|| msg.equals("")) {
			this.showMessage("Cannot send email: all fields are required!", true, this);
			return;
		}
		
		String message = msg + "\r\n" +
				"Version: "+this.version+"\r\n"+
				"Model: "+ System.getProperty("microedition.platform")+ " Vendor:"+this.vendor;
		
		if (this.attachLog == 1) {
			message = message + "\r\n" + "Log:" + "\r\n" +
					Log.read();
		}
		
		if (this.attachMime == 1) {
			message = message + "\r\n" + "MIME:" + "\r\n" +
				this.describeMimeTypes();
		}
		
		if (this.attachSettings == 1) {
			message = message + "\r\n" + "SETTINGS:" + "\r\n" +
				this.settings.toString();
		}
		
		// The client sends on its own thread so the network exchange does not block the UI.
		new EmailClient(this, fromEmail, toEmail, subject, message);
	}
	
	/**
	 * Resets every player label to "unknown", then shuts down, in order: the list loader, the
	 * Live365 loader, the test service, the player, the grabber and the buffer. Each worker is
	 * asked to stop and then polled every 50 ms until it reports stopped. The caller blocks until
	 * then, which is the UI thread when this runs from commandAction.
	 */
	private void stopAll()
	{
		Log.write("Stopping all..");
		setBitRate("unknown");
		setPlayerStatus("unknown");
		setRadioName("unknown");
		setUrl("unknown");
		setMimeType("unknown");
		
		try {
			
			stopListLoader();
			
			cancelList365();
					
			stopTestService();
			
			if (this.player != null) {
				Log.write("Stopping player..");
				
				// A player that had already stopped keeps its reference. fetchSource checks
				// getStop before calling stop on it again.
				if (this.player.getStop() == false) {
					this.player.stop();
					while (this.player.getStop() == false) {
						Thread.sleep(50);
					}
					
					this.player = null;
				}
						
			}
			
			if (this.grabber != null) {
				Log.write("Stopping grabber..");
				
				if (this.grabber.getStop() == false) {
					this.grabber.stop();
					while (this.grabber.getStop() == false) {
						Thread.sleep(50);
					}
					
					this.grabber = null;
				}
						
			}
			
			// The buffer is cleared only after both the player and the grabber have confirmed they
			// stopped.
			if (this.streamBuffer != null) {
				this.streamBuffer.clear();
			}
			
			Log.write("Garbagging ..");

			System.gc();
				
		} catch (Exception ex) {
			showMessage("Cannot stop: " + ex.getMessage(), true, this);
		}
		
	}
	
	/**
	 * Copies the in-memory configuration into the settings form. A buffer size that is not one of
	 * 5, 10, 20, 40 or 80 selects the first preset and shows the real value in the custom field.
	 */
	private void loadSettingsForm()
	{
		
		get_grpMemory().setSelectedIndex(this.memoryMode, true);
		get_grpPlayers().setSelectedIndex(this.playerMode, true);
		get_grpRunMode().setSelectedIndex(this.runMode, true);
		get_grpAppMode().setSelectedIndex(this.appMode, true);
		get_txtRebroadcastingUrl().setString(this.rebroadcastUrl);
		
		switch(bufferSize) {
			case 5:
				get_grpBuffer().setSelectedIndex(0, true);
				break;
			case 10:
				get_grpBuffer().setSelectedIndex(1, true);
				break;
			case 20:
				get_grpBuffer().setSelectedIndex(2, true);
				break;
			case 40:
				get_grpBuffer().setSelectedIndex(3, true);
				break;
			case 80:
				get_grpBuffer().setSelectedIndex(4, true);
				break;
			default:
				get_grpBuffer().setSelectedIndex(0, true);
				get_txtCustomBuffer().setString(String.valueOf(bufferSize));
				break;
		}
		
		
	}
	
	private void loadEmailForm()
	{
		String fromMail = "";
		if (settings.hasOption("from email")) {
			fromMail = settings.getOption("from email").toString().trim();
		}

		if (fromMail.equals("") == false) {
			get_txtEmailFrom().setString(fromMail);
			get_grmEmailSettings().setSelectedIndex(0, true);
		} else {
			get_txtEmailFrom().setString("");
			get_grmEmailSettings().setSelectedIndex(0, false);
		}
		
	}
	
	private void loadLive365Fields()
	{
		String user = "";
		String pwd = "";
		
		if (settings.hasOption("user 365")) {
			user = settings.getOption("user 365").toString().trim();
			pwd = settings.getOption("pwd 365").toString().trim();
		}
	
		if (user.equals("") == false) {
			get_txtLogin().setString(user);
		} else {
			get_txtLogin().setString("");
		}
		
		if (pwd.equals("") == false) {
			get_txtPwd().setString(pwd);
		} else {
			get_txtPwd().setString("");
		}
	}
	
	/**
	 * The level is saved in settings right away and applied to the player only if one exists.
	 */
	private void applyVolume(int volume)
	{
		settings.putOption("volume level", Integer.toString(volume));
		
		if (player != null) {
			player.setVolume(volume);
		}
	}
	
	/**
	 * Steps of 10. From the default 80 this gives 90, then 100, after which it stays at 100.
	 */
	private void increaseVolume()
	{
			
		if (this.volume < 100) {
			this.volume = volume + 10;
		} else {
			this.volume = 100;
		}
		
		applyVolume(volume);
	}
	
	/**
	 * Steps of 10 down to 0, where it stays.
	 */
	private void decreaseVolume()
	{
		if (this.volume > 0) {
			this.volume = volume - 10;
		} else {
			this.volume = 0;
		}
		
		applyVolume(volume);
	}

	public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable)
	{
		// These checks come first because showLoadingForm builds a new, unstored Form each time,
		// so no displayable comparison below could match it.
		if (command == cancelLive365Command) {
			this.cancelList365();
			this.getDisplay().setCurrent(this.returnList);
			return;
		} else if (command == this.cancelPlaylistCommand) {
			this.stopListLoader();
			this.getDisplay().setCurrent(this.returnList);
			return;
		} else if (command == this.cancelTestCommand) {
			this.stopTestService();
			this.getDisplay().setCurrent(this.get_frmTestService());
			return;
		}
		
		
		if( displayable == mainMenu ) {
			// The implicit select and the Ok command run the same switch. Its cases follow the
			// entry order in get_lstEnterMenu, so a menu change must update both switches.
			if (command == List.SELECT_COMMAND) {
				int index = get_lstEnterMenu().getSelectedIndex();
				switch (index) {
					case 0:
						this.getDisplay().setCurrent(this.get_frmPlayer());
						break;
					case 1:
						this.populateRadioList(settings.listRadio());
						break;
					case 2:
						this.getDisplay().setCurrent(this.get_frmSettings());
						this.loadSettingsForm();
						break;
					case 3:
						this.getDisplay().setCurrent(this.get_lstProtocols());
						this.showMimeTypes();
						break;
					case 4:
						this.getDisplay().setCurrent(this.get_frmEmail());
						this.loadEmailForm();
						break;
					case 5:
						this.getDisplay().setCurrent(this.get_frmTestService());
						break;
					case 6:
						this.getDisplay().setCurrent(this.get_frmAbout());
						this.get_strVersion().setText(Constants.DEMO_VER + this.version);
						break;
					case 7:
						this.exitMIDlet();
						break;
				}
				return;
			} else if (command == this.exitCommand) {
				this.exitMIDlet();
				return;
			} else if (command == selectCommand) {
				int index = get_lstEnterMenu().getSelectedIndex();
				switch (index) {
					case 0:
						this.getDisplay().setCurrent(this.get_frmPlayer());
						break;
					case 1:
						this.populateRadioList(settings.listRadio());
						break;
					case 2:
						this.getDisplay().setCurrent(this.get_frmSettings());
						this.loadSettingsForm();
						break;
					case 3:
						this.getDisplay().setCurrent(this.get_lstProtocols());
						this.showMimeTypes();
						break;
					case 4:
						this.getDisplay().setCurrent(this.get_frmEmail());
						this.loadEmailForm();
						break;
					case 5:
						this.getDisplay().setCurrent(this.get_frmTestService());
						break;
					case 6:
						this.getDisplay().setCurrent(this.get_frmAbout());
						this.get_strVersion().setText(Constants.DEMO_VER + this.version);
						break;
					case 7:
						this.exitMIDlet();
						break;
				}
				return;
			}
			
		} else if (displayable == radioList) {
			if (command == backEnterCommand) {
				this.getDisplay().setCurrent(this.get_lstEnterMenu());
				return;
			} else if (command == playRadioCommand) {
				// Ignored when nothing is selected, as Delete and Edit are.
				if (get_lstRadioList().getSelectedIndex() < 0) {
					return;
				}
				this.getDisplay().setCurrent(this.get_frmPlayer());
				this.currentRadio = get_lstRadioList().getString(get_lstRadioList().getSelectedIndex());
				this.playRadio();
				return;
			} else if (command == this.deleteRadioCommand) {
				// The index and name are captured when Delete is chosen and used later by Ok on
				// the confirmation form. -1 means nothing is selected, and the command is then
				// ignored.
				this.selectedIndex = get_lstRadioList().getSelectedIndex();
				if (this.selectedIndex < 0) {
					return;
				}
				
				this.selectedRadioName = get_lstRadioList().getString(get_lstRadioList().getSelectedIndex());
				this.getDisplay().setCurrent(this.get_frmDeleteRadio());
				return;
			} else if (command == this.editRadioCommand) {
				this.isNewRadio = false;
				
				this.selectedIndex = get_lstRadioList().getSelectedIndex();
				
				if (this.selectedIndex < 0) {
					return;
				}
				
				this.selectedRadioName = get_lstRadioList().getString(get_lstRadioList().getSelectedIndex());
				this.getDisplay().setCurrent(this.get_frmAddRadio());
				this.get_txtRadio().setString(this.selectedRadioName);
				this.get_txtSource().setString(this.settings.getRadioLink(this.selectedRadioName));
				return;
			} else if (command == this.addRadioCommand) {
				this.isNewRadio = true;
				
				this.getDisplay().setCurrent(this.get_frmAddRadio());
				this.get_txtRadio().setString("");
				this.get_txtSource().setString("");
				return;
			} else if (command == this.loadListCommand) {
				this.getDisplay().setCurrent(this.get_frmLoadList());
				
				return;
			} else if (command == this.loadLive365Command) {
				this.getDisplay().setCurrent(this.get_frmLoadLive365List());
				this.loadLive365Fields();
				return;
			}
		} else if (displayable == this.deleteRadioForm) {
			
			if (command == this.cancelDeleteCommand) {
				this.getDisplay().setCurrent(this.get_lstRadioList());
				return;
			} else if (command == this.okDeleteCommand) {
				// Removes by name from settings and by the captured index from the on-screen list,
				// keeping the two in step.
				if (this.selectedIndex >= 0) {
					this.settings.removeRadio(this.selectedRadioName);
					get_lstRadioList().delete(this.selectedIndex);
				}
				
				this.getDisplay().setCurrent(this.get_lstRadioList());
				return;
			}
			
		} else if (displayable == this.addRadioForm) {
			
			// Adding rejects a name already in settings; editing skips that check so the entry may
			// keep its own name.
			if (command == this.okAddCommand) {
				this.getDisplay().setCurrent(this.get_lstRadioList());
				String radioName = this.get_txtRadio().getString().trim();
				
				if (this.settings.hasRadio(radioName) &&
						this.isNewRadio == true) {
					this.showMessage("Radio name must be unigue!", true, this);
					return;
				}
				
				String source = this.get_txtSource().getString().trim();
				
				if (radioName.equals("") || source.equals("")) {
					this.showMessage("Cannot add empty field!", true, this);
					return;
				}	
				
				// An edit removes the old entry by its remembered name and index and appends the
				// new one. The edited radio therefore moves to the end of the list.
				if (this.isNewRadio == false) {
					if (this.selectedIndex >= 0) {
						this.settings.removeRadio(this.selectedRadioName);
						get_lstRadioList().delete(this.selectedIndex);
					}
					
				}
				
				this.settings.putRadio(radioName, source);
				this.get_lstRadioList().append(radioName, null);
				
				this.getDisplay().setCurrent(this.get_lstRadioList());
				return;
			} else if (command == this.cancelAddCommand) {
				this.getDisplay().setCurrent(this.get_lstRadioList());
				return;
			}
			
		} else if (displayable == this.playerForm) {
			if (command == this.backToEnterCommand) {
				this.getDisplay().setCurrent(this.get_lstEnterMenu());
				return;
			} else if (command == this.nextCommand) {
				this.changeRadio(true);
				return;
			} else if (command == this.previousCommand) {
				this.changeRadio(false);
				return;
			} else if (command == this.stopCommand) {
				this.stopAll();
				return;
			} else if (command == this.playCommand) {
				this.playRadio();
				return;
			} else if (command == this.volDownCommand) {
				this.decreaseVolume();
				return;
			} else if (command == this.volUpCommand) {
				this.increaseVolume();
				return;
			}
			
		} else if (displayable == this.aboutForm) {
			if (command == this.backMainCommand) {
				this.getDisplay().setCurrent(this.get_lstEnterMenu());
				return;
			}
			
		} else if (displayable == this.loadListForm) {
			if (command == this.cancelLoadCommand) {
				this.getDisplay().setCurrent(this.get_lstRadioList());
				return;
			} else if (command == this.okLoadCommand) {
				this.listNumber = get_txtListNumber().getString();
				
				if (this.listNumber.equals("")) {
					this.showMessage("Empty field!", true, this);
					return;
				}
				
				int mode = get_grpLoadList().getSelectedIndex();
				this.loadPlayList(listNumber, mode);
				return;
			}
			
		} else if (displayable == this.settingsForm) {
			// Values are assigned to fields as they are read. A validation return leaves the
			// fields read so far changed in memory but not written to settings.
			if (command == this.okSettingsCommand) {
			
				this.playerMode = this.get_grpPlayers().getSelectedIndex();
				this.bufferIndex = this.get_grpBuffer().getSelectedIndex();
				String customBuffer = this.get_txtCustomBuffer().getString().trim();
				
				// A non-empty custom value overrides the preset choice. The field is NUMERIC, so
				// only digits and a minus sign reach parseInt, and negative values fail the
				// minimum of 3.
				if (customBuffer.equals("")) {
					// The preset labels are the numbers themselves, so the chosen label parses
					// directly: "20" gives 20.
					this.bufferSize = Integer.parseInt(this.get_grpBuffer().getString(
						this.bufferIndex));
				} else {
					this.bufferSize = Integer.parseInt(customBuffer);
					
					if (this.bufferSize < 3) {
						showMessage("Buffer size cannot be less than 3!", true, this);
						return;
					}
				}
					
				this.memoryMode = this.get_grpMemory().getSelectedIndex();
				this.runMode = this.get_grpRunMode().getSelectedIndex();
				this.appMode = this.get_grpAppMode().getSelectedIndex();
				this.rebroadcastUrl = this.get_txtRebroadcastingUrl().getString();
				
				// Locked mode requires a rebroadcasting URL; whitespace alone counts as empty.
				if (this.appMode == 1 && rebroadcastUrl.trim().equals("")) {
					this.showMessage("Empty rebroadcasting field!", true, this);
					return;
				}
					
				settings.putOption("player mode", 
									Integer.toString(this.playerMode));
				
				settings.putOption("buffer size", 
									Integer.toString(this.bufferSize));
				
				settings.putOption("memory mode", 
									Integer.toString(this.memoryMode));
								
				settings.putOption("run mode", 
									Integer.toString(this.runMode));
				
				settings.putOption("app mode", 
					Integer.toString(this.appMode));
				
				settings.putOption("rebroadcasting", 
									this.rebroadcastUrl);
				
				// Debug logging follows the run mode at once, as startApp does on launch.
				if (this.runMode == 1) {
					Log.setDebug(true);
				} else {
					Log.setDebug(false);
				}
				
				this.getDisplay().setCurrent(this.get_lstEnterMenu());
				return;
			} else if (command == this.cancelSettingsCommand) {
				this.getDisplay().setCurrent(this.get_lstEnterMenu());
				return;
			}
			
		} else if (displayable == this.protocolsList) {
			if (command == this.backMainMenuCommand) {
				this.getDisplay().setCurrent(this.get_lstEnterMenu());
				return;
			}
		} else if (displayable == this.emailForm) {
			if (command == this.cancelEmailCommand) {
				this.getDisplay().setCurrent(this.get_lstEnterMenu());
				return;
			} else if (command == this.sendEmailCommand) {
				String fromMail = get_txtEmailFrom().getString().trim();
				if (fromMail.equals("")) {
					this.showMessage("Email address is empty!", true, this);
					return;
				}
				
				if (isValidEmail(fromMail) == false) {
					this.showMessage("Invalid email address!", true, this);
					return;
				}
				
				// Option indices follow get_grmEmailSettings: 0 save address, 1 attach log, 2
				// attach MIME list, 3 attach settings. Leaving 0 unticked also deletes any stored
				// address.
				if (get_grmEmailSettings().isSelected(0) == true) {
					this.settings.putOption("from email", fromMail);
				} else {
					if (this.settings.hasOption("from email")) {
						this.settings.removeOption("from email");
					}
				}
				
				if (get_grmEmailSettings().isSelected(1) == true) {
					this.attachLog = 1;
				} else {
					this.attachLog = 0;
				}
				
				if (get_grmEmailSettings().isSelected(2) == true) {
					this.attachMime = 1;
				} else {
					this.attachMime = 0;
				}
				
				if (get_grmEmailSettings().isSelected(3) == true) {
					this.attachSettings = 1;
				} else {
					this.attachSettings = 0;
				}
				
				this.sendEmailLog(get_txtEmailFrom().getString().trim(),
						"debug@player.example",
						"mWebPlayer debug",
						get_txtEmailMsg().getString().trim());
				
				this.getDisplay().setCurrent(this.get_lstEnterMenu());
				return;	
			}
		} else if (displayable == this.live365Form) {
			if (command == this.okLoad365Command) {
				String login = get_txtLogin().getString();
				String pwd = get_txtPwd().getString();
				
				if (login.trim().equals("") || pwd.trim().equals("")) {
					showMessage("Empty Login fields!", true, this);
					return;
				}
				
				// The credentials are stored here so that fetchSource can log in when a Live365
				// radio is played later.
				settings.putOption("user 365", login);
				settings.putOption("pwd 365", pwd);

				this.startLive365Load(login, pwd, 
						get_grpLoad365List().getSelectedIndex());
				return;
				
			} else if (command == this.cancel365Command) {
				this.getDisplay().setCurrent(this.get_lstRadioList());
				return;
			}
			
		} else if (displayable == this.testForm) {
			if (command == this.backTestMenuCommand) {
				this.getDisplay().setCurrent(this.get_lstEnterMenu());
				return;
			} else if (command == this.runTestCommand) {
				this.startTest(get_grpTest().getSelectedIndex());
				return;
			}
		}
	}
	/**
	 * The WebPlayerMidlet constructor.
	 */
	public WebPlayerMidlet()
	{
		super();
		initialize();
	}
	public Display getDisplay()
	{
		return Display.getDisplay(this);
	}
	
	/**
	 * setCurrent(null) moves the app to the background. destroyApp does the cleanup, and
	 * notifyDestroyed is needed because calling destroyApp directly does not tell the application
	 * manager the MIDlet has ended.
	 */
	public void exitMIDlet()
	{
		this.getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}
	
	/**
	 * Returns an initiliazed instance of mainMenu component.
	 * @return the initialized component instance
	 */
	public List get_lstEnterMenu()
	{
		if (mainMenu == null) {
			mainMenu = new List("Main Menu", Choice.IMPLICIT, new 
				String[]{"Player", "Radio List", "Settings", "MIME Types",
						"Email Log",
						"Test Service", 
						"About",
						"Exit"}, new Image[]{null, null, null, null, null, null, null, null});
			mainMenu.addCommand(get_comExit());
			mainMenu.addCommand(get_comSelect());
			mainMenu.setCommandListener(this);
			mainMenu.setSelectedFlags(new boolean[] { false, false, false, false, false, false, false, false });
		}
		return mainMenu;
	}

	/**
	 * Returns an initiliazed instance of exitCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comExit()
	{
		if (exitCommand == null) {
			exitCommand = new javax.microedition.lcdui.Command("Exit", javax.microedition.lcdui.Command.BACK, 1);
		}
		return exitCommand;
	}

	/**
	 * Returns an initiliazed instance of selectCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comSelect()
	{
		if (selectCommand == null) {
			selectCommand = new javax.microedition.lcdui.Command("Ok", javax.microedition.lcdui.Command.OK, 1);
		}
		return selectCommand;
	}

	/**
	 * Returns an initiliazed instance of radioList component.
	 * @return the initialized component instance
	 */
	public List get_lstRadioList()
	{
		// Starts empty and is filled by populateRadioList.
		if (radioList == null) {
			radioList = new List("Radio List", 
								Choice.IMPLICIT, 
								new String[0], 
								new Image[0]);
			
			radioList.addCommand(get_comBackEnter());
			radioList.addCommand(get_comPlayRadio());
			radioList.addCommand(get_comAddRadio());
			radioList.addCommand(get_comEditRadio());
			radioList.addCommand(get_comDeleteRadio());
			radioList.addCommand(get_comLoadList());
			radioList.addCommand(get_comLoadLive365());
			
			radioList.setCommandListener(this);
			radioList.setSelectedFlags(new boolean[] { });
		}
		return radioList;
	}

	/**
	 * Returns an initiliazed instance of backEnterCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comBackEnter()
	{
		if (backEnterCommand == null) {
			backEnterCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 1);
		}
		return backEnterCommand;
	}

	/**
	 * Returns an initiliazed instance of playRadioCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comPlayRadio()
	{
		if (playRadioCommand == null) {
			playRadioCommand = new javax.microedition.lcdui.Command("Play", javax.microedition.lcdui.Command.OK, 1);
		}
		return playRadioCommand;
	}

	/**
	 * Returns an initiliazed instance of addRadioCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comAddRadio()
	{
		if (addRadioCommand == null) {
			addRadioCommand = new javax.microedition.lcdui.Command("Add", 
					javax.microedition.lcdui.Command.ITEM, 1);
		}
		return addRadioCommand;
	}

	/**
	 * Returns an initiliazed instance of editRadioCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comEditRadio()
	{
		if (editRadioCommand == null) {
			editRadioCommand = new javax.microedition.lcdui.Command("Edit", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return editRadioCommand;
	}

	/**
	 * Returns an initiliazed instance of deleteRadioCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comDeleteRadio()
	{
		if (deleteRadioCommand == null) {
			deleteRadioCommand = new javax.microedition.lcdui.Command("Delete", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return deleteRadioCommand;
	}

	/**
	 * Returns an initiliazed instance of deleteRadioForm component.
	 * @return the initialized component instance
	 */
	public Form get_frmDeleteRadio()
	{
		if (deleteRadioForm == null) {
			deleteRadioForm = new Form("Delete Radio", new Item[] { get_strDeleteConfirm() });
			deleteRadioForm.addCommand(get_comCancelDel());
			deleteRadioForm.addCommand(get_comOkDel());
			deleteRadioForm.setCommandListener(this);
		}
		return deleteRadioForm;
	}

	/**
	 * Returns an initiliazed instance of deleteConfirmItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strDeleteConfirm()
	{
		if (deleteConfirmItem == null) {
			deleteConfirmItem = new StringItem("Do you really want to delete this radio from the list?", "");
		}
		return deleteConfirmItem;
	}

	/**
	 * Returns an initiliazed instance of cancelDeleteCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comCancelDel()
	{
		if (cancelDeleteCommand == null) {
			cancelDeleteCommand = new javax.microedition.lcdui.Command("Cancel", 
					javax.microedition.lcdui.Command.CANCEL, 1);
		}
		return cancelDeleteCommand;
	}

	/**
	 * Returns an initiliazed instance of okDeleteCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comOkDel()
	{
		if (okDeleteCommand == null) {
			okDeleteCommand = new javax.microedition.lcdui.Command("Ok", 
					javax.microedition.lcdui.Command.OK, 1);
		}
		return okDeleteCommand;
	}

	/**
	 * Returns an initiliazed instance of addRadioForm component.
	 * @return the initialized component instance
	 */
	public Form get_frmAddRadio()
	{
		if (addRadioForm == null) {
			addRadioForm = new Form("Add / Edit Radio", new Item[] { get_txtRadio(), get_txtSource() });
			addRadioForm.addCommand(get_comCancelAdd());
			addRadioForm.addCommand(get_comOkAdd());
			addRadioForm.setCommandListener(this);
		}
		return addRadioForm;
	}

	/**
	 * Returns an initiliazed instance of cancelAddCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comCancelAdd()
	{
		if (cancelAddCommand == null) {
			cancelAddCommand = new javax.microedition.lcdui.Command("Cancel", 
					javax.microedition.lcdui.Command.CANCEL, 1);
		}
		return cancelAddCommand;
	}

	/**
	 * Returns an initiliazed instance of okAddCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comOkAdd()
	{
		if (okAddCommand == null) {
			okAddCommand = new javax.microedition.lcdui.Command("Ok", javax.microedition.lcdui.Command.OK, 1);
		}
		return okAddCommand;
	}

	/**
	 * Returns an initiliazed instance of playerForm component.
	 * @return the initialized component instance
	 */
	public Form get_frmPlayer()
	{
		if (playerForm == null) {
			// The status, radio, URL, bitrate and MIME labels are the ones updated by the
			// synchronized setters above.
			playerForm = new Form("Web MP3 Player", new Item[] { get_strStatus(), 
										get_strRadio(), get_strUrl(), 
										get_strBitRate(),
										get_strMimeType() });
			playerForm.addCommand(get_comBackToEnter());
			playerForm.addCommand(get_comNext());
			playerForm.addCommand(get_comPrevious());
			playerForm.addCommand(get_comPlay());
			playerForm.addCommand(get_comStop());
			playerForm.addCommand(get_comVolUp());
			playerForm.addCommand(get_comVolDown());
			playerForm.setCommandListener(this);
		}
		return playerForm;
	}

	/**
	 * Returns an initiliazed instance of backToEnterCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comBackToEnter()
	{
		if (backToEnterCommand == null) {
			backToEnterCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 1);
		}
		return backToEnterCommand;
	}

	/**
	 * Returns an initiliazed instance of nextCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comNext()
	{
		if (nextCommand == null) {
			nextCommand = new javax.microedition.lcdui.Command("Next", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return nextCommand;
	}

	/**
	 * Returns an initiliazed instance of previousCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comPrevious()
	{
		if (previousCommand == null) {
			previousCommand = new javax.microedition.lcdui.Command("Previous", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return previousCommand;
	}

	/**
	 * Returns an initiliazed instance of statusItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strStatus()
	{
		if (statusItem == null) {
			statusItem = new StringItem("Status:", "unknown");
		}
		return statusItem;
	}

	/**
	 * Returns an initiliazed instance of bitRateItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strBitRate()
	{
		if (bitRateItem == null) {
			bitRateItem = new StringItem("kbps:", "unknown");
		}
		return bitRateItem;
	}

	/**
	 * Returns an initiliazed instance of radioItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strRadio()
	{
		if (radioItem == null) {
			radioItem = new StringItem("Radio:", "unknown");
		}
		return radioItem;
	}

	/**
	 * Returns an initiliazed instance of urlItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strUrl()
	{
		if (urlItem == null) {
			urlItem = new StringItem("URL:", "unknown");
		}
		return urlItem;
	}

	/**
	 * Returns an initiliazed instance of radioNameField component.
	 * @return the initialized component instance
	 */
	public TextField get_txtRadio()
	{
		if (radioNameField == null) {
			// All text fields here accept at most 120 characters, which also caps radio names,
			// links and credentials.
			radioNameField = new TextField("Radio Name:", null, 120, TextField.ANY);
		}
		return radioNameField;
	}

	/**
	 * Returns an initiliazed instance of sourceField component.
	 * @return the initialized component instance
	 */
	public TextField get_txtSource()
	{
		if (sourceField == null) {
			sourceField = new TextField("Source:", null, 120, TextField.ANY);
		}
		return sourceField;
	}

	/**
	 * Returns an initiliazed instance of pauseCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comPause()
	{
		if (pauseCommand == null) {
			pauseCommand = new javax.microedition.lcdui.Command("Pause", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return pauseCommand;
	}

	/**
	 * Returns an initiliazed instance of playCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comPlay()
	{
		if (playCommand == null) {
			playCommand = new javax.microedition.lcdui.Command("Play", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return playCommand;
	}

	/**
	 * Returns an initiliazed instance of stopCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comStop()
	{
		if (stopCommand == null) {
			stopCommand = new javax.microedition.lcdui.Command("Stop", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return stopCommand;
	}

	/**
	 * Returns an initiliazed instance of loadListCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comLoadList()
	{
		if (loadListCommand == null) {
			loadListCommand = new javax.microedition.lcdui.Command("Load", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return loadListCommand;
	}

	/**
	 * Returns an initiliazed instance of settingsForm component.
	 * @return the initialized component instance
	 */
	public Form get_frmSettings()
	{
		if (settingsForm == null) {
			settingsForm = new Form("Settings", new Item[] { get_grpAppMode(),
									get_txtRebroadcastingUrl(),
									get_grpMemory(), get_grpPlayers(), 
									get_grpBuffer(), get_txtCustomBuffer(),
									get_grpRunMode()});
			settingsForm.addCommand(get_comOkSettings());
			settingsForm.addCommand(get_comCancelSettings());
			settingsForm.setCommandListener(this);
		}
		return settingsForm;
	}

	/**
	 * Returns an initiliazed instance of aboutForm component.
	 * @return the initialized component instance
	 */
	public Form get_frmAbout()
	{
		if (aboutForm == null) {
			aboutForm = new Form("About", new Item[] { get_strVersion(), get_strAuthor(), get_strEmail(), get_strCopyright(), get_strAboutUrl() });
			aboutForm.addCommand(get_comBackMain());
			aboutForm.setCommandListener(this);
		}
		return aboutForm;
	}

	/**
	 * Returns an initiliazed instance of loadListForm component.
	 * @return the initialized component instance
	 */
	public Form get_frmLoadList()
	{
		if (loadListForm == null) {
			loadListForm = new Form("Load List", new Item[] { get_txtListNumber(), get_grpLoadList() });
			loadListForm.addCommand(get_comCancelLoad());
			loadListForm.addCommand(get_comOkLoad());
			loadListForm.setCommandListener(this);
		}
		return loadListForm;
	}

	/**
	 * Returns an initiliazed instance of backMainCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comBackMain()
	{
		if (backMainCommand == null) {
			backMainCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 1);
		}
		return backMainCommand;
	}

	/**
	 * Returns an initiliazed instance of cancelLoadCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comCancelLoad()
	{
		if (cancelLoadCommand == null) {
			cancelLoadCommand = new javax.microedition.lcdui.Command("Cancel", 
					javax.microedition.lcdui.Command.CANCEL, 1);
		}
		return cancelLoadCommand;
	}

	/**
	 * Returns an initiliazed instance of okLoadCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comOkLoad()
	{
		if (okLoadCommand == null) {
			okLoadCommand = new javax.microedition.lcdui.Command("Ok", 
					javax.microedition.lcdui.Command.OK, 1);
		}
		return okLoadCommand;
	}

	/**
	 * Returns an initiliazed instance of okSettingsCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comOkSettings()
	{
		if (okSettingsCommand == null) {
			okSettingsCommand = new javax.microedition.lcdui.Command("Set", javax.microedition.lcdui.Command.OK, 1);
		}
		return okSettingsCommand;
	}

	/**
	 * Returns an initiliazed instance of listNumberField component.
	 * @return the initialized component instance
	 */
	public TextField get_txtListNumber()
	{
		if (listNumberField == null) {
			listNumberField = new TextField("Enter Radio List #:", "", 120, TextField.ANY);
		}
		return listNumberField;
	}

	/**
	 * Returns an initiliazed instance of authorItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strAuthor()
	{
		if (authorItem == null) {
			authorItem = new StringItem("Author: ", "Alex Smith");
			authorItem.setLayout(ImageItem.LAYOUT_LEFT);
		}
		return authorItem;
	}

	/**
	 * Returns an initiliazed instance of aboutUrlItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strAboutUrl()
	{
		if (aboutUrlItem == null) {
			aboutUrlItem = new StringItem("URL:", "http://mobi.player.example");
			aboutUrlItem.setLayout(ImageItem.LAYOUT_LEFT);
		}
		return aboutUrlItem;
	}

	/**
	 * Returns an initiliazed instance of emailItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strEmail()
	{
		if (emailItem == null) {
			emailItem = new StringItem("E-Mail:", "debug@player.example");
			emailItem.setLayout(ImageItem.LAYOUT_LEFT);
		}
		return emailItem;
	}

	/**
	 * Returns an initiliazed instance of copyrightItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strCopyright()
	{
		if (copyrightItem == null) {
			copyrightItem = new StringItem("Copyright:", "All rights reserved");
			copyrightItem.setLayout(ImageItem.LAYOUT_LEFT);
		}
		return copyrightItem;
	}

	/**
	 * Returns an initiliazed instance of versionItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strVersion()
	{
		if (versionItem == null) {
			versionItem = new StringItem("mWebPlayer", "");
			versionItem.setLayout(ImageItem.LAYOUT_CENTER);
		}
		return versionItem;
	}

	/**
	 * Returns an initiliazed instance of playerModeGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_grpPlayers()
	{
		if (playerModeGroup == null) {
			playerModeGroup = new ChoiceGroup("Player Mode:", 
									Choice.EXCLUSIVE, 
									new String[] { "One Player", "Two Player" }, 
									new Image[] { null, null });
			playerModeGroup.setSelectedFlags(new boolean[] {false, false});
		}
		return playerModeGroup;
	}

	/**
	 * Returns an initiliazed instance of bufferGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_grpBuffer()
	{
		if (bufferGroup == null) {
			bufferGroup = new ChoiceGroup("Buffer Size:", 
									Choice.EXCLUSIVE, 
									new String[] { "5", "10", "20", "40", "80" }, 
									new Image[] { null, null, null, null, null });
			bufferGroup.setSelectedFlags(new boolean[] {false, false, false, false, false});
		}
		return bufferGroup;
	}

	/**
	 * Returns an initiliazed instance of memoryGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_grpMemory()
	{
		if (memoryGroup == null) {
			memoryGroup = new ChoiceGroup("Safe Memory Mode:", 
									Choice.EXCLUSIVE, 
									new String[] { "On", "Off" }, 
									new Image[] { null, null });
			memoryGroup.setSelectedFlags(new boolean[] {false, false});
		}
		return memoryGroup;
	}

	/**
	 * Returns an initiliazed instance of protocolsList component.
	 * @return the initialized component instance
	 */
	public List get_lstProtocols()
	{
		if (protocolsList == null) {
			protocolsList = new List("Supported MIMEs", 
									Choice.IMPLICIT, 
									new String[0], 
									new Image[0]);
			protocolsList.addCommand(get_comBackMainMenu());
			protocolsList.setCommandListener(this);
			protocolsList.setSelectedFlags(new boolean[] { });
		}
		return protocolsList;
	}

	/**
	 * Returns an initiliazed instance of backMainMenuCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comBackMainMenu()
	{
		if (backMainMenuCommand == null) {
			backMainMenuCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 1);
		}
		return backMainMenuCommand;
	}

	/**
	 * Returns an initiliazed instance of runModeGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_grpRunMode()
	{
		if (runModeGroup == null) {
			runModeGroup = new ChoiceGroup("Run Mode:", 
									Choice.EXCLUSIVE, 
									new String[] { "Normal", "Debug" }, 
									new Image[] { null, null });
			runModeGroup.setSelectedFlags(new boolean[] {false, false});
		}
		return runModeGroup;
	}

	/**
	 * Returns an initiliazed instance of emailForm component.
	 * @return the initialized component instance
	 */
	public Form get_frmEmail()
	{
		if (emailForm == null) {
			emailForm = new Form("Email Log File", new Item[] { get_txtEmailFrom(), get_txtEmailMsg(), get_grmEmailSettings() });
			emailForm.addCommand(get_comCancelEmail());
			emailForm.addCommand(get_comOkEmail());
			emailForm.setCommandListener(this);
		}
		return emailForm;
	}

	/**
	 * Returns an initiliazed instance of cancelEmailCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comCancelEmail()
	{
		if (cancelEmailCommand == null) {
			cancelEmailCommand = new javax.microedition.lcdui.Command("Cancel", 
					javax.microedition.lcdui.Command.CANCEL, 1);
		}
		return cancelEmailCommand;
	}

	/**
	 * Returns an initiliazed instance of sendEmailCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comOkEmail()
	{
		if (sendEmailCommand == null) {
			sendEmailCommand = new javax.microedition.lcdui.Command("Send", 
					javax.microedition.lcdui.Command.OK, 1);
		}
		return sendEmailCommand;
	}

	/**
	 * Returns an initiliazed instance of emailFromField component.
	 * @return the initialized component instance
	 */
	public TextField get_txtEmailFrom()
	{
		if (emailFromField == null) {
			emailFromField = new TextField("From Email:", "", 120, TextField.ANY);
		}
		return emailFromField;
	}

	/**
	 * Returns an initiliazed instance of emailOptionsGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_grmEmailSettings()
	{
		if (emailOptionsGroup == null) {
			emailOptionsGroup = new ChoiceGroup("Options:", 
									javax.microedition.lcdui.Choice.MULTIPLE, 
									new String[] { "Save from address", 
													"Attach log file",
													"Attach mime types",
													"Attach settings" }, 
									new javax.microedition.lcdui.Image[] { null, null, null, null, });
			// Saving the address and attaching the log are ticked by default; the MIME and
			// settings attachments are not.
			emailOptionsGroup.setSelectedFlags(new boolean[] { true, true, false, false });
		}
		return emailOptionsGroup;
	}

	/**
	 * Returns an initiliazed instance of emailMsgField component.
	 * @return the initialized component instance
	 */
	public TextField get_txtEmailMsg()
	{
		if (emailMsgField == null) {
			emailMsgField = new TextField("Message:", 
											"Hi Alex, I have some problems with your program. See details.",
											120, TextField.ANY);
		}
		return emailMsgField;
	}

	/**
	 * Returns an initiliazed instance of appModeGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_grpAppMode()
	{
		if (appModeGroup == null) {
			appModeGroup = new ChoiceGroup("Phone Mode:", 
									Choice.EXCLUSIVE, 
									new String[] { "Unlocked", "Locked" }, 
									new Image[] { null,  null });
			appModeGroup.setSelectedFlags(new boolean[] {false, false});
		}
		return appModeGroup;
	}

	/**
	 * Returns an initiliazed instance of volUpCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comVolUp()
	{
		if (volUpCommand == null) {
			volUpCommand = new javax.microedition.lcdui.Command("Volume Up", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return volUpCommand;
	}

	/**
	 * Returns an initiliazed instance of volDownCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comVolDown()
	{
		if (volDownCommand == null) {
			volDownCommand = new javax.microedition.lcdui.Command("Volume Down", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return volDownCommand;
	}

	/**
	 * Returns an initiliazed instance of mimeTypeItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strMimeType()
	{
		if (mimeTypeItem == null) {
			mimeTypeItem = new StringItem("Mime Type:", "unknown");
		}
		return mimeTypeItem;
	}

	/**
	 * Returns an initiliazed instance of muteCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comMute()
	{
		if (muteCommand == null) {
			muteCommand = new javax.microedition.lcdui.Command("Mute", javax.microedition.lcdui.Command.ITEM, 1);
		}
		return muteCommand;
	}

	/**
	 * Returns an initiliazed instance of loadListOptionsGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_grpLoadList()
	{
		if (loadListOptionsGroup == null) {
			loadListOptionsGroup = new ChoiceGroup("Options:", 
									Choice.EXCLUSIVE, 
									new String[] { "Replace current list", "Add to current list" }, 
									new Image[] { null,  null });
			loadListOptionsGroup.setSelectedFlags(new boolean[] {false, false});
		}
		return loadListOptionsGroup;
	}

	/**
	 * Returns an initiliazed instance of live365Form component.
	 * @return the initialized component instance
	 */
	public Form get_frmLoadLive365List()
	{
		if (live365Form == null) {
			live365Form = new Form("Load Live365 List", new Item[] { get_txtLogin(), get_txtPwd(), get_grpLoad365List() });
			live365Form.addCommand(get_comOkLoad365());
			live365Form.addCommand(get_comCancel365());
			live365Form.setCommandListener(this);
		}
		return live365Form;
	}

	/**
	 * Returns an initiliazed instance of okLoad365Command component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comOkLoad365()
	{
		if (okLoad365Command == null) {
			okLoad365Command = new javax.microedition.lcdui.Command("Ok", 
					javax.microedition.lcdui.Command.OK, 1);
		}
		return okLoad365Command;
	}

	/**
	 * Returns an initiliazed instance of cancel365Command component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comCancel365()
	{
		if (cancel365Command == null) {
			cancel365Command = new javax.microedition.lcdui.Command("Cancel", 
					javax.microedition.lcdui.Command.CANCEL, 1);
		}
		return cancel365Command;
	}

	/**
	 * Returns an initiliazed instance of loadLive365Command component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comLoadLive365()
	{
		if (loadLive365Command == null) {
			loadLive365Command = new javax.microedition.lcdui.Command("Load Live365", 
					javax.microedition.lcdui.Command.ITEM, 1);
		}
		return loadLive365Command;
	}

	/**
	 * Returns an initiliazed instance of loginField component.
	 * @return the initialized component instance
	 */
	public TextField get_txtLogin()
	{
		if (loginField == null) {
			loginField = new TextField("Login:", null, 120, TextField.ANY);
		}
		return loginField;
	}

	/**
	 * Returns an initiliazed instance of passwordField component.
	 * @return the initialized component instance
	 */
	public TextField get_txtPwd()
	{
		if (passwordField == null) {
			passwordField = new TextField("Password:", null, 120, TextField.ANY);
		}
		return passwordField;
	}

	/**
	 * Returns an initiliazed instance of load365OptionsGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_grpLoad365List()
	{
		if (load365OptionsGroup == null) {
			load365OptionsGroup = new ChoiceGroup("Options:", 
									Choice.EXCLUSIVE, 
									new String[] { "Replace current list", "Add to current list" }, 
									new Image[] { null,  null });
			load365OptionsGroup.setSelectedFlags(new boolean[] {false, false});
		}
		return load365OptionsGroup;
	}

	/**
	 * Returns an initiliazed instance of rebroadcastField component.
	 * @return the initialized component instance
	 */
	public TextField get_txtRebroadcastingUrl()
	{
		if (rebroadcastField == null) {
			rebroadcastField = new TextField("Rebroadcasting URL:", null, 120, TextField.ANY);
		}
		return rebroadcastField;
	}

	/**
	 * Returns an initiliazed instance of cancelSettingsCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_comCancelSettings()
	{
		if (cancelSettingsCommand == null) {
			cancelSettingsCommand = new javax.microedition.lcdui.Command("Cancel", 
					javax.microedition.lcdui.Command.CANCEL, 1);
		}
		return cancelSettingsCommand;
	}

	/**
	 * Returns an initiliazed instance of startTestCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_cmdOkTest()
	{
		if (startTestCommand == null) {
			startTestCommand = new javax.microedition.lcdui.Command("Start", 
					javax.microedition.lcdui.Command.OK, 1);
		}
		return startTestCommand;
	}

	/**
	 * Returns an initiliazed instance of backTestCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_cmdBackTest()
	{
		if (backTestCommand == null) {
			backTestCommand = new javax.microedition.lcdui.Command("Back", 
					javax.microedition.lcdui.Command.ITEM, 1);
		}
		return backTestCommand;
	}

	/**
	 * Returns an initiliazed instance of testForm component.
	 * @return the initialized component instance
	 */
	public Form get_frmTestService()
	{
		if (testForm == null) {
			testForm = new Form("Test Service", new Item[] { get_grpTest(), get_strTestResult() });
			testForm.addCommand(get_cmdRunTest());
			testForm.addCommand(get_cmdBackTestMenu());
			testForm.setCommandListener(this);
		}
		return testForm;
	}

	/**
	 * Returns an initiliazed instance of runTestCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_cmdRunTest()
	{
		if (runTestCommand == null) {
			runTestCommand = new javax.microedition.lcdui.Command("Start", 
					javax.microedition.lcdui.Command.OK, 1);
		}
		return runTestCommand;
	}

	/**
	 * Returns an initiliazed instance of backTestMenuCommand component.
	 * @return the initialized component instance
	 */
	public javax.microedition.lcdui.Command get_cmdBackTestMenu()
	{
		if (backTestMenuCommand == null) {
			backTestMenuCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 1);
		}
		return backTestMenuCommand;
	}

	/**
	 * Returns an initiliazed instance of testGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_grpTest()
	{
		if (testGroup == null) {
			testGroup = new ChoiceGroup("Select test:", Choice.EXCLUSIVE, 
					new String[] { "Socket connection", "Locked mode", 
									"RTSP connection", "Network speed" }, 
									new Image[] { null, null, null, null });
			testGroup.setSelectedFlags(new boolean[] { false, false, false, false });
		}
		return testGroup;
	}

	/**
	 * Returns an initiliazed instance of testResultItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_strTestResult()
	{
		if (testResultItem == null) {
			testResultItem = new StringItem("Result:", "");
		}
		return testResultItem;
	}

	/**
	 * Returns an initiliazed instance of customBufferField component.
	 * @return the initialized component instance
	 */
	public TextField get_txtCustomBuffer()
	{
		if (customBufferField == null) {
			// NUMERIC restricts input to an integer, which the settings handler parses.
			customBufferField = new TextField("Custom:", null, 120, TextField.NUMERIC);
		}
		return customBufferField;
	}

	/**
	 * Initializes the application. It is called only once when the MIDlet is started. The method is called before the <code>startApp</code> method.
	 */
	private void initialize()
	{
		this.getDisplay().setCurrent(get_lstEnterMenu());
		
		Log.getInstance();
		settings = Contents.getInstance();
	}

	/**
	 * Performs an action assigned to the Mobile Device - MIDlet Started point.
	 */
	public void startApp()
	{
		// The version comes from the MIDlet-Version application property and appears in logs,
		// emails and the About screen.
		version = this.getAppProperty("MIDlet-Version");
		Log.write("Initializing LCD control");
		
		vendor = LcdInit.getVendore();
		
		Log.write("LCD control vendor: " + vendor);
		
		if (settings.hasOption("current radio")) {
			this.currentRadio = settings.getOption("current radio");
		}
		
		if (settings.hasOption("player mode")) {
			this.playerMode = 
				Integer.parseInt(settings.getOption("player mode"));
		}
		
		if (settings.hasOption("loader count")) {
			this.loaderCount = 
				Integer.parseInt(settings.getOption("loader count"));
		}
		
		if (settings.hasOption("buffer size")) {
			this.bufferSize = 
				Integer.parseInt(settings.getOption("buffer size"));
			
			if (bufferSize <= 9) {
				bufferIndex = 0;
			} else if (bufferSize <= 19) {
				bufferIndex = 1;
			} else if (bufferSize <= 39) {
				bufferIndex = 2;
			} else if (bufferSize <= 79) {
				bufferIndex = 3;
			} else if (bufferSize >= 80) {
				bufferIndex = 4;
			}
		}
		
		if (settings.hasOption("memory mode")) {
			this.memoryMode = 
				Integer.parseInt(settings.getOption("memory mode"));
		}
		
		if (settings.hasOption("run mode")) {
			this.runMode = 
				Integer.parseInt(settings.getOption("run mode"));
		}
	
		if (settings.hasOption("app mode")) {
			this.appMode = 
				Integer.parseInt(settings.getOption("app mode"));
		}
		
		if (settings.hasOption("volume level")) {
			this.volume = 
				Integer.parseInt(settings.getOption("volume level"));
		}
		
		if (settings.hasOption("rebroadcasting")) {
			this.rebroadcastUrl = 
				settings.getOption("rebroadcasting");
			
		}
			
		// The saved run mode takes effect before any further logging.
		if (runMode == 1) {
			Log.setDebug(true);
		} else {
			Log.setDebug(false);
		}
		
		// Fills the protocol and MIME lists that the MIME screen and email attachment read.
		loadSupportedTypes();
	}

	/**
	 * Performs an action assigned to the Mobile Device - MIDlet Paused point.
	 */
	public void pauseApp()
	{
		// Settings are saved on every pause, so changes survive if the app is later killed without
		// destroyApp.
		settings.save();
	}

	/**
	 * Performs an action assigned to the Mobile Device - MIDlet Destroyed point.
	 * @param unconditional the unconditional
	 */
	public void destroyApp(boolean unconditional)
	{
		// Workers are stopped before settings are written and closed. After this, settings is null
		// and must not be used.
		stopAll();
		
		// A current radio of one character or less is not persisted, matching the rule in
		// playRadio.
		if (currentRadio.length() > 1) {
			settings.putOption("current radio", currentRadio);
		}
		settings.putOption("loader count", Integer.toString(loaderCount));
		
		// clearResources calls stopAll again and then clears the log.
		clearResources();
		
		settings.close();
		settings = null;
		
		System.gc();
	}
}
