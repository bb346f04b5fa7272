/*
 * Plays the game's short effects and looping home music from one shared SoundPool. The private
 * constructor builds the pool, through the AudioAttributes builder on Lollipop and later or the
 * legacy constructor before. initialize loads every raw sample and keeps their sample ids, and
 * each public play method checks the saved sound setting before calling playSound with one of
 * those ids. Two stream ids are kept so the last-second timer and the home music can be stopped
 * later, and destroy releases the pool and drops the instance. Sound calls made before initialize
 * pass sample id 0.
 */
package com.jaldarix.ludo.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;

public class SoundManager {

    private static SoundManager instance;
    /**
     * Set by initialize even when loadSounds throws, so it means initialize ran, not that samples
     * finished decoding; SoundPool.load returns before decoding ends.
     */
    private boolean loaded;
    private SoundPool soundPool;
    private int diceRollSound;
    private int gameWinSound;
    private int killAlterSound;
    private int opponentTurnSound;
    private int youLoseSound;
    private int tokenMoveSound;
    private int lastSecSound;
    private int soundCoinSound;
    /**
     * Stream of the last timer clip, kept so the next playLastSecTimer can stop it first.
     */
    private int timerStreamId;
    private int ludoTokenHomeSound;
    private int popupSound;
    private int safeCellSound;
    private int swooshSound;
    private int angrySound;
    private int cryingSound;
    private int laughingSound;
    private int undoGongSound;
    private int chestAppearSound;
    private int chestShakeSound;
    private int dailyBonusChestSound;
    private int fireworksSound;
    private int levelUpSound;
    private int xpGainedSound;
    private int rewardParticleSound;
    private int homeMusicSound;
    /**
     * Stream of the looping home music; 0 means none is tracked.
     */
    private int homeMusicStreamId;
    private OnLoadListener loadListener;
    private final int invalidId = -1;

    /**
     * Created lazily. After destroy the next call builds a new pool, which holds no samples until
     * initialize runs again.
     */
    public static SoundManager getInstance() {
        if(instance == null) {
            instance = new SoundManager();
        }

        return instance;
    }

    private SoundManager() {
        soundPool = getOrCreatePool();
    }

    public void initialize() {
        try {
            loadSounds();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    private SoundPool getOrCreatePool() {
        // soundPool is still null when the constructor calls this, so a new pool is built there.
        SoundPool pool = soundPool;
        if(pool == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pool = createLollipopPool();
            } else {
                pool = createLegacyPool();
            }
        }
        return pool;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool createLollipopPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // At most 9 streams sound together, the same limit as the legacy pool.
        return new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(9)
                .build();
    }

    @SuppressWarnings("deprecation")
    private SoundPool createLegacyPool() {
        SoundPool pool = null;
        try {
            // On failure the pool stays null; later load, play, stop and release calls then throw
            // inside their try blocks, which catch and log it.
            pool = new SoundPool(9, AudioManager.STREAM_MUSIC, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pool;
    }

    private void loadSounds() {

        // Each load returns its sample id right away while decoding goes on in the background.
        diceRollSound = soundPool.load(LudoApp.getAppContext(), R.raw.diceroll, 1);
        gameWinSound = soundPool.load(LudoApp.getAppContext(), R.raw.game_win, 1);
        killAlterSound = soundPool.load(LudoApp.getAppContext(), R.raw.kill_alter, 1);
        opponentTurnSound = soundPool.load(LudoApp.getAppContext(), R.raw.opponent_turn, 1);
        youLoseSound = soundPool.load(LudoApp.getAppContext(), R.raw.you_lose, 1);
        tokenMoveSound = soundPool.load(LudoApp.getAppContext(), R.raw.token_move, 1);
        lastSecSound = soundPool.load(LudoApp.getAppContext(), R.raw.last_sec, 1);
        soundCoinSound = soundPool.load(LudoApp.getAppContext(), R.raw.sound_coin, 1);
        ludoTokenHomeSound = soundPool.load(LudoApp.getAppContext(), R.raw.ludo_token_home, 1);
        popupSound = soundPool.load(LudoApp.getAppContext(), R.raw.popup, 1);
        safeCellSound = soundPool.load(LudoApp.getAppContext(), R.raw.safe_cell, 1);
        swooshSound = soundPool.load(LudoApp.getAppContext(), R.raw.swoosh, 1);
        angrySound = soundPool.load(LudoApp.getAppContext(), R.raw.angry, 1);
        cryingSound = soundPool.load(LudoApp.getAppContext(), R.raw.crying, 1);
        laughingSound = soundPool.load(LudoApp.getAppContext(), R.raw.laughing, 1);
        undoGongSound = soundPool.load(LudoApp.getAppContext(), R.raw.undo_gong, 1);
        chestAppearSound = soundPool.load(LudoApp.getAppContext(), R.raw.chest_appear, 1);
        chestShakeSound = soundPool.load(LudoApp.getAppContext(), R.raw.chest_shake, 1);
        dailyBonusChestSound = soundPool.load(LudoApp.getAppContext(), R.raw.daily_bonus_chest, 1);
        fireworksSound = soundPool.load(LudoApp.getAppContext(), R.raw.fireworks, 1);
        levelUpSound = soundPool.load(LudoApp.getAppContext(), R.raw.level_up, 1);
        xpGainedSound = soundPool.load(LudoApp.getAppContext(), R.raw.xp_gained, 1);
        rewardParticleSound = soundPool.load(LudoApp.getAppContext(), R.raw.reward_particle, 1);
        homeMusicSound = soundPool.load(LudoApp.getAppContext(), R.raw.home_music, 1);

        // Set after the load calls. It runs once per finished sample, so loadListener can fire up
        // to 24 times.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if(loadListener != null) {
                    loadListener.onLoaded();
                }
            }
        });
    }

    public interface OnLoadListener {
        void onLoaded();
    }

    /**
     * Plays at volume 0.7 on both channels, priority 1 and normal rate. Loop 0 plays once, -1
     * loops until stopped, and n repeats the sample n more times. Returns SoundPool's stream id,
     * or 0 when the call throws.
     */
    private int playSound(int soundId, int loop) {
        int streamId;
        try {
            streamId = soundPool.play(soundId, 0.7f, 0.7f, 1, loop, 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
            streamId = 0;
        }
        return streamId;
    }

    /**
     * Errors such as a released pool are caught and logged.
     */
    private void stopStream(int streamId) {
        try {
            soundPool.stop(streamId);
            Log.d("sound", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playDiceRoll(Context context) {
        // The saved sound setting is read on every call, so turning sound off affects the next
        // effect; streams already playing are not stopped.
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(diceRollSound, 0);
        }
    }

    public void playGameWin(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(gameWinSound, 0);
        }
    }

    public void playKillAlter(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(killAlterSound, 0);
        }
    }

    public void playOpponentTurn(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(opponentTurnSound, 0);
        }
    }

    public void playYouLose(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(youLoseSound, 0);
        }
    }

    public void playTokenMove(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(tokenMoveSound, 0);
        }
    }

    public void playLastSecTimer(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            // Stops the previous timer clip first, so clips started here do not overlap.
            if (timerStreamId > 0) {
                stopStream(timerStreamId);
            }
            timerStreamId = playSound(lastSecSound, 0);
        }
    }

    public void playCoin(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            // Loop 3 plays the coin sample four times in a row.
            playSound(soundCoinSound, 3);
        }
    }

    public void playTokenHome(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(ludoTokenHomeSound, 0);
        }
    }

    public void playPopup(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(popupSound, 0);
        }
    }

    public void playSafeCell(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(safeCellSound, 0);
        }
    }

    public void playSwoosh(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(swooshSound, 0);
        }
    }

    public void playAngry(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(angrySound, 0);
        }
    }

    public void playCrying(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(cryingSound, 0);
        }
    }

    public void playLaughing(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(laughingSound, 0);
        }
    }

    public void playUndoGong(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(undoGongSound, 0);
        }
    }

    public void playChestAppear(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(chestAppearSound, 0);
        }
    }

    public void playChestShake(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(chestShakeSound, 0);
        }
    }

    public void playDailyBonusChest(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(dailyBonusChestSound, 0);
        }
    }

    public void playFireworks(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(fireworksSound, 0);
        }
    }

    public void playLevelUp(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(levelUpSound, 0);
        }
    }

    public void playXpGained(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(xpGainedSound, 0);
        }
    }

    public void playRewardParticle(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            playSound(rewardParticleSound, 0);
        }
    }

    /**
     * Loops the home music until stopHomeMusic; a second call restarts it.
     */
    public void playHomeMusic(Context context) {
        if(AppPreferences.getInstance().isSoundState(context)) {
            stopHomeMusic();
            // Loop -1 repeats until stopped, and the stream id is kept for stopHomeMusic.
            homeMusicStreamId = playSound(homeMusicSound, -1);
        }
    }

    /**
     * Not gated by the sound setting, so music can be stopped after sound is switched off;
     * resetting the id to 0 makes a repeat call do nothing.
     */
    public void stopHomeMusic() {
        if (homeMusicStreamId > 0) {
            stopStream(homeMusicStreamId);
            homeMusicStreamId = 0;
        }
    }

    private void releasePool() {
        try {
            soundPool.release();
            soundPool = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the pool, then drops the singleton. A caller still holding this instance then gets
     * 0 from every playSound, because the errors are caught.
     */
    public void destroy() {
        releasePool();
        instance = null;
    }
}
