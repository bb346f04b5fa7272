/*
 * Runs a single shared countdown toward the daily gold-mode window, whose start and end clock
 * times are read from AppPreferences. syncWithServer must succeed first, because it stores the
 * server-minus-device clock offset; until then the text stays idleText. computeCountdownText
 * compares the corrected clock with the window, fills the shared hours, minutes and seconds
 * fields, sets ending and renders text. tick then counts those fields down one second per call and
 * recomputes when they reach zero.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.network.JsonCallback;
import com.jaldarix.ludo.receiver.NotificationAlarmReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Singleton GoldCountdown class
 */

public class GoldCountdown {
    /**
     * Built lazily by getInstance; reset only clears this reference, so objects already handed out
     * keep their state.
     */
    private static GoldCountdown instance = null;

    private String serverTime;
    /**
     * Server clock minus device clock in milliseconds, null until a sync returns a positive
     * c_time; both countdown paths check it first.
     */
    private Long offsetMillis = null;
    /**
     * Remaining-time parts shared by every calculator below and decremented by tick. They go
     * negative after checking a time that has already passed, and hours is taken modulo 24, so a
     * 25-hour gap shows as 01.
     */
    private long seconds;
    private long minutes;
    private long hours;
    private long days;
    private String targetTime;
    private String startClock;
    private String endClock;
    private CountdownListener listener;
    private String text = "-";
    /**
     * True while counting toward the window end, false while counting toward its start.
     */
    private boolean ending;
    private String timePattern = "hh:mm:ss a";
    private String countdownFormat = "%02d:%02d:%02d";
    private String timeZoneId = "Asia/Kolkata";
    private String idleText = "-";
    private String prefix = "";

    private GoldCountdown() {
    }

    public static GoldCountdown getInstance() {
        if (instance == null) {
            instance = new GoldCountdown();
        }
        return instance;
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    /**
     * A positive c_time sets offsetMillis and calls onSynced, and a zero or missing one calls
     * onFailed; a null response or a false status calls neither and keeps the previous offset.
     */
    public void syncWithServer(Context context) {
        LudoUtils.sendServerTimeRequest(context, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("###", "time: " + response);

                if (response != null && response.optBoolean("status", false)) {
                    serverTime = response.optString("i_time", null);

                    long cTime = response.optLong("c_time", 0);
                    if (cTime > 0) {
                        offsetMillis = cTime - System.currentTimeMillis();
                        if (listener != null)
                            listener.onSynced();
                    } else {
                        if (listener != null)
                            listener.onFailed();
                    }
                }
            }

            @Override
            public void onFailure() {
                if (listener != null)
                    listener.onFailed();
            }
        });
    }

    public void reset() {
        instance = null;
    }

    public Long getOffsetMillis() {
        return offsetMillis;
    }

    /**
     * Returns idleText unless the offset is known and both window times are stored; each call also
     * reschedules the start notification.
     */
    public String computeCountdownText(Context context) {
        if (offsetMillis != null) {
            String startTime = AppPreferences.getInstance().getGoldModeLimitedStartTime();
            String endTime = AppPreferences.getInstance().getGoldModeLimitedEndTime();

            if (startTime != null && endTime != null) {
                try {
                    scheduleAlarms(context, startTime, endTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            long now = System.currentTimeMillis();
            // Corrected now as 24-hour HH:mm:ss in timeZoneId; such zero-padded strings compare
            // lexically in time order, which the compareTo test relies on.
            targetTime = formatTime(now + offsetMillis);

            if (targetTime != null && startTime != null && endTime != null) {
                try {
                    // check phase-1

                    boolean afterMidnightInWindow = startTime.compareTo(endTime) > 0 && targetTime.compareTo(endTime) < 0;
                    // Start after end means the window crosses midnight, and a clock before the
                    // end is then already inside it, so the start check is skipped. Otherwise a
                    // positive gap, such as 09:15:20 against a 10:00:00 start, leaves 00:44:40 in
                    // the fields.
                    if (!afterMidnightInWindow && !checkPhaseRemaining(targetTime, startTime, false, startTime, endTime)) {
                        ending = false;
                        prefix = context.getString(R.string.gold_starting_in);
                        text = prefix + String.format(Locale.ENGLISH, countdownFormat, hours, minutes, seconds);
                        return text;
                    } else {
                        // check phase-2
                        if (!checkPhaseRemaining(targetTime, endTime, true, startTime, endTime)) {
                            // End still ahead: for a window of 22:00:00 to 02:00:00 at 23:00:00,
                            // the end moves to the next day and 03:00:00 remains.
                            ending = true;
                            computeDifference(targetTime, startTime, endTime);
                            prefix = context.getString(R.string.gold_ending_in).toUpperCase();
                            text = prefix + String.format(Locale.ENGLISH, countdownFormat, hours, minutes, seconds);
                            return text;
                        } else {
                            // phase-1 again on the next day
                            checkPhaseRemaining(targetTime, startTime, false, startTime, endTime);
                            // Start and end have both passed, so the wait runs to tomorrow's
                            // start. At 13:30:00 with start 10:00:00 the recheck leaves -3, -30,
                            // 0, and adding one day lands 20h30m ahead of the device clock.
                            Calendar calendar = offsetCalendar(1, (int) hours, (int) minutes, (int) seconds);
                            // Measured against a fresh device clock read, so the fields hold about
                            // 20:30:00 minus the milliseconds between the two reads.
                            updateRemainingTo(calendar);
                            ending = false;
                            prefix = context.getString(R.string.gold_starting_in);
                            text = prefix + String.format(Locale.ENGLISH, countdownFormat, hours, minutes, seconds);
                            return text;
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        text = idleText;
        return text;
    }

    /**
     * Splits target minus now into the shared fields and returns true once the target is reached
     * or passed, since truncating division then leaves no part positive. With shouldSubtract and
     * an end before the start, the target moves one day ahead.
     */
    private boolean checkPhaseRemaining(String now, String target, boolean shouldSubtract, String startTime, String endTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        long diff = 0;
        if (shouldSubtract) {
            Date date1 = sdf.parse(startTime);
            Date date2 = sdf.parse(endTime);

            diff = date2.getTime() - date1.getTime();
        }

        Date target1 = sdf.parse(now);
        Date target2 = sdf.parse(target);

        if (shouldSubtract && diff < 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(target2);
            c.add(Calendar.DAY_OF_YEAR, 1);
            target2 = c.getTime();
        }

        long diff2 = target2.getTime() - target1.getTime();

        seconds = (diff2 / 1000) % 60;
        minutes = (diff2 / (60 * 1000)) % 60;
        hours = (diff2 / (60 * 60 * 1000)) % 24;
        days = (diff2 / (24 * 60 * 60 * 1000));

        return !(seconds > 0 || minutes > 0 || hours > 0);
    }

    /**
     * Same gap to the end as checkPhaseRemaining with shouldSubtract set.
     */
    private boolean computeDifference(String now, String startTime, String endTime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        Date date1 = sdf.parse(startTime);
        Date date2 = sdf.parse(endTime);

        long diff = date2.getTime() - date1.getTime();

        Date target1 = sdf.parse(now);
        Date target2 = sdf.parse(endTime);


        if (diff < 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(target2);
            c.add(Calendar.DAY_OF_YEAR, 1);
            target2 = c.getTime();
        }

        long diff2 = target2.getTime() - target1.getTime();

        seconds = (diff2 / 1000) % 60;
        minutes = (diff2 / (60 * 1000)) % 60;
        hours = (diff2 / (60 * 60 * 1000)) % 24;
        days = (diff2 / (24 * 60 * 60 * 1000));

        return !(seconds > 0 || minutes > 0 || hours > 0);
    }

    /**
     * Device clock plus the given amounts, which may be negative.
     */
    private Calendar offsetCalendar(int days, int hours, int minutes, int seconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.add(Calendar.HOUR, hours);
        calendar.add(Calendar.MINUTE, minutes);
        calendar.add(Calendar.SECOND, seconds);
        return calendar;
    }

    /**
     * Reads the window times as clock times in timeZoneId and rewrites them as 12-hour text in the
     * device zone, so on a UTC device 10:00:00 becomes 04:30:00 AM. Those strings are stored and
     * drive the daily start notification.
     */
    private void scheduleAlarms(Context context, String startTime, String endTime) throws ParseException {
        if (startTime != null && endTime != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            Date date1 = sdf.parse(startTime);
            Date date2 = sdf.parse(endTime);

            TimeZone deviceTimeZone = TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID());
            SimpleDateFormat sdf2 = new SimpleDateFormat(timePattern, Locale.ENGLISH);
            sdf2.setTimeZone(deviceTimeZone);

            startClock = sdf2.format(date1);
            endClock = sdf2.format(date2);

            AppPreferences.getInstance().setLocalGoldModeLimitedStartTime(startClock);
            AppPreferences.getInstance().setLocalGoldModeLimitedEndTime(endClock);

            NotificationAlarmReceiver.scheduleDailyNotification(context, startClock, true);
        }
    }

    private boolean updateRemainingTo(Calendar calendar) {
        Date target1 = calendar.getTime();

        Calendar c = Calendar.getInstance();
        Date target2 = c.getTime();

        long diff2 = target1.getTime() - target2.getTime();
        seconds = (diff2 / 1000) % 60;
        minutes = (diff2 / (60 * 1000)) % 60;
        hours = (diff2 / (60 * 60 * 1000)) % 24;
        days = (diff2 / (24 * 60 * 60 * 1000));
        return !(seconds > 0 || minutes > 0 || hours > 0);
    }

    private String formatTime(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        Date y = new Date();
        y.setTime(millis);
        return sdf.format(y);
    }

    public boolean isEnding() {
        return ending;
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * True only when stats exist, their getL() is at least the gold unlock level, and the
     * countdown is in its ending phase.
     */
    public boolean isGoldActive() {
        Account userStats = AppPreferences.getInstance().getUserStats();
        return userStats != null && userStats.getL() >= AppPreferences.getInstance().getGoldUnlockLevel() && this.ending;
    }

    public String getText() {
        return text;
    }

    /**
     * Advances one second per call, borrowing from minutes and then hours: seconds is set to 60
     * first, so 00:01:00 becomes 00:00:59 and 02:00:00 becomes 01:59:59. At all zeros seconds
     * stays 0, and a full recompute picks the next phase. It needs AppPreferences to report gold
     * active and a known offset, otherwise it shows idleText; exceptions are printed and
     * swallowed.
     */
    public void tick(Context context) {
        try {
            // check if gold mode is active
            if (AppPreferences.getInstance().isGoldActive()) {
                // check if time sync was successful
                if (offsetMillis != null) {
                    //number crunch
                    if (seconds <= 0) {
                        if (minutes > 0) {
                            seconds = 60;
                            minutes--;
                        } else if (hours > 0) {
                            minutes = 59;
                            seconds = 60;
                            hours--;
                        }
                    }

                    if (seconds <= 0)
                        computeCountdownText(context);
                    else
                        seconds--;

                    // format countdown text
                    if (ending) {
                        prefix = context.getString(R.string.gold_ending_in).toUpperCase();
                        text = prefix + String.format(Locale.ENGLISH, countdownFormat, hours, minutes, seconds);
                    } else {
                        prefix = context.getString(R.string.gold_starting_in);
                        text = prefix + String.format(Locale.ENGLISH, countdownFormat, hours, minutes, seconds);
                    }
                } else {
                    text = idleText;
                }
            } else {
                text = idleText;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Does nothing
    public static void log(String message) {
    }

    /**
     * onSynced follows a positive c_time; onFailed follows a request failure or a missing or zero
     * c_time.
     */
    public interface CountdownListener {
        void onSynced();

        void onFailed();
    }
}
