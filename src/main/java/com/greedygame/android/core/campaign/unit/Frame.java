/*
 * Parses one frame of a unit from JSON into id, type, url, style and next. The class is
 * Serializable so it can travel in an intent extra. Style is read only after id, type and url pass
 * isValid, so an invalid frame keeps a null style.
 */
package com.greedygame.android.core.campaign.unit;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Frame implements Serializable {

    private Style style;
    private String id, next;
    private Type2 type;
    private String url;

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getId() {
        return id;
    }

    public Type2 getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Frame(JSONObject obj) {
        if (obj == null) {
            return;
        }
        this.id = obj.optString("id");
        // A missing type defaults to "web". An unknown string maps to null through fromValue,
        // which makes the frame invalid.
        this.type = Type2.fromValue(obj.optString("type", Type2.WEB.toString()));
        this.url = obj.optString("url");

        if (!isValid()) {
            return;
        }
        JSONObject t = obj.optJSONObject("style");
        Style style = new Style(t);
        this.setStyle(style);

        this.next = obj.optString("next");
    }

    /**
     * All three of id, type and url must be set. optString returns "" for a missing key, and
     * TextUtils.isEmpty rejects that.
     */
    boolean isValid() {
        return !TextUtils.isEmpty(this.id) && this.type != null && !TextUtils.isEmpty(this.url);
    }

    public enum Type2 {

        VIDEO("video"),
        WEB("web");
        /**
         * Lookup from the wire string ("video" or "web") to its constant, filled once when the
         * enum loads.
         */
        private static final Map<String, Type2> typesByName = new HashMap<>();

        static {
            for (Type2 two : Type2.values()) {
                typesByName.put(two.value, two);
            }
        }

        private String value;

        public static Type2 fromValue(String type) {
            return typesByName.get(type);
        }

        Type2(String s) {
            this.value = s;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}
