/*
 * Soundboard audio service built on AudioService. onStartCommand maps action strings to playback
 * operations. Play restarts a sound that is already playing. Audio focus uses a cached
 * AudioFocusRequest on Android O and later, or the music stream on older versions, and the shared
 * focusState keeps request and abandon from repeating. A receiver registered in onCreate and
 * removed in onDestroy pauses playback when audio becomes noisy. onPrepared marks playback as
 * playing and refreshes the notification.
 */
package zenvilio.wos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * Built lazily and then reused, so abandonFocus passes the same object that requestFocus used.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getPrimaryMode()
    {
        return 1;
    }

    @Override
    final int getSecondaryMode()
    {
        return 2;
    }

    /**
     * The soundboard does nothing in the playback callbacks and media-info hooks it inherits.
     */
    @Override
    protected final void onPlaybackStarted()
    {
    }

    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onSourceChanged(final String source)
    {
    }

    @Override
    protected final void onPlaybackCompleted()
    {
    }

    @Override
    final void play(final Intent intent)
    {
        // Restart the current sound from the beginning when play is requested while it is playing
        if (playbackState == PlaybackState.Playing &&
            adHelper != null &&
            adHelper.hasCapability(PlaybackCapabilities.Capability.SEEK_TO))
        {
            // The rewind happens only when a helper exists and can seek; otherwise super.play runs
            // without it.
            adHelper.seekTo(0);
        }

        // Runs in every case, after any rewind, so the play request is always passed on.
        super.play(intent);
    }

    @Override
    public final String getPlayAction()
    {
        // onStartCommand compares incoming actions against these getters, so changing a string
        // here changes which intents trigger which operation.
        return "zenvilio.wos.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "zenvilio.wos.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "zenvilio.wos.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "zenvilio.wos.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "zenvilio.wos.soundboard.action.REWIND";
    }

    @Override
    protected final void onMediaInfo(final String title, final long duration)
    {
    }

    @Override
    final void requestFocus()
    {
        // AudioFocusRequest exists only from Android O, so older versions request focus by stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Focus is requested only when not already focused. The state becomes Focused only if
            // the listener reports success, so a failed request leaves it unchanged and a later
            // call retries.
            if (focusState != FocusState.Focused &&
                focusListener != null &&
                focusListener.requestFocus(getAudioFocusRequest()))
            {
                focusState = FocusState.Focused;
            }
        }
        else
        {
            if (focusState != FocusState.Focused &&
                focusListener != null &&
                focusListener.requestFocus(AudioManager.STREAM_MUSIC))
            {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest()
    {
        if (audioFocusRequest == null)
        {
            // Asks for transient focus that lets others duck, accepts delayed gain, and pauses
            // instead of ducking. The focusListener present at the first call is fixed into the
            // cached request.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void abandonFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Mirrors requestFocus. It abandons only when focused and marks Unfocused only if the
            // listener reports success.
            if (focusState == FocusState.Focused &&
                    focusListener != null &&
                    focusListener.abandonFocus(getAudioFocusRequest()))
            {
                focusState = FocusState.Unfocused;
            }
        }
        else
        {
            if (focusState == FocusState.Focused &&
                    focusListener != null &&
                    focusListener.abandonFocus())
            {
                focusState = FocusState.Unfocused;
            }
        }
    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // The pause intent is handled in-process by calling onStartCommand directly, so it
                // goes through the same pause branch as an external pause action.
                final Intent serviceIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                serviceIntent.putExtra("zenvilio.wos.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(serviceIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent or null action falls through with no operation.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (action != null)
            {
                // Actions are tested in order, and an unknown action is ignored.
                if (getPlayAction().equals(action))
                {
                    play(intent);
                }
                else if (getPauseAction().equals(action))
                {
                    pause(true);
                }
                else if (getSkipAction().equals(action))
                {
                    skip();
                }
                else if (getStopAction().equals(action))
                {
                    stop();
                }
                else if (getRewindAction().equals(action))
                {
                    rewind();
                }
                else if ("zenvilio.wos.soundboard.action.URL".equals(action))
                {
                    loadUrl(intent);
                }
                else if (action.equals("zenvilio.wos.soundboard.action.PAUSE_IF_PLAYING"))
                {
                    pauseIfPlaying();
                }
                else if (action.equals("zenvilio.wos.soundboard.action.PLAY_IF_PAUSED"))
                {
                    playIfPaused(intent);
                }
            }
        }

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            // Registered on the application context, so unregistering must use the same context.
            // Any failure is swallowed so that service creation continues.
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (final Exception e)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Unregistering a receiver that was never registered throws, for example after a
            // failed registration. The exception is swallowed here.
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        }
        catch (final Exception e)
        {
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer)
    {
        // The state is set to Playing before the notification text is rebuilt and refreshed, so
        // the notification shows the title followed by the playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }
}
