/*
 * Runs the front-end menu: load reads the logo images and menu sprites and restarts music, then
 * each frame render draws and update handles one tap for the current screen. Flow goes from the
 * logo slideshow (screenState 0) to the sound prompt (2) to the main menu (3). Inside the menu,
 * subState picks the entry list, save slots, network prompt, sound, help, about or exit screen.
 * screenState, subState and menuState are static, so they carry over across instances and reloads,
 * while sprites and box arrays exist only between load and unload. Starting or loading a game
 * unloads the menu first and then hands control to SceneHelper.
 */
package game.menu;

import app.animation.Animation;
import app.animation.Box;
import app.EnemyDataLoader;
import app.util.BoxRenderer;
import app.util.GameUtil;
import game.Game;
import game.GameScene;
import game.MainGame;
import game.GameSettings;
import game.audio.MusicPlayer;
import game.save.RecordWriter;
import game.script.SceneHelper;

import cat.platform.j2me.MainLet;

import com.nordanex.ShanZhaiActivity;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu scene driven by two static states. screenState 0 shows logos, 2 asks about sound and 3 is
 * the main menu, where subState picks the sub-screen. render draws the current state and update
 * reacts to a tap at Game.cursorPoint.
 */
public final class GameMenuScreen 
  implements GameScene
{
  
  /**
   * Sub-screen inside screenState 3: 0 entry list, 1 save slots, 2 network prompt, 4 a page with
   * two bottom labels, 5 sound, 6 help, 7 about, 8 exit prompt.
   */
  public static int subState;
  public MainGame game;
  /**
   * Index 2 is the highlighted entry, an index into menuFrames and menuMapping. Index 0 is the
   * action code that entry maps to, which update switches on. For example, entry 3 maps to 6, the
   * help screen.
   */
  public static int[] menuState = new int[3];
  /**
   * Static and overwritten by load with the number of logos actually loaded, so a later load
   * never tries more logos than the previous one found.
   */
  private static int logoCount = 2;
  /**
   * Frames a logo stays up: the timer counts from 0 to 20, so each logo is drawn for 21 frames
   * before the next one.
   */
  private static int logoFrameDelay = 20;
  /**
   * Maps a tapped entry index to the action code used in update: entries 0 to 5 give new game,
   * slots, sound, help, about and exit.
   */
  public int[] menuMapping = { 0, 1, 5, 6, 7, 8 };
  /**
   * Highlighted save slot, drawn as frame selectedSlot + 4 of slotSprite; it returns to 0 whenever
   * the slot screen closes.
   */
  private int selectedSlot;
  public Animation menuSprite;
  public Animation confirmSprite;
  private Animation backgroundSprite;
  private Animation slotSprite;
  private Animation uiSprite;
  public Image[] logoImages;
  /**
   * True while the menu intro sequence plays; set once menuSprite finishes and cleared by the
   * first tap in the view.
   */
  boolean animating;
  Box cursorFrame;
  private Box[] optionFrames;
  public int pendingAction = -1;
  public Box[] menuFrames;
  public Box[] confirmFrames;
  public Box[] helpFrames;
  /**
   * Static, so the current screen outlives this instance; load does not reset it to 0.
   */
  public static int screenState = 0;
  /**
   * Cleared by load and set in render once menuSprite reports finished; update ignores all taps in
   * state 3 until then.
   */
  public boolean menuReady;
  private String[] helpLines;
  private String[] aboutLines;
  /**
   * Scroll offset for the help and about text, advanced by render and reset to 0 when either
   * screen closes.
   */
  private int scrollOffset;
  public Box[] slotFrames;
  /**
   * Frame counter for the current logo; it and logoIndex advance only in render.
   */
  private int logoTimer;
  private int logoIndex;
  /**
   * While true the overwrite warning box covers the menu and takes every tap.
   */
  public boolean confirmPending = false;
  public boolean optionFlag = false;

  
  public Image recImage;
  public Image ui28Image;
  
  public Box[] soundFrames;
  
  /**
   * Set to true once the menu becomes ready; nothing in this class clears it.
   */
  public static boolean menuStarted;
  
  private Animation soundSprite;
  
  /**
   * Vertical offset of the warning text; reset to 0 when the box opens and by unload.
   */
  public int textScroll;
  
  /**
   * Splits on "|" and wraps each piece to the help text box width. It needs helpFrames from load,
   * because unload clears them.
   */
  private String[] getIntroLines()
  {
    String[] textLines = GameUtil.splitString("游戏介绍：|在游戏中，您将化身为无双战神吕布驰骋于沙场之上，完成你一统江山的宏伟霸业，江山，美人，一个不能少。||操作方法：|系统键：确认和查看菜单界面|商城键：返回和查看商城界面|虚拟按键上、下、左、右键：控制主角移动|攻击键：确定和释放普通攻击|屏幕下方按键：释放技能||" , "|");
    Vector lineVector = new Vector();
    for (int i = 0; i < textLines.length; i++)
    {
     
      // Each piece is wrapped to helpFrames[1].width, the clip width of the help screen, so lines
      // fit inside the clipped text box.
      String[] wrappedLines = GameUtil.wrapText(GameSettings.smallFont, textLines[i], helpFrames[1].width);
      for (int j = 0; j < wrappedLines.length; j++)
      lineVector.addElement(wrappedLines[j]);
    }
    // The collected lines are copied into an array sized to the total count after wrapping.
    String[] lines = new String[lineVector.size()];
    lineVector.copyInto(lines);
    
    return lines;
  }
  
  /**
   * Same splitting and wrapping as getIntroLines, for the about screen; it also needs helpFrames
   * from load.
   */
  private String[] getAboutLines() {
    String[] textLines = GameUtil.splitString("《示例游戏工作室》为（三国猛将无双）|游戏的软件著作权人。《示例游戏工作室》|授权示例运营商在中国大陆从事本|游戏的商业运营。《示例游戏工作室》同时负责处|理本游戏运营的相关客户服务及技术支持。||示例游戏工作室|客服电话：|000-00000000|客服邮箱：|support@studio.example"
            , "|");
    Vector lineVector = new Vector();
    for (int i = 0; i < textLines.length; i++) {
      String[] wrappedLines = GameUtil.wrapText(GameSettings.smallFont, textLines[i], helpFrames[1].width);
      for (int j = 0; j < wrappedLines.length; j++) {
        lineVector.addElement(wrappedLines[j]);
      }
    }
    String[] lines = new String[lineVector.size()];
    lineVector.copyInto(lines);
    return lines;
  }

  public GameMenuScreen(MainGame game) {
    this.game = game;
  }
  
  /**
   * Order matters: unload frees menu resources before the map state is reset. An existing record
   * store is loaded before the immediate save, then play starts at the configured map and
   * position.
   */
  private void startNewGame() {
    unload();
    game.mapState.reset();
    if (Game.recordStoreExists(Game.saveStoreName)) {
      Game.loadGame();
    }
    Game.saveGame();
    SceneHelper.loadMap(game, GameSettings.mapName, GameSettings.initX, GameSettings.initY);
  }
  
  /**
   * Releases sprites and drops image and box references. Menu states are kept, and render and update
   * need load again before they can draw or hit-test.
   */
  @Override
  public final void unload()
  {
    textScroll = 0;
    logoImages = null;
    // Each sprite is released before its reference is dropped. The null checks let unload run
    // again safely on already cleared fields, as happens when startNewGame is followed by more
    // cleanup.
    if (menuSprite != null) { menuSprite.release();
    }
    menuSprite = null;
    if (confirmSprite != null) { confirmSprite.release();
    }
    confirmSprite = null;
    // Entries are nulled before the array reference itself is dropped.
    if (confirmFrames != null) {
      for (int i = 0; i < confirmFrames.length; i++) {
        confirmFrames[i] = null;
      }
    }
    confirmFrames = null;
    int i;
    if (helpFrames != null) {
      for (i = 0; i < helpFrames.length; i++) {
        helpFrames[i] = null;
      }
    }
    helpFrames = null;
    if (slotFrames != null) {
      for (i = 0; i < slotFrames.length; i++) {
        slotFrames[i] = null;
      }
    }
    slotFrames = null;
    
    if (backgroundSprite != null) { backgroundSprite.release();
    }
    backgroundSprite = null;
    if (slotSprite != null) { slotSprite.release();
    }
    slotSprite = null;
    if (uiSprite != null) { uiSprite.release();
    }
    uiSprite = null;
    if (optionFrames != null) {
      for (i = 0; i < optionFrames.length; i++) {
        optionFrames[i] = null;
      }
    }
    optionFrames = null;
    
    helpLines = null;
    aboutLines = null;
    
    recImage = null;
    ui28Image = null;
    
    if (soundSprite != null) {
      soundSprite.release();
      soundSprite = null;
    }
    soundFrames = null;
  }
  
  /**
   * The menu keeps nothing in the save record, so writing and reading do nothing.
   */
  @Override
  public final void writeTo(RecordWriter writer) {}
  
  @Override
  public final void readFrom(DataInputStream input) {}
  
  /**
   * Per instance, so the one-time menu setup in update runs again for each new GameMenuScreen.
   */
  boolean firstFrame = true;
  
  @Override
  public final void render(Graphics g)
  {
    switch (screenState) {
    case 0: 
      // White fill over the design area; the logo is centred, since anchor 3 is HCENTER|VCENTER.
      g.setColor(16777215);
      g.fillRect(0, 0, Game.designWidth, Game.designHeight);
      g.drawImage(logoImages[logoIndex], Game.centerX, Game.centerY, 3);
      // For twenty frames the timer counts up, and on the 21st it resets and moves on. After the
      // last logo, index logoCount - 1, the array is dropped and the sound prompt follows.
      if (logoTimer < logoFrameDelay) {
        logoTimer += 1;
      } else {
        logoTimer = 0;
        if (logoIndex < logoCount - 1) {
          // Each logo is released from the array as soon as the next one starts.
          logoImages[logoIndex] = null;
          logoIndex += 1;
        } else {
          logoImages = null;
          
          screenState = 2;
        }
      }
      break;
    case 2: 
      g.setColor(0);
      g.fillRect(0, 0, Game.displayWidth, Game.displayHeight);
      
      g.setColor(16777215);
      // Anchor 65 is HCENTER|BASELINE; the first and last lines sit two line heights above and
      // below the centre line.
      g.drawString("开启或关闭声音", Game.displayWidth >> 1, (Game.displayHeight >> 1) - (Game.lineHeight << 1), 65);
      
      g.setColor(16711680);
      g.drawString("建议关闭音乐", Game.displayWidth >> 1, Game.displayHeight >> 1, 65);
      g.drawString("游戏更流畅", Game.displayWidth >> 1, (Game.displayHeight >> 1) + (Game.lineHeight << 1), 65);
      
      g.setColor(16777215);
      // The bottom-left and bottom-right labels match touchZones[0] (on) and touchZones[1] (off),
      // which update handles.
      g.drawString("开启", 0, Game.displayHeight, 32 | 0x4);
      g.drawString("关闭", Game.displayWidth, Game.displayHeight, 32 | 0x8);
      break;
    case 3: 
      switch (subState) {
      case 0: 
        // Until menuSprite finishes, nothing is drawn for the menu; each frame reapplies the
        // preselection and sets slot 0 to frame menuState[0] + 1.
        if (!menuReady) {
          if (menuSprite.isFinished()) {
            menuReady = true;
            animating = true;
            menuStarted = true;
          }
          // preselect the second menu entry once any save slot holds a record
          for (int i = 0; i < Game.slotLoaded.length; i++) {
            // With slot 1 loaded and menuState[2] at 0: i=0 leaves it at 0, i=1 sets
            // menuState[2]=1 and menuState[0]=menuMapping[1]=1, and later slots are skipped
            // because menuState[2] is no longer 0.
            if (menuState[2] == 0) {
              if (Game.slotLoaded[i]) {
                menuState[2] = 1;
                menuState[0] = menuMapping[menuState[2]];
              } else {
                menuState[2] = 0;
                menuState[0] = menuMapping[menuState[2]];
              }
            }
          }
          

          menuSprite.defineSlot(menuSprite.slots, 0, menuState[0] + 1, 0, 0, 1, 1, -1, menuSprite, 0);
        } else if (animating) {
          // Sequence 2 plays until a tap in update clears animating; after that only slot 0 is
          // drawn.
          menuSprite.paintSequence(g, 2, Game.centerX, Game.centerY);
          menuSprite.playFixed();
        } else {
          Animation.drawSlot(menuSprite.slots[0], Game.centerX, Game.centerY, g, menuSprite);
        }
        
        if (confirmPending) {
          confirmSprite.getFrame(0).paint(g, Game.centerX, Game.centerY);
          // The text is clipped to the first confirm box, and the clip is restored to the full
          // design area afterwards.
          g.setClip(confirmFrames[0].x + Game.centerX, confirmFrames[0].y + Game.centerY, confirmFrames[0].width, confirmFrames[0].height);
          
          g.setColor(16777215);
          String[] text = GameUtil.wrapText(Game.smallFont, "重新开始游戏可能会覆盖原有存档,是否继续！", confirmFrames[0].width);
          
          // textScroll runs from -80 up to 50, one pixel per frame, for 131 frames per loop, so
          // the text rises in from below and scrolls out at the top.
          textScroll += 1;
          if (textScroll > 50) {
            textScroll = -80;
          }
          int i = 0; for (int len = text.length; i < len; i++) {
            g.drawString(text[i], confirmFrames[0].x + Game.centerX, confirmFrames[0].y + Game.centerY + Game.lineHeight * i - textScroll, 0);
          }
          

          g.setClip(0, 0, Game.designWidth, Game.designHeight);
        }
        
        break;
      case 1: 
        // Frame selectedSlot + 4 draws the slot panel with the selected slot highlighted.
        slotSprite.getFrame(selectedSlot + 4).paint(g, Game.centerX, Game.centerY);
        
        g.setFont(Game.smallFont);
        g.setColor(0);
        
        for (int i = 0; i < Game.saveSlotCount; i++) {
          // Empty slots show their slot name and filled ones their summary line, centred at the
          // top of each slot box (anchor 17 is HCENTER|TOP).
          if (!Game.slotLoaded[i]) {
            g.drawString(Game.slotNames[i], Game.centerX, slotFrames[i].y + Game.centerY, 17);
          } else {
            g.drawString(Game.slotInfo[i], Game.centerX, slotFrames[i].y + Game.centerY, 17);
          }
        }
        break;
      case 2: 
      {
        g.setColor(0);
        g.fillRect(0, 0, Game.designWidth, Game.designHeight);
        
        g.setFont(Game.smallFont);
        g.setColor(16777215);
        
        int wrapWidth = Game.designWidth - 20;
        String[] textLines = GameUtil.wrapText(Game.smallFont, "进行联网操作将自动关闭游戏程序，是否继续?", wrapWidth);
        
        int startX = Game.centerX;
        // The block is centred vertically because subtraction binds before the shift. For example,
        // designHeight 320 with 3 lines of 20 gives (320 - 60) >> 1 = 130.
        int startY = Game.designHeight - textLines.length * Game.lineHeight >> 1;
        
        for (int i = 0; i < textLines.length; i++) {
          g.drawString(textLines[i], startX, startY + Game.lineHeight * i, 17);
        }
        

        // The yes and no labels sit in the bottom corners that touchZones[0] and touchZones[1]
        // answer to in update.
        g.drawString("是", 5, Game.designHeight - 5, 32 | 0x4);
        g.drawString("否", Game.designWidth - 5, Game.designHeight - 5, 32 | 0x8);
        
        break;
      }
      case 4: 
        g.setColor(15196705);
        g.fillRect(0, 0, Game.designWidth, Game.designHeight);
        
        g.setColor(8189927);
        g.fillRect(2, 2, Game.designWidth - 4, Game.designHeight - 4);
        
        g.setColor(0);
        g.drawString("QQ游戏榜单", Game.designWidth / 2, 20, 17);
        g.drawString("QQ社区", 5, Game.designHeight - 5, 32 | 0x4);
        g.drawString("返回", Game.designWidth - 5, Game.designHeight - 5, 32 | 0x8);
        
        break;
      case 5: 
        g.setColor(0);
        g.fillRect(0, 0, Game.displayWidth, Game.displayHeight);
        // Frame 0 is drawn while musicEnabled is true, the state set by the sound-on box.
        if (Game.musicEnabled) {
          soundSprite.getFrame(0).paint(g, Game.centerX, Game.centerY);
        } else {
          soundSprite.getFrame(1).paint(g, Game.centerX, Game.centerY);
        }
        break;
      case 6: 
      {
        backgroundSprite.getFrame(0).paint(g, Game.centerX, Game.centerY);
        
        g.setFont(Game.smallFont);
        g.setColor(16777215);
        
        int startX = Game.centerX + helpFrames[0].x;
        int startY = Game.centerY + helpFrames[0].y;
        int frameWidth = helpFrames[1].width;
        
        BoxRenderer.drawText(g, "帮助", startX, startY, 14, 14, 10, 0, 0, frameWidth);
        
        g.setClip(helpFrames[1].x + Game.centerX, helpFrames[1].y + Game.centerY, helpFrames[1].width, helpFrames[1].height);
        
        int i;
        // scrollOffset climbs 2 per frame to 202, then wraps to -280, a 241-frame loop. helpLines
        // is filled in update when this screen opens, so it is set here.
        scrollOffset += 2;
        if (scrollOffset > 200) {
          scrollOffset = -280;
        }
        for (i = 0; i < helpLines.length; i++) {
          g.drawString(helpLines[i], helpFrames[1].x + Game.centerX, helpFrames[1].y + Game.centerY + Game.lineHeight * i - scrollOffset, 0);
        }
        

        g.setClip(0, 0, Game.designWidth, Game.designHeight);
        
        break;
      }
      case 7: 
      {
        backgroundSprite.getFrame(0).paint(g, Game.centerX, Game.centerY);
        
        g.setFont(Game.smallFont);
        g.setColor(16777215);
        
        int startX = Game.centerX + helpFrames[0].x;
        int startY = Game.centerY + helpFrames[0].y;
        int frameWidth = helpFrames[1].width;
        
        BoxRenderer.drawText(g, "关于", startX, startY, 14, 14, 10, 0, 0, frameWidth);
        
        g.setClip(helpFrames[1].x + Game.centerX, helpFrames[1].y + Game.centerY, helpFrames[1].width, helpFrames[1].height);
        
        // Same 241-frame loop as help; aboutLines is filled in update when this screen opens.
        scrollOffset += 2;
        if (scrollOffset > 200) {
          scrollOffset = -280;
        }
        for (int i = 0; i < aboutLines.length; i++) {
          g.drawString(aboutLines[i], helpFrames[1].x + Game.centerX, helpFrames[1].y + Game.centerY + Game.lineHeight * i - scrollOffset, 0);
        }
        

        g.setClip(0, 0, Game.designWidth, Game.designHeight);
        
        break;
      }
      case 8: 
        g.setColor(16777215);
        // The question is centred one line above the middle, with yes and no in the bottom corners
        // matching touchZones in update.
        g.drawString("是否退出游戏？", Game.centerX, Game.centerY - Game.lineHeight, 17);
        g.drawString("是", 0, Game.designHeight, 32 | 0x4);
        g.drawString("否", Game.designWidth, Game.designHeight, 32 | 0x8);
        
        break;
      
      }
      break;
    }
  }
  

  @Override
  public final void load()
  {
    Vector imageList = new Vector();
    // Tries logoCount files logo_0, logo_1 and so on. A missing file after the first stops the
    // scan, while a missing first file sends the menu straight to state 3 but keeps scanning.
    int i = 0; for (int len = logoCount; i < len; i++) {
      Image img = GameUtil.loadImage("/rpg/logo_" + i + ".png");
      if (img == null) {
        // without a first logo the logo screen is skipped
        if (i == 0)
        {
          screenState = 3; }
        else { break;
        }
      } else {
        imageList.addElement(img);
      }
    }
    
    // logoCount shrinks to the number found and stays there for later loads. For example, if 2 are
    // tried and only logo_0 exists, it becomes 1.
    logoCount = imageList.size();
    logoImages = new Image[logoCount];
    imageList.copyInto(logoImages);
    imageList.removeAllElements();
    


    menuSprite = new Animation("/rpg/sprite/UI_08", (byte)0);
    confirmSprite = new Animation("/rpg/sprite/UI_09");
    
    // Frame 4's boxes are the hit areas of the menu entries; their order is the entry index that
    // indexOfHit returns and that menuMapping translates.
    menuFrames = menuSprite.getFrame(4).boxes;
    


    // Any previous player is stopped and closed, so the following check holds and a new player for
    // game.gameState is always created.
    if (game.musicPlayer != null) {
      game.musicPlayer.stop();
      game.musicPlayer.close();
      game.musicPlayer = null;
    }
    if (game.musicPlayer == null) {
      game.musicPlayer = MusicPlayer.forScene(game, game.gameState);
    }
    
    EnemyDataLoader.loadEnemyData();
    
    if (recImage == null) {
      recImage = GameUtil.loadImage("/rpg/add/imgRec.png");
    }
    // Cleared so that render waits for the new menuSprite to finish before the menu reacts.
    menuReady = false;
    
    backgroundSprite = new Animation("/rpg/sprite/UI_10");
    helpFrames = backgroundSprite.getFrame(0).boxes;
    
    slotSprite = new Animation("/rpg/sprite/UI_09");
    slotFrames = slotSprite.getFrame(4).getBoxes(0, 2);
    
    soundSprite = new Animation("/rpg/sprite/UI_13");
    // soundFrames 0, 1 and 2 are the on, off and back buttons tested in update.
    soundFrames = soundSprite.getFrame(0).boxes;
    
    if (ui28Image == null) {
      ui28Image = GameUtil.loadImage("/rpg/add/UI_28.png");
    }
  }
  
  @Override
  public final void update()
  {
    // Stays -1 unless a tap lands on the already selected slot.
    int tappedIndex = -1;
    switch (screenState) {
    case 2: 
      // Both answers enter the main menu with the same slot, highlight frame and cursor setup;
      // only the music call differs.
      if (MainGame.hitTestRect(Game.touchZones[0], Game.cursorPoint)) {
        Game.musicEnabled = true;
        game.reloadMusic();
        
        screenState = 3;
        subState = 0;
        menuSprite.defineSlot(menuSprite.slots, 0, menuState[0], 0, 0, 1, 1, -1, menuSprite, 0);
        cursorFrame = menuSprite.getFrame(3).boxes[0];
        Game.resetCursor();
      } else if (MainGame.hitTestRect(Game.touchZones[1], Game.cursorPoint)) {
        Game.musicEnabled = false;
        game.pauseMusic();
        
        screenState = 3;
        subState = 0;
        menuSprite.defineSlot(menuSprite.slots, 0, menuState[0], 0, 0, 1, 1, -1, menuSprite, 0);
        cursorFrame = menuSprite.getFrame(3).boxes[0];
        Game.resetCursor();
      }
      
      break;
    case 3: 
      // When the first logo is missing, load jumps straight to state 3 and the setup done by the
      // sound prompt never runs, so it is done once here.
      if (firstFrame) {
        menuSprite.defineSlot(menuSprite.slots, 0, menuState[0], 0, 0, 1, 1, -1, menuSprite, 0);
        cursorFrame = menuSprite.getFrame(3).boxes[0];
        Game.resetCursor();
        firstFrame = false;
      }
      
      // This return and the later ones skip the resetPlayerState call at the end of update.
      if (!menuReady)
        return;
      // Any tap in the view skips the intro. Frame 4 is the highlight of entry 1 and frame 3 that
      // of entry 0 (entry index + 3), chosen by the entry preselected once any slot holds a record.
      if (animating) {
        if (MainGame.hitTestRect(Game.viewRect, Game.cursorPoint)) {
          if (Game.slotLoaded.length > 0) {
            if (menuState[2] == 1) {
              menuSprite.defineSlot(menuSprite.slots, 0, 4, 0, 0, 1, 1, -1, menuSprite, 0);
            }
            else {
              menuSprite.defineSlot(menuSprite.slots, 0, 3, 0, 0, 1, 1, -1, menuSprite, 0);
            }
          }
          animating = false;
        }
        
        return;
      }
      
      // While the overwrite box is open only confirmFrames[2] (continue) and confirmFrames[1] (cancel)
      // react. startNewGame runs unload, which already clears confirmFrames, so confirmFrames must not be
      // read after it.
      if (confirmPending) {
        if (MainGame.pointInCellCheck(confirmFrames[2], Game.cursorPoint, true)) {
          startNewGame();
          confirmPending = false;
          confirmFrames = null;
          
          // After the new game starts, slot 2 is marked empty and given the no-record label.
          Game.slotLoaded[2] = false;
          Game.slotNames[2] = "无记录";
        } else if (MainGame.pointInCellCheck(confirmFrames[1], Game.cursorPoint, true)) {
          confirmPending = false;
          confirmFrames = null;
        }
        
        return;
      }
      
      int selectedIndex = 0;
      switch (subState) {
      case 0: 
        // A first tap on an entry only highlights it, as frame index + 3. A second tap on the
        // highlighted entry runs its action.
        selectedIndex = MainGame.indexOfHit(menuFrames, Game.cursorPoint);
        if (selectedIndex != -1) {
          if (menuState[2] != selectedIndex) {
            menuState[2] = selectedIndex;
            menuState[0] = menuMapping[menuState[2]];
            
            menuSprite.defineSlot(menuSprite.slots, 0, selectedIndex + 3, 0, 0, 1, 1, -1, menuSprite, 0);
            Game.resetPlayerState();
          } else {
            switch (menuState[0]) {
            case 0: 
              // ask before a new game may overwrite an existing record
              for (int i = 0; i < Game.slotLoaded.length; i++) {
                if (Game.slotLoaded[i]) {
                  confirmPending = true;
                  confirmFrames = null;
                  confirmFrames = confirmSprite.getFrame(0).boxes;
                  textScroll = 0;
                  
                  Game.resetPlayerState();
                  return;
                }
              }
              // No slot holds a record, so the game starts without asking.
              startNewGame();
              break;
            
            case 1: 
              subState = 1;
              // Each opened screen sets its own menuSprite sequence with loopsLeft -1: 11 for
              // slots, 9 for sound, 10 for help and about.
              menuSprite.setSequence(11);
              menuSprite.loopsLeft = -1;
              break;
            
            case 2: 
              subState = 2;
              break;
            
            case 5: 
              subState = 5;
              menuSprite.setSequence(9);
              menuSprite.loopsLeft = -1;
              break;
            
            case 6: 
              subState = 6;
              menuSprite.setSequence(10);
              menuSprite.loopsLeft = -1;
              // Help lines are rebuilt each time the screen opens and dropped by unload.
              helpLines = getIntroLines();
              break;
            
            case 7: 
              subState = 7;
              menuSprite.setSequence(10);
              menuSprite.loopsLeft = -1;
              aboutLines = getAboutLines();
              break;
            case 8:
        	  // Calls the platform activity's exit method; subState stays at 0.
        	  ShanZhaiActivity.getInstance().chinaMobileExitGame();
        	  break;
            case 4: 
              subState = 4;
              
              // Prints MainGame.statusText to the console when this page opens.
              System.out.println("获取的信息 === " + MainGame.statusText);
            }
            

            Game.resetPlayerState();
          }
        }
        break;
      case 1: 
        selectedIndex = MainGame.indexOfHit(slotFrames, Game.cursorPoint);
        // a first tap selects a slot, a second tap on the same slot loads it
        if ((selectedIndex != -1) && (selectedSlot != selectedIndex)) {
          selectedSlot = selectedIndex;
        } else {
          tappedIndex = selectedIndex;
        }
        
        // touchZones[0] also loads the highlighted slot, without a second tap.
        if ((selectedSlot == tappedIndex) || (MainGame.hitTestRect(Game.touchZones[0], Game.cursorPoint))) {
          if (Game.slotLoaded[selectedSlot]) {
            // Same order as startNewGame: unload, load an existing store, save, then pass the slot
            // index to SceneHelper.
            unload();
            if (Game.recordStoreExists(Game.saveStoreName)) {
              Game.loadGame();
            }
            
            Game.saveGame();
            SceneHelper.loadGame(game, selectedSlot);
          } else {
            // For an empty slot a message is shown, and the menu returns to the entry list.
            SceneHelper.addMessage("无记录", true);
          }
          selectedSlot = 0;
          subState = 0;
          // The loaded state must not be reset by the resetPlayerState at the end of this tick.
          return;
        }
        
        if (MainGame.hitTestRect(Game.touchZones[1], Game.cursorPoint)) {
          selectedSlot = 0;
          subState = 0;
        }
        

        break;
      case 2: 
        if (MainGame.hitTestRect(Game.touchZones[0], Game.cursorPoint)) {
          // Opens the URL named by the GameCenterUrl app property and then exits. If the request
          // throws, the trace is printed and the prompt stays up.
          try {
            game.pauseMusic();
            MainLet.instance.platformRequest(MainLet.instance.getAppProperty("GameCenterUrl"));
            MainGame.instance.exit();
          }
          catch (ConnectionNotFoundException e)
          {
            e.printStackTrace();
          }
        } else if (MainGame.hitTestRect(Game.touchZones[1], Game.cursorPoint)) {
          subState = 0;
        }
        
        break;
      case 5: 
        // Box 0 turns music on, box 1 turns it off and box 2 just goes back; each returns to the
        // entry list.
        if (MainGame.pointInCellCheck(soundFrames[0], Game.cursorPoint, true)) {
          Game.musicEnabled = true;
          game.reloadMusic();
          subState = 0;
        } else if (MainGame.pointInCellCheck(soundFrames[1], Game.cursorPoint, true)) {
          Game.musicEnabled = false;
          game.pauseMusic();
          subState = 0;
        } else if (MainGame.pointInCellCheck(soundFrames[2], Game.cursorPoint, true)) {
          subState = 0;
        }
        

        break;
      case 6: 
        if (MainGame.hitTestRect(Game.touchZones[1], Game.cursorPoint)) {
          // Resetting scrollOffset makes the next help or about screen start from the top.
          scrollOffset = 0;
          subState = 0;
        }
        
        break;
      case 7: 
        if (MainGame.hitTestRect(Game.touchZones[1], Game.cursorPoint)) {
          scrollOffset = 0;
          subState = 0;
        }
        
        break;
      case 8: 
        // touchZones[0] exits the game and touchZones[1] returns to the entry list.
        if (MainGame.hitTestRect(Game.touchZones[0], Game.cursorPoint)) {
          MainGame.instance.exit();
        } else if (MainGame.hitTestRect(Game.touchZones[1], Game.cursorPoint)) {
          subState = 0;
        }
        
        break;
      }
      
      break;
    }
    // Reached on every tick that did not return early.
    Game.resetPlayerState();
  }
  
  @Override
  public final void pointerReleased()
  {
    // Only player state is reset here. unload frees the resources.
    Game.resetPlayerState();
  }
}
