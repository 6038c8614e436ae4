/*
 * Implements the MIDP player states over one MediaPlayer: realize builds it with a data source
 * that reads the byte array, prefetch sets looping and prepares it, and start begins playback.
 * Each step calls the one before it, so start alone walks from UNREALIZED to STARTED, and the
 * state field stops any step from running twice.
 */
package com.nordanex.impl;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Player on android.media.MediaPlayer, fed from the bytes in memory. stop() pauses, so a later
 * start() goes on from there, as in MIDP.
 */
public class AndroidPlayer implements Player
{
	private final byte[] data;
	private MediaPlayer mediaPlayer;
	private int state = UNREALIZED;
	private boolean looping;

	public AndroidPlayer(byte[] data)
	{
		this.data = data;
	}

	public void realize() throws MediaException
	{
		// Any state past UNREALIZED returns here, CLOSED included, so a closed player is never
		// rebuilt.
		if (state != UNREALIZED)
		{
			return;
		}
		mediaPlayer = new MediaPlayer();
		try
		{
			mediaPlayer.setDataSource(new MediaDataSource() {
				public int readAt(long position, byte[] buffer, int offset, int size)
				{
					// Returning -1 at or past the end tells MediaPlayer the stream is over.
					if (position >= data.length)
					{
						return -1;
					}
					// Copies no more than what is left: with 100 bytes of data, a 64-byte read at
					// position 80 returns 20.
					int n = Math.min(size, data.length - (int) position);
					System.arraycopy(data, (int) position, buffer, offset, n);
					return n;
				}

				public long getSize()
				{
					return data.length;
				}

				public void close()
				{
				}
			});
		} catch (Exception e)
		{
			throw new MediaException("realize: " + e);
		}
		state = REALIZED;
	}

	public void prefetch() throws MediaException
	{
		realize();
		// Only a freshly realized player is prepared; a prefetched, started or closed one returns
		// here, so prepare runs at most once.
		if (state != REALIZED)
		{
			return;
		}
		try
		{
			// Looping is applied here so that a setLoopCount made before realize still takes
			// effect.
			mediaPlayer.setLooping(looping);
			mediaPlayer.prepare();
		} catch (Exception e)
		{
			throw new MediaException("prefetch: " + e);
		}
		state = PREFETCHED;
	}

	public void start() throws MediaException
	{
		prefetch();
		// A started player is already playing, and a closed one never reaches PREFETCHED, so in
		// both cases nothing more happens.
		if (state != PREFETCHED)
		{
			return;
		}
		try
		{
			mediaPlayer.start();
		} catch (IllegalStateException e)
		{
			throw new MediaException("start: " + e);
		}
		state = STARTED;
	}

	public void stop() throws MediaException
	{
		if (state != STARTED)
		{
			return;
		}
		try
		{
			mediaPlayer.pause();
		} catch (IllegalStateException e)
		{
			throw new MediaException("stop: " + e);
		}
		// Returning to PREFETCHED lets the next start resume without preparing again.
		state = PREFETCHED;
	}

	public void close()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			// Nulling the field keeps setLoopCount from touching a released MediaPlayer.
			mediaPlayer = null;
		}
		state = CLOSED;
	}

	public int getState()
	{
		return state;
	}

	/** MediaPlayer loops for ever or not at all, so any count but -1 plays once. */
	public void setLoopCount(int count)
	{
		looping = count == -1;
		if (mediaPlayer != null)
		{
			mediaPlayer.setLooping(looping);
		}
	}
}
