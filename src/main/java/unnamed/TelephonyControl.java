/*
 * Declares three call actions: silence the ringer, end, or answer.
 */
package unnamed;

public interface TelephonyControl {
    void silenceRinger();
    void endCall();
    void answerRingingCall();
}
