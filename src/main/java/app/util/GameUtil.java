/*
 * Static helpers for game code: random numbers from one shared Random, an integer square root, hit
 * tests, outlined text, string splitting and wrapping, and image and asset loading. Image loading
 * follows GameSettings.useImagePng: when it is set, paths load as PNG files; otherwise they go to
 * PngLoader, which rebuilds a PNG from two assets opened through openAsset. activeIds and
 * activeIndex are written only by loadActiveIds.
 */
package app.util;

import app.animation.Animation;
import app.animation.Box;

import game.GameSettings;
import game.Game;

import com.nordanex.ShanZhaiActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil
{
    public static Random random = new Random();
    static int[] activeIds = { 206 };
    static int activeIndex = 0;

    /**
     * The unsigned shift drops the sign bit, so results run from 0 to 2^31-1 and the remainders
     * below never go negative.
     */
    public static int nextPositiveInt() {
        return random.nextInt() >>> 1;
    }

    /**
     * Only indexes 0 to 6 are checked, so bytes needs at least seven elements unless b is found
     * earlier; the first match wins.
     */
    public static int indexOfByte(byte b, byte[] bytes) {
        for (int i = 0; i < 7; i++)
            if (b == bytes[i])
                return i;

        return -1;
    }

    public static int nextInt(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * Both ends are inclusive: lower 3 and upper 5 give a span of 3 and results 3, 4 or 5.
     */
    public static int nextIntInRange(int lower, int upper) {
        return nextPositiveInt() % (upper - lower + 1) + lower;
    }

    /**
     * Digit-by-digit integer root: nextBit steps down two bits at a time from 2^62. For 10,
     * nextBit 4 leaves value 6 and result 4, then nextBit 1 leaves result 3, which is the floor of
     * the root. Negative input returns 0.
     */
    public static final long sqrt(double value) {
        long nextBit = 1L << 62;
        long result = 0L;
        long bitsPerStep = 2L;

        while (nextBit > 0L) {
            if (value >= result + nextBit) {
                value -= result + nextBit;
                result = (result >> 1) + nextBit;
            } else {
                result >>= 1;
            }
            nextBit >>= bitsPerStep;
        }

        return result;
    }

    /**
     * With useImagePng set, ".png" is added if missing, so every path goes to Image.createImage,
     * and a failure returns null. Otherwise a path without ".png" goes to PngLoader, which reads
     * path.p and path.i.
     */
    public static Image loadImage(String path)
    {
        Image image;

        if(GameSettings.useImagePng){
            if(!path.endsWith(".png")){
                path+=".png";
            }
        }

        if (path.endsWith(".png")) {
            try {
               image = Image.createImage(path);
            } catch (IOException e) {
                ErrorLog.report(e);
                if (GameSettings.debugEnabled)
                    System.out.println("error loading[png] " + path);
                image = null;
            }
        } else {
            image = PngLoader.loadImage(path);
        }

        return image;
    }

    /**
     * Copies the width of each of the frame's first activeIds.length boxes, so the frame needs at
     * least that many boxes.
     */
    public static void loadActiveIds(Animation animation, int frameIndex) {
        Box[] frameBoxes = animation.getFrame(frameIndex).boxes;

        for (int i = 0; i < activeIds.length; i++) {
            activeIds[i] = frameBoxes[i].width;
        }

        activeIndex = 0;
    }

    /**
     * Draws the dark outline at one-pixel offsets first, so the light fill drawn last sits on top.
     * Then it restores the caller's color.
     */
    public static void drawOutlinedText(String text, int xPos, int yPos, Graphics graphics) {
        int saveColor = graphics.getColor();
        int[][] offsets = new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}};


        graphics.setColor(0x4a1100);
        for (int i = 0; i < 4; i++)
            graphics.drawString(text, xPos + offsets[i][0], yPos + offsets[i][1],
                    Graphics.BOTTOM | Graphics.LEFT);


        graphics.setColor(0xffe082);
        graphics.drawString(text, xPos, yPos, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(saveColor);
    }

    /**
     * Compares the distance between centres with half the summed sizes, so touching counts: x 0
     * and 10, both width 10, give deltaX 10 against a limit of 10, which is true.
     */
    public static boolean boxesOverlap(int x1, int y1, int width1, int height1,
                                       int x2, int y2, int width2, int height2) {
        int deltaX = Math.abs(x1 + (width1 >> 1) - x2 - (width2 >> 1));
        int deltaY = Math.abs(y1 + (height1 >> 1) - y2 - (height2 >> 1));
        return deltaX <= (width1 + width2 >> 1) && deltaY <= (height1 + height2 >> 1);
    }

    /**
     * Box coordinates are relative to Game.centerX and centerY; all edges are inclusive.
     */
    public static boolean pointInCell(Point point, Box box) {
        return point.x >= box.x + Game.centerX && point.x <= box.x + Game.centerX + box.width
                && point.y >= box.y + Game.centerY && point.y <= box.y + Game.centerY + box.height;
    }

    /**
     * rect holds x, y, width and height, with far edges included: x 0 and width 10 accept x from 0
     * to 10.
     */
    public static boolean pointInRect(Point point, int[] rect) {
        return point.x >= rect[0] && point.x <= rect[2] + rect[0]
                && point.y >= rect[1] && point.y <= rect[1] + rect[3];
    }

    /**
     * For 10 characters and maxLength 64: 4 characters per piece, and 160 % 64 is non-zero, so
     * three pieces start at 0, 4 and 8, and the last piece takes the rest.
     */
    public static String[] splitEvenly(String text, int maxLength) {
        int charsPerPiece = maxLength / 16;
        int fullPieces = text.length() / charsPerPiece;
        int remainder = text.length() * 16 % maxLength != 0 ? 1 : 0;

        String[] pieces = new String[fullPieces + remainder];

        for (int i = 0; i < pieces.length - 1; i++) {
            pieces[i] = text.substring(i * charsPerPiece, (i + 1) * charsPerPiece);
        }

        pieces[pieces.length - 1] = text.substring(charsPerPiece * (pieces.length - 1));

        return pieces;
    }

    /**
     * Adjacent separators give empty parts: "a,,b" split on "," yields "a", "" and "b". Text
     * without the separator comes back as one element.
     */
    public static String[] splitString(String text, String separator) {
        Vector parts = new Vector();
        int startIndex = text.indexOf(separator);
        int segmentStart = 0;

        while (startIndex < text.length() && startIndex != -1) {
            parts.addElement(text.substring(segmentStart, startIndex));
            segmentStart = separator.length() + startIndex;
            startIndex = text.indexOf(separator, startIndex + separator.length());
        }

        // The text after the last separator.
        parts.addElement(text.substring(segmentStart));

        String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = (String) parts.elementAt(i);
        }

        return result;
    }

    /**
     * Wraps greedily per character, so words can break anywhere. Empty text yields one empty line.
     */
    public static String[] wrapText(Font font, String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer current = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            int projectedWidth = font.stringWidth(current.toString() + character);
            if (projectedWidth > maxWidth) {
                lines.addElement(current.toString());
                current.delete(0, current.toString().length());
                current.append(character);
            } else {
                current.append(character);
            }
        }

        lines.addElement(current.toString());

        String[] result = new String[lines.size()];
        lines.copyInto(result);

        return result;
    }

    public static int absDiff(int a, int b) {
        return a > b ? a - b : b - a;
    }

    /**
     * 自动区分加载机制
     */
    public static Image loadImageAuto(String path){
        // The first ".png" and everything after it are cut off, so "a.png" becomes "a".
        Image image;
        if (GameSettings.useImagePng) {
            image = GameUtil.loadImage(path);
        } else {
            if(path.endsWith(".png")){
                path=path.substring(0,path.indexOf(".png"));
            }
            image = PngLoader.loadImageFromPath(path);
        }
        return image;
    }

    /**
     * Java's % keeps the dividend's sign, so only a remainder of 0, not 1 or -1, gives true.
     */
    public static boolean nextBoolean() {
        return random.nextInt() % 2 == 0;
    }

    /**
     * A missing asset yields an empty stream, not null, so the first read throws EOFException;
     * PngLoader.buildPng catches that to detect a missing palette file.
     */
    public static DataInputStream openAsset(String file){
        //android的assets目录不以/开头
        if(file.startsWith("/")){
            file=file.substring(1);
        }
        DataInputStream dataInputStream;
        try {
            InputStream inputStream= ShanZhaiActivity.getInstance().getAssets().open(file);
            dataInputStream=new DataInputStream(inputStream);
        } catch (IOException e) {
            System.out.println("err open file: "+file);
            dataInputStream=new DataInputStream(new ByteArrayInputStream(new byte[0]));
        }
        return dataInputStream;
    }
}
