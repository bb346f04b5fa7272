/*
 * Holds a frame's display settings read from JSON, with a default for every missing key. The
 * defaults are 100 for height and width, 5 for each margin, 0.51 opacity, outside close off and
 * cross button on. A null object is replaced by an empty one, so every default applies.
 */
package com.greedygame.android.core.campaign.unit;

import java.io.Serializable;

import org.json.JSONObject;

public class Style implements Serializable {
  private int height, width, marginBottom, marginLeft, marginRight, marginTop;
  private float opacity;
  private boolean outsideClose;
  private boolean crossButton;

  Style(JSONObject obj) {
    if (obj == null) {
      obj = new JSONObject();
    }
    this.height = obj.optInt("height", 100);
    this.width = obj.optInt("width", 100);
    this.marginBottom = obj.optInt("margin_bottom", 5);
    this.marginLeft = obj.optInt("margin_left", 5);
    this.marginRight = obj.optInt("margin_right", 5);
    this.marginTop = obj.optInt("margin_top", 5);
    this.opacity = (float) obj.optDouble("opacity", 0.51f);
    this.outsideClose = obj.optBoolean("outside_close", false);
    this.crossButton = obj.optBoolean("cross_button", true);
  }

    public boolean isOutsideClose() {
        return outsideClose;
    }

    public float getOpacity() {
        return opacity;
    }
}
