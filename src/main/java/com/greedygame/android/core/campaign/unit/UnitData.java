/*
 * Builds a unit's description from JSON: id, template fields, position, size, entry frame and
 * creative URL. Without an "id" key the constructor returns early and every field keeps its
 * default, which isValid reports as invalid. Frame selection and URL parsing can each leave their
 * field null without stopping construction.
 */
package com.greedygame.android.core.campaign.unit;

import android.text.TextUtils;

import com.greedygame.android.commons.utilities.Logger;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnitData {

    private Frame frame;
    private String templateId;
    private String id;
    private String entryFrame;
    private URL url;
    private String templateUrl;
    private int x, y, height, width;


    public UnitData(JSONObject assetData) {

        if (!assetData.has("id")) {
            Logger.d("UnitDta", "[ERROR] Invalid unit data with id: " +assetData.optString("id")+" and url: "+assetData.optString("url"));
            return;
        }
        this.id = assetData.optString("id");
        this.templateId = assetData.optString("template_id");
        this.templateUrl = assetData.optString("template_url");
        this.x = assetData.optInt("x",0);
        // x and y are percentages clamped to 0..100, so -20 becomes 0 and 150 becomes 100.
        this.x = this.x >= 0 ? this.x : 0 ;
        this.x = this.x <= 100 ? this.x : 100 ;
        this.y = assetData.optInt("y",0);
        this.y = this.y >= 0 ? this.y : 0 ;
        this.y = this.y <= 100 ? this.y : 100 ;
        this.width = assetData.optInt("width", 100);
        // A negative width or height falls back to 100 instead of clamping to 0, and there is no
        // upper bound.
        this.width = this.width >= 0 ? this.width : 100;
        this.height = assetData.optInt("height",100);
        this.height = this.height >= 0 ? this.height : 100;
        this.entryFrame = assetData.optString("entry_frame");


        if (assetData.has("frames")) {
            JSONArray t = assetData.optJSONArray("frames");
            if (t != null && t.length() > 0) {
                // Prefer the valid frame matching the entry frame, else fall back to the first one
                for (int i = 0; i < t.length(); i++) {
                    JSONObject object = t.optJSONObject(i);
                    Frame frame = new Frame(object);
                    if (frame.isValid() && frame.getId().equalsIgnoreCase(this.entryFrame)) {
                        this.frame = frame;
                        break;
                    }
                }
                // If no valid frame matched the entry id, the first entry is taken, even when it
                // is invalid or missing. A missing entry gives Frame(null). The validity check
                // below then drops an unusable frame, so frame ends up null.
                if (this.frame == null) {
                    JSONObject frame = t.optJSONObject(0);
                    this.frame = new Frame(frame);
                }
                if (!this.frame.isValid()) {
                    this.frame = null;
                }
            }
        }
        // A missing "url" yields "", which throws MalformedURLException. The error is logged and
        // url stays null.
        try {
            this.url = new URL(assetData.optString("url"));
        } catch (MalformedURLException e) {
           Logger.d("UnitDta","[ERROR] Creative url received is malformed " +e.getMessage());
        }
    }


    /**
     * Only the id decides validity. A unit with no frame or a null url still counts as valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(id);
    }

    public Frame getFrame() {
        return frame;
    }

    public String getId() {
        return id;
    }

    public URL getUrl() {
        return url;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getTemplateId() {
        return templateId;
    }
}
