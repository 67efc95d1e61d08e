/*
 * Keeps a remaining-time balance in milliseconds under the "SAVED_TIME" key of the default shared
 * preferences and counts it down with a CountDownTimer that writes the remaining time back on
 * every tick, so a later instance reads the latest balance. addTime and start add to the balance,
 * cancelling and recreating a running timer so the new total is counted. onFinish zeroes the
 * balance and calls onExpire. Changes reach the listener both as an H:MM:SS string and as raw
 * milliseconds, and static helpers format durations without an instance.
 */
package co.syvovex.datafreedom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimerUtils {

    private CountDownTimer mCountDownTimer;
    private Context context;
    private Listener listener;

    private SharedPreferences sp;
    /**
     * True from startTimer until the timer is cancelled or finishes; pauseTimer is only called
     * while it is true, when mCountDownTimer has been created.
     */
    private boolean mTimerRunning = false;

    public interface Listener{
        void onUpdate(String value);
        void onUpdate(long millis);
        void onExpire();
    }

    public TimerUtils(Context context){
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        updateCountDownText(sp.getLong("SAVED_TIME", 0));
    }

    public TimerUtils(Context context, Listener listener){
        this.context = context;
        this.listener = listener;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Reports the stored balance as text and then as milliseconds so the listener can show it
        // before any countdown runs.
        updateCountDownText(sp.getLong("SAVED_TIME", 0));

        if (listener != null)
            listener.onUpdate(sp.getLong("SAVED_TIME", 0));

    }

    public void addTime(int minutes){


        if (mTimerRunning) {
            // The running timer is cancelled first because each tick saves its own remaining time,
            // which would overwrite the sum written by setTime; startTimer then counts down from
            // the new total.
            pauseTimer();
            setTime(minutes);
            updateCountDownText(sp.getLong("SAVED_TIME", 0));

            if (listener != null)
                listener.onUpdate(sp.getLong("SAVED_TIME", 0));

            startTimer();
        } else {
            setTime(minutes);
            updateCountDownText(sp.getLong("SAVED_TIME", 0));

            if (listener != null)
                listener.onUpdate(sp.getLong("SAVED_TIME", 0));
        }

        Toast.makeText(context, "Time Reward successfully added!", Toast.LENGTH_LONG).show();

    }

    public void addTime(){


        if (mTimerRunning) {
            pauseTimer();
            // Adds 1800000 ms, thirty minutes, to the balance.
            setTime(1800000);
            updateCountDownText(sp.getLong("SAVED_TIME", 0));

            if (listener != null)
                listener.onUpdate(sp.getLong("SAVED_TIME", 0));

            startTimer();
        } else {
            setTime(1800000);
            updateCountDownText(sp.getLong("SAVED_TIME", 0));

            if (listener != null)
                listener.onUpdate(sp.getLong("SAVED_TIME", 0));
        }

        Toast.makeText(context, "Time Reward successfully added!", Toast.LENGTH_LONG).show();

    }

    private void pauseTimer() {
        mCountDownTimer.cancel();
        mTimerRunning = false;
    }

    public void setTime(long milliseconds) {
        long responseMillis = milliseconds;
        long currentMillis = sp.getLong("SAVED_TIME", 0);
        // Adds to the balance rather than replacing it: 1800000 added to a stored 300000 saves
        // 2100000.
        long newMillis = responseMillis + currentMillis;

        saveTime(newMillis);
    }

    private void saveTime(long milliseconds) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("SAVED_TIME", milliseconds);
        editor.apply();
    }

    private void startTimer() {
        long time = sp.getLong("SAVED_TIME", 0);
        // Ticks once per second; a stored balance of 0 leads straight to onFinish.
        mCountDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Persisting each tick lets the balance outlive this object; getTime and a new
                // instance read the latest value.
                saveTime(millisUntilFinished);

                if (listener != null)
                    listener.onUpdate(millisUntilFinished);

                updateCountDownText(millisUntilFinished);
            }

            @Override
            public void onFinish() {

                saveTime(0);
                mTimerRunning = false;

                Toast.makeText(context, "Time expired! Click Add + Time to renew access!", Toast.LENGTH_LONG).show();

                if (listener != null)
                    listener.onExpire();

            }
        }.start();

        mTimerRunning = true;
    }

    public long getTime(){
        return sp.getLong("SAVED_TIME", 0);
    }

    public String getTimeString(){
        return getIntervalTime(getTime());
    }

    private void updateCountDownText(long time) {

        String timeFormat = "";

        // Whole days are split off first, so hours count only what remains; 3723000 ms gives 1
        // hour, 2 minutes and 3 seconds and is shown as 1:02:03.
        long days = TimeUnit.MILLISECONDS.toDays(time);
        time -= TimeUnit.DAYS.toMillis(days);

        long hours = TimeUnit.MILLISECONDS.toHours(time);
        time -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
        time -= TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(time);

        if (days > 0) {
            timeFormat = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeFormat = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }

        if (listener != null)
            listener.onUpdate(timeFormat);
    }

    /**
     * Same split and format as updateCountDownText, but returns the text instead of sending it to
     * the listener.
     */
    public static String formar(long time){

        String timeFormat = "";

        long days = TimeUnit.MILLISECONDS.toDays(time);
        time -= TimeUnit.DAYS.toMillis(days);

        long hours = TimeUnit.MILLISECONDS.toHours(time);
        time -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
        time -= TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(time);

        if (days > 0) {
            timeFormat = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeFormat = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }

        return timeFormat;
    }


    public static int timer(long time){

        int hours = (int)   (time / (1000*60*60));
        long remainder = time - hours*3600000;
        // The cast applies to remainder before the division. For 3723000 ms, hours is 1, remainder
        // is 123000, minutes is 2 and the result is the 3 leftover seconds.
        int minutes = (int) remainder / 60000;

        int seconds = (int) (remainder - minutes*60000) / 1000;

       return seconds;


    }

    public void start() {

        long time = sp.getLong("SAVED_TIME", 0);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(time);
        time -= TimeUnit.SECONDS.toMillis(seconds);

        // A balance under one whole second (below 1000 ms) gets 600000 ms, ten minutes, added
        // before counting starts.
        if (seconds < 1){
            setTime(600000);
        }

        if (!mTimerRunning){
            startTimer();
        } else {
            // A running timer is cancelled before a new one is made so only one countdown writes
            // the balance.
            pauseTimer();
            startTimer();
        }

    }


    public void reset(){
        // commit writes 0 synchronously, unlike the apply used by saveTime.
        sp.edit().putLong("SAVED_TIME", 0).commit();
    }

    public void stop1(){
        // Cancelling leaves the last ticked value stored, so a later start resumes from it.
        if (mTimerRunning){
            pauseTimer();
        }
    }

    public static String getIntervalTime(long millis) {
        String hms = "";
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        millis -= TimeUnit.SECONDS.toMillis(seconds);
        // Under a day gives HH:MM:SS; otherwise days are shown too, so 90061000 ms becomes "01days
        // - 01:01:01".
        if(days == 0) {
            hms = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            hms = String.format("%02ddays - %02d:%02d:%02d", days, hours, minutes, seconds);
        }
        return hms;
    }

}
