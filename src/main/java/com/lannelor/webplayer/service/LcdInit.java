package com.lannelor.webplayer.service;

/**
 * This class detects which vendor specific
 * LCD backlight API is available on the device.
 */
public class LcdInit {
    // Siemens device vendore
    public static final String METHOD_SIEMENS = "com.siemens.mp.game.Light";
    // Nokia device vendore
    public static final String METHOD_NOKIA = "com.nokia.mid.ui.DeviceControl";
    // Motorola device vendore
    public static final String METHOD_MOTOROLA = "com.motorola.multimedia.Lighting";
    // Vodafone SM10 device vendore
    public static final String METHOD_VODAFONE_10 = "com.vodafone.v10.system.device.DeviceControl";
    // Vodafone device vendore
    public static final String METHOD_VODAFONE = "com.vodafone.system.device.DeviceControl";
    // Samsung device vendore
    public static final String METHOD_SAMSUNG = "com.samsung.util.LCDLight";
    // LG device vendore
    public static final String METHOD_LG = "mmpp.media.BackLight";
    // MIDP 2.0 device vendore
    public static final String METHOD_MIDP20 = "javax.microedition.lcdui.Display";
    // Motorola FunLight device vendore
    public static final String METHOD_MOTOROLA_F = "com.motorola.funlight.FunLight";
    // Motorola iDEN device vendore
    public static final String METHOD_MOTOROLA_IDEN = "com.mot.iden.multimedia.Lighting";
    // used when no specific vendore was detected
	public static final byte NONE = 0;
    // used for Siemens devices
	public static final byte SIEMENS = 1;
    // used for Nokia devices
	public static final byte NOKIA = 2;
    // used for Motorola devices
	public static final byte MOTOROLA = 3;
    // used for Vodafone SM10
	public static final byte VODAFONE10 = 4;
    // used for Vodafone devices
	public static final byte VODAFONE = 10;
    // used for Samsung devices
	public static final byte SAMSUNG = 5;
    // used for LG devices
	public static final byte LG = 6;
    // used for MIDP 2 devices
	public static final byte MIDP20 = 7;
    // used for Motorola FunLight devices
	public static final byte MOTOROLAF = 8;
    // used for Motorola iDEN devices
	public static final byte MOTOROLAIDEN = 9;

    /**
     * Private constructor to prevent
     * for accidental CALL
     */
    private LcdInit(){}//LcdInit().

    /**
     * The vendore of the device
     * this class is running on
     *
     * @return one of the known vendores
     */
	public static byte getVendore()
    {
        // Motorola iDEN device
        try {
            // try locate motorola iden class
            Class.forName(METHOD_MOTOROLA_IDEN);

            // success
            return MOTOROLAIDEN;
        } catch (Exception e) {}//try-catch(Exception).
        // Siemens device
        try {
            // try locate 'siemens' class
            Class.forName(METHOD_SIEMENS);
            // success
            return SIEMENS;
        } catch (Exception e) {}//try-catch(Exception).
        // Nokia
        try {
            // try locate 'nokia' class
            Class.forName(METHOD_NOKIA);
            // success
            return NOKIA;
        } catch (Exception e) {}//try-catch(Exception).
        // Motorola LCD controll
        try {
            // try locate motorola lighting class
            Class.forName(METHOD_MOTOROLA);

            // success
            return MOTOROLA;
        } catch (Exception e) {}//try-catch(Exception).
        // Motorola FunLight device
        try {
            // try locate motorola funlight class
            Class.forName(METHOD_MOTOROLA_F);

            // success
            return MOTOROLAF;
        } catch (Exception e) {}//try-catch(Exception).
        // Vodafone SM10 device
        try {
            // try locate 'vodafone v10' class
            Class.forName(METHOD_VODAFONE_10);
            // success
            return VODAFONE10;
        } catch (Exception e) {}//try-catch(Exception).
        // Vodafone device
        try {
            // try locate 'vodafone' class
            Class.forName(METHOD_VODAFONE);
            // success
            return VODAFONE;
        } catch (Exception e) {}//try-catch(Exception).
        // Samsung device
        try {
            // try locate 'samsung' class
            Class.forName(METHOD_SAMSUNG);
            // success
            return SAMSUNG;
        } catch (Exception e) {}//try-catch(Exception).
        // LG device
        try {
            // try locate 'lg' class
            Class.forName(METHOD_LG);
            // success
            return LG;
        } catch (Exception e) {}//try-catch(Exception).
        // test if MIDP2
        try {
			// check the profile version for MIDP 2.0
			if( System.getProperty("microedition.profiles").indexOf("2.0") > 0 ){
                // grab MIDP2 reference
                return MIDP20;
            }//if.
        }//try.
        catch (Exception e) {}//catch(Exception).
        // no vendore resolved
        return NONE;
    }//getVendore().

}//LcdInit.
