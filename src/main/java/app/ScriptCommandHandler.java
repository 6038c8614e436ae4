/*
 * Carries out script commands for a MainGame by switching on the opcode in context.valueAt(0) and
 * reading further arguments by position. Most cases write static Game, KeyFlags or Hero state
 * directly; others call into the game or its map scene to change state, show dialog or effects, or
 * send fees. Opcodes without a case are silently ignored. The only per-handler state is the game
 * reference and the actor last focused by opcode 10.
 */
package app;

import game.Game;
import game.MainGame;
import app.battle.BattleScene;
import app.sprite2.Actor;
import app.scene.MenuScene;
import game.script.SceneHelper;
import game.script.ScriptContext;
import game.script.ScriptListener;
import app.util.GameUtil;

public final class ScriptCommandHandler implements ScriptListener
{
    /**
     * Set by opcode 10 to the actor the camera was moved to.
     */
    public Actor target;
    private MainGame game;
    public ScriptCommandHandler(MainGame game) {
        this.game = game;
    }

    @Override
    public final void handle(ScriptContext context) {
        switch (context.valueAt(0)) {
            case 0: {
                String value = context.stringAt(1);
                BattleScene scene = this.game.mapState;
                // Integer.valueOf throws NumberFormatException if the script string is not a
                // decimal integer.
                scene.flashType = Integer.valueOf(value);
                scene.flashFrames = 4;
                break;
            }
            case 1:
                Game.battleTimer = context.valueAt(1);
                break;
            case 2: // 2 对话框，按 "|" 分行
                Game.dialogText = context.stringAt(0);
                Game.windowIndex = 1;
                this.game.setDialogActive(true);
                // Split on "|" after the text is stored, so a text "A|B" gives two dialog lines.
                this.game.dialogLines = GameUtil.splitString(Game.dialogText, "|");
                break;
            case 4:
                SceneHelper.removeDeadRoles(this.game);
                break;
            case 8: {
                int kindA = context.valueAt(1);
                int amountA = context.valueAt(2);
                int kindB = context.valueAt(3);
                int amountB = context.valueAt(4);
                this.game.mapState.setPendingReward(kindA, amountA, kindB, amountB);
                break;
            }
            case 9:
                // equipSlots[0] values of 40 and up map to slotPositions[equipSlots[0] - 40]; for
                // example, 42 clears index 2.
                if (KeyFlags.equipSlots[0] >= 40) {
                    Game.slotPositions[KeyFlags.equipSlots[0] - 40] = 0;
                }
                break;
            case 10: {
                int actorId = context.valueAt(1);
                // The actor is looked up through the map scene's actor list; its id is also stored
                // in Game.focusActorId.
                this.target = this.game.mapState.mapManager.actors.findById(actorId);
                SceneHelper.setCameraPosition(this.game, this.target.x, this.target.y);
                Game.focusActorId = actorId;
                break;
            }
            case 11: {
                int level = context.valueAt(1);
                Game.playerStats.setLevel(level);
                Game.playerStats.setAction((byte) 0);
                Game.playerStats.moved = false;
                Hero.heroIndex = 0;
                break;
            }
            case 12:
                Game.setSoundOff(context.valueAt(1) != 0);
                break;
            case 13:
                Game.isFirstRun = context.isSet(1);
                break;
            case 16:
                // Writes the level directly, then runs updateStats before refill, so both see the
                // new level.
                Game.playerStats.level = context.valueAt(1);
                Game.playerStats.updateStats();
                Game.playerStats.refill();
                Game.experience = 0;
                break;
            case 17: { // 装备穿戴
                // A slot value of -1 means empty; in that case nothing is returned to stock.
                int slot = context.valueAt(1);
                int weapon = context.valueAt(2);
                // The previously equipped weapon goes back to stock at itemCounts[6 + id]; for
                // example, weapon 3 increments counts[9].
                Hero.changeEquipment(slot, KeyFlags.equipSlots[slot], weapon);
                if (KeyFlags.equipSlots[slot] != -1) {
                    MenuScene.removeEquipment(KeyFlags.equipSlots[slot]);
                    int[] counts = KeyFlags.itemCounts;
                    counts[6 + KeyFlags.equipSlots[slot]]++;
                }

                // Overwritten only after changeEquipment and the stock return, since both need the
                // old weapon id.
                KeyFlags.equipSlots[slot] = weapon;
                MenuScene.applyEquipment(KeyFlags.equipSlots[slot]);
                // Fires only while the matching slotPositions entry is -101; setting it to 300
                // keeps the message from repeating.
                if (KeyFlags.equipSlots[0] >= 40 && Game.slotPositions[KeyFlags.equipSlots[0] - 40] == -101) {
                    Game.slotPositions[KeyFlags.equipSlots[0] - 40] = 300;
                    SceneHelper.addMessage("装备特殊武器成功,攻击力大幅度增强。", true);
                }

                // The first time weapon 40 is equipped, it only sets trophyFlags[0] and saves;
                // each later time it takes one off itemCounts[46].
                if (weapon == 40) {
                    if (Game.trophyFlags[0]) {
                        int[] counts = KeyFlags.itemCounts;
                        counts[weapon + 6]--;
                        break;
                    }

                    Game.trophyFlags[0] = true;
                    Game.saveGame();
                }
                break;
            }
            case 19:
                this.game.setGameState(this.game.mapSelectState, -1, true, true, false);
                break;
            case 22: { // 加钱或经验
                int kind = context.valueAt(1);
                int amount = context.valueAt(2);
                // A kind of -1 adds to actionIndex with a gold message; any other kind adds to
                // Game.experience with an experience message.
                if (kind == -1) {
                    Game.actionIndex += amount;
                    SceneHelper.addMessage("获得" + amount + "金币.", true);
                } else {
                    Game.experience += amount;
                    SceneHelper.addMessage("获得" + amount + "经验", true);
                }
                break;
            }
            case 23: // 去除 0 号槽的装备
                // Expects slot 0 to be occupied; with -1 there it clears itemCounts[5] instead.
                // The count is cleared before the max HP is recomputed, so the order matters.
                KeyFlags.itemCounts[KeyFlags.equipSlots[0] + 6] = 0;
                KeyFlags.equipSlots[0] = -1;
                Game.playerStats.equipCount = 0;
                Game.playerStats.health[1] = Game.playerStats.getMaxHp();
                break;
            case 25: {
                int level = context.valueAt(1);
                int value = context.valueAt(2);
                // Levels are stored from 10 upward: level 10 writes levelTable[0], and level 15
                // writes levelTable[5].
                Game.levelTable[level - 10] = value;
                break;
            }
            case 26: {
                int index = context.valueAt(1);
                // Opcode 26 marks a map as open (1), and opcode 27 below marks it closed (0).
                Game.mapOpen[index] = 1;
                break;
            }
            case 27: {
                int index = context.valueAt(1);
                Game.mapOpen[index] = 0;
                break;
            }
            case 28:
                Game.nextScreen = 3;
                this.game.setGameState(this.game.mapSelectState, -1, false, true, false);
                break;
            case 29: { // 增加指定装备的数量
                int index = context.valueAt(1);
                int amount = context.valueAt(2);
                int count = KeyFlags.itemCounts.length;
                // The loop only acts when i equals index, so an index outside 0..length-1 changes
                // nothing; index 7 with amount 3 adds 3 to itemCounts[7].
                for (int i = 0; i < count; i++) {
                    if (i == index) {
                        int[] counts = KeyFlags.itemCounts;
                        counts[i] = amount + counts[i];
                        break;
                    }
                }
                break;
            }
            case 31:
                // With save data the game switches to the map state and plays an effect; otherwise
                // it only calls sendFee(1).
                if (Game.hasSaveData) {
                    this.game.setGameState(this.game.mapState, -1, false, false, false);
                    this.game.showEffect("qimazhandou3", 17, 13, 3);
                } else {
                    this.game.mapState.sendFee(1);
                }

                break;
            case 32:
                Game.pageLimit = context.valueAt(1);
                Game.menuCursor = context.valueAt(2);
                // pageLimit and menuCursor are set before sendFee(6) is called.
                this.game.mapState.sendFee(6);
                break;
 
            case 33:
                // Any nonzero argument turns actor AI on, and 0 turns it off.
                Actor.aiEnabled = context.valueAt(1) != 0;
                break;
            case 34:
                Game.playerStats.angerPoints[0] = 100;
                break;

            case 35:
                // Passes three script strings and the numeric argument at position 1 straight to
                // the choice prompt.
                SceneHelper.showChoice(context.stringAt(0), context.stringAt(1), context.stringAt(2), context.valueAt(1));
                break;
        }

    }
}
