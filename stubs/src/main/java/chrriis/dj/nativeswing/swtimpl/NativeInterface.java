/*
 * Stand-in for DJ Native Swing's NativeInterface, written for this project from its callers; not
 * the original library. The stand-in browser needs no native peer, so opening the interface only
 * records that it is open, and the event pump has nothing to pump and returns at once.
 */
package chrriis.dj.nativeswing.swtimpl;

public class NativeInterface {
    private static volatile boolean open;

    public static boolean isOpen() {
        return open;
    }

    public static void open() {
        open = true;
    }

    public static boolean isEventPumpRunning() {
        return false;
    }

    public static void runEventPump() {
    }
}
