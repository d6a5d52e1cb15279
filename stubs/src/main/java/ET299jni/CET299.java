/*
 * Stand-in for ET299jni's CET299 (the JNI binding of ET99/ET299 USB tokens), written for this
 * project from its callers; not the original library. This build has no native token library:
 * every token call throws ET299Exception saying so, which the callers handle as "no token";
 * closing a token that was never opened does nothing.
 */
package ET299jni;

public class CET299 {
    private static final String NOT_PRESENT = "The ET299jni native library is not present.";

    public void FindToken(byte[] productId, int[] count) throws ET299Exception {
        throw new ET299Exception(NOT_PRESENT);
    }

    public void OpenToken(byte[] productId, int index) throws ET299Exception {
        throw new ET299Exception(NOT_PRESENT);
    }

    public void CloseToken() {
    }

    public void Verify(int level, byte[] password) throws ET299Exception {
        throw new ET299Exception(NOT_PRESENT);
    }

    public void Read(int offset, int length, byte[] buffer) throws ET299Exception {
        throw new ET299Exception(NOT_PRESENT);
    }

    public void Write(int offset, int length, byte[] buffer) throws ET299Exception {
        throw new ET299Exception(NOT_PRESENT);
    }

    public void GenPid(byte[] seed, int seedLength, byte[] productId) throws ET299Exception {
        throw new ET299Exception(NOT_PRESENT);
    }

    public void GetSN(byte[] serial) throws ET299Exception {
        throw new ET299Exception(NOT_PRESENT);
    }
}
