/*
 * Two focus styles sit side by side. The AudioFocusRequest overloads use whatever listener the
 * request carries. The stream-type overloads register this object as the listener. Each focus is
 * released by the abandonFocus of the same style.
 */
package zenvilio.wos;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on behalf of AudioService and tells the service when it loses or
 * regains it: a lasting loss pauses, a passing loss pauses until the focus comes back.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioService service;
	private final AudioManager audioManager;
	/**
	 * Set when a passing loss pauses audio that was playing, so that the next gain resumes it. A
	 * gain clears it, while a lasting loss leaves it as it is.
	 */
	private boolean resumeOnGain;

	AudioFocusHelper( AudioService service )
	{
		this.service = service;
		audioManager = (AudioManager)service.getSystemService( Context.AUDIO_SERVICE );
	}

	boolean requestFocus( AudioFocusRequest request )
	{
		return audioManager.requestAudioFocus( request ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean requestFocus( int streamType )
	{
		return audioManager.requestAudioFocus( this, streamType, AudioManager.AUDIOFOCUS_GAIN ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus( AudioFocusRequest request )
	{
		return audioManager.abandonAudioFocusRequest( request ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus()
	{
		return audioManager.abandonAudioFocus( this ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange( int focusChange )
	{
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			if (resumeOnGain)
				service.resume();
			resumeOnGain = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
		{
			service.focusState = AudioService.FocusState.Unfocused;
			service.pause( false );
		} else if (service.isPlaying())
		{
			resumeOnGain = true;
			service.pause( false );
		}
	}
}
