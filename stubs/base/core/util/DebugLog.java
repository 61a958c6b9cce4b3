// Stand-in for the maker's logging library (not served by any registry): only the debug switch.
package base.core.util;

public class DebugLog {

    public static class Config {

        private boolean debug;

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
    }
}
