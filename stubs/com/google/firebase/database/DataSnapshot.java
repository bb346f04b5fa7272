// Stand-in for com.google.firebase.database.DataSnapshot (firebase-database): an unchanging copy of the
// data at a location of the in-memory tree (see Repo), read as Map/List/Long/Double/String/Boolean or
// mapped onto a class by Firebase's rules (see ValueConverter).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return ValueConverter.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueConverter.convert(ValueConverter.toPlain(node), valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : Repo.children(node).entrySet()) {
            children.add(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
