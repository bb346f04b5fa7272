/*
 * Holds one pawn's state. Its id and colour are fixed at construction; everything else is mutable:
 * position, status flags, step and lap counters, and two route caches (pathFields as int arrays,
 * pathNodes as indices). The route lists are returned live and grow only through the add methods.
 * The clear methods empty them and reset their paired counters to -1.
 */
package com.jaldarix.ludo.game;

import java.util.ArrayList;
import java.util.List;

public class Pawn {

    private final int id;
    private final Player.PlayerColor color;
    private int position;
    private boolean spawned;
    private boolean inPlay;
    private boolean safe;
    private boolean stealth;
    private boolean homeReached;
    /**
     * steps, targetStep and distance start at 0 like any Java int field. targetStep and distance
     * become -1 only once clearPathNodes or clearPathFields runs.
     */
    private int steps;
    private int targetStep;
    private int distance;
    private boolean killed;
    private boolean blocked;
    private int rounds;
    private int lap;
    /**
     * Both lists are created once in the constructor and never reassigned, so references handed
     * out by the getters stay valid after a clear.
     */
    private List<int[]> pathFields;
    private List<Integer> pathNodes;

    public Pawn(int id, Player.PlayerColor color) {
        this.id = id;
        this.color = color;
        pathFields = new ArrayList<>();
        pathNodes = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public Player.PlayerColor getColor() {
        return color;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSpawned(boolean spawned) {
        this.spawned = spawned;
    }

    public boolean getInPlay() {
        return inPlay;
    }

    public void setInPlay(boolean inPlay) {
        this.inPlay = inPlay;
    }

    public boolean getSafe() {
        return safe;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public void setHomeReached(boolean homeReached) {
        this.homeReached = homeReached;
    }

    public boolean getStealth() {
        return stealth;
    }

    public void setStealth(boolean stealth) {
        this.stealth = stealth;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * Returns the internal list, not a copy, so callers see and can change the cached route.
     */
    public List<int[]> getPathFields() {
        return pathFields;
    }

    public int getRounds() {
        return rounds;
    }

    public void setRounds(int rounds) {
        this.rounds = rounds;
    }

    public int getLap() {
        return lap;
    }

    public void setLap(int lap) {
        this.lap = lap;
    }

    public List<Integer> getPathNodes() {
        return pathNodes;
    }

    public int getTargetStep() {
        return targetStep;
    }

    public void setTargetStep(int targetStep) {
        this.targetStep = targetStep;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public boolean isKilled() {
        return killed;
    }

    public void setKilled(boolean killed) {
        this.killed = killed;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Appends to any nodes already stored. Call clearPathNodes first to replace a route instead of
     * extending it.
     */
    public void addPathNodes(List<Integer> path) {
        this.pathNodes.addAll(path);
    }

    public void addPathFields(List<int[]> path) {
        this.pathFields.addAll(path);
    }

    /**
     * Pairs the reset: distance becomes -1 together with the emptied field list, so a cleared
     * route is told apart from one whose distance is 0.
     */
    public void clearPathFields() {
        distance = -1;
        pathFields.clear();
    }

    /**
     * Same pairing for nodes: targetStep becomes -1 when the node list is emptied.
     */
    public void clearPathNodes() {
        targetStep = -1;
        pathNodes.clear();
    }
}
