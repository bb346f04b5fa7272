// Stand-in for com.google.firebase.database.ServerValue (firebase-database): a placeholder the database
// replaces with its clock (milliseconds) when the write is stored.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }

    /** Returns node with every {".sv": "timestamp"} replaced by now. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object node, long now) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
            return now;
        }
        TreeMap<String, Object> resolved = new TreeMap<>(Repo.KEY_ORDER);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            resolved.put(entry.getKey(), resolve(entry.getValue(), now));
        }
        return resolved;
    }
}
