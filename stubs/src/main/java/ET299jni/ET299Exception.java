/*
 * Part of the stand-in for the ET299jni token library, written for this project; not the original
 * library. Reports a failed token call.
 */
package ET299jni;

public class ET299Exception extends Exception {

    public ET299Exception(String message) {
        super(message);
    }
}
