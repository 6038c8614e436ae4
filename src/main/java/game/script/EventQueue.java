package game.script;

import app.animation.Animation;
import app.map.TileMap;
import app.sprite.AniResource;
import app.sprite.NamedEntry;
import app.sprite2.Actor;
import app.sprite2.AnimatedSprite;
import app.sprite2.Entity;
import app.sprite3.Sprite;
import app.text.TextPopup;
import app.util.ErrorLog;
import app.util.GameUtil;
import game.GameScene;
import game.GameSettings;
import game.Game;
import game.MainGame;
import game.save.RecordWriter;
import game.save.Saveable;
import game.scene.Scene;
import game.script.variable.NamedIntPair;
import game.script.variable.ValueSetter;
import game.script.variable.Variable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Script interpreter that loads compiled command scripts and executes
 * the registered scripts command by command.
 */
public final class EventQueue implements CommandTable, Saveable
{
    /**
     * Registers the default variable keys in the global variable cache.
     * Only inserts keys that do not already exist.
     */
    public static void registerDefaults()
    {
		for( int i=0; i<DialogKeys.keys.length; i++)
		{
			// create default dialog variables
			if( SceneHelper.getEntry( DialogKeys.keys[i] ) == null )
			{
				Game.variables.put( DialogKeys.keys[i], new Variable( DialogKeys.keys[i], 0 ) );
			}
		}
		for( int i=0; i<VariableNames.keys.length; i++)
		{
			// create default variables
			if( SceneHelper.getEntry( VariableNames.keys[i] ) == null )
			{
				Game.variables.put( VariableNames.keys[i], new Variable( VariableNames.keys[i], 0 ) );
			}
		}   		
    }

    /**
     * Registers a parsed script into the active event queue and begins
     * execution from the entry point. Executes the script synchronously
     * until it pauses (waiting for events), completes, or ends.
     * If any active scripts are still running, sets {@code scriptsIdle = false}.
     *
     * @param sc the script context to register and run
     */
    public static void registerScript(ScriptContext sc)
    {
    	// Runs on every call, including one for a script that is already registered.
    	Game.playerStats.reset();
		// A context is queued only once. Since loadScript caches contexts, loading the same file
		// again yields an object that is already present.
		if(!scripts.contains(sc))
        {
            sc.running = true;
	        // The "main" entry point gives the start command; without one the script starts at 0.
	        NamedIntPair pair = (NamedIntPair)sc.entryPoints.get("main");	       
	        if(pair == null)
	        	sc.commandIndex = 0;
	        else
	        	sc.commandIndex = pair.second;
            scripts.addElement(sc);

            if(GameSettings.debugEnabled)
    			System.out.println("===================reg================ " + sc.name);
                for(int i=0;i < sc.opcodes.length;i++)
                {
                	if(GameSettings.debugEnabled)
                		System.out.println(i + " " + commandNames[sc.opcodes[i]]);
                }
            	
        	// Runs the script synchronously right away, up to its first wait.
        	instance.runScript(sc);
        	
            // Any script still waiting clears scriptsIdle.
            for(int j = 0; j < scripts.size(); j++)
            {
                if(((ScriptContext)scripts.elementAt(j)).running) 
                {
                	Game.scriptsIdle = false;
                	break;
                }
            }
            
        } else
        {
        	if(GameSettings.debugEnabled)
        		System.out.println("script have been reg-ed already");
        }
    }
   
    /**
     * Removes a script from the active queue and disposes its local variables.
     *
     * @param sc the script context to unregister
     */
    private static void unregisterScript(ScriptContext sc)
    {
        // The context stays in the loader cache, so a later load of the same file returns it: the
        // localVars the loader read stay, and only those command 62 bound (also in frameVars) go.
        scripts.removeElement(sc);
        sc.localVars.removeAll(sc.frameVars);
    }

    /**
     * Removes all actively queued scripts from the event queue.
     */
    public static void clearScripts()
    {
        scripts.removeAllElements();
    }
    
    /**
     * Clears the loaded script cache, forcing scripts to be reloaded on next access.
     */
    public static void clearCache()
    {
    	cache.clear();
    }

    /**
     * Evaluates a Reverse Polish Notation (postfix) expression.
     * Tokens are pushed onto a stack; operators (+, -, *, /) pop
     * two operands, compute the result, and push it back.
     * Non-operator tokens are pushed as they are and resolved via
     * {@link #evalInt} when popped.
     * The final result is assigned to the variable named by {@code tokens[0]}.
     *
     * @param sc    the script context for variable resolution
     * @param tokens the RPN token array; tokens[0] is the assignment target
     */
    private static void evalRpn(ScriptContext sc, String tokens[])
    {
        // Operands and intermediate results are kept as strings and resolved by evalInt only when
        // popped, so each variable is read at the point it is used.
        Stack evalStack = new Stack();

        ValueSetter dest;
        
        // tokens[0] names the target and is resolved before evaluation. For "x","a","3","+", x is
        // set to a + 3.
        dest = SceneHelper.findEntryOrDefault(sc, tokens[0]);
        
        for(int i = 1; i < tokens.length; i++)
        {
            String token = tokens[i];
            boolean isOp = false;
            if(token.equals("+") || token.equals("-") || token.equals("*") || token.equals("/"))
                isOp = true;
            if(isOp)
            {
                // The right operand is popped first, so "x","a","b","-" gives a - b.
                int rhs = evalInt(sc, (String)evalStack.pop());
                int lhs = evalInt(sc, (String)evalStack.pop());
                int res;
                if(token.equals("+"))
                	res = lhs + rhs;
                else
                	if(token.equals("-"))
                    	res = lhs - rhs;
                	else
                		if(token.equals("*"))
                    		res = lhs * rhs;
                		else
                    		res = lhs / rhs;
                
                evalStack.push((new Integer(res)).toString());
            } else
            {
                evalStack.push(token);
            }
        }
        
        // The value left on top after the last token is the result.
        dest.setValue(evalInt(sc, (String)evalStack.pop()));
    }    
        
    /**
     * Resolves a string token to an integer value. If the token starts
     * with a digit, parses it as a literal. Otherwise, looks up the
     * named variable in the script context or global cache, then the items.
     *
     * @param sc  the script context
     * @param key the numeric literal or variable name
     * @return the resolved integer value, or 0 if not found
     */
    private static int evalInt(ScriptContext sc, String key)
    {
        int val = 0;
        
        // Only the first character decides: a token starting with a digit is parsed as a literal,
        // and anything else as a name.
        if(Character.isDigit(key.charAt(0)))
        {
            val = Integer.parseInt(key);
        } else
        {
            Variable v = SceneHelper.findEntry(sc, key);

            if(v != null)
            {
                val = v.getValue();
            } else
            {
            	// A name that is no variable falls back to an item's getValue() value; if neither
            	// exists, the result is 0.
            	AniResource itemResource = SceneHelper.findItem( key);
                if( itemResource != null )
                	val = itemResource.getValue();
                else  	if(GameSettings.debugEnabled)
                		System.out.println("get null of calc var");                
            }
        }
        return val;
    }

    /**
     * Loads a binary script file, or returns the cached copy.
     *
     * <p>The binary format consists of:
     * <ol>
     *   <li>Command count (short)</li>
     *   <li>Sequence of commands — each a 2-byte opcode followed by string/int arguments</li>
     *   <li>Named entry points: count (short), then name (UTF), int pair (byte, short) each</li>
     *   <li>Global variables: count (short), then name (UTF), value (int) each</li>
     *   <li>Local variables: count (short), then name (UTF), value (int) each</li>
     * </ol>
     * </p>
     *
     * @param name   the script filename
     * @param owner the actor entity that owns this script
     * @param multiCommand whether the script runs consecutive commands in one pass
     * @return the parsed script context; after a read error, one with no commands
     */
    public static ScriptContext loadScript(String name, Actor owner, boolean multiCommand)
    {
    	ScriptContext sc = null;

        // The ".sc" suffix is added first, so "a" and "a.sc" share one cache entry.
        if(!name.endsWith(".sc"))
            name = name + ".sc";

        // A cached context is returned as the same object. The owner and multiCommand of later calls
        // have no effect, and its commandIndex and variables carry over.
        if(cache.containsKey(name))
            sc = (ScriptContext)cache.get(name);
        else
			try
        {
            sc = new ScriptContext(owner);
            sc.name = name;
            sc.multiCommand = multiCommand;

            if(GameSettings.debugEnabled)
            	System.out.println(name);
            
            DataInputStream dis = GameUtil.openAsset(name);
            
            short cmdCount = dis.readShort();
            sc.commandCount = cmdCount;
            sc.opcodes = new short[cmdCount];
            sc.values = new int[cmdCount][];
            sc.strings = new String[cmdCount][];
            for(int i = 0; i < cmdCount; i++)
            {
                short op = dis.readShort();
                if(GameSettings.debugEnabled)
                	System.out.println("line=" + i + " " + commandNames[op]);
                sc.opcodes[i] = op;
                // stringArgCounts gives the number of string arguments and intArgCounts the number of int
                // arguments per opcode. A -1 means the count is read from the stream, the string
                // count before the int count.
                int stringCount = stringArgCounts[op];
                int intCount = intArgCounts[op];
                if(GameSettings.debugEnabled)
                	System.out.println( " cmd var " + stringCount + " " + intCount);
                if(stringCount == -1)
                    stringCount = dis.readInt();
                sc.strings[i] = new String[stringCount];
                if(intCount == -1)
                    intCount = dis.readInt();
                sc.values[i] = new int[intCount];
                readArgs(sc, i, dis);
            }

            short count = dis.readShort();
            for(int i = 0; i < count; i++)
            {
                String key = dis.readUTF();
                byte b = dis.readByte();
                short s1 = dis.readShort();
                // Named entry points; registerScript starts at the second value of "main".
                NamedIntPair pair = new NamedIntPair(key, b, s1);
                sc.entryPoints.put(key, pair);
            }

            // Variables in this section go into Game.variables as well as localVars, replacing
            // any global of the same name.
            count = dis.readShort();
            for(int i = 0; i < count; i++)
            {
                String key = dis.readUTF();
                int value = dis.readInt();
                Variable v = new Variable(key, value);
                Game.variables.put(key, v);
                sc.localVars.addElement(v);
            }

            // These are kept only in the script's localVars.
            count = dis.readShort();
            for(int i = 0; i < count; i++)
            {
                String key = dis.readUTF();
                int value = dis.readInt();
                Variable v = new Variable(key, value);
                sc.localVars.addElement(v);
            }
            dis.close();
            // Only a fully read script is cached. After an IOException, the context is returned
            // uncached with no commands, so it ends at once without running any.
            cache.put(name, sc);
        } catch(IOException exception) {
			ErrorLog.report( exception );		
			sc.commandCount = 0;
			sc.opcodes = new short[0];
		}

        return sc;
    }

    /**
     * Reads string and integer arguments for one script command from the data stream.
     *
     * @param sc  the script context being populated
     * @param idx the command index within the script
     * @param dis the input stream positioned at the argument data
     * @throws IOException if a read fails
     */
    private static void readArgs(ScriptContext sc, int idx, DataInputStream dis)
        throws IOException
    {
        for(int i = 0; i < sc.strings[idx].length; i++)
        {
            sc.strings[idx][i] = dis.readUTF();
            if(GameSettings.debugEnabled)
            	System.out.print(sc.strings[idx][i] + " ");
        }

        for(int i = 0; i < sc.values[idx].length; i++)
        {
            sc.values[idx][i] = dis.readInt();
            if(GameSettings.debugEnabled)
            	System.out.print(sc.values[idx][i] + " ");
        }
        if(GameSettings.debugEnabled)
        	System.out.println();
    }

    /**
     * Executes the given script until it yields, completes, or encounters
     * an end command.
     *
     * <p>Unless the script ignores waiting, returns without executing a command
     * while the game is paused, over, in transition or fading, while a dialog,
     * animation or route is pending, or while the camera is still moving.
     * A finished script is removed from the queue.</p>
     *
     * @param script the script context to execute
     */
    private void runScript(ScriptContext script)
	{
        while(script.running)
        {
            // Monitor scripts leave scriptsIdle as runScripts set it.
            if(!script.isMonitor)
                Game.scriptsIdle = false;
            // The last command slot is never executed; reaching it ends the script. With running
            // cleared, the while condition fails on the next run and the script is then
            // unregistered.
            if(script.commandIndex >= script.commandCount - 1)
            {
                script.running = false;
            	if(GameSettings.debugEnabled)
            		System.out.println("脚本结束");
                return;
            }
            script.running = true;
            if(script.delaying)
            {
                // The countdown set by command 13 drops by GameSettings.timeStep per call, and
                // the script waits while it stays at or above zero. A delay of 100 with a step of
                // 20 returns on five calls and continues on the sixth, when it reaches -20.
                script.delayLeft -= GameSettings.timeStep;
                if(script.delayLeft >= 0L)
                    return;
                script.delaying = false;
            }

            // The ignoreWaits flag, set together with multiCommand by command 49, skips every wait below.
            // Commands then run regardless of pause, fade, dialog, animation or camera state.
            if(!script.ignoreWaits)
            {
                if(Game.talkOpen || Game.optionsOpen || Game.choiceOpen || Game.creditsRolling)
              {
            		return;
              }
                // A message shown by command 51 holds the script until it stops playing.
                if(waitDialog != null)
                {
                    if(waitDialog.playing)
                    	return;
                    waitDialog = null;
                }
            	// The script also waits while the curtain edges are still moving toward their targets.
            	if(game.targetLeft != game.curtainLeft
					|| game.targetTop != game.curtainTop
					|| game.targetRight != game.curtainRight
					|| game.targetBottom != game.curtainBottom )
                {
                    return;
                }
                
                // An animation registered by command 38 or 59 with its wait flag set holds the
                // script until it reports finished.
                if(waitAnimation != null)
                	if(!waitAnimation.isFinished())
                	{
                		return;
                	} else
                	{
                		waitAnimation = null;
                	}
                // The script waits while a command is pending or the current target still has a
                // route.
                if(game.pendingCommand != -1 || target != null && target.hasRoute())
                {
                    return;
                }
                
                // Here focusMoveX and focusMoveY act as pending camera offsets in pixels. Each
                // call moves at most cameraSpeed pixels per axis, clamped to the map edges, and the
                // offsets count down even while clamped. With focusMoveX 5 and cameraSpeed 2 the
                // script waits three calls.
                if(Game.focusMoveX != 0 || Game.focusMoveY != 0)
                {
                    // scroll the camera step by step towards the pending offset
                    TileMap tmap = game.mapState.mapManager;
	                for(int j = 0; j < GameSettings.cameraSpeed; j++){
	                    if(Game.focusMoveX > 0)
	                    {
	                        Game.focusMoveX--;
	                        if(tmap.camX < tmap.pixelWidth - Game.designWidth)
	                            tmap.camX++;
	                    } else
	                    if(Game.focusMoveX < 0){
	                        Game.focusMoveX++;
	                        if(tmap.camX > 0)
	                            tmap.camX--;
	                    }
	                    if(Game.focusMoveY > 0)
	                    {
	                        Game.focusMoveY--;
	                        if(tmap.camY < tmap.pixelHeight - Game.designHeight)
	                            tmap.camY++;
	                    } else
	                    if(Game.focusMoveY < 0)
	                    {
	                        Game.focusMoveY++;
	                        if(tmap.camY > 0)
	                            tmap.camY--;
	                    }
	                }
	                tmap.redrawNeeded = true;
	                tmap.centerPending = false;
	                return;
                }
            }
            int op = script.opcodes[script.commandIndex];
            if(GameSettings.debugEnabled)
            	System.out.println("run. cmd " + script.commandIndex + " " + commandNames[op] + " " + script.toString());
            switch(op)
            {
            case 0: // '\0'
            	{
	                String varName = script.stringAt(0);
	                int val = (script.valueAt(0));
	                // Defines the variable or overwrites its value; a new one goes into
	                // Game.variables.
	                Variable v = SceneHelper.findEntry(script, varName);

	                if(v == null)
	                {
	                	v = new Variable(varName, val);
	                	Game.variables.put(varName, v);
	                } else
	                	v.setValue(val);

	                if(GameSettings.debugEnabled)	
	                	System.out.println("def " + varName + " " + val);
	                break;
            	}

            case 1: // '\001'
            {
                String entryName = script.stringAt(0);
                int operand = script.valueAt(0);
                int targetLine = script.valueAt(1);
                Variable v = SceneHelper.findEntry(script, entryName);
                if(v != null)
                {
                	// Jumps when the value differs from the argument.
                	if(v.getValue() != operand)
           	             script.commandIndex = targetLine - 1;
                	break;
                } else
                {
                	AniResource itemResource = SceneHelper.findItem( entryName);
                    if( itemResource  != null )
                    {
                        if( itemResource.getValue( ) != operand)
                            script.commandIndex = targetLine - 1;
                        break;
                    }
                    else
                    {
                    	NamedEntry mission = SceneHelper.findMission( entryName );
                        if( mission != null )
                        {
                            if( mission.state != operand)
                                script.commandIndex = targetLine - 1;
                            break;
                        }
                    	
                    }
                }
                // This is reached only when the name matches no variable, item or keyed entry, so
                // an unknown name always takes the jump.
                script.commandIndex = targetLine - 1;
                break;
            }

            case 2: // '\002'
              {
                String entryName = script.stringAt(0);
                int operand = script.valueAt(0);
                int targetLine = script.valueAt(1);
                Variable v = SceneHelper.findEntry(script, entryName);
                if(v != null)
                {
                	// Jumps when the value is at or below the argument.
                	if(v.getValue() <= operand)
           	             script.commandIndex = targetLine - 1;
                	break;
                } else
                {                

                	AniResource itemResource = SceneHelper.findItem( entryName);
                    if( itemResource  != null )
                    {
                        if( itemResource.getValue() <= operand)
                            script.commandIndex = targetLine - 1;
                        break;
                    }
                    else
                    {
                    	NamedEntry mission = SceneHelper.findMission( entryName );
                        if( mission != null )
                        {                    	
                        	if( mission.state <= operand)
                                script.commandIndex = targetLine - 1;
                            break;
                        }
                    	
                    }
                }
            
                script.commandIndex = targetLine - 1;               
                break;
            }

            case 3: // '\003'
            	{
	                String varName = script.stringAt(0);
	                int threshold = script.valueAt(0);
	                int targetLine = script.valueAt(1);
	                if(GameSettings.debugEnabled)
	                	System.out.println("jms " + varName + " " + threshold + " " + targetLine);
	                Variable var = SceneHelper.findEntry(script, varName);
	                if(var != null){
	                	if(GameSettings.debugEnabled)
	                		System.out.println(var.name + "=" + var.getValue() + "?" + threshold);
	                	// Jumps when the value is at or above the threshold.
	                	if(var.getValue() >= threshold){
		                	script.commandIndex = targetLine - 1;
				        	if(GameSettings.debugEnabled)
		                		System.out.println("jump to line " + script.commandIndex);
	                	}
	                    break;
	                } else {	                	 
	                	AniResource itemResource = SceneHelper.findItem( varName);
	                    if( itemResource  != null )
	                    {
	                        if( itemResource.getValue( ) >= threshold)
	                            script.commandIndex = targetLine - 1;
	                        break;
	                    }
	                    else
	                    {
	                    	NamedEntry mission = SceneHelper.findMission( varName );
	                        if( mission != null )
	                        {                    	
	                        	if( mission.state >= threshold)
	                                script.commandIndex = targetLine - 1;
	                            break;
	                        }
	                    	
	                    }
	                }
	                script.commandIndex = targetLine - 1;
	                break;
            	}

            case 4: // '\004'
                evalRpn(script, script.strings[script.commandIndex]);
                break;

            case 5: // '\005'
            {                
                int spriteId = script.valueAt(0);
                target = game.mapState.mapManager.actors.findById(spriteId);
                if(target != null) {
				    if( GameSettings.debugEnabled )
                    	System.out.println("setpos owner=" + target.spriteId);
                    target.x = script.valueAt(1);
                    target.y = script.valueAt(2);
                    game.mapState.mapManager.sortDirty = true;
                    // Moving the actor whose id equals Game.focusActorId also asks the map to
                    // recenter.
                    if(Game.focusActorId == target.spriteId) {
                        game.mapState.mapManager.recenter = true;
                    }
				    if( GameSettings.debugEnabled )
                    	System.out.println("setpos loc=" + target.x + " " + target.y);

                }
                break;
            }

            case 46: // '.'
            {
                int roleIndex = (script.valueAt(0));
                target = game.mapState.mapManager.actors.findById(roleIndex);
                if(target != null)
                {
                    int pixelX = script.valueAt(1);
                    // Adds half a tile so the point is the tile's center; with 16-pixel tiles, 32
                    // becomes 40.
                    pixelX += TileMap.getTileSize() >> 1;
                    int pixelY = script.valueAt(2);
                    pixelY += TileMap.getTileSizeChecked() >> 1;
                    SceneHelper.walkRoleTo( target, pixelX, pixelY );
                }
                break;
            }
            
            case 6: // '\006'
            {
                int spriteId = script.valueAt(0);
                target = game.mapState.mapManager.actors.findById(spriteId);
                if(target == null)
                    break;
                // This is a relative shift. prevX and prevY are overwritten too, so the new
                // position is also the previous one.
                target.x += script.valueAt(1);
                target.y += script.valueAt(2);
                target.prevX = target.x;
                target.prevY = target.y;
                break;
            }

            case 8: // '\b'
            {
                int spriteId = script.valueAt(0);
                target = game.mapState.mapManager.actors.findById(spriteId);
                if(target != null)
                {
                    int targetX = script.valueAt(1);
                    targetX += TileMap.getTileSize() >> 1;
                    int targetY = script.valueAt(2);
                    targetY += TileMap.getTileSizeChecked() >> 1;
                    // Only the remaining distance is stored; the actor covers it later.
                    int deltaX = targetX - target.x;
                    int deltaY = targetY - target.y;
                    target.pendingDx = deltaX;
                    target.pendingDy = deltaY;
                    if(GameSettings.debugEnabled)
                    	System.out.println("move x=" + deltaX + " y=" + deltaY);
                }
                break;
            }

            case 7: // '\007'
            {
                int spriteId = script.valueAt(0);
                target = game.mapState.mapManager.actors.findById(spriteId);
                if(target != null)
                    target.setDirection(script.valueAt(1));
                break;
            }

            case 9: // '\t'
            {
                String name = script.stringAt(0);
                int speakerIndex = script.valueAt(0);
                int portraitSequence = script.valueAt(1);
                // Dialog names get a "D" prefix before they are shown.
                name = "D" + name;
                SceneHelper.showTalk(script, speakerIndex, portraitSequence, name);
                break;
            }

            case 11: // '\013'
                SceneHelper.setPortrait(game, script);
                break;

            case 17: // '\021'
            	SceneHelper.showSpeakerText(script, script.stringAt(0));
                break;

            case 51: // '3'
                {
                String sceneName = script.stringAt( 0);
                waitDialog = SceneHelper.showMessage( game, sceneName);
                break;
                }
                
            case 10: // '\n'
            {
                Game.talkOpen = false;
                break;
            }

            case 33: // '!'
            {
            	SceneHelper.saveToSlot(game, -1 );                
                break;
            }

            case 22: // '\026'
            {
                int sceneId = script.valueAt(0);
                GameScene newScene = (GameScene)game.scenes.elementAt(sceneId);
                game.setGameState(newScene, -1, true, true, false);
				if((GameSettings.debugEnabled))
					System.out.println("不建议使用!");
                break;
            }

            case 23: // '\027'
            {
                int enemyType = script.valueAt(0);
                int tileX = script.valueAt(1);
                int tileY = script.valueAt(2);
                SceneHelper.placeEnemy(game.mapState.pathFinder, game.mapState, enemyType, tileX, tileY, game.mapState.mapManager);
                break;
            }

            case 19: // '\023'
            	waitForKey(script);
                break;

            case 12: // '\f'
            {
                Game.creditsRolling = false;
                break;
            }

            case 76: // 'L'
            {
            	
                String varName = script.stringAt( 0);
                int threshold = script.valueAt( 0);
                int targetLine = script.valueAt( 1);
                if(GameSettings.debugEnabled)
                	System.out.println("jms " + varName + " " + threshold + " " + targetLine);
                Variable var = SceneHelper.findEntry(script, varName);
                if(var != null){
                	if(GameSettings.debugEnabled)
                		System.out.println(var.name + "=" + var.getValue() + "?" + threshold);
                	// Jumps when the value is below the threshold.
                	if(var.getValue() < threshold){
	                	script.commandIndex = targetLine - 1;
			        	if(GameSettings.debugEnabled)
	                		System.out.println("jump to line " + script.commandIndex);
                	}
	                    break;
	                } else {
	                	
	                	AniResource itemResource = SceneHelper.findItem( varName);
	                    if( itemResource != null )
	                    {
	                        if( itemResource.getValue( ) < threshold)
	                            script.commandIndex = targetLine - 1;
	                        break;
	                    }
	                    else
	                    {
	                    	NamedEntry mission = SceneHelper.findMission( varName );
	                        if( mission != null )
	                        {                    	
	                        	if( mission.state < threshold)
	                                script.commandIndex = targetLine - 1;
	                            break;
	                        }
	                    	
	                    }
	                    
	                }
                script.commandIndex = targetLine - 1;
                break;
            }

            case 13: // '\r'
            {
            	int delay = script.valueAt( 0);
                script.delaying = true;
                script.delayLeft = delay;
                break;
            }

            case 14: // '\016'
            {
            	int gotoLine = script.valueAt( 0);
                script.commandIndex = gotoLine - 1;
                break;
            }

            case 15: // '\017'
            	showList(script);
                break;

            case 74: // 'J'
            	stopEffects(script);
                break;

            case 16: // '\020'
            {

                Game.optionsOpen = false;
                break;
            }
            
            case 77: // 'M'
            {
                String varName = script.stringAt(0);
                int compareValue = script.valueAt(0);
                int targetLine = script.valueAt(1);
                if(GameSettings.debugEnabled)
                	System.out.println("jms " + varName + " " + compareValue + " " + targetLine);
                Variable var = SceneHelper.findEntry(script, varName);
                if(var != null){
                	if(GameSettings.debugEnabled)
                		System.out.println(var.name + "=" + var.getValue() + "?" + compareValue);
                	// Jumps when the value is above the compare value.
                	if(var.getValue() > compareValue){
	                	script.commandIndex = targetLine - 1;
			        	if(GameSettings.debugEnabled)
	                		System.out.println("jump to line " + script.commandIndex);
                	}
	                    break;
	                } else {
	                	
	                	AniResource itemResource = SceneHelper.findItem( varName);
	                    if( itemResource != null )
	                    {
	                        if( itemResource.getValue( ) > compareValue)
	                            script.commandIndex = targetLine - 1;
	                        break;
	                    }
	                    else
	                    {
	                    	NamedEntry mission = SceneHelper.findMission( varName );
	                        if( mission != null )
	                        {                    	
	                        	if( mission.state > compareValue)
	                                script.commandIndex = targetLine - 1;
	                            break;
	                        }
	                    	
	                    }
	                }
                script.commandIndex = targetLine - 1;
                break;
            }                

            case 18: // '\022'
                Game.choiceOpen = false;
                break;

            case 40: // '('
            {
                if(GameSettings.debugEnabled)
                	System.out.println("ScInterPreter.PlaySound()");
                script.valueAt(0);
                break;
            }

            case 20: // '\024'
            {
                int index = script.valueAt(0);
                game.battleState.setMissionIndex(index);
                break;
            }

            case 54: // '6'
            	SceneHelper.showVictoryScreen(game);
                break;

            case 21: // '\025'
            {
                int missionIndex = script.valueAt(0);
                NamedEntry mission = SceneHelper.getMission( missionIndex );
                if( mission != null )
                {
                    // A completed entry gets state 2 and an abandoned one state 3. A popup is
                    // queued only for entries whose code is 0.
                    mission.state = 2;
                    if(mission.code == 0) 
                    	Game.pendingPopups.addElement(new TextPopup("任务" + mission.name + "完成"));
                }
                else
                	if(GameSettings.debugEnabled)
                		System.out.println("脚本逻辑错误：未领取此任务！ 1111"); 
                break;
            }

            case 47: // '/'
            {
                int missionIndex = script.valueAt(0);
                NamedEntry mission = SceneHelper.getMission( missionIndex );
                if( mission != null )
                {
                    mission.state = 3;
                    if(mission.code == 0)
                    	Game.pendingPopups.addElement(new TextPopup("放弃任务：" + mission.name));
                }
                else
                	if(GameSettings.debugEnabled)
                		System.out.println("脚本逻辑错误：未领取此任务！ 2222"); 
                break;
            }                

            case 35: // '#'
            {
                String msg = script.stringAt(0);
                int persistent = script.valueAt(0);
                SceneHelper.addMessage(msg, persistent != 0);
                break;
            }

            case 45: // '-'
            {
                int keyCode = script.valueAt(0);
                // Simulates a full key press within one command: press, one input pass, then
                // release.
                game.keyPressed(keyCode);
                if(GameSettings.debugEnabled)
                	System.out.println("press "+keyCode);
                game.processInput();
                game.keyReleased(keyCode);
                break;
            }

            case 24: // '\030'
            	addEventTrigger(script);
                break;

            case 48: // '0'
            {
                int idx = script.valueAt(0);
                SceneHelper.selectHero(game.mapState, idx);
                break;
            }

            case 68: // 'D'
            {
            	SceneHelper.startShake(script.valueAt(0), script.valueAt(1));
                break;
            }
                   
            case 50: // '2'
            {
                int weatherType = script.valueAt(0);
                int dropCount = script.valueAt(1);
                int dropSpeed = script.valueAt(2);
                SceneHelper.setWeather(game.mapState, weatherType, dropCount, dropSpeed );
                break;
            }

            case 69: // 'E'
                // Both coordinates are parsed from hexadecimal strings, so "1F" gives 31.
                SceneHelper.startFlash(script.valueAt(0), Integer.parseInt(script.stringAt(0), 16), Integer.parseInt(script.stringAt(1), 16));
                break;

            case 58: // ':'
            {
            	boolean shown = script.valueAt(0) != 0;
                SceneHelper.setBlackScreen(game, shown);
                break;
            }

            case 38: // '&'
            {
                String spriteName = script.stringAt(0);
                int loops = script.valueAt(0);
                int posX = script.valueAt(1);
                int posY = script.valueAt(2);
                int layer = script.valueAt(3);
                int sequence = script.valueAt(4);
                int wait = (script.valueAt(5) != 0) ? 1 : 0;

                AnimatedSprite sprite = SceneHelper.addCharacter(game, spriteName, loops, posX, posY, layer, sequence);
                // With the wait flag set, the script holds until this animation finishes.
                if(wait != 0)
                    waitAnimation = sprite.animation;
                break;
            }
            
            case 59: // ';'
            {
                String animName = script.stringAt(0);
                String label = script.stringAt(1);
                int loops = script.valueAt(0);
                int x = script.valueAt(1);
                int y = script.valueAt(2);
                int sequence = script.valueAt(3);
                int wait = (script.valueAt(4) != 0) ? 1 : 0;

                app.sprite3.AnimatedSprite sprite = SceneHelper.addSprite(animName, label, loops, x, y, sequence);
                if(wait != 0)
                    waitAnimation = sprite.animation;
                break;
            }

            case 70: // 'F'
                SceneHelper.setMapFrozen(script.isSet(0));
                break;

            case 71: // 'G'
            	if(extension != null)
            		extension.handle(script);
                else
					if(GameSettings.debugEnabled)
                	System.out.println("无扩展接口！");
                break;
                
            case 72: // 'H'
                SceneHelper.setViewRect(game, script.valueAt(0), script.valueAt(1), script.valueAt(2), script.valueAt(3));
                break;

            case 75: // 'K'
            {
                int x = script.valueAt(0);
                int y = script.valueAt(1);
                SceneHelper.setCameraPosition(game, x, y);
                break;
            }

            case 30: // '\036'
            {
                String varName = script.stringAt(0);
                int rangeStart = script.valueAt(0);
                int rangeEnd = script.valueAt(1);
                Variable v = SceneHelper.findEntry(script, varName);
                // An unknown name is defined in Game.variables, as command 0 does.
                if(v == null)
                	Game.variables.put(varName, v = new Variable(varName, 0));
                    

                v.setValue(GameUtil.nextIntInRange(rangeStart, rangeEnd));
                if( GameSettings.debugEnabled )
                	System.out.println("random "+v.getValue());
                break;
            }

            case 31: // '\037'
            {
                script.valueAt(0);
                SceneHelper.warnUnimplemented();
                break;
            }

            case 32: // ' '
            {
                script.valueAt(0);
                SceneHelper.warnUnfinished();
                break;
            }

            case 34: // '"'
            {
                int index = script.valueAt(0);
                SceneHelper.loadGame(game, index);
                break;
            }

            case 61: // '='
            {
                String expr = script.stringAt(0);
                Integer val = null;
                // A literal is pushed as it is; anything that does not parse as an int is taken as
                // a name and resolved as evalInt does, to 0 when it names nothing.
                try {
                    val = Integer.parseInt(expr);
                }
                catch(Exception e) {
                    val = Integer.valueOf(evalInt(script, expr));
                }
                valueStack.push(val);
                break;
            }

            case 37: // '%'
                openShop(script);
                break;

            case 65: // 'A'
            {
                script.valueAt( 0);
                break;
            }

            case 60: // '<'
            {
                String varName = ((String)script.stringAt(0));
                int val = (script.valueAt(0));
                
                // Unlike command 0, which writes to Game.variables, this defines or updates the
                // variable in the script's own scope.
                Variable v = script.findVariable(varName);

                if(v == null) {
                    v = new Variable(varName, val);
                    script.frameVars.addElement(v);

                } else {

                    v.setValue(val);
                }
                if(GameSettings.debugEnabled)	
                	System.out.println("def " + "local " + varName + " " + val);
                break;        

            }
            case 78: // 'N'
            	SceneHelper.runScript(script.stringAt(0));
                break;

            case 27: // '\033'
            {
                String mapName = script.stringAt( 0 );
                int x = script.valueAt( 0);
                int y = script.valueAt( 1);                
                SceneHelper.loadMap(game, mapName, x, y);
                // The script ends here; clearing running stops the loop after this command.
                script.running = false;
                unregisterScript(script);
                break;
            }

            case 39: // '\''
            {
                int layer = script.valueAt( 0);
                int blockIndex = script.valueAt( 1);
                int visibleFlag = script.valueAt( 2);
                SceneHelper.setBlockVisible(game, layer, blockIndex, visibleFlag != 0);
                break;
            }
            case 28: // '\034'
            {
                int spriteId = script.valueAt( 0);
                target = game.mapState.mapManager.actors.findById(spriteId);
                if(target != null)
                    target.iconFrame = script.valueAt( 1);
                break;
            }

            case 42: // '*'
            {
                int spriteId = script.valueAt(0);
                boolean visible = script.valueAt(1) != 0;
                Entity entity = game.mapState.mapManager.actors.findById(spriteId);
                if(entity != null)
                    entity.visible = visible;
                break;
            }

            case 43: // '+'
                // Setting the followed id also marks the map for centering and recentering.
                Game.focusActorId = script.valueAt(0);
                game.mapState.mapManager.centerPending = true;
                game.mapState.mapManager.recenter = true;
                break;

            case 44: // ','
            {
                int actorIndex = script.valueAt(0);
                int bubbleIndex = script.valueAt(1);
                SceneHelper.setRoleEmotion(game, actorIndex, bubbleIndex);
                break;
            }

            case 53: // '5'
            {
            	int actorId = script.valueAt(0);
            	int behaviorParam = script.valueAt(1);
            	Actor actor = game.mapState.mapManager.actors.findById(actorId);
            	if(actor != null)
            		actor.setBehavior(behaviorParam);
            	break;
            }            

            case 57: // '9'
            {
                script.valueAt(0);
                script.valueAt(1);
                script.valueAt(2);
                script.valueAt(3);
                script.valueAt(4);
                script.valueAt(5);
                script.valueAt(6);
                script.valueAt(7);
                script.valueAt(8);
                script.valueAt(9);
                script.valueAt(10);
                String spriteName = script.stringAt(0);
                new Animation("/rpg/sprite/" + spriteName);
                break;
            }

            case 62: // '>'
            {
                String varName = script.stringAt(0);
                // This pops the value pushed by command 61 and binds it to a new variable, added
                // both to the current frame and to localVars. valueStack belongs to the single
                // EventQueue instance, so all scripts share it.
                int val = ((Integer)valueStack.pop()).intValue();
                Variable var = new Variable(varName, val);
                script.frameVars.addElement(var);
                script.localVars.addElement(var);
                break;
            }

            case 63: // '?'
            {
                // An empty value stack means there is no return line, so the script ends.
                // Otherwise the frame saved by command 66 is restored and execution jumps to the
                // popped line, stored one below like other jump targets.
                if(valueStack.isEmpty()) {
                    script.running = false;
					if(GameSettings.debugEnabled)
                		System.out.println("script end!");
                    break;
                }
                script.frameVars.removeAllElements();
                script.frameVars = (Vector)script.callStack.pop();
                int returnLine = ((Integer)valueStack.pop()).intValue();
                script.commandIndex = returnLine - 1;
                break;
            }

            case 66: // 'B'
            {
                // This opens a call frame: the current frameVars vector is pushed and a fresh one
                // becomes current until command 63 pops it back.
                script.callStack.addElement(script.frameVars);
                script.frameVars = new Vector();
                break;
            }

            case 67: // 'C'
            {
                String varName = script.stringAt(0);
                Game.variables.remove(varName);
                break;
            }

            case 79: // 'O'
            {
            	// player stats UI
            	boolean visible;
            	if(script.valueAt(0) == 0){
            		visible = false;
            	}else{
            		visible = true;
            	}
                Game.playerStats.statsVisible = visible;
                break;
            }

            case 80: // 'P'
            {
                int spriteId = script.valueAt(0);
                int sequence = script.valueAt(1);
                int loops = script.valueAt(2);
                Actor actor = game.mapState.mapManager.actors.findById(spriteId);
                if(actor != null)
                    SceneHelper.playRoleAction(actor, sequence, loops);
                break;
            }

            case 55: // '7'
            	SceneHelper.warnPending();
                break;

            case 56: // '8'
            	SceneHelper.gameOver(game);
                break;

            case 26: // '\032'
            {
                int x = script.valueAt(0);
                int y = script.valueAt(1);
                SceneHelper.setCameraCenter(game, x, y);
                if(GameSettings.debugEnabled)
                	System.out.println("Global.focusMoveX="+Game.focusMoveX);
                if(GameSettings.debugEnabled)
                	System.out.println("Global.focusMoveY="+Game.focusMoveY);
                break;
            }
            
            case 52: // '4'
            {
                // Stops without advancing commandIndex; with running cleared, the script is removed
                // on its next run.
                script.running = false;
                return;
            }
            
            case 49: // '1'
            {
            	boolean enabled;
            	if(script.valueAt(0) == 0)
            		enabled = false;
            	else
            		enabled = true;
                // One argument sets both flags: multiCommand lets consecutive commands run in one call,
                // and ignoreWaits skips the waits at the top of the loop.
                script.multiCommand = enabled;
                script.ignoreWaits = enabled;
                break;
            }
            case 73: // 'I'
            {
                String var = script.stringAt( 0);
                int expected = script.valueAt( 0);
                int jumpLine = script.valueAt( 1);
                if(GameSettings.debugEnabled)
                	System.out.println("jms " + var + " " + expected + " " + jumpLine);
                Variable variable = SceneHelper.findEntry(script, var);
                if(variable != null){
                	if(GameSettings.debugEnabled)
                		System.out.println(variable.name + "=" + variable.getValue() + "?" + expected);
                	// Jumps when the value equals the argument.
                	if(variable.getValue() == expected){
		                script.commandIndex = jumpLine - 1;
		                if(GameSettings.debugEnabled)
		                	System.out.println("jump to line " + script.commandIndex );
                	}
	                    break;
	                } else {
                	
	                	AniResource itemResource = SceneHelper.findItem( var);
	                    if( itemResource != null )
	                    {
	                        if( itemResource.getValue( ) == expected)
	                            script.commandIndex = jumpLine - 1;
	                        break;
	                    }
	                    else
	                    {
	                    	NamedEntry mission = SceneHelper.findMission( var );
	                        if( mission != null )
	                        {                    	
	                        	if( mission.state == expected)
	                                script.commandIndex = jumpLine - 1;
	                            break;
	                        }
	                    	
	                    }
	                    
	                }
                script.commandIndex = jumpLine - 1;
                break;
            }

            default:
                break;
            }
            // While the actor last addressed by a command is still moving, the call returns before
            // commandIndex advances, so the same command runs again on the next call.
            if(target != null && target.moved)
                return;
            lastOp = op;
            script.commandIndex++;
            // Only a script whose multiCommand flag is set goes on to the next command in the same call.
            // Every other script advances one command per call. A delay command (13) always ends
            // the call, so its countdown starts on the next call.
            if(!script.multiCommand || op == 13)
                return;
        }
        unregisterScript(script);
    }

    /**
     * Removes event sprites by label name.
     * Reads the label string from the first argument and disposes any active
     * events whose label matches, removing them from the active events list.
     *
     * @param script the script context containing the label argument
     */
    private static void stopEffects( ScriptContext script )
    {
    	String label = script.stringAt( 0);
       for( int i = 0; i < Game.activeSprites.size(); i++ )
       {
	        Sprite sprite = (Sprite) Game.activeSprites.elementAt( i );
	        if( label.equals( sprite.label ) )
	        {
	        	sprite.dispose( );
	        	Game.activeSprites.removeElementAt( i-- );
	        }
       }
	}

	private static void openShop(ScriptContext script)
    {
        int classRef = script.valueAt(0);
        int args[] = new int[script.values[script.commandIndex].length - 1];
        for(int i = 0; i < args.length; i++)
            args[i] = script.valueAt(i + 1);

        SceneHelper.openShop();
    }

    private void addEventTrigger(ScriptContext script)
    {
        int x;
        int y;
        int triggerType = script.valueAt(0);
        x = script.valueAt(1);
        y = script.valueAt(2);
        int width = script.valueAt(3);
        int height = script.valueAt(4);
        // pick a random free tile when no position is given
        if(x == -1 || y == -1)
        {
            // Retries random cells within the first half of the map width and height until one has
            // collision 0; with mapWidth 40, x falls in 0..19. The loop ends only if such a cell
            // exists.
            do {
                x = GameUtil.nextPositiveInt() % (game.mapState.mapManager.mapWidth >> 1);
                y = GameUtil.nextPositiveInt() % (game.mapState.mapManager.mapHeight >> 1);
            } while(game.mapState.mapManager.collision[y][x] != 0);
            if(GameSettings.debugEnabled)
            	System.out.println("x=" + x + " y=" + y);
        }
        // The script path is built under "/rpg/script/".
        String scriptPath = "/rpg/script/" + script.stringAt(0);
        boolean repeatable = script.valueAt(5) != 0;
        int actorId = script.valueAt(6);
        boolean multiCommand = script.valueAt(7) != 0;
        SceneHelper.addTrigger(game.mapState.mapManager, x, y, width, height, triggerType, repeatable, scriptPath, actorId, multiCommand);
        if(GameSettings.debugEnabled)
        	System.out.println(scriptPath);
    }

    private static void waitForKey(ScriptContext script)
    {
        int nArgs = script.values[script.commandIndex].length;
        // deferKey is set on every poll and cleared only once a key is accepted.
        Game.deferKey = true;

        // With no arguments, any non-zero deferred key is accepted; with arguments, only one of
        // the listed key codes is. The accepted key is stored in the variable DialogKeys.keys[0],
        // and the deferred key is cleared.
        if(nArgs == 0)
        {
            if(Game.deferredKey != 0)
            {
                int key = Game.deferredKey;
                Variable v = SceneHelper.findEntry(script, DialogKeys.keys[0] );
                if(v == null)
                	v = new Variable( DialogKeys.keys[0], key ); 
                else
                	v.setValue(key);
                Game.variables.put( DialogKeys.keys[0], v );
                Game.deferKey = false;
                Game.deferredKey = 0;
            } else
            {
                // Stepping back one cancels the increment after the switch, so this command is
                // polled again on every call until a key arrives.
                script.commandIndex--;
            }
        } else
        {
            int keys[] = new int[nArgs];
            for(int i = 0; i < nArgs; i++)
                keys[i] = script.valueAt(i);

            boolean found = false;
            for(int i = 0; i < nArgs; i++)
                if(Game.deferredKey == keys[i])
                    found = true;

            if(found)
            {
                int key = Game.deferredKey;
                Variable v = SceneHelper.findEntry(script, DialogKeys.keys[0] );
                if(v == null)
                	v = new Variable( DialogKeys.keys[0], key ); 
                else
                	v.setValue(key);
                Game.variables.put( DialogKeys.keys[0], v );
                Game.deferKey = false;
                Game.deferredKey = 0;
            } else
            {
                script.commandIndex--;
            }
        }
        if(GameSettings.debugEnabled)
        	System.out.println("scan key="+Game.deferredKey);
    }

    private static void showList(ScriptContext script)
    {
        String title = script.stringAt(0);
        // The first string is the title and each further string an option, so n strings give n-1
        // options.
        String options[] = new String[script.strings[script.commandIndex].length - 1];
        for(int i = 0; i < options.length; i++)
            options[i] = script.stringAt(i + 1);

        SceneHelper.showOptions(script, title, options);
    }

    public final void setExtension( ScriptListener listener)
    {
        extension = listener;
    }

    @Override
    public final void writeTo(RecordWriter rs)
    {
        // Only scripts with isMonitor set are saved, and their count is written as one byte before the
        // entries.
        int monitorCount = 0;
        for(int i = 0; i < scripts.size(); i++)
            if(((ScriptContext)scripts.elementAt(i)).isMonitor)
                monitorCount++;

        rs.writeByte((byte)monitorCount);
        for(int i = 0; i < scripts.size(); i++)
        {
            ScriptContext sc = (ScriptContext)scripts.elementAt(i);
            if(sc.isMonitor)
            {
                // Each entry holds the name, the owning actor's spriteId and commandIndex.
                rs.writeUTF(sc.name);
                rs.writeShort(sc.owner.spriteId);
                rs.writeShort(sc.commandIndex);
            }
        }
    }

    @Override
    public final void readFrom(DataInputStream dis)
        throws IOException
    {
        byte num = dis.readByte();
        for(int i = 0; i < num; i++)
        {
            // Read in the order writeTo wrote: name, owner spriteId, commandIndex.
            String name = dis.readUTF();
            Actor owner = game.mapState.mapManager.actors.findById(dis.readShort());
            System.out.println("5555555 + Sys.scriptRoot+scriptName = ");
            // Restored scripts are loaded without multiCommand and resume at the saved command.
            ScriptContext script = loadScript(name, owner, false);
            script.commandIndex = dis.readShort();
            // Back into the queue as a monitor script, as SceneHelper.runScript registers it.
            script.isMonitor = true;
            script.running = true;
            if(!scripts.contains(script))
                scripts.addElement(script);
        }

    }

    public final void runScripts()
    {
        // scriptsIdle is set first, and runScript clears it for any script that is not a monitor.
        Game.scriptsIdle = true;
        for(int i = 0; i < scripts.size(); i++)
        {
            ScriptContext sc = (ScriptContext)scripts.elementAt(i);
            runScript(sc);
            // A script that finished has left the queue, so the next one now sits at index i.
            if(!scripts.contains(sc))
                i--;
        }

    }

    public EventQueue( MainGame game )
    {
        valueStack = new Stack();
        this.game = game;
        registerDefaults();
        // registerScript runs scripts through this static instance, so an EventQueue must exist
        // before any script is registered.
        instance = this;
    }

    /**
     * Active scripts in run order, shared by all callers.
     */
    public static Vector scripts = new Vector();
    private static EventQueue instance;
    /**
     * The actor last looked up by a command. runScript waits on its route and its movement.
     */
    public Actor target;
    /**
     * Parsed scripts keyed by file name including ".sc"; emptied only by clearCache.
     */
    private static Hashtable cache = new Hashtable();
    public Animation waitAnimation;
    public Scene waitDialog;
    public int lastOp;
    private Stack valueStack;
    private MainGame game;
    private ScriptListener extension;

}
