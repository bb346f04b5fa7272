// Stand-in for com.google.firebase.database.MutableData (firebase-database): the data a transaction
// handler reads and changes; Transaction.success(data) hands the changed value back to be stored.
package com.google.firebase.database;

public class MutableData {
    private final String key;
    private Object node;

    MutableData(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    Object node() {
        return node;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return ValueConverter.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueConverter.convert(ValueConverter.toPlain(node), valueType);
    }

    public void setValue(Object value) {
        node = ValueConverter.toNode(value);
    }

    @Override
    public String toString() {
        return "MutableData { key = " + key + ", value = " + getValue() + " }";
    }
}
