/*
 * Builds an effect in two phases. First the setters append initializers and modifiers or set the
 * acceleration; then oneShot or emit adds an overlay view to the activity's content and starts a
 * frame loop on a Handler. Each frame emits the particles that are due, ages and moves the rest,
 * applies the modifiers and redraws the overlay, whose onDraw paints the shared particle list.
 * When no particles are left and no steady emission is set, the loop calls cancel, which removes
 * the overlay.
 */
package com.jaldarix.ludo.particle.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.jaldarix.ludo.particle.utils.initializer.FloatRangeInitializer;
import com.jaldarix.ludo.particle.utils.initializer.ParticleInitializer;
import com.jaldarix.ludo.particle.utils.initializer.PolarVelocityInitializer;
import com.jaldarix.ludo.particle.utils.initializer.ReverseRangeInitializer;
import com.jaldarix.ludo.particle.utils.interpolator.ParticleModifier;
import com.jaldarix.ludo.particle.utils.interpolator.TimedInterpolationModifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * A small particle emitter: particles of one drawable leave the centre of an emitter view, move
 * with their speed and the acceleration, and are drawn on an overlay over the activity's content
 * until their time to live is over. Speeds are in pixels per millisecond, rotation in degrees.
 */
public class ParticleEffect {
    private final Activity activity;
    private final int maxParticles;
    private final long timeToLive;
    private final long frameMillis;
    private final Bitmap bitmap;
    private final List<ParticleInitializer> initializers = new ArrayList<>();
    private final List<ParticleModifier> modifiers = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final Random random = new Random();
    private final Handler handler = new Handler();
    private float accelerationX;
    private float accelerationY;
    private Overlay overlay;
    private View emitter;
    private int emitPerSecond;
    private float pendingEmission;
    private boolean running;

    public ParticleEffect(Activity activity, int maxParticles, int drawableResId, long timeToLive, int framesPerSecond) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.timeToLive = timeToLive;
        // Frame period in whole milliseconds: 30 fps gives 1000/30 = 33 ms, and a rate of 0 or
        // below is clamped to 1 fps, which is 1000 ms.
        this.frameMillis = 1000L / Math.max(1, framesPerSecond);
        // Decoded once and shared by every particle; if decoding yields null, onDraw draws
        // nothing.
        this.bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableResId);
    }

    public ParticleEffect setScaleRange(float minScale, float maxScale) {
        // Each setter appends one initializer, so calling it twice runs both, in the order they
        // were added, on every new particle.
        initializers.add(new FloatRangeInitializer(minScale, maxScale));
        return this;
    }

    public ParticleEffect setSpeedRange(float speedMin, float speedMax) {
        initializers.add(new PolarVelocityInitializer(speedMin, speedMax, 0, 360));
        return this;
    }

    public ParticleEffect setAcceleration(float acceleration, int angle) {
        // Turns a polar acceleration given in degrees into px/ms² components. With screen y
        // pointing down, angle 90 gives accelerationY equal to acceleration, a downward pull.
        // Unlike the other setters, this one replaces earlier values.
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    public ParticleEffect setRotationRange(int minAngle, int maxAngle) {
        initializers.add(new ReverseRangeInitializer(minAngle, maxAngle));
        return this;
    }

    public ParticleEffect setFadeOut(long millis, Interpolator interpolator) {
        // Alpha goes from 255 to 0 over the last millis of each particle's life: with timeToLive
        // 1000 and millis 300, the fade runs from age 700 to age 1000.
        modifiers.add(new TimedInterpolationModifier(255, 0, timeToLive - millis, timeToLive, interpolator));
        return this;
    }

    /** Emits n particles at once from the emitter's centre. */
    public void oneShot(View emitter, int n) {
        this.emitter = emitter;
        this.emitPerSecond = 0;
        // start must run before spawning, because spawn adds nothing while the overlay is null;
        // with zero steady emission the loop ends by itself once these particles age out.
        start();
        for (int i = 0; i < n; i++) {
            spawn();
        }
    }

    /** Keeps emitting perSecond particles a second until cancel(). */
    public void emit(View emitter, int perSecond) {
        this.emitter = emitter;
        this.emitPerSecond = perSecond;
        start();
    }

    public void cancel() {
        running = false;
        emitPerSecond = 0;
        handler.removeCallbacks(frame);
        particles.clear();
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }

    private void start() {
        if (overlay == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            overlay = new Overlay(activity);
            content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The running flag stops a second start call from posting a second frame loop.
        if (!running) {
            running = true;
            handler.postDelayed(frame, frameMillis);
        }
    }

    private void spawn() {
        // Caps live particles at maxParticles; spawns past the cap are dropped, not queued.
        if (particles.size() >= maxParticles || emitter == null || overlay == null) {
            return;
        }
        int[] emitterPos = new int[2];
        int[] overlayPos = new int[2];
        emitter.getLocationInWindow(emitterPos);
        overlay.getLocationInWindow(overlayPos);
        Particle p = new Particle();
        // Initializers run before x and y are set, so any position they write is overwritten by
        // the emitter centre below.
        for (ParticleInitializer initializer : initializers) {
            initializer.initialize(p, random);
        }
        // Both views' window coordinates are subtracted, so the particle starts at the emitter's
        // centre in the overlay's own coordinates.
        p.x = emitterPos[0] - overlayPos[0] + emitter.getWidth() / 2f;
        p.y = emitterPos[1] - overlayPos[1] + emitter.getHeight() / 2f;
        particles.add(p);
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (emitPerSecond > 0) {
                // Carries fractional particles across frames: 10 per second at 33 ms adds 0.33 a
                // frame, so one particle spawns every third frame.
                pendingEmission += emitPerSecond * frameMillis / 1000f;
                while (pendingEmission >= 1f) {
                    spawn();
                    pendingEmission -= 1f;
                }
            }
            Iterator<Particle> it = particles.iterator();
            while (it.hasNext()) {
                Particle p = it.next();
                // Age grows by the fixed frame period rather than by measured time, so a late
                // frame slows the effect instead of skipping ahead.
                p.age += frameMillis;
                if (p.age >= timeToLive) {
                    it.remove();
                    continue;
                }
                // Velocity is updated before position, so this frame's acceleration already moves
                // the particle: an ay of 0.001 px/ms² adds 0.033 px/ms per 33 ms frame.
                p.velocityX += accelerationX * frameMillis;
                p.velocityY += accelerationY * frameMillis;
                p.x += p.velocityX * frameMillis;
                p.y += p.velocityY * frameMillis;
                for (ParticleModifier modifier : modifiers) {
                    modifier.modify(p, p.age);
                }
            }
            if (overlay != null) {
                overlay.invalidate();
            }
            // With steady emission the loop never ends here; only cancel stops it.
            if (particles.isEmpty() && emitPerSecond == 0) {
                cancel();
            } else {
                handler.postDelayed(this, frameMillis);
            }
        }
    };

    private class Overlay extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();

        Overlay(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) {
                return;
            }
            for (Particle p : particles) {
                matrix.reset();
                // The order matters: centre the bitmap on the origin, scale and rotate it about
                // that centre, then move it so that x and y mark the bitmap's centre.
                matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
                matrix.postScale(p.size, p.size);
                matrix.postRotate(p.rotation);
                matrix.postTranslate(p.x, p.y);
                paint.setAlpha(p.alpha);
                canvas.drawBitmap(bitmap, matrix, paint);
            }
        }
    }
}
