/*
 * Represents one playing piece, identified by a number and colour that never change, with mutable
 * board state. That state covers the current, last and target positions, the distance, flags for
 * released, at home, captured, blocked, movable and safe, and an android Rect of screen bounds. It
 * also keeps two lists: a route of int arrays with a cursor, and a path of square indices with a
 * steps-to-home count. Each reset method clears its own list and sets its counter to -1.
 */
package com.jaldarix.ludo.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Token {

    private final int number;
    private final Player.Color color;
    private int position;
    private boolean moved;
    private boolean released;
    private boolean atHome;
    private int distance;
    private Rect bounds;
    private int routeIndex;
    private boolean movable;
    private boolean blocked;
    private boolean captured;
    private int lastPosition;
    private int targetPosition;
    private List<int[]> route;
    private boolean safe;

    private List<Integer> path;
    private int stepsToHome;


    /**
     * Both lists start empty, the position, distance and counters start at 0, and all flags start
     * false until set.
     */
    public Token(final int number, final Player.Color color) {
        this.number = number;
        this.color = color;
        this.route = new ArrayList<>();
        this.path = new ArrayList<>();
    }

    public int getNumber() {
        return number;
    }

    public Player.Color getColor() {
        return color;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    public boolean isReleased() {
        return released;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public boolean isAtHome() {
        return atHome;
    }

    public void setAtHome(boolean atHome) {
        this.atHome = atHome;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public boolean isCaptured() {
        return captured;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    public int getTargetPosition() {
        return targetPosition;
    }

    public void setTargetPosition(int targetPosition) {
        this.targetPosition = targetPosition;
    }

    /**
     * Returns the live list, so callers that edit it change this token's path.
     */
    public List<Integer> getPath() {
        return path;
    }

    public int getStepsToHome() {
        return stepsToHome;
    }

    public void setStepsToHome(int stepsToHome) {
        this.stepsToHome = stepsToHome;
    }

    public boolean isSafe() {
        return safe;
    }

    /**
     * Appends without clearing; call resetPath first to replace the path rather than extend it.
     */
    public void addAllToPath(List<Integer> paths) {
        path.addAll(paths);
    }

    /**
     * -1 marks that no route entry is current; the path and bounds are left as they are.
     */
    public void resetRoute() {
        this.routeIndex = -1;
        route.clear();
    }

    /**
     * -1 marks steps to home as not set; the route is left untouched.
     */
    public void resetPath() {
        this.stepsToHome = -1;
        path.clear();
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

}
