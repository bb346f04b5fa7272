/*
 * Plain mutable record of a position, a label, a count, an active flag and a level, read and
 * written only through getters and setters.
 */
package com.jaldarix.ludo.util;

public class Slot {

    /**
     * Fields start at Java defaults, 0, null label and false, until a setter runs.
     */
    private int position;
    private String label;
    private int count;
    private boolean active;
    private int level;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
