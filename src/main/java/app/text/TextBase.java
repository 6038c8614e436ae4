/*
 * Shows a centred text box whose characters take colours from inline colour codes. setText expands
 * variables and removes the codes. It records each code's colour and the visible-character index
 * where it takes effect, and wraps the plain text into lines. draw paints a framed box and
 * switches colour as it passes those indices. isExpired compares the age since construction
 * against a one-second timeout unless makePersistent lifted it.
 */
package app.text;

import game.GameSettings;
import game.Game;
import game.script.SceneHelper;
import game.script.variable.ColorTable;
import app.util.GameUtil;

import javax.microedition.lcdui.Graphics;

public abstract class TextBase {
   public String[] lines;
   protected int[] colors;
   protected int[] colorOffsets;
   public long startTime = 0L;
   private int timeoutMs = 1000;
   public boolean persistent = true;

   public TextBase() {
      this.startTime = System.currentTimeMillis();
   }

   public final void makePersistent() {
      // Integer.MAX_VALUE milliseconds is about 24.8 days, so isExpired stays false for any normal
      // session.
      this.timeoutMs = Integer.MAX_VALUE;
   }

   protected final void setText(String text, int maxWidth) {
      int colorIndex = 0;
      // Variables are expanded before codes are counted, so codes that come from expansion also
      // take effect.
      String prepared = SceneHelper.expandVariables(null, text);
      int codeCount = 0;

      for(int i = 0; i < prepared.length(); ++i) {
         if(ColorTable.indexOfCode(prepared.charAt(i)) != -1) {
            ++codeCount;
         }
      }

      this.colors = new int[codeCount];
      this.colorOffsets = new int[codeCount];
      StringBuffer plain = new StringBuffer();
      int found = 0;

      for(int i = 0; i < prepared.length(); ++i) {
         char ch = prepared.charAt(i);
         int code = ColorTable.indexOfCode(ch);
         if(code != -1) {
            this.colors[found] = ColorTable.colors[code];
            // Offsets count only visible characters: with codes at positions 0 and 3 of a
            // six-character string, the offsets are 0 and 2, so the second colour starts at the
            // third visible character.
            this.colorOffsets[found] = i - found;
            ++found;
         } else {
            plain.append(ch);
         }
      }

      // Lines are wrapped from the text with all codes removed, at maxWidth pixels in the small
      // font.
      this.lines = GameUtil.wrapText(GameSettings.smallFont, plain.toString(), maxWidth);

      // make sure the text starts with a color code, defaulting to "D"
      boolean missingCode = true;
      // charAt(0) requires the expanded text to be non-empty.
      for(int i = 0; i < ColorTable.codes.length; ++i) {
         if(prepared.charAt(0) == ColorTable.codes[i]) {
            missingCode = false;
            break;
         }
      }

      if(missingCode) {
         prepared = "D" + prepared;
      }

      if(GameSettings.debugEnabled) {
         System.out.println(prepared);
      }

      StringBuffer stripped = new StringBuffer();
      for(int i = 0; i < prepared.length(); ++i) {
         boolean isCode = false;
         for(int j = 0; j < ColorTable.codes.length; ++j) {
            if(prepared.charAt(i) == ColorTable.codes[j]) {
               isCode = true;
               break;
            }
         }

         if(!isCode) {
            stripped.append(prepared.charAt(i));
         }
      }

      // Colours and offsets are rebuilt from the possibly prefixed text; when the prepended D is a
      // code, it becomes entry 0 with offset 0, and the other offsets stay the same because codes
      // never count toward an offset.
      codeCount = 0;
      for(int i = 0; i < prepared.length(); ++i) {
         if(ColorTable.indexOfCode(prepared.charAt(i)) != -1) {
            ++codeCount;
         }
      }

      this.colors = new int[codeCount];
      this.colorOffsets = new int[codeCount];
      StringBuffer remaining = new StringBuffer();

      for(int i = 0; i < prepared.length(); ++i) {
         char ch = prepared.charAt(i);
         int code = ColorTable.indexOfCode(ch);
         if(code != -1) {
            this.colors[colorIndex] = ColorTable.colors[code];
            this.colorOffsets[colorIndex] = i - colorIndex;
            ++colorIndex;
         } else {
            remaining.append(ch);
         }
      }
   }

   public final void draw(Graphics g) {
      // Box width comes from the first line only, plus 5 pixels of padding on each side.
      int boxWidth = GameSettings.smallFont.stringWidth(this.lines[0]);
      int textX;
      // A single line is centred horizontally; several lines start an eighth of the design width
      // from the left.
      if(this.lines.length == 1) {
         textX = (Game.designWidth - GameSettings.smallFont.stringWidth(this.lines[0])) >> 1;
      } else {
         textX = Game.designWidth >> 3;
      }

      // Vertical centring uses lineHeight, while the box height below uses the font height.
      int textY = (Game.designHeight - this.lines.length * GameSettings.lineHeight) >> 1;
      int boxX = textX - 5;
      int boxY = textY - 5;
      boxWidth += 10;
      int boxHeight = this.lines.length * GameSettings.smallFont.getHeight() + 10;
      g.setColor(8046847);
      g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 5, 5);
      // The inner rectangle is inset by 2 pixels, leaving a 2-pixel frame of the first colour.
      g.setColor(1148086);
      g.fillRoundRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4, 5, 5);
      // Drawing starts in the first recorded colour, so setText must have recorded at least one
      // code.
      g.setColor(this.colors[0]);
      // charIndex runs across all lines, so it is compared with offsets taken from the whole
      // unwrapped text.
      int charIndex = 0;

      for(int line = 0; line < this.lines.length; ++line) {
         int charX = textX;

         for(int pos = 0; pos < this.lines[line].length(); ++pos, ++charIndex) {
            // switch color where a color code was removed from the text
            for(int k = 0; k < this.colorOffsets.length; ++k) {
               if(charIndex == this.colorOffsets[k]) {
                  g.setColor(this.colors[k]);
                  break;
               }
            }

            char ch = this.lines[line].charAt(pos);
            // Anchor 20 is TOP | LEFT in MIDP Graphics.
            g.drawChar(ch, charX, textY, 20);
            charX += g.getFont().charWidth(ch);
         }

         textY += GameSettings.lineHeight;
      }

   }

   public final boolean isExpired() {
      // Age is measured from construction, so with the default 1000 ms the text expires after one
      // second.
      return System.currentTimeMillis() - this.startTime > this.timeoutMs;
   }
}
