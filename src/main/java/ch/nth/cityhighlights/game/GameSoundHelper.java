/*
 * Plays a countdown sound resource once per cycle through a MediaPlayer tied to the application
 * context. The constructor prepares the player. playEndSound starts it only while it is prepared
 * and has not played yet. stopEndSound stops and releases it, builds a fresh player and clears the
 * played flag, so the next cycle can play again. release frees the player, and playEndSound then
 * does nothing until stopEndSound creates a new one.
 */
package ch.nth.cityhighlights.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.util.Log;

import ch.nth.cityhighlights.R;

public class GameSoundHelper
{
    private static final String TAG = "GameSoundHelper";

    private Context mContext;
    private MediaPlayer mediaPlayer;

    /**
     * True only while mediaPlayer holds a player that was created successfully.
     */
    private boolean mIsPrepared = false;
    /**
     * Set when the sound starts and cleared only by stopEndSound, so repeated calls within one
     * cycle do not restart it.
     */
    private boolean playEndSound;

    public GameSoundHelper(@NonNull Context context)
    {
        // Keeps the application context so the helper does not hold on to an Activity.
        mContext = context.getApplicationContext();
        init();
    }

    private void init()
    {
        if (mContext == null)
        {
            return;
        }

        prepareMediaPlayer();
    }

    public void playEndSound(boolean higherSound)
    {
        if (mediaPlayer != null && mIsPrepared && playEndSound == false)
        {
            int currentVolume = getCurrentSoundVolume();
            int maxVolume = getMaxSoundVolume();

            if (higherSound)
            {
                // Example: current 5 and max 15 gives 5 + (int)(0.2 * 15) = 8, so relativeVolume
                // is 8 / 15, about 0.53. A muted stream (0) stays at 0.
                currentVolume = (currentVolume > 0 ? (int) (0.2f * maxVolume) + currentVolume : 0);
            }

            float relativeVolume = (float) currentVolume / maxVolume;

            mediaPlayer.start();

            playEndSound = true;

            Log.i(TAG, "play end sound, higherSound ? " + higherSound + ", sound: " + relativeVolume + "( max is "
                    + maxVolume + ")");
        }
    }

    public void stopEndSound()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            // A stopped MediaPlayer cannot be started again without preparing it anew, so the old
            // one is released and prepareMediaPlayer creates a new instance.
            mediaPlayer.release();
        }

        prepareMediaPlayer();
        playEndSound = false;

        Log.i(TAG, "end end sound");
    }

    /**
     * Frees the player when the helper is no longer used; playEndSound then does nothing.
     */
    public void release()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mIsPrepared = false;
    }


    private void prepareMediaPlayer()
    {
        // Cleared first, so each early return below leaves the helper unprepared.
        mIsPrepared = false;

        if (mContext == null)
        {
            return;
        }

        // MediaPlayer.create returns null when the resource cannot be loaded, and then the flag
        // stays false.
        mediaPlayer = MediaPlayer.create(mContext, R.raw.three_seconds_countdown);
        if (mediaPlayer == null)
        {
            return;
        }

        // MediaPlayer.create() returns an already prepared player
        mIsPrepared = true;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mIsPrepared = true;
            }
        });
    }

    private int getCurrentSoundVolume()
    {
        // Both volume getters read the music stream and return 0 when no AudioManager is
        // available.
        AudioManager audio = getAudioManager();
        if (audio == null)
        {
            return 0;
        }

        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private int getMaxSoundVolume()
    {
        AudioManager audio = getAudioManager();
        if (audio == null)
        {
            return 0;
        }

        return audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private AudioManager getAudioManager()
    {
        if (mContext == null)
        {
            return null;
        }

        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

}
