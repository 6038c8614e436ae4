/*
 * Checks a MIDI Player against Robolectric's MediaPlayer. The info provider gives every source a
 * length of one second. The create listener collects each MediaPlayer made, so the test can look
 * at the one behind the Player. The test walks the Player through realize, prefetch, start and
 * stop, and checks its state and the MediaPlayer's playing and looping flags at each step.
 */
package javax.microedition.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import host.PortRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(PortRunner.class)
public class PlayerTest {

	/** A MIDI file with one empty track. */
	private static final byte[] MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };

	@Test
	public void midiPlayerStartsAndStops() throws Exception {
		// Robolectric's MediaPlayer plays only sources it has been told about.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// The first MediaPlayer created is taken to be the one behind this Player.
		final List<MediaPlayer> made = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
				made.add(mediaPlayer);
			}
		});

		Player player = Manager.createPlayer(new ByteArrayInputStream(MIDI), "audio/midi");
		player.realize();
		player.prefetch();
		// A loop count of -1 means loop forever, which is expected to turn on looping in the
		// MediaPlayer.
		player.setLoopCount(-1);
		assertEquals(Player.PREFETCHED, player.getState());

		player.start();
		assertEquals(Player.STARTED, player.getState());
		assertTrue(made.get(0).isPlaying());
		assertTrue(made.get(0).isLooping());

		player.stop();
		// stop returns the Player to PREFETCHED, not to REALIZED.
		assertEquals(Player.PREFETCHED, player.getState());
		assertFalse(made.get(0).isPlaying());
		player.close();
	}
}
