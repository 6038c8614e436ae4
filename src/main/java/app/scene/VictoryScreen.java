/*
 * Shows a game-cleared message on a black screen and waits for a tap inside the view, then
 * switches the host back to its cover state and sets the menu's static state to screen 3,
 * sub-state 0. Only state 0 is handled in render and update, so any other state value draws
 * nothing and ignores taps.
 */
package app.scene;

import game.GameScene;
import game.Game;
import game.MainGame;
import game.menu.GameMenuScreen;
import game.save.RecordWriter;

import javax.microedition.lcdui.Graphics;

public final class VictoryScreen implements GameScene
{
    private MainGame host;
    public int state;
    private String[] scoreLabels = 
    { 
        "完成任务得分：", "主角等级得分：", "技能升级得分：", "游戏通关得分：", "合计："
    };

    public VictoryScreen(MainGame game)
    {
        this.host = game;
        this.state = 0;
    }

    @Override
    public final void unload()
    {
    }

    @Override
    public final void writeTo(RecordWriter writer)
    {
    }

    @Override
    public final void readFrom(java.io.DataInputStream reader)
    {
    }

    @Override
    public final void render(Graphics g)
    {
        switch (this.state)
        {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, Game.designWidth, Game.designHeight);
                // 0x11 is Graphics.HCENTER | Graphics.TOP, so x is the text's horizontal centre
                // and y its top edge, set one line height plus 10 above the screen centre.
                int x = Game.centerX;
                int y = Game.centerY - Game.lineHeight - 10;
                // The eight copies offset by one pixel in every direction form an outline in this
                // colour. The final copy at (x, y) is drawn over them in red.
                g.setColor(0xF6FF00);
                g.drawString("恭喜，游戏已通关", x - 1, y - 1, 0x11);
                g.drawString("恭喜，游戏已通关", x, y - 1, 0x11);
                g.drawString("恭喜，游戏已通关", x + 1, y - 1, 0x11);
                g.drawString("恭喜，游戏已通关", x - 1, y, 0x11);
                g.drawString("恭喜，游戏已通关", x + 1, y, 0x11);
                g.drawString("恭喜，游戏已通关", x - 1, y + 1, 0x11);
                g.drawString("恭喜，游戏已通关", x, y + 1, 0x11);
                g.drawString("恭喜，游戏已通关", x + 1, y + 1, 0x11);
                g.setColor(0xFF0000);
                g.drawString("恭喜，游戏已通关", x, y, 0x11);
                break;
        }
    }

    @Override
    public final void load()
    {
    }

    @Override
    public final void update()
    {
        switch (this.state)
        {
            case 0:
                // A tap anywhere inside Game.viewRect ends the screen.
                if (MainGame.hitTestRect(Game.viewRect, Game.cursorPoint))
                {
                    // The menu flags are set only after setGameState has switched to coverState.
                    this.host.setGameState(this.host.coverState, -1, true, true, true);
                    this.host.coverState.menuReady = false;
					GameMenuScreen.screenState = 3;
					GameMenuScreen.subState = 0;
                }
                break;
        }
    }

    @Override
    public final void pointerReleased()
    {
    }
}
