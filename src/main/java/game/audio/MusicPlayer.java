/*
 * Chooses and plays looping MIDI background music for the current scene. forScene picks a track
 * code from the scene, and on the map scene also from the map name. The constructor loads
 * "/rpg/sound/<code>.mid" into a realized and prefetched Player, so start can begin playback at
 * once. trackNameFor makes the same choice without creating a player, and currentTrack holds the
 * last code chosen.
 */
package game.audio;

import app.util.ErrorLog;
import app.util.GameUtil;
import game.GameScene;
import game.MainGame;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/*
 * 游戏MIDI音乐播放
 */
public final class MusicPlayer {
	/**
	 * 音乐播放器
	 * 
	 * @param trackCode 音轨代码
	 */
	private MusicPlayer(String trackCode) {
		// The code is recorded before loading, so currentTrack changes even when no player can be
		// built.
		MusicPlayer.currentTrack = trackCode;

		DataInputStream stream = GameUtil.openAsset("/rpg/sound/" + trackCode + ".mid");
		try {
			this.player = Manager.createPlayer(stream, "audio/midi");

			this.player.realize();
			this.player.prefetch();
			this.player.setLoopCount(-1); // 循环播放
		} catch (Exception e) {
			// If creation failed, player stays null. If a later step failed, the player never
			// reaches PREFETCHED, so start leaves it silent.
			e.printStackTrace();
		}
	}

	/** 播放器 */
	private Player player;

	/** 当前音轨 */
	public static String currentTrack;

	/**
	 * On the map scene, a map whose name exactly equals one of these, extension included, gets
	 * track "3". Every other map gets "2".
	 */
	static String[] track3Maps = { "bingyingzhandou3.map", "bingyingzhandou4.map", "bingyingzhandou7.map",
			"chengneizhandou13.map", "chengneizhandou14.map", "chengneizhandou18.map", "chengneizhandou4.map",
			"chengneizhandou9.map", "chengqiangzhandou2.map", "chengqiangzhandou5.map", "chengqiangzhandou6.map",
			"kaichangditu.map", "shanlingzhandou3.map", "xuanyazhandou.map" };

	/**
	 * 获取音乐播放器
	 * 
	 * @param game 游戏屏幕
	 * @param scene 游戏场景
	 * @return 音乐播放器
	 */
	public static MusicPlayer forScene(MainGame game, GameScene scene) {
		MusicPlayer player;
		int i;

		player = null;

		// A scene other than cover, battle, map or cutscene yields null here, while trackNameFor
		// answers "-1" for it.
		if (scene.equals(game.coverState) || scene.equals(game.battleState)) {
			player = new MusicPlayer("1");
			MusicPlayer.currentTrack = "1";
		} else if (scene.equals(game.mapState)) {
			for (i = 0; i < track3Maps.length; i++) {
				if (game.mapState.mapManager.mapName.equals(track3Maps[i])) {
					player = new MusicPlayer("3");
					MusicPlayer.currentTrack = "3";
					return player;
				}
			}

			player = new MusicPlayer("2");
			MusicPlayer.currentTrack = "2";
		} else if (scene.equals(game.cutsceneState)) {
			player = new MusicPlayer("2");
			MusicPlayer.currentTrack = "2";
		}

		return player;
	}

	/**
	 * 获取场景对应的音轨名称
	 * 
	 * @param game 游戏屏幕
	 * @param scene 游戏场景
	 * @return 音轨名称
	 */
	public static String trackNameFor(MainGame game, GameScene scene) {
		int i;

		if (scene.equals(game.coverState) || scene.equals(game.battleState)) {
			return "1";
		}
		if (scene.equals(game.mapState)) {

			for (i = 0; i < track3Maps.length; i++) {
				if (game.mapState.mapManager.mapName.equals(track3Maps[i])) {
					return "3";
				}
			}

			return "2";
		}
		if (scene.equals(game.cutsceneState)) {
			return "2";
		}

		return "-1";
	}

	/**
	 * 停止播放音乐
	 */
	public final void stop() {
		if (this.player == null)
			return;

		// 400 is Player.STARTED, so only a playing player is stopped, and stopping returns it to
		// PREFETCHED, where start can resume it.
		if (this.player.getState() == 400) {
			try {
				this.player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 开始播放音乐
	 */
	public final void start() {
		if (this.player == null)
			return;

		// 300 is Player.PREFETCHED, so a start while already playing is ignored.
		if (this.player.getState() == 300) {
			try {
				this.player.start();
			} catch (MediaException e) {
				ErrorLog.report(e);
			}
		}
	}

	/**
	 * 关闭播放器
	 */
	public final void close() {
		if (this.player != null) {
			this.player.close();
			// After this, start, stop and close return early, and music must come from a new
			// forScene player.
			this.player = null;
		}
	}
}
