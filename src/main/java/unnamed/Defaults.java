/*
 * Holds the starting values for settings. The fields are static and mutable, so a write anywhere
 * changes them for the whole process.
 */
package unnamed;

public class Defaults {
    /**
     * Serves as the not-yet-set marker: AddressPollTask keeps requesting an address while
     * MainService.address equals it.
     */
    public static String defaultAddress = "FF:FF:FF:FF:FF:FF";
    public static boolean useNewMethod = false;
    /**
     * FullVersionUnlock writes this value to vibration_frequency when no purchase is found, and 2
     * when one is.
     */
    public static int vibrationFrequency = 1;
    public static int vibrationDelay = 150;
    public static int actionDelay = 1000;
    public static int delayLiftWrist = 5000;

    public static int dataRequestDelay = 0;
    public static int vibration1 = 1;
    public static int vibration2 = 2;
    public static int vibration3 = 3;
    public static int vibration4 = 0;
    /**
     * Button functions 5, 6 and 7 map in ButtonActions to next track, previous track and
     * play/pause.
     */
    public static int buttonFunc1 = 5;
    public static int buttonFunc2 = 6;
    public static int buttonFunc3 = 7;
    public static int buttonFunc4 = 0;
    /**
     * Under callsAction 1 in ButtonActions, one tap ends a call, two taps answer and three taps
     * mute.
     */
    public static int callsAction = 1;

    public static boolean runCustomPlayer = false;
    public static boolean authFix = false;
    public static boolean useService = true;
    public static boolean showToasts = true;
    public static boolean headsetAutorunConnect = false;
    public static boolean headsetAutorunDisconnect = false;
    public static boolean bluetoothOnConnect = false;
    public static boolean callAutorunConnect = false;
    public static boolean startupConnect = false;
    public static boolean startupAppConnect = false;

    public static int timerHours = 0;
    public static int timerMinutes = 5;
    public static int timerSeconds = 0;
    public static int timerHoursInter = 0;
    public static int timerMinutesInter = 0;
    public static int timerSecondsInter = 30;
    public static int timerVibrationEnd = 21;
    public static int timerVibrationDelay = 1;
    public static int batteryLevel = 0;

    static int trialLimit = 50;
    public static String customPlayerPackage = "";
}
