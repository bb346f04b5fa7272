/*
 * Plain mutable record of a labelled time span in milliseconds. durationMillis is set separately
 * and is not derived from start and end by any code here, so callers must keep the three
 * consistent.
 */
package com.jaldarix.ludo.util;

public class TimeRecord {

    private String label;
    private long startMillis;
    private long endMillis;
    private long durationMillis;

    public String getLabel() {
        return label;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

}
