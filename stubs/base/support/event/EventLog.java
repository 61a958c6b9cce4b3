// Stand-in for the maker's event library (not served by any registry): event parameters only.
package base.support.event;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventLog {

    public static class Params {

        private final Map<String, String> values = new LinkedHashMap<>();

        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
