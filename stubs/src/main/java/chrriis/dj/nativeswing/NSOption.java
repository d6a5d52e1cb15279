/*
 * Stand-in for DJ Native Swing's NSOption, written for this project from its callers; not the
 * original library. A named option given to a native component; the stand-in browser ignores
 * them.
 */
package chrriis.dj.nativeswing;

public class NSOption {
    private final String name;

    public NSOption(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
