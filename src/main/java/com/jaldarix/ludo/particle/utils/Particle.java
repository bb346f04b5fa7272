package com.jaldarix.ludo.particle.utils;

/**
 * One particle's state, set by the initializers and changed by the modifiers.
 */
public class Particle {
    public float size = 1f;
    public float rotation;
    public float velocityX;
    public float velocityY;
    public int alpha = 255;

    /** Position in the overlay, in pixels, and the time since the particle was emitted, in ms. */
    public float x;
    public float y;
    public long age;
}
