/*
 * Gives a particle a random speed and a random whole-degree direction, then stores them as x and y
 * velocity components.
 */
package com.jaldarix.ludo.particle.utils.initializer;

import com.jaldarix.ludo.particle.utils.Particle;

import java.util.Random;

public class PolarVelocityInitializer implements ParticleInitializer {

    private float minSpeed;
    private float maxSpeed;

    private int minAngle;
    private int maxAngle;

    public PolarVelocityInitializer (float min, float max, int minAngle, int maxAngle) {
        minSpeed = min;
        maxSpeed = max;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
    }

    @Override
    public void initialize (Particle p, Random r) {

        float angle = minAngle;

        // Don't use the same value to create range
        if (maxAngle != minAngle) {
            // nextInt excludes its bound, so the angle falls in [minAngle, maxAngle); maxAngle
            // must not be below minAngle, because nextInt needs a positive bound.
            angle = r.nextInt(maxAngle - minAngle) + minAngle;
        }

        // Convert the angle from degrees to radians
        angle = (float) (angle * Math.PI / 180.0f);

        float speed = r.nextFloat() * (maxSpeed - minSpeed) + minSpeed;
        // Degrees count from the positive x axis, so angle 90 with speed 2 gives velocityX near 0
        // and velocityY 2.
        p.velocityX = (float) (Math.cos(angle) * speed);
        p.velocityY = (float) (speed * Math.sin(angle));
    }

}
