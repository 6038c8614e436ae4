/*
 * Static configuration that Game extends: fonts, debug flags, the default names of the definition,
 * map and script assets, start coordinates, timing and sound switches. Game.loadSettings
 * overwrites many of these names from the settings file before the definitions are read, so the
 * literals here are only defaults. Every other two-token setting goes into settingsMap.
 */
package game;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public class GameSettings {
    public static Font largeFont;
    public static Font mediumFont;
    public static Font smallFont;

    public static boolean debugTrace = false;
    public static boolean debugVerbose = false;
    public static boolean useImagePng = true;
    public static String boxSpriteName = "J_01";
    public static String bufDefName = "Buf";
    public static String defaultEmoteName = "Emo00";
    public static String enemyDefName = "Enemy";
    public static String initScriptName = "init";
    public static boolean inBattle = false;
    public static int initX = 0;
    public static int initY = 0;
    public static String itemDefName = "Item";
    public static boolean isLoading = false;
    public static boolean taskIconsEnabled = false;
    public static String mapName = "map01";
    public static String mapLinkName = "fire";
    public static String missionDefName = "Mission";
    public static String[] messageBuffer = new String[10];
    public static String npcDefName = "Npc";
    public static String taskIconName = "task";
    public static String treasureDefName = "Treasure";
    public static int timeStep = 100;
    public static int chineseCharWidth = 0;
    public static Hashtable settingsMap = new Hashtable();

    public static boolean showFps = false;
    public static int lineHeight;
    /**
     * Milliseconds per frame; Game.setFrameDelay changes it, and Game.resetFrameDelay restores
     * this 85.
     */
    public static int frameDelayMs = 85;
    public static int cameraSpeed = 20;
    public static boolean debugEnabled = false;
    public static boolean minimapEnabled = false;
    public static boolean musicOn = true;
    public static boolean sfxOn = true;

    static {
        // Font metrics are measured once, when the class loads. lineHeight is the small font's
        // height, and chineseCharWidth is the width of the escaped character in that font, so
        // layout code can read them instead of asking the font each time.
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = smallFont.getHeight();
        chineseCharWidth = smallFont.charWidth('\u554a');
    }
}
