package unnamed;

public class Defaults {
    public static String defaultAddress = "FF:FF:FF:FF:FF:FF";
    public static boolean isConnecting = false;
    public static int vibrationFrequency = 1;
    public static int shortPressMs = 150;
    public static int longPressMs = 1000;
    public static int timeoutMs = 5000;

    public static int actionNone = 0;
    public static int actionSound = 1;
    public static int actionVibrate = 2;
    public static int actionBroadcast = 3;

    public static int modeOff = 0;
    public static int keyCodeMediaNext = 5;
    public static int keyCodeMediaPrevious = 6;
    public static int keyCodeMediaPlay = 7;
    public static int stateOff = 0;
    public static int stateOn = 1;

    public static boolean wasPaired = false;
    public static boolean debugEnabled = false;
    public static boolean notifyEnabled = true;
    public static boolean autoReconnect = true;
    public static boolean screenOn = false;
    public static boolean vibrating = false;
    public static boolean countdownRunning = false;
    public static boolean alarmSet = false;
    public static boolean alarmFired = false;
    public static boolean sensorActive = false;

    public static int pressCount = 0;
    public static int maxPressCount = 5;
    public static int lastAction = 0;
    public static int tapCount = 0;
    public static int holdCount = 0;

    public static int idleTimeoutSec = 30;
    public static int wristAngle = 21;
    public static int sampleRate = 1;
    public static int batteryLevel = 0;

    static int trialLimit = 50;
    public static String targetPackage = "";
}
