/*
 * Interprets a compiled event script: the constructor loads the bytes (ts1.dat as a resource,
 * every other name from the shared ImageArchive), reads a label table and then the command count,
 * and leaves the reader on the first command. execute() runs commands in order until one sets
 * paused. A pausing command registers this runner with the scene, a dialog, an actor or the shop,
 * and that party later calls onCallback or onEvent, which dispatch on the opcode of the last
 * command to resume or advance the wait. A nested script started by opcode 27 takes over execute
 * until it finishes. All runners share one static replacement table for dialog text, and
 * initArchive must run before any script other than ts1.dat is constructed.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Interprets a compiled event script: a table of labels followed by a list of
 * length-prefixed commands that drive actors, dialogs and scene changes.
 */
public final class ScriptRunner {
	/**
	 * Opcode of the command read last. onCallback and onEvent dispatch on it, so while the runner
	 * is paused it still names the command that is waiting for its callback.
	 */
	int opcode = 0;
    /**
     * Index of the next command to run, counted in commands and not in bytes; compared with length
     * to decide whether the script has ended.
     */
    public int pc;
	/**
	 * Set by a command that must wait; execute returns after that command, and resume clears it.
	 */
	boolean paused;
	private byte[] scriptData;
	/**
	 * Number of commands in the script, read from the short that follows the label table.
	 */
	private int length;
    public String scriptName;
    /**
     * Cursor over scriptData; its position is a byte offset, separate from pc, which counts
     * commands.
     */
    private DataReader reader;
    /**
     * Maps each label name to a command index; opcode 62 looks names up here after passing them
     * through translate.
     */
    private Hashtable labels = new Hashtable();
    /**
     * Multi-purpose wait state: the image id for opcode 24, the number of paths or frame lists to
     * wait for (7, 107), the finished-actor count (20), item id and amount packed together (30),
     * the attribute type (43), the mini-game kind (86) and the special kind (105).
     */
    private int kind;
    /**
     * Progress counter paired with kind: compared with kind by tick and by the opcode 107
     * callback, holds the actor count for opcode 20 and the save flag for opcode 30.
     */
    private int counter;
    /**
     * Step of the opcode 30 item dialog sequence, advanced on each callback; spawnEffects also
     * stores its effect count here.
     */
    private int stage;
    /**
     * Whether opcode 20 pauses until every started animation has finished; onActorFinished resumes
     * only when it is set.
     */
    private boolean waitForAll;
    /**
     * Name of the variable that receives the menu choice of opcode 28; runSpecial also keeps its
     * string operand here.
     */
    private String targetName;
    private boolean repeatable;
    /**
     * Nested runner started by opcode 27. While it is set, isReady, resume and execute act on the
     * deepest sub-script first; callback 27 clears it.
     */
    private ScriptRunner subScript;
    /**
     * One archive shared by every runner, created lazily by initArchive.
     */
    private static ImageArchive archive = null;
    
    /**
     * Switched by special kind 9 in runSpecial.
     */
    public static boolean soundEnabled = true;
    /**
     * Static key-to-text table shared by every runner: filled by opcodes 110 and 111, read by
     * translate and applyReplacements, and emptied when any runner calls reset.
     */
    private static Hashtable replacements = new Hashtable();

    /**
     * Static count of box commands run, so an unnamed box gets a distinct suffix; it is never
     * reset.
     */
    private static int boxCounter;

    /**
     * Creates the archive on the first call only, so repeated calls keep the same instance.
     */
    public static void initArchive() {
        if (archive == null) {
            archive = new ImageArchive("/out.idx", "/out.pkg");
        }
    }
    /**
     * Bare runner with no data; attachScripts fills in scriptName, reader, labels and length
     * itself so the copy shares another runner's bytes.
     */
    public ScriptRunner() {
    }
    /**
     * Reads a short count followed by that many name and short-offset pairs; the reader must sit
     * at the start of the label table. Clearing first keeps labels from a previous pass from
     * surviving a rewind.
     */
    private void loadLabels() {
    	labels.clear();
		int labelCount = reader.readShort();
		for (int i = 0; i < labelCount; i++) {
            String labelName = reader.readString();
            int labelOffset = reader.readShort();
            labels.put(labelName, new Integer(labelOffset));
        }
	}
    /**
     * The script layout is a label table, then a short command count, then the commands; after
     * this constructor the reader points at the first command.
     */
    public ScriptRunner(String scriptPath) {
        scriptName = scriptPath;
        try {
        	// ts1.dat is read directly from the application resources; any other name requires
        	// initArchive to have created the archive.
        	if (scriptName.equals("ts1.dat")) {
        		scriptData = GraphicsUtil.readBytes("/" + scriptName);
        	} else {
        		scriptData = archive.readBytes(scriptName);
        	}
        } catch (Exception ex) {
        }
        
        reader = new DataReader();
        reader.reset(scriptData);
        loadLabels();
        // Reading the count last is what leaves the reader on the first command, where execute
        // expects it.
        length = reader.readShort();
    }
    /**
     * Replaces a whole string only: with an entry "A" to "B", translate("A") returns "B" while
     * translate("AB") returns "AB" unchanged. A string with no entry is returned as given.
     */
    public static String translate(String text) {
        if (replacements.isEmpty()) {
            return text;
        }
        String replacement = (String)replacements.get(text);
        if (replacement == null) {
            return text;
        } else {
            return replacement;
        }
    }
    /**
     * Substitutes inside a text, calling GraphicsUtil.replace once per key in Hashtable
     * enumeration order; when one value contains another key, the outcome depends on that order.
     */
    private String applyReplacements(String text) {
        if (replacements.isEmpty()) {
            return text;
        }
        
        Enumeration keys = replacements.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = (String)replacements.get(key);
            if (text.indexOf(text) != -1) {
                text = GraphicsUtil.replace(text, key, value);
            }
        }
        return text;
    }

    /**
     * Follows the subScript chain to the innermost runner and reports whether it has commands left
     * and is not paused. A parent paused by opcode 27 therefore counts as ready while its
     * sub-script can still run.
     */
    public final boolean isReady() {
        ScriptRunner target = this;
        while (target.subScript != null) {
            target = target.subScript;
        }
        if (!target.isFinished() && !target.paused) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rewinds to the start, reloads the labels and skips the 2-byte command count, which is
     * already held in length. Clearing replacements here affects every runner, because the table
     * is static.
     */
    public final void reset() {
        reader.position = 0;
        paused = false;
        pc = 0;
        loadLabels();
        reader.skip(2);
        replacements.clear();
    }

    /**
     * Setting pc to length ends the loop in execute and makes isFinished true; the reader position
     * is left as it is, so the script must be reset before it runs again.
     */
    public final void skipToEnd() {
        paused = false;
        pc = length;
    }

    /**
     * A paused runner never counts as finished, even when its last command paused it and pc has
     * already reached length; it finishes only after resume.
     */
    public final boolean isFinished() {
        if (pc < length || paused) {
            return false;
        } else {
            return true;
        }
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Unpauses the deepest sub-script that is still ready; when the direct sub-script has finished
     * or is paused, this runner itself is unpaused. No commands run here; the next execute call
     * carries on.
     */
    public final void resume() {
        ScriptRunner target = this;
        while (target.subScript != null && target.subScript.isReady()) {
            target = target.subScript;
        }
        target.paused = false;
    }

    /**
     * Runs commands until one pauses the runner or the script ends, and is meant to be called
     * repeatedly by the game loop.
     */
    public final void execute() {
        if (!isReady())return;
        
        // While a sub-script runs, only it advances; when it finishes, onCallback with the current
        // opcode 27 clears it and resumes this runner, and the return keeps this runner's own
        // commands for the next call.
        if (subScript != null) {
            if (subScript.isReady()) {
                subScript.execute();
                
                if (subScript.isFinished()) {
                    onCallback(0, 0, null);
                }
                
                return;
            }
        }
        
        // Every command is a short length, a byte opcode and then its operands. Sequential
        // execution ignores the length, so each case must read exactly its own operands or the
        // following commands will be misread; only a command that throws is skipped by it.
        while (this.pc < length) {
            // If reading the length itself throws, end stays at the start of the command.
            int end = reader.position;
            try {
                // The length counts the bytes after the length field. For example, a length of 5
                // read at position 100 leaves position at 102, so end is 107.
                end = reader.readShort() + reader.position;
                this.opcode = reader.readByte();
                
                switch (this.opcode) {
                	case 2:
                        // Creates the player only when none exists yet.
                        this.createPlayer(this.reader.readString());
                        break;
                    case 3:
                        // Operands are the role type name, the object name and the level byte,
                        // read in that order as Java evaluates arguments from left to right.
                        createUnit(this.reader.readString(), this.reader.readString(), this.reader.readByte());
                        break;
                    case 4: {
                    	String name = this.reader.readString();
                        // The direction byte is masked to the range 0 to 255. A unit is looked up
                        // first, then the player by name, then a box.
                        int direction = this.reader.readByte()&255;
                        Unit unit;
                        if ((unit = SceneObjectManager.getInstance().findObject(name)) != null) {
                            unit.direction = direction;
                            unit.refresh();
                        } else if (name.equals(Game.player.name)) {
                            Game.player.direction = direction;
                            Game.player.refresh();
                        } else {
                            Box box;
                            if ((box = SceneObjectManager.getInstance().findBox(name)) != null) {
                                box.direction = direction;
                                box.refreshTemplate();
                            }
                        }
                        break;
                    }
                    // Moves an actor. A unit also gets its home position set to the new spot; the
                    // player move re-syncs the camera, and a box is moved inside the unit layer.
                    case 5: {
                    	String name = this.reader.readString();
                        short x = this.reader.readShort();
                        short y = this.reader.readShort();
                        boolean newState = this.reader.readBoolean();
                        Unit unit;
                        if (((unit = SceneObjectManager.getInstance().findObject(name)) != null)) {
                            unit.moveTo(x, y);
                            unit.setHomePos(x, y);
                            
                            // Only a unit that is already respawnable has its flag changed, so
                            // this command can turn respawning off but never on.
                            if (unit.isRespawnable()) {
                                unit.setRespawnable(newState);
                                System.out.println("npc;" + unit.name + ";是否刷新=" + unit.isRespawnable());
                            }
                            
                        } else if (name.equals(Game.player.name)) {
                            Game.player.moveTo(x, y);
                            Game.scene.syncCamera();
                            Game.scene.followPlayerCamera();
                            
                        } else {
                            Box box;
                            if ((box = SceneObjectManager.getInstance().findBox(name)) != null) {
                                Game.unitLayer.moveTo(box, x, y);
                            }
                        }
                        break;
                    }
                    // Enables or disables an actor. A unit that is re-enabled is added to exactly
                    // one layer: the effect layer when its template has effectLayer, the box layer
                    // when it has boxLayer, otherwise the unit layer. The active check keeps an
                    // already enabled unit from being added twice.
                    case 6: {
                    	String name = this.reader.readString();
                        boolean flag = this.reader.readBoolean();
                        Unit unit;
                        if (((unit = SceneObjectManager.getInstance().findObject(name)) != null)) {
                            if (!flag) {
                                unit.releaseTarget();
                                unit.active = false;
                            } else if (!unit.active) {
                                unit.active = true;
                                SceneObjectManager.getInstance().selectObject(unit);
                                unit.refresh();
                                if (unit.template.effectLayer) {
                                    Game.effectLayer.insert(unit);
                                } else if (unit.template.boxLayer) {
                                    Game.boxLayer.insert(unit);
                                } else {
                                    Game.unitLayer.insert(unit);
                                }
                            }
                            
                        } else {
                            Box box;
                            if (((box = SceneObjectManager.getInstance().findBox(name)) != null)) {
                                if (!flag) {
                                    box.active = false;
                                    Game.unitLayer.remove(box);
                                } else {
                                	box.active = true;
                                    Game.unitLayer.insert(box);
                                }
                                
                            } else if (name.equals(Game.player.name)) {
                                if (!flag) {
                                    Game.unitLayer.remove(Game.player);
                                    Game.player.active = false;
                                } else if (!Game.player.active) {
                                	Game.player.active = true;
                                	Game.unitLayer.insert(Game.player);
                                }
                            }
                        }
                        break;
                    }
                    case 7:
                        // Starts walk paths for several actors and pauses until each path reports
                        // back through tick.
                        this.startWalkPaths();
                        break;

                    // Shows a dialog and pauses. The text goes through applyReplacements so that
                    // values substituted by opcodes 110 and 111 appear in it. waitingScript points
                    // back here so that closing the dialog calls onCallback with opcode 8.
                    case 8:
                        this.paused = true;
                        Game.scene.titleChars = this.reader.readString().toCharArray();
                        Game.scene.dialogChars = this.applyReplacements(this.reader.readString()).toCharArray();
                        Game.scene.dialogSpeed = this.reader.readShort();
                        Game.scene.dialogFace = this.reader.readByte();
                        Game.scene.dialogWait = this.reader.readBoolean();
                        Game.scene.openTalk();
                        Game.scene.waitingScript = this;
                        Game.scene.keys.pending = 0;
                        break;
                    case 9: {
                        // A true flag pauses the scene; false also releases fadeHold and makes the
                        // player active again.
                        boolean flag = this.reader.readBoolean();
                        if (!flag) {
                            Game.scene.fadeHold = false;
                        }
                        Game.scene.paused = flag;
                        if (!flag) {
                        	Game.player.active = true;
                        }
                        break;
                    }
                    case 10: {
                        boolean flag = this.reader.readBoolean();
                        Game.scene.messageVisible =  flag;
                        BuffPanel.refresh();
                        break;
                    }
                    case 11: {
                        // Loads the map by name before enterMap, which works on the new Game.map.
                        String mapName = this.reader.readString();
                        Game.map = new TileMap(mapName);
                        Game.scene.enterMap();
                        break;
                    }
                    // Opcodes 12 and 13 behave the same: both evaluate a condition and jump when
                    // it is false.
                    case 12:
                        this.conditionalJump();
                        break;
                    case 13:
                        this.conditionalJump();
                        break;

                    case 16:
                        // Operands are a variable name and a 32-bit value; 17 adds the value
                        // instead of setting it.
                        Game.setVar(this.reader.readString(), this.reader.readInt());
                        break;
                    case 17:
                        Game.addVar(this.reader.readString(), this.reader.readInt());
                        break;
                    case 18: {
                        // paused is set before moveCamera, so a teleport move, which resumes at
                        // once, leaves the runner running; a smooth move stays paused until
                        // callback 18.
                        this.paused = true;
                        short rx = this.reader.readShort();
                        short ry = this.reader.readShort();
                        // Speed is read into a local first because the stream order is x, y,
                        // speed, teleport, while moveCamera takes teleport before speed.
                        byte speed = this.reader.readByte();
                        this.moveCamera(rx, ry, this.reader.readBoolean(), speed);
                        break;
                    }
                    case 19: {
                        String name = this.reader.readString();
                        boolean flag = this.reader.readBoolean();
                        Unit unit = SceneObjectManager.getInstance().findObject(name);
                        unit.ally = flag;
                        // Turning a unit into an ally drops its scripted and frame-list state and
                        // sets actionState 2 before refreshing.
                        if (unit.ally) {
                            unit.scripted = false;
                            unit.hasFrames = false;
                            unit.actionState = 2;
                            unit.refresh();
                        }
                        break;
                    }

                    case 20:
                        this.playAnimations();
                        break;
                    case 21:
                        this.placeMapScripts();
                        break;
                    case 22:
                    	this.attachScripts();
                        break;
                    case 23:
                        // Registers as the waiting script without pausing; callback 23 resumes
                        // once the pending quest advances.
                        Game.scene.waitingScript = this;
                        Game.scene.refreshQuestView();
                        QuestRegistry.getInstance().refresh();
                        break;
                    case 24: {
                        this.paused = true;
                        Game.scene.waitingScript = this;
                        // kind keeps the image id so onImageClosed can drop the same image from
                        // the cache when the viewer closes.
                        this.kind = this.reader.readShort();
                        Image image = ImageCache.getInstance().getImage((short) this.kind);
                        Game.scene.showImage(image);
                        break;
                    }
                    // Starts a quest only once; when the quest is already pending the command
                    // opens no dialog and the script goes on.
                    case 25: {
                        short questIndex = this.reader.readShort();
                        QuestRegistry qRegistry = QuestRegistry.getInstance();
                        Quest q = qRegistry.getQuest(questIndex);
                        if (!q.pending) {
                            this.paused = true;
                            q.pending = true;
                            q.reset();
                            StringBuffer msg = new StringBuffer();
                            StringTable.getInstance().appendText((short)23, msg);
                            msg.append(":").append(q.name);
                            Game.scene.markHeroMap();
                            Game.scene.waitingScript = this;
                            Game.scene.dialogController.showText(msg.toString().toCharArray());
                        }
                        break;
                    }
                    case 27: {
                        // Runs another script to completion before this one continues; callback 27
                        // clears the sub-script and resumes.
                        this.paused = true;
                        SplashScreen.repainting = true;
                        Game.scene.backgroundVisible = false;
                        String subScriptName = this.reader.readString();
                        String name = this.reader.readString();
                        // The optional text is kept in pendingText and shown when opcode 33 later
                        // fades the scene in.
                        if (name != null && name.length() > 0) {
                            Game.scene.pendingText = name.toCharArray();
                        } else {
                            Game.scene.pendingText = null;
                        }
                        
                        this.subScript = new ScriptRunner(subScriptName);
                        break;
                    }
                    case 28:
                        this.showChoice();
                        break;
                    case 29:
                        // Ends the script: after the pc++ below, pc is length plus one, so the
                        // loop stops and isFinished is true.
                        this.pc = this.length;
                        break;
                    case 30:
                        // Item grants may pause for several dialogs; onCallback case 30 walks
                        // through them with stage.
                        this.receiveItem();
                        break;

                    case 32: {
                    	// Operands: role name, x text, y text, open script, close script and box
                    	// name.
                    	boxCounter++;
                        String name = this.reader.readString();
                        
                        String xText = this.reader.readString();
                        String yText = this.reader.readString();
                        String openScriptName = this.reader.readString();
                        String closeScriptName = this.reader.readString();
                        String boxName = this.reader.readString();
                        // An empty box name gets a fixed prefix plus boxCounter, so the third
                        // unnamed box is numbered 3.
                        if (boxName.length() == 0) {
                            boxName = "宝箱名称" + boxCounter;
                        }
                    
                        StringBuffer temp = new StringBuffer();
                        temp.append(boxName).append(Game.scene.nameSuffix);
                        
                        Sprite role = SceneObjectManager.getInstance().loadRole(name);
                        int cx;
                        // A coordinate text that starts with a digit is a literal, such as "120"
                        // giving 120; otherwise it names a variable, so "BOXX" gives
                        // Game.getVar("BOXX"). A leading minus sign is not a digit, so "-5" is
                        // looked up as a variable name.
                        if (Character.isDigit(xText.charAt(0))) {
                        	cx = Integer.parseInt(xText);
                        } else {
                        	cx = Game.getVar(xText);
                        }
                        
                        int cy;
                        if (Character.isDigit(yText.charAt(0))) {
                        	cy = Integer.parseInt(yText);
                        } else {
                        	cy = Game.getVar(yText);
                        }
                        
                        Box box = new Box(boxName, cx, cy);
                        box.template = role;
                        
                        AnimationCache.getInstance().register(role.id, box);
                        
                        ScriptRunner openScript = null;
                        ScriptRunner closeScript = null;
                        // An empty name or the literal "null" means no script for that event.
                        if (openScriptName.length() > 0  && !openScriptName.equals("null")) {
                            openScript = new ScriptRunner(openScriptName);
                        }
                        if (closeScriptName.length() > 0  && !closeScriptName.equals("null")) {
                        	closeScript = new ScriptRunner(closeScriptName);
                        }
                        box.onOpen = openScript;
                        box.onClose = closeScript;
                        
                        box.refreshTemplate();
                        box.activate();
                        Game.unitLayer.insert(box);
                        SceneObjectManager.getInstance().addBox(box);
                        break;
                    }
                    case 33: {
                        boolean flag = this.reader.readBoolean();
                        GameScene gameScene = Game.scene;
                        // True fades the scene in, refreshes quests, reapplies saved unit levels
                        // for the map and shows any pendingText from opcode 27, pausing until that
                        // dialog closes; false stops the music and restarts the scene unless
                        // keepScene is set.
                        if (flag) {
                            SplashScreen.running = false;
                            if (gameScene.keepScene) {
                                gameScene.resumeGame();
                            }
                            gameScene.fadeInScene();
                            Game.scene.refreshQuestView();
                            QuestRegistry.getInstance().refresh();
                            applySavedLevels();
                            Game.scene.markHeroMap();
                            if (gameScene.pendingText != null && gameScene.pendingText.length != 0) {
                                gameScene.waitingScript = this;
                                gameScene.dialogController.showText(gameScene.pendingText);
                                this.paused = true;
                            }
                            
                        } else {
                        	MusicPlayer.getInstance().stop();
                            if (!gameScene.keepScene) {
                                gameScene.restartScene();
                                gameScene.clearInput();
                            }
                        }
                        break;
                    }
                    case 34: {
                        // Kind 0 picks from skills and kind 2 from slotSkills, also recording the
                        // slot index. Disabling resumes at once; enabling shows a message and
                        // waits for callback 34.
                        this.paused = true;
                        boolean flag = this.reader.readBoolean();
                        short kind = this.reader.readShort();
                        short index = this.reader.readShort();
                        ScriptEffect skill = null;
                        switch (kind) {
                            case 0:
                                skill = Game.player.skills[index];
                                break;
                            case 2:
                                skill = Game.player.slotSkills[index];
                                Game.player.slotSkillIndex = index;
                                break;
                        }
                        
                        if (!flag) {
                            skill.learned = false;
                            this.resume();
                        } else {
                        	if (!skill.learned) {
                                // The first basic skill gets level 0 instead of the learned flag.
                                if (kind == 0 && index == 0) {
                                    skill.level = 0;
                                } else {
                                    skill.learned = true;
                                }
                            }
                        	
                            StringBuffer sb = new StringBuffer();
                            sb.append("获得技能：");
                            sb.append(skill.name);
                            
                            Game.scene.waitingScript = this;
                            Game.player.loadRoleData();
                            Game.scene.dialogController.showText(sb.toString().toCharArray());
                        }
                        break;
                    }
                    case 36: {
                        boolean flag = this.reader.readBoolean();
                        Game.scene.setShakeEnabled(flag);
                        break;
                    }
                    case 37: {
                        // The leading boolean is read only to keep the stream aligned; the music
                        // name gets ".mid" appended.
                        this.reader.readBoolean();
                        String musicName = this.reader.readString();
                        String midName = musicName+ ".mid";
                        MusicPlayer.getInstance().play(midName);
                        System.out.println("LoadMusic " + midName);
                        break;
                    }
                    case 38: {
                        boolean flag = this.reader.readBoolean();
                        int color = this.reader.readInt();
                        Game.scene.setDarken(flag, color);
                        // The darkening flag also switches sound: on when darkening starts, off
                        // when it ends.
                        if (flag) {
                            GameCanvas.enableSound();
                        } else {
                            GameCanvas.disableSound();
                        }
                        break;
                    }
                    case 39:
                    	this.restoreAnimations();
                        break;
                   case 42: {
                	   this.paused = true;
                	   // The scene calls back after the delay, and callback 42 resumes.
                	   short delay = this.reader.readShort();
                	   Game.scene.scheduleEvent(this, delay);
                	   break;
                   }
                    case 43: {
                        this.paused = true;
                        boolean attr = this.reader.readBoolean();
                        short attrType = this.reader.readShort();
                        // The amount is read as an unsigned 16-bit value, so bytes FF FF give
                        // 65535. A true flag adds it and false subtracts it, and the message
                        // starts with string 24 or 25 respectively.
                        int value = this.reader.readShort()&65535;
                        StringBuffer sb = new StringBuffer();
                        if (attr) {
                            sb.append(StringTable.getInstance().getText((short)24));
                        } else {
                            sb.append(StringTable.getInstance().getText((short)25));
                        }
                        Game.player.addAttribute(attrType, attr ? value : -value);
                        
                        Game.scene.waitingScript = this;
                        sb.append(Player.getAttributeName(attrType)).append(value);
                        Game.scene.dialogController.showText(sb.toString().toCharArray());
                        this.kind = attrType;
                        break;
                    }
                    case 45: {
                        this.paused = true;
                        String text = this.applyReplacements(this.reader.readString());
                        boolean timed = this.reader.readBoolean();
                        Game.scene.waitingScript = this;
                        if (timed) {
                            // Eight operand bytes are combined big-endian into a display time,
                            // which is not used: a timed dialog closes after two seconds.
                            long displayTime = toLong(new byte[]{this.reader.readByte(), this.reader.readByte(), this.reader.readByte(), this.reader.readByte(), this.reader.readByte(), this.reader.readByte(), this.reader.readByte(), this.reader.readByte()});
                            Game.scene.dialogController.showTimedText(text.toCharArray());
                        } else {
                            Game.scene.dialogController.showText(text.toCharArray());
                        }
                        break;
                    }
                    case 46: {
                        byte type = this.reader.readByte();
                        // Type 2 also switches the control mode to 0; every type reactivates the
                        // player, cancels any active skill and drops pending key input.
                        if (type == 2) {
                        	Game.scene.setControlMode(0);
                        }
                        
                        Game.player.active = true;
                        Game.player.skillActive = false;
                        Game.player.actionState = type;
                        Game.player.refresh();
                        Game.scene.keys.pending = 0;
                        break;
                    }
                    case 48: {
                        this.paused = true;
                        boolean teleport = this.reader.readBoolean();
                        byte delay = this.reader.readByte();
                        int x = Game.player.x;
                        int y = Game.player.y;
                        // With an object selected and the player at y 170 or lower on screen, the
                        // target moves up by 170 minus half the view height; with viewHeight 320 a
                        // y of 200 becomes 190.
                        if (SceneObjectManager.getInstance().selectedObject != null && y >= 170) {
                            y -= (170 - (Game.scene.viewHeight >> 1));
                        }
                        this.moveCamera(x, y, teleport, delay);
                        break;
                    }
                    case 49: {
                        String name = this.reader.readString();
                        boolean enabled = this.reader.readBoolean();
                        Unit actor = SceneObjectManager.getInstance().findObject(name);
                        if (actor != null) {
                            actor.setMarkIcon2(enabled);
                        }
                        break;
                    }
                    case 50:
                    	this.showPath();
                        break;
                    case 51: {
                        String name = this.reader.readString();
                        short animId = this.reader.readShort();
                        short actionId = this.reader.readShort();
                        short x = this.reader.readShort();
                        short y = this.reader.readShort();
                        boolean loop = this.reader.readBoolean();
                        // Only a repeatable placement pauses; callback 51 resumes it. The actor
                        // sprite is registered under animId and plays actionId at the given point.
                        this.repeatable = this.reader.readBoolean();
                        if (this.repeatable) {
                            this.paused = true;
                        }
                        boolean arg = this.reader.readBoolean();
                        AnimSprite sprite = new AnimSprite();
                        AnimationCache.getInstance().register(animId, sprite);
                        sprite.animId = actionId;
                        sprite.x = x;
                        sprite.y = y;
                        sprite.restart();
                        
                        Game.scene.waitingScript = this;
                        Game.scene.placeActor(sprite, name, loop, this.repeatable, arg);
                        break;
                    }
                    case 52: {
                        String name = this.reader.readString();
                        // Clears the placed actor for that name, passing no sprite.
                        Game.scene.placeActor(null, name, true, false, false);
                        break;
                    }
                    case 53:
                        this.showEmotes();
                        break;
                    case 55: {
                        // Sets up the ending credits: the player idles, control mode 0, rolling
                        // off, text starting at y -280; the runner waits for callback 55.
                        this.paused = true;
                        Game.player.actionState = 2;
                        Game.player.refresh();
                        Game.scene.setControlMode(0);
                        GameScene scene = Game.scene;
                        scene.endingMode = true;
                        scene.creditsRolling = false;
                        scene.creditsY = -280;
                        
                        String name = this.reader.readString();
                        scene.creditsText = name.toCharArray();
                        scene.waitingScript = this;
                        this.paused = true;
                        break;
                    }
                    case 57: {
                    	boolean enabled = this.reader.readBoolean();
                        SceneObjectManager manager = SceneObjectManager.getInstance();
                        // True flushes pending objects and false clears them all.
                        if (enabled) {
                            manager.flushPending();
                        } else {
                            manager.clearAll();
                        }
                        break;
                    }
                    case 58: {
                    	// The stage byte is masked to 0 to 255; 0 means the player's current slot
                    	// skill index.
                    	int index = this.reader.readByte()&255;
                    	if (index==0) {
                            index=Game.player.slotSkillIndex;
                        }
                        Game.player.setStage(index);
                        BuffPanel.refresh();
                        break;
                    }
                    case 60: {
                    	short id = this.reader.readShort();
                    	Game.player.useSkill(id);
                        break;
                    }
                    // Kind 0 when the full story is already bought sets the flag variable to 1 and
                    // continues at once. Any other case clears the flag and asks through a confirm
                    // dialog in mode 20. Game.shop.purchaseScript ties the answer back to this runner.
                    case 61: {
                        this.paused = true;
                        byte kind = this.reader.readByte();
                        String name = new String(StringTable.getInstance().getText((short)113));
                        Game.shop.purchaseScript = this;
                        if (kind == 0 && SmsShopScreen.fullDramaBought) {
                            Game.setVar(name, 1);
                            this.resume();
                            
                        } else {
                        	Game.setVar(name, 0);
                            
                            StringBuffer sb = new StringBuffer();
                            if (kind == 0) {
                            	sb.append("开启全部后续剧情，享受游戏乐趣！并赠送{10000金，500千魂}。");
                                sb.append("&是否立即开启全部后续剧情？");
                            } else if (kind == 1) {
                            	sb.append("是否购买金钱？");
                            }
                            Game.scene.dialogController.reserved = 20;
                            Game.scene.dialogController.showConfirm(sb.toString().toCharArray());
                            Game.shop.screenType = kind;
                        }
                        break;
                    }
                    // Jumps to a label by rewinding and skipping the commands before it. After the
                    // loop pc is the labelled command; pc-- here and the pc++ after the switch leave
                    // pc on that command, so it runs next. An unknown label makes the unboxing
                    // throw, and the catch skips the jump.
                    case 62: {
                        String name = this.reader.readString();
                        name = translate(name);
                        int labelOffset = ((Integer)this.labels.get(name)).intValue();
                        
                        this.reader.position = 0;
                        this.paused = false;
                        this.pc = 0;
                        this.loadLabels();
                        // The 2-byte command count is skipped because length is already known.
                        this.reader.skip(2);
                        while (this.pc < labelOffset) {
                        	int skipLen = this.reader.readShort();
                        	System.out.println("跳过的类型=" + this.reader.readByte());
                        	// The opcode byte was already read, so skipLen minus 1 reaches the
                        	// next command; a command of length 7 leaves 6 bytes to skip.
                        	this.reader.skip(skipLen - 1);
                        	this.pc++;
                        }
                        this.pc--;
                        break;
                    }
                    case 64:
                    	// Spawns effects and records their count in stage.
                    	this.spawnEffects();
                        break;
                    case 67: {
                        boolean flag = this.reader.readBoolean();
                        // Companions are always cleared first; when enabled, the player rebuilds
                        // its companion.
                        SceneObjectManager.getInstance().clearCompanions();
                        SceneObjectManager.companionsEnabled = flag;
                        if (flag) {
                            Game.player.updateCompanion();
                        }
                        break;
                    }
                    case 75: {
                        short targetPC = this.reader.readShort();
                        // Jumps unconditionally to a command index.
                        this.jumpTo(targetPC);
                        System.out.println("Jump " + targetPC);
                        break;
                    }
                    case 76: {
                        AnimationCache.getInstance();
                        short x = this.reader.readShort();
                        short y = this.reader.readShort();
                        // Adds a map entity at the given point with its stage byte.
                        byte stage = this.reader.readByte();
                        Game.map.addEntity(x, y, stage);
                        break;
                    }
                    case 78: {
                        this.paused = true;
                        // Menu index 1 opens the menu and waits, 0 waits for an open menu or
                        // closes it and goes on, 2 opens the full menu, 3 closes it, and 4 closes
                        // it, shows the HUD and sets the size to 240 by 320; other values stay
                        // paused with the scene as waiter.
                        int index = this.reader.readByte() & 255;
                       
                        Game.scene.waitingScript = this;
                        Game.scene.resetMenu();
                        Game.scene.transitionDuration = 40;
                        if (index == 1) {
                        	Game.scene.openMenuAndWait();
                        } else if (index == 0) {
                            if (Game.scene.menuOpen) {
                            	Game.scene.waitForMenuClose();
                            } else {
                            	Game.scene.closeMenu();
                                this.resume();
                            }
                        } else if (index == 2) {
                        	Game.scene.openFullMenu();
                            this.resume();
                        } else if (index == 3) {
                        	Game.scene.closeMenu();
                            this.resume();
                        } else if (index == 4) {
                        	Game.scene.closeMenuShowHud();
                            Game.scene.setSize(240, 320);
                            this.resume();
                        }
                        break;
                    }
                    case 79: {
                        this.paused = true;
                        // The x and y operands are full 32-bit ints, unlike the shorts most
                        // commands use.
                        int x = this.reader.readInt();
                        int y = this.reader.readInt();
                        char[] chars = this.reader.readString().toCharArray();
                        GameScene scene = Game.scene;
                        scene.waitingScript = this;
                        scene.startText(chars, x, y);
                        break;
                    }
                    case 80: {
                        String name = this.reader.readString();
                        Unit unit;
                        Box box;
                        // Removes a unit, a box or the player, in that lookup order; a name that
                        // matches none of them clears the effect flags instead.
                        if (((unit = SceneObjectManager.getInstance().findObject(name)) != null)) {
                            unit.releaseTarget();
                            unit.active = false;
                            SceneObjectManager.getInstance().removeObject(unit);
                            unit.onDeath();
                        } else if (((box = SceneObjectManager.getInstance().findBox(name)) != null)) {
                            box.active = false;
                            SceneObjectManager.getInstance().removeBox(box);
                            Game.unitLayer.remove(box);
                            box.remove();
                        } else if (name.equals(Game.player.name)) {
                            Game.unitLayer.remove(Game.player);
                            Game.player.active = false;
                        } else {
                            SceneObjectManager.getInstance().clearEffectFlags();
                        }
                        break;
                    }
                    case 81: {
                        this.paused = true;
                        int index = this.reader.readByte();
                        Game.scene.waitingScript = this;
                        // Transition 0 picks a random one through Game.random(1, 8).
                        if (index == 0) {
                            index = Game.random(1, 8);
                        }
                        Game.scene.startTransition(index);
                        break;
                    }
                    case 82: {
                        String name = this.reader.readString();
                        byte op = this.reader.readByte();
                        // The name "curbox" stands for the scene's current box.
                        if (name.equals("curbox")) {
                            name = Game.scene.currentBox.name;
                        }
                        Game.scene.changeBox(name, op);
                        break;
                    }
                    case 83: {
                        boolean flag = this.reader.readBoolean();
                        Game.scene.showShadows = flag;
                        break;
                    }
                    case 84: {
                        byte type = this.reader.readByte();
                        // Types 0 to 9 do nothing; any other type requests a fade, sets scene mode
                        // 0 and registers this runner without pausing.
                        if (type != 0 
                                && type != 1 
                                && type != 2
                                && type != 3
                                && type != 4
                                && type != 5
                                && type != 6
                                && type != 7
                                && type != 8
                                && type != 9) {
                            Game.scene.fadeRequested = true;
                            Game.scene.sceneMode = 0;
                            Game.scene.waitingScript = this;
                        }
                        break;
                    }
                    case 85: {
                        short mapId = this.reader.readShort();
                        // Changes the map id in place and re-enters the map instead of loading a
                        // new map by name.
                        Game.map.mapId = mapId;
                        Game.scene.enterMap();
                        break;
                    }
                    case 86:
                        // The fixed variable is reset first; only kind 1 with counter 0 pauses and
                        // starts the mole mini-game.
                        Game.setVar("游戏结束", 0);
                        this.kind = this.reader.readByte();
                        this.counter = this.reader.readByte();
                        if (this.kind == 1 && this.counter == 0) {
                            this.paused = true;
                            Game.miniGame = new WhackMoleScene();
                            Game.scene.inMiniGame = true;
                        }
                        break;
                    case 87: {
                        String name = this.reader.readString();
                        boolean flag = this.reader.readBoolean();
                        // The short operand is read only to keep the stream aligned.
                        this.reader.readShort();
                        String openScriptName = this.reader.readString();
                       
                        Unit actor = SceneObjectManager.getInstance().findObject(name);
                        if (actor != null) {
                            // The can-move flag is applied only when the named unit exists.
                            if (openScriptName != null) {
                                if (openScriptName.length() != 0) {
                                    new ScriptRunner(openScriptName);
                                }
                            }
                            actor.canMove = flag;
                        }
                        break;
                    }
                    case 88: {
                        String name = this.reader.readString();
                        short targetId = this.reader.readShort();
                        // The trailing string is read only to keep the stream aligned.
                        this.reader.readString();
                        Unit actor = SceneObjectManager.getInstance().findObject(name);
                        if (actor != null) {
                            actor.targetId=targetId;
                        }
                        break;
                    }
                    case 89:
                    	this.setLevels();
                        break;
                    case 91:
                        // Opens the overview and waits; callback 91 closes it and resumes.
                        this.paused = true;
                        Game.scene.waitingScript = this;
                        Game.scene.setOverviewOpen(true);
                        break;
                    case 92: {
                        String name = this.reader.readString();
                        Game.scene.startMainMenu(name);
                        break;
                    }
                    case 94: {
                        boolean on = this.reader.readBoolean();
                        byte style = this.reader.readByte();
                        // The frame overlay takes its on flag, style byte and a 32-bit height.
                        int height = this.reader.readInt();
                        Game.scene.setFrameOverlay(on, style, height);
                        break;
                    }
                    case 95: {
                        String name = this.reader.readString();
                        Game.scene.showCaption(name.toCharArray());
                        break;
                    }
                    case 96: {
                        boolean flag = this.reader.readBoolean();
                        String name = this.reader.readString();
                        Game.scene.setFollowTarget(flag, name);
                        break;
                    }
                    case 97: {
                        boolean on = this.reader.readBoolean();
                        // The screen effect takes its kind, on flag and a 32-bit point.
                        short timeKind = this.reader.readShort();
                        int x = this.reader.readInt();
                        int y = this.reader.readInt();
                        Game.scene.setScreenEffect(timeKind, on, x, y);
                        break;
                    }
                    case 98:
                    	this.updateQuest();
                        break;
                    case 99: {
                        // Kinds 0 to 3 load tutorials t1 to t4; any other kind leaves the name
                        // empty. Kind 2 is skipped once the fixed variable exceeds 1.
                        byte kind = this.reader.readByte();
                        StringBuffer tutorialName = new StringBuffer();
                        switch (kind) {
                            case 0:
                                tutorialName.append("t1");
                                break;
                            case 1:
                                tutorialName.append("t2");
                                break;
                            case 2:
                                tutorialName.append("t3");
                                break;
                            case 3:
                                tutorialName.append("t4");
                                break;
                        }
                        if (kind != 2 || Game.getVar("星辰剑") <= 1) {
                            this.paused = true;
                            Game.scene.waitingScript = this;
                            Game.scene.hud.loadScript(tutorialName.toString());
                        }
                        break;
                    }
                    case 100:
                        this.setSpawnList();
                        break;
                    case 101: {
                        boolean flag = this.reader.readBoolean();
                        // False clears the player's drop list; true registers this runner and
                        // releases the player's resources without pausing.
                        if (!flag) {
                        	Game.player.dropIds = null;
                        } else {
                            Game.scene.waitingScript = this;
                            Game.player.releaseResources();
                        }
                        break;
                    }
                    case 102: {
                        String name = this.reader.readString();
                        short kind = this.reader.readShort();
                        int value = this.reader.readShort();
                        // A nonzero idleCount is subtracted before Game.evaluate combines kind and
                        // value into the stored result.
                        if (Game.player.idleCount != 0) {
                            value -= Game.player.idleCount;
                        }
                        Game.setVar(name, Game.evaluate(kind, value));
                        break;
                    }
                    case 103: {
                        this.paused = true;
                        short animId = this.reader.readShort();
                        short actionId = this.reader.readShort();
                        short x = this.reader.readShort();
                        short y = this.reader.readShort();
                        short frame = this.reader.readShort();
                        short frameCount = this.reader.readShort();
                        AnimSprite sprite = new AnimSprite();
                        AnimationCache.getInstance().register(animId, sprite);
                        sprite.animId = actionId;
                        sprite.x = x;
                        sprite.y = y;
                        sprite.restart();
                        Game.scene.waitingScript = this;
                        // Plays a cut-in animation and waits for callback 103; opcode 104 removes
                        // it.
                        ImageCache.getInstance().removeImage(sprite.image);
                        Game.scene.setCutIn(sprite, true, frame, frameCount);
                        break;
                    }
                    case 104:
                        Game.scene.setCutIn(null, false, 0, 0);
                        break;
                    case 105:
                    	this.runSpecial();
                        break;
                    case 106:
                    	this.removeMapScripts();
                        break;
                    case 107:
                    	this.startFrameAnimations();
                        break;
                    case 108: {
                        boolean flag = this.reader.readBoolean();
                        // True pops the saved map objects and false pushes them.
                        if (flag) {
                            Game.map.popObjects();
                        } else {
                            Game.map.pushObjects();
                        }
                        break;
                    }
                    case 109: {
                    	boolean show = this.reader.readBoolean();
                    	int textId = this.reader.readInt();
                    	String imgName = this.reader.readString();
                    	Game.scene.setTimedTip(imgName, textId, show);
                        break;
                    }
                    case 110: {
                    	String key = this.reader.readString();
                    	String value = this.reader.readString();
                    	// Overwrites any earlier replacement for the key; the value is stored
                    	// without translate.
                    	replacements.put(key, value);
                        break;
                    }
                    // Appends the translated text to the existing replacement for the key; with no
                    // existing entry the text becomes the replacement.
                    case 111: {
                    	String key = this.reader.readString();
                    	String value = this.reader.readString();
                    	value = translate(value);
                    	if (replacements.get(key) != null) {
                    		value = (String)replacements.get(key) + value;
                    	}
                    	replacements.put(key, value);
                        break;
                    }
                    case 112: {
                    	String text = this.reader.readString();
                    	short offset = this.reader.readShort();
                    	// Sets the HUD caption with a vertical offset.
                    	Game.scene.hud.setCaption(text, offset);
                        break;
                    }
                    case 113: {
                    	int value = this.reader.readInt();
                    	// HUD value 5 opens page mode without waiting; 3 opens synthesis and 12
                    	// opens the shop, and both wait for callback 113. Other values do nothing.
                    	if (value == 5) {
                    		Game.scene.hud.mode = 5;
                    		Game.scene.hud.reloadMode();
                    		Game.scene.hud.pageOpen = true;
                        } else if (value == 3) {
                            this.paused = true;
                            Game.scene.waitingScript = this;
                            Game.scene.hud.openSynthesis();
                        } else if (value == 12) {
                            this.paused = true;
                            Game.scene.waitingScript = this;
                            Game.scene.hud.openShop();
                        }
                        break;
                    }
                    case 114:
                        // The string operand is read and dropped.
                        this.reader.readString();
                        break;
                    case 115:
                    	this.startTalk();
                        break;
                    case 116: {
                    	this.paused = true;
                    	// Pauses while several named actors move to their targets; the operands
                    	// are count entries of name, x and y, followed by a walk action id.
                    	short count = this.reader.readShort();
                    	String[] names = new String[count];
                        int[] xs= new int[count];
                        int[] ys= new int[count];
                        for (int i = 0; i < count; i++) {
                        	names[i] = this.reader.readString();
                        	xs[i] = this.reader.readShort();
                        	ys[i] = this.reader.readShort();
                        }
                        short walkActionId = this.reader.readShort();
                        Game.scene.setMoveTargets(count, names, xs, ys, walkActionId);
                        break;
                    }
                    case 118: {
                    	// Same operand order as opcode 18, but paused is not set here first.
                    	short targetX = this.reader.readShort();
                    	short targetY = this.reader.readShort();
                    	byte speed = this.reader.readByte();
                    	this.moveCamera(targetX, targetY, this.reader.readBoolean(), speed);
                    	break;
                    }
                    case 119: {
                        this.paused = true;
                        short kind = this.reader.readShort();
                        boolean flag = this.reader.readBoolean();
                        
                        Game.scene.waitingScript = this;
                        // A duration of -1 means the default of 40. True opens the full menu and
                        // goes on; false starts the next scene and waits.
                        Game.scene.transitionDuration = kind;
                        if (kind == -1) {
                            Game.scene.transitionDuration = 40;
                        }
                        
                        if (flag) {
                        	Game.scene.openFullMenu();
                            this.resume();
                        } else {
                        	Game.scene.nextScene();
                        }
                        break;
                    }
                    case 121: {
                        boolean flag = this.reader.readBoolean();
                        Game.scene.uiVisible = flag;
                        break;
                    }
                    case 122: {
                    	short ticks = this.reader.readShort();
                    	// The second short is read only to keep the stream aligned.
                    	this.reader.readShort();
                    	Game.scene.elapsedTicks = ticks;
                        break;
                    }
                }
            } catch (Exception ex) {
                reader.position = end;
            }

            // pc advances even past a pausing command, so resume continues with the command after
            // it.
            this.pc++;
            if (this.paused) {
                return;
            }
        }
    }

    /**
     * Operands are a short kind, a short counter and a string, all read before the branch, so
     * every kind consumes the same bytes. Kinds outside 1 to 11 do nothing beyond that.
     */
    private void runSpecial() {
        kind = this.reader.readShort();
        counter = this.reader.readShort();
        targetName = this.reader.readString();
        
        // Kind 1 pauses through a black screen until the scene calls back.
        if (kind == 1) {
            this.paused = true;
            Game.scene.waitingScript = this;
            Game.scene.startBlackPause();
            
        } else if (kind == 2) {
            Game.scene.hud.exitRequested = true;
            Game.scene.hud.focusMarker(counter);
            
        } else if (kind == 3) {
            // Kind 3 with counter 1 disposes the ending screen; any other counter opens it and
            // waits.
            if (counter == 1) {
                Game.scene.disposeEndingScreen();
            } else {
                this.paused = true;
                Game.scene.waitingScript = this;
                Game.scene.initEndingScreen();
            }
            
        } else if (kind == 4) {
            // Kind 4 turns spirit following on for a nonzero counter, then clears buffs,
            // recalculates stats and stores the counter in a variable.
            Game.player.spiritFollow = counter != 0;
        	Game.player.clearBuffs();
        	Game.player.recalcStats();
            BuffPanel.refresh();
            Game.setVar("仙灵跟随", counter);
            
        } else if (kind == 5) {
            Game.player.spiritMode = counter;
            Game.setVar("仙灵秉性", counter);
           
        } else if (kind == 6) {
            Game.scene.hud.awakenEquippedSword();
            if (counter == 0) {
            	Game.player.skillUnlocked[0] = true;
            }
            
        } else if (kind == 7) {
            // Kind 7 enables equipment and calls holdsItem with item 136.
            Equipment.enabled = true;
            Game.player.holdsItem((short)136);

        } else if (kind == 8) {
        	Game.player.clearBuffs();
        	Game.player.recalcStats();
            BuffPanel.refresh();

        } else if (kind == 9) {
            // Kind 9 enables sound for any nonzero counter.
            soundEnabled = counter != 0;
            
        } else if (kind == 10) {
            Unit actor;
            if ((actor = SceneObjectManager.getInstance().findObject(targetName)) != null) {
                // Kind 10 moves the named unit to the saved boss position and direction; a saved
                // position of 0, 0 counts as unset and leaves the unit alone.
                int x = Game.getVar("BOSSX");
                int y = Game.getVar("BOSSY");
                if (x != 0 || y != 0) {
                    actor.moveTo(x, y);
                    actor.setHomePos(x, y);
                    actor.direction = Game.getVar("BOSSDIR");
                    actor.refresh();
                }
            }
            
        } else if (kind == 11) {
            // Here the string operand holds the y coordinate as a number. The spark count is
            // hud.nature + 2, doubled when doubleSoulBought is set; for example nature 3 gives 5, or
            // 10 when doubled.
            int x = counter;
            int y = Integer.parseInt(targetName);
            int sparkCount = Game.scene.hud.nature + 2;
            if (SmsShopScreen.doubleSoulBought) {
            	sparkCount <<= 1;
            }
            
            for (int j = 0; j < sparkCount; j++) {
                int jitterX = Game.random(-5, 5);
                int jitterY = Game.random(-5, 5);
                Game.scene.spawnSpark( Game.random(0, 1000) % 6, x - Game.scene.cameraX + jitterX, y - Game.scene.cameraY + jitterY);
            }
        }
    }
    
    /**
     * Operands are x and y shorts, a count byte and count item-type shorts. A negative x or y
     * means the saved boss position.
     */
    private void setSpawnList() {
        int x = this.reader.readShort();
        int y = this.reader.readShort();
        byte count = this.reader.readByte();
        if (x < 0 || y < 0) {
            x = Game.getVar("BOSSX");
            y = Game.getVar("BOSSY");
        }

        short[] types = new short[count];
        for (int z=0; z < count; z++) {
            types[z] = this.reader.readShort();
        }
        Game.player.dropIds = types;
        Game.player.dropX = x;
        Game.player.dropY = y;
    }

    /**
     * Installs frame lists on several actors and pauses; kind holds the expected count and each
     * opcode 107 callback raises counter until it reaches kind.
     */
    private void startFrameAnimations() {
        paused = true;

        int actionCount = this.reader.readShort();
        kind = actionCount;
        counter = 0;
        for (int i = 0; i < actionCount; i++) {
            String actorName = this.reader.readString();
            // Frame count and every per-frame value are read as unsigned bytes, so each x and y
            // lies between 0 and 255. An unknown actor name falls back to the player.
            int frameCount = this.reader.readByte()&255;
            int[] ids = new int[frameCount];
            int[] xs = new int[frameCount];
            int[] ys = new int[frameCount];
            boolean[] flags = new boolean[frameCount];
            for (int k = 0; k < frameCount; k++) {
                ids[k] = this.reader.readByte()&255;
                xs[k] = this.reader.readByte()&255;
                ys[k] = this.reader.readByte()&255;
                flags[k] = this.reader.readBoolean();
            }
            Actor unit;
            if ((unit = SceneObjectManager.getInstance().findObject(actorName)) == null) {
                unit = Game.player;
            }
            
            unit.frameListIndex = 0;
            unit.hasFrames = true;
            
            unit.frameDurations = ids;
            unit.frameXs = xs;
            unit.frameYs = ys;
            unit.frameFlags = flags;
          
            Game.scene.waitingScript = this;
        }
    }

    /**
     * Removes every map object whose runner has the given script name.
     */
    private void removeMapScripts() {
        String targetName = this.reader.readString();
        int objectCount = Game.map.objects.size();
        short[] toBeRemoved = new short[objectCount];
        int removeCount = 0;

        // Keys are collected first and removed in a second loop, so removal cannot shift the
        // indices being walked.
        objectCount = Game.map.objects.size();
        for (int j = 0; j < objectCount; j++) {
            ScriptRunner runner;
            if ((runner = (ScriptRunner)Game.map.objects.valueAt(j)).scriptName.equals(targetName)) {
                toBeRemoved[removeCount] = Game.map.objects.keyAt(j);
                ++removeCount;
            }
        }

        for (int z=0; z < removeCount; z++) {
            Game.map.objects.remove(toBeRemoved[z]);
        }
    }

    private void updateQuest() {
        short id = this.reader.readShort();
        short kind = this.reader.readShort();
        QuestRegistry qRegistry = QuestRegistry.getInstance();
        Quest q = qRegistry.getQuest(id);
        // Kind 0 completes the quest, marks it and each parent as running and announces it with
        // the ended label; kind 1 accepts it and marks the chain running. Other kinds do nothing.
        switch (kind) {
            case 0:
                q.pending = false;
                q.finished = true;
                
                Quest localQuest = q;
                q.pending = false;
                while (localQuest != null) {
                    localQuest.running = true;
                    localQuest = localQuest.parent;
                }
                Game.scene.dialogController.showText(new StringBuffer().append(q.name).append(" ").append(Game.scene.hud.endedLabel).toString()
                        .toCharArray());
              
                Game.scene.refreshQuestView();

                QuestRegistry.getInstance().refresh();
                break;
            case 1:
                Quest accept = q;
                q.pending = false;
                while (accept != null) {
                    accept.running = true;
                    accept = accept.parent;
                } 
                // Accepting a quest that is not silent adds 1 to the side-quest variable.
                if (!q.silent) {
                	Game.addVar("支线任务", 1);
                	return;
                }
                break;
        }
    }

    public final void onImageClosed() {
        // Drops the image whose id opcode 24 stored in kind before continuing.
        ImageCache.getInstance().remove((short)kind);
        resume();
    }

    public final void onClosed() {
        resume();
    }

    /**
     * Puts back the frames that playAnimations saved. Clearing savedData makes a second restore do
     * nothing and lets the next playAnimations save afresh.
     */
    private void restoreAnimations() {
        short count = this.reader.readShort();
        
        SceneObjectManager manager = SceneObjectManager.getInstance();
        for (int j = 0; j < count; j++) {
            String actorName = this.reader.readString();
            Actor actor;
            if ((actor = manager.findObject(actorName)) == null) {
                actor = Game.player;
            }
            
            if (actor.savedData != null) {
                actor.frames =  actor.savedData;
                actor.animId = actor.savedAnimId;
                actor.restart();
                actor.savedData = null;
                actor.refresh();
                actor.moving = false;
            }
        }
    }

    /**
     * The jump target is read before the condition is evaluated, so the stream stays aligned
     * whether or not the jump happens. A nonzero result continues with the next command; zero
     * jumps.
     */
    private void conditionalJump() {
        Condition term = new Condition(this.reader.readByte());
        term.load(this.reader);
        int target = this.reader.readShort();
        if (term.evaluate() != 0) {
            return;
        }
        jumpTo(target);
    }

    /**
     * Shows one emote per entry above its actor, all using animation 38, then waits for callback
     * 53.
     */
    private void showEmotes() {
        paused = true;
        int spriteCount = this.reader.readByte();
        AnimSprite[] emotes = new AnimSprite[spriteCount];
        AnimationCache cache = AnimationCache.getInstance();
        SceneObjectManager manager = SceneObjectManager.getInstance();
        Rect rect = new Rect();
        int i = 0;

        while (i < spriteCount) {
        	AnimSprite sprite;
            String name = this.reader.readString();
            short actionId = this.reader.readByte();
            Actor actor = manager.findObject(name);
            sprite = new AnimSprite();
            emotes[i] = sprite;
            // An unknown name uses the player with a fixed 50-pixel rise; a found actor is raised
            // by its bounds height.
            if (actor == null) {
                actor = Game.player;
                actor.fillBounds(rect);
                emotes[i].y = actor.y - 50;
            } else {
            	actor.fillBounds(rect);
                emotes[i].y = actor.y - rect.height();
            }
            
            cache.register((short) 38, sprite);
            sprite.animId = actionId;
            sprite.restart();
            sprite.x = actor.x;
            ++i;
        }

        Game.scene.playEmotes(emotes, this);
    }

    /**
     * Shows an item list of the given ids and waits; callback 50 resumes only for the value 100.
     */
    private void showPath() {
        paused = true;
        short count = this.reader.readShort();
        short[] ids = new short[count];

        for (int i = 0; i < ids.length; ++i) {
            ids[i] = this.reader.readShort();
        }
        int k = 0;
        
        short[] copy = new short[ids.length];
        for (int i = 0, len = copy.length; i < len; ++i) {
        	copy[k] = ids[i];
            k++;
        }
        short[] newList = new short[k];
        System.arraycopy(copy, 0, newList, 0, k);
        Game.scene.waitingScript = this;
        Game.scene.hud.initItemList(newList);
    }

    /**
     * Reapplies unit levels for the current map from its saved data, chosen by progress stage.
     */
    private static void applySavedLevels() {
        byte[] data = (byte[]) Game.mapSaves.get("" + Game.map.mapId);
        if (data == null) {
            return;
        }
        
        int stage = Game.getVar("progess");

        // The stage is the index of the first threshold above the progress variable; with
        // thresholds 10, 20, 30, progress 15 gives stage 1, and progress 30 or more returns
        // without changes.
        for (int i = 0; i < Game.levelThresholds.length; i++) {
            if (Game.levelThresholds[i] > stage) {
                stage = i;
                break;
            } else if (i == Game.levelThresholds.length - 1) {
                return;
            }
        }

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // skip the entries of the earlier progress stages
            for (int i = 0; i < stage; i++) {
                short skipLength = dis.readShort();
                if (skipLength != 0) {
                    dis.skip(skipLength);
                }
            }

            // A block holds its length, a new level, a count and that many UTF name and short
            // level pairs; a zero length means nothing to apply.
            short blockLength = dis.readShort();
            if (blockLength == 0) {
                return;
            }

            short newLevel = dis.readShort();
            short unitCount = dis.readShort();
            Unit unit;
            SceneObjectManager manager = SceneObjectManager.getInstance();

            // The new level is applied to allies and units whose template has levelWithMonsters, before
            // any per-name overrides.
            for (int z =0; z < manager.objectsByName.size(); z++) {
                if ((unit = manager.objectList[z]) != null && (unit.ally || unit.template.levelWithMonsters)) {
                    unit.level = newLevel;
                    unit.resetStats();
                }
            }

            if (unitCount == 0) {
                dis.close();
                return;
            }
            // Named overrides come after the general update, so a listed unit ends with its own
            // level.
            for (int i = 0; i < unitCount; i++) {
            	String unitName = dis.readUTF();
                short level = dis.readShort();

                if ((unit = (Unit) manager.objectsByName.get(unitName)) != null) {
                    unit.level = level;
                    unit.resetStats();
                }
            }

            dis.close();

        } catch (Exception ex) {
        }
    }
    
    /**
     * Operands are a flag, an item id, an amount byte and a save-flag byte. Without the flag the
     * item is added silently and the script goes on; with it, type 7 items are added silently too.
     */
    private void receiveItem() {
        paused = true;
        repeatable = this.reader.readBoolean();
        short id = this.reader.readShort();
        int amount = this.reader.readByte();
        byte saveFlag = this.reader.readByte();

        if (repeatable == false) {
        	Game.player.addItem(id, amount);
            resume();
            return;
        }
        Game.scene.waitingScript = this;
        if (Game.getItem(id).type != 7) {
            // Other items show an info dialog and wait; onCallback case 30 then steps through the
            // follow-up confirmations.
            Game.scene.dialogController.showItemInfo(repeatable, Game.getItem(id), saveFlag, amount);
        } else if (Game.getItem(id).type == 7 && repeatable) {
        	Game.player.addItem(id, amount);
            resume();
            return;
        }

        if (repeatable) {
            // A weapon id applies its effects once per unit of amount instead of adding items.
            if (Equipment.isWeaponType(id)) {
                Equipment weapon = new Equipment(id);
                for (; amount > 0; --amount) {
                    weapon.applyEffects();
                }
            } else {
            	Game.player.addItem(id, amount);
            }
        }

        // item id in the high half, amount in the low half
        kind = id << 16 | amount & '\uffff';
        counter = saveFlag;
        stage = 0;
    }

    /**
     * Shows a menu whose chosen value callback 28 writes into the variable named by the second
     * operand; that variable is zeroed first.
     */
    private void showChoice() {
        paused = true;
        
        String title = this.applyReplacements(this.reader.readString());
        targetName = this.reader.readString();
        Game.setVar(targetName, 0);
        byte lines = this.reader.readByte();
        StringBuffer sb = new StringBuffer();

        // Line texts are joined into one buffer and their lengths kept, so the dialog can split
        // the options again.
        int[] lengths = new int[lines];
        for (int i = 0; i < lines; i++) {
            String line = this.reader.readString();
            sb.append(line);
            lengths[i] = line.length();
        }
        Game.scene.waitingScript = this;
        Game.scene.dialogController.showMenu(sb.toString().toCharArray(), title.toCharArray(), lengths);
    }

    /**
     * Starts animations on several actors. With waitForAll set and keepScene clear, the runner
     * pauses until onActorFinished has counted every one of them.
     */
    private void playAnimations() {
        waitForAll = this.reader.readBoolean();
        counter = this.reader.readShort();
        if (waitForAll && !Game.scene.keepScene) {
            kind = 0;
            this.paused = true;
        }

        Actor actor;

        SceneObjectManager manager = SceneObjectManager.getInstance();
        AnimationCache cache = AnimationCache.getInstance();

        for (int i = 0; i < counter; i++) {
            String objName = this.reader.readString();
            short animId = this.reader.readShort();
            short actionId = this.reader.readShort();
            boolean moving = this.reader.readBoolean();
            boolean frozen = this.reader.readBoolean();
            
            // Lookup order is unit, then box, then the player as fallback.
            if ((actor = manager.findObject(objName)) == null) {
                actor = manager.findBox(objName);
            }            
            if (actor == null) {
                actor = Game.player;
            }
                        
            // Saves the original frames only when none are saved yet, so restoreAnimations returns
            // to the state before the first of several animations.
            if (actor.savedData == null) {
                actor.savedData =actor.frames;
                actor.savedAnimId = actor.animId;
            }
            
            actor.moving = false;
            actor.frozen = false;
            actor.interactable = false;
            actor.removeOnFinish = false;
            
            cache.register(animId, actor);
            actor.animId = actionId;
            actor.counted = waitForAll;
            actor.restart();
            actor.waitingScript = this;
            
            // The two flags select a mode: neither set means moving, only frozen means frozen,
            // only moving means neither, and both mean the actor is removed when the animation
            // ends.
            if (moving == false && frozen == false) {
            	actor.moving = true;
            	actor.frozen = false;
            } else if (moving == false && frozen==true) {    
            	actor.moving = false;
            	actor.frozen = true;
            } else if (moving==true && frozen==false) {
            	actor.moving = false;
            	actor.frozen = false;
            } else if (moving==true && frozen==true) {
            	actor.removeOnFinish = true;
            }
        }
    }

    /**
     * Called as each actor's animation ends; counted actors raise kind toward counter.
     */
    public final void onActorFinished(Object object) {
        Actor actor = (Actor)object;
        
        if (object == null) {
            return;
        }
        if (actor.counted==true) {
            this.kind++;
        }

        actor.waitingScript = null;
        // An actor marked for removal is taken out as a unit if one has its name, otherwise as a
        // box.
        if (actor.removeOnFinish==true) {
            Unit unit = SceneObjectManager.getInstance().findObject(actor.name);
            if (unit != null) {
                SceneObjectManager.getInstance().removeObject(unit);
                unit.releaseTarget();
                unit.onDeath();
            } else {
                Box box = SceneObjectManager.getInstance().findBox(actor.name);
                SceneObjectManager.getInstance().removeBox(box);
                box.remove();
                Game.unitLayer.remove(box);
            }
        }

        // When all counted actors are done the script resumes and kind resets for the next opcode
        // 20.
        if (kind >= counter && this.waitForAll) {
            this.resume();
            kind = 0;
        }
    }

    /**
     * One runner is shared by every listed position; coordinates are divided by 16 into tile
     * indices, so 100 maps to tile 6.
     */
    private void placeMapScripts() {
        String fileName = this.reader.readString();
        ScriptRunner script = new ScriptRunner(fileName);
        byte count = this.reader.readByte();
        for (int i = 0; i < count; i++) {
            short x = this.reader.readShort();
            short y = this.reader.readShort();
            Game.map.setObject(script, x >> 4, y >> 4);
        }
    }

    /**
     * Operands are a unit name, a script slot id and a script path.
     */
    private void attachScripts() {
        String name = this.reader.readString();
        byte id = this.reader.readByte();
        String scriptPath = this.reader.readString();
        SceneObjectManager manager = SceneObjectManager.getInstance();
        String[] filters;
        int filterCount;
        Unit unit;
        ScriptRunner template = new ScriptRunner(scriptPath);
        // A name with the fixed prefix targets every unit except templates 75 and 76; the exact
        // whole-group names use no filter, while any other such name splits its text from index 6
        // on at '^' and excludes units whose names contain a fragment.
        if (name.startsWith("所有")) {
        	filterCount = 0;
            filters = null;
            if (!name.equals("所有NPC") && !name.equals("所有npc")) {
                filters = GraphicsUtil.split(name.substring(6), '^');
                filterCount = filters.length;
            }

            for (int i = 0; i < manager.objectsByName.size(); i++) {
                boolean included = true;
                if ((unit = manager.objectList[i]) != null && unit.template.id != 75 && unit.template.id != 76) {
                    for (int j = 0; j < filterCount; j++) {
                        if (unit.name.indexOf(filters[j]) != -1) {
                        	included = false;
                            break;
                        }
                    }
                    if (included) {
                        // A unit whose slot already holds a script with the same name keeps it.
                        if (unit.getScript(id) == null || !unit.getScript(id).scriptName.equals(template.scriptName)) {
                            // each unit gets its own runner over the shared script data
                            ScriptRunner copy = new ScriptRunner();
                            copy.scriptName = template.scriptName;
                            copy.reader = new DataReader();
                            copy.reader.reset(template.scriptData);
                            copy.loadLabels();
                            copy.length = copy.reader.readShort();
                            unit.setScript(copy, id);
                        }
                    }
                }
            }
        } else {
            unit = manager.findObject(name);
            ScriptRunner runner = new ScriptRunner(scriptPath);

            // A single name binds to the unit, or to the player as its pending script; otherwise
            // the runner is dropped.
            if (unit != null) {
                unit.setScript(runner, id);
            } else if (name.equals(Game.player.name)) {
                Game.player.pendingScript = runner;
            }
        }
    }

    /**
     * Sets levels for named units; a name that is not found but equals the fixed group name sets
     * every unit in the object list.
     */
    private final void setLevels() {
		int count = this.reader.readShort();
        for (int z = 0; z < count; z++) {
            String unitName = this.reader.readString();
            short level = this.reader.readShort();
            Unit unit;
            SceneObjectManager manager = SceneObjectManager.getInstance();
            if ((unit = manager.findObject(unitName)) == null) {
                if (unitName.equals("所有NPC")) {
                    int objectCount = manager.objectsByName.size();
                    for (int j = 0; j < objectCount; j++) {
                        if ((unit = manager.objectList[j]) != null) {
                            unit.level = level;
                            unit.resetStats();
                        }
                    }
                }
            } else {
                unit.level = level;
                unit.resetStats();
            }
        }
    }
    /**
     * Called once per finished walk path from opcode 7; with kind 3, the third call resumes.
     */
    public final void tick() {
        counter++;
        if (counter >= kind) {
            resume();
        }
    }
    
    /**
     * A teleport snaps the camera and resumes at once; otherwise the scene moves the camera and
     * reports back to this runner.
     */
    private void moveCamera(int x, int y, boolean teleport, int speed) {

        if (teleport == true) {
            Game.scene.setCameraTarget(x, y);
            Game.scene.snapCamera();
            this.resume();
        } else {
            Game.scene.moveCameraTo(this, x, y, speed);
        }
    }

    private void startWalkPaths() {
        this.paused = true;

        int count = this.reader.readShort();
        SceneObjectManager manager = SceneObjectManager.getInstance();
        for (int j = 0; j < count; ++j) {
            String name = this.reader.readString();
            // Point counts are unsigned bytes and coordinates unsigned shorts, so each lies
            // between 0 and 65535. An unknown name gives its path to the player.
            int len = this.reader.readByte()&255;
            int[] ys = new int[len];
            int[] xs = new int[len];
            for (int i = 0; i < len; i++) {
                xs[i] = this.reader.readShort()&65535;
                ys[i] = this.reader.readShort()&65535;
            }
            Unit unit;
            if ((unit = manager.findObject(name)) != null) {
                unit.setPath(this, xs, ys);
            } else {
                Game.player.setPath(this, xs, ys);
            }
        }
        
        this.kind = count;
        this.counter = 0;
    }

    /**
     * The role id comes from the path between index 4 and the first dot, so "role12.dat" gives 12.
     */
    private void spawnEffects() {
        String path = this.reader.readString();
        int index = path.indexOf(".");
        int id = Integer.parseInt(path.substring(4, index));
        int count = this.reader.readByte()&255;
        short[] xs = new short[count];
        short[] ys = new short[count];
        short[] percents = new short[count];
                  
        for (int i = 0; i < count; i++) {
            xs[i] = this.reader.readShort();
            ys[i] = this.reader.readShort();
            percents[i] = this.reader.readShort();
        }

        for (int i = 0; i < count; i++) {
            Effect effect = new Effect();
            effect.owner = GameCanvas.effectOwner;
            RoleInfo info = SceneObjectManager.getInstance().getRoleInfo((short)id);
            effect.setInfo(info);
            effect.setValue(percents[i]);
            // Each effect is moved by its offset from its current position after its info is set.
            Game.effectLayer.moveTo(effect, effect.x + xs[i], effect.y + ys[i]);
            effect.activate();
            SceneObjectManager.getInstance().addEffect(effect);
        }
        this.stage = count;
    }

    /**
     * Starts a multi-line talk; talkIndex is zeroed first and callback 115 stores the chosen line
     * index.
     */
    private void startTalk() {
        this.paused = true;
        Game.setVar("talkIndex", 0);
        GameScene scene = Game.scene;
        scene.titleChars = this.reader.readString().toCharArray();
        scene.dialogSpeed = this.reader.readShort();

        byte lineCount = this.reader.readByte();
        char[][] text = new char[lineCount][];

        for (int i = 0; i < lineCount; ++i) {
            text[i] = this.reader.readString().toCharArray();
        }
        scene.startDialogLines(text);
        scene.waitingScript = this;
        scene.keys.pending = 0;
    }

    /**
     * Only an event for the command now waiting is handled; any other opcode is refused with
     * false.
     */
    public final boolean onEvent(int opcode, int objectId, int dismountId, Object obj) {
        if (this.opcode != opcode) {
            return false;
        }
        onCallback(0, 0, null);
        return true;
    }
    /**
     * Finishes the waiting command selected by this.opcode. The value parameter carries the
     * user's input value, not the command.
     */
    public final void onCallback(int value, int index, Object target) {
        
        switch (this.opcode) {
            case 7:
                this.tick();
                return;
            case 8:
                this.resume();
                return;
            case 18:
                this.resume();
                return;
            case 20:
                onActorFinished(target);
                return;
            case 23: {
                Quest quest = Game.scene.pendingQuest;
                if (quest != null) {
                    // Resumes only once the pending quest reports it has advanced, and then clears
                    // the scene's references to it.
                    if (quest.advance(value)) {
                        this.resume();
                        Game.scene.waitingScript = null;
                        Game.scene.pendingQuest = null;
                    }
                }
                return;
            }
            case 24:
            	this.onImageClosed();
                return;
            case 25:
                this.resume();
                Game.scene.refreshQuestView();
                QuestRegistry.getInstance().refresh();
                Game.scene.noticeActive = false;
                return;

            case 27:
                // Closes the nested script: repainting stops, the sub-script reference is dropped
                // and this runner continues.
                SplashScreen.repainting = false;
                this.subScript = null;
                this.resume();
                return;
                
            case 28:
                Game.setVar(targetName, value);
                this.resume();
                return;

            case 30: {
                // stage 1 follows the item info dialog, stage 2 follows a confirm answer and stage
                // 3 follows the level warning.
                this.stage++;
                short itemId = (short)(this.kind >> 16);
              
                if (this.stage == 1) {
                    Item found = Game.getItem(itemId);
                    // Types 1 to 3 ask about equipping with reserved 7 and type 8 asks about
                    // enhancing with reserved 118; both stay paused for the answer, and any other
                    // type resumes.
                    if (found.type > 0 && found.type <= 3) {
                      	Game.scene.waitingScript = this;
                        Item item = Game.getItem(itemId);
                        StringBuffer buf = new StringBuffer("获得{");
                        buf.append(item.name);
                        buf.append("}，").append("是否立刻装备?");
                        Game.scene.dialogController.reserved = 7;
                        Game.scene.dialogController.showConfirm(buf.toString().toCharArray());
                    } else {
                        if (Game.getItem(itemId).type == 8) {
                            Game.scene.waitingScript = this;
                            Item item = Game.getItem(itemId);
                            StringBuffer buf = new StringBuffer("获得{");
                            buf.append(item.name);
                            buf.append("}，").append("功能：").append(item.description).append("是否立刻强化?");
                            Game.scene.dialogController.reserved = 118;
                            Game.scene.dialogController.showConfirm(buf.toString().toCharArray());
                            break;
                        }
                        this.resume();
                    }
                } else if (this.stage == 2) {
                    // The answer 200 on an equip confirm checks the required level first; a level
                    // too low shows string 34 and moves to stage 3.
                    if (value == 200 && Game.scene.dialogController.reserved == 7) {
                        if (Game.getItem(itemId).requiredLevel > Game.player.getLevel()) {
                        	Game.scene.dialogController.showText(StringTable.getInstance().getText((short)34));
                            this.stage = 3;
                            break;
                        }
                        byte slotType = Game.getItem(itemId).type;
                        // The slot index is the item type minus 1; the old piece's stats are
                        // removed before the new ones are applied.
                        Equipment oldEquip = Game.player.equipment[slotType - 1];
                        Equipment newEquip = new Equipment(itemId);

                        if (oldEquip != null) {
                            oldEquip.removeStats();
                        }

                        newEquip.applyStats();
                        Game.player.equipment[slotType - 1] = newEquip;
                        Game.player.recalcStats();
                        break;
                    }
                    if (value == 200 && Game.getItem(itemId).type == 8) {
                    	Game.scene.hud.openEnhance();
                        break;
                    }
                    this.resume();
                    break;
                } else if (this.stage == 3) {
                    Game.scene.dialogBusy = false;
                }
                this.resume();
                return;
            }
            case 33:
                this.resume();
                return;
            case 34: {
                // The first callback only sets the fixed variable to 1; the script resumes on a
                // callback that finds it already set.
                String name = new String(StringTable.getInstance().getText((short)118));
                if (Game.getVar(name) == 0) {
                    Game.setVar(name, 1);
                } else {
                    this.resume();
                }
                break;
            }
            case 42:
                this.resume();
                return;
            case 43:
                this.resume();
                return;
            case 45:
                this.resume();
                return;
            case 48:
                this.resume();
                return;
            case 50:
                if (value == 100) {
                    this.resume();
                }
                return;     
            case 51:
                this.resume();
                return;
            case 53:
                this.resume();
                return;
            case 55:
                this.resume();
                return;
            case 61:
                // Releases the shop's link to this runner before resuming.
                Game.shop.purchaseScript = null;
                this.resume();
                return;
            case 64:
                return;
            case 66:
                return;
            case 78:
            case 119:
                this.resume();
                return;
            case 79:
                this.resume();
                return;
            case 81:
                this.resume();
                return;
            case 84:
                this.resume();
                return;
            case 86:
                this.resume();
                return;
            case 91:
                Game.scene.setOverviewOpen(false);
                this.resume();
                return;
            case 99:
                this.resume();
                return;
            case 101:
                this.resume();
                return;
            case 102:
                return;
            case 103:
                this.resume();
                return;
            case 105:
                this.resume();
                return;
            case 107:
                // Counts finished frame lists from opcode 107 and resumes when all have reported.
                this.counter++;
                if (this.counter >= this.kind) {
                    this.resume();
                }
                break;
            case 113:
                Game.scene.dialogBusy = false;
                this.resume();
                return;
            case 115:
                // Stores the chosen talk line before resuming.
                Game.setVar("talkIndex", index);
                this.resume();
                return;
            case 116:
                this.resume();
                return;
        }
    }
    
    /**
     * Skips whole commands forward until pc equals the target command index. For example, from pc
     * 4 to target 7 the commands 5 and 6 are skipped; the final decrement and execute's pc++ make
     * command 7 run next.
     */
    private void jumpTo(int target) {
        ++this.pc;

        // A target at or before the current command is never reached, so the skip runs to the end
        // and the script finishes.
        while (this.pc != target && this.pc < this.length) {
            short skip = this.reader.readShort();
            this.reader.skip(skip);
            ++this.pc;
        }

        --this.pc;
    }

    private void createUnit(String objTypeName, String objName, byte level) {
        SceneObjectManager manager = SceneObjectManager.getInstance();

        // Sprites are cached by type id, so repeated units of a type load their role data once.
        short typeId = SceneObjectManager.parseRoleId(objTypeName);
        Sprite sprite = (Sprite)manager.spriteCache.get(typeId);

        if (sprite == null) {
            sprite = new Sprite();
            sprite.id = typeId;
            sprite.load(objTypeName);
            manager.spriteCache.put(typeId, sprite);
        }

        // An existing object name is kept: the first unit created with a name wins.
        if (!manager.objectsByName.containsKey(objName)) {
            Unit obj = new Unit();
            obj.setTemplate(sprite);
            obj.name = objName;
            obj.level = level;
            obj.setLevelHp(0);
            obj.ally = sprite.ally;
            obj.actionState = 2;
            // A fixed sprite makes the unit immobile and non-respawning; a dead flag of 1 makes it
            // invulnerable.
            if (sprite.fixed == 1) {
                obj.canMove = false;
                obj.setRespawnable(false);
            }

            if (sprite.dead == 1) {
                obj.invulnerable = true;
            }

            obj.refresh();
            obj.resetStats();
            manager.addObject(obj);
        }
    }
   
    private void createPlayer(String playerName) {
        // A second player is refused with a log line, leaving the first one in place.
        if (Game.player != null) {
            System.out.println("CreateActor ERROR:Actor has existed!");
            
        } else {
            Player player = new Player();
            player.name = playerName;
            Game.player = player;
            Game.player.loadData("role1.dat");
            Game.player.resetStats();
            Game.player.direction = 1;
            Game.player.refresh();
            Game.player.slotSkillIndex = 0;
            Game.player.recalcStats();
            Game.player.loadRoleData();
            // HP and spirit are filled after recalcStats and loadRoleData, so they start at the
            // final maxima.
            Game.player.hp = Game.player.maxHp;
            Game.player.spirit = Game.player.maxSpirit;

            Unit unit;
            SceneObjectManager manager = SceneObjectManager.getInstance();
            // Also makes sure the companion unit with the fixed name exists, created inactive with
            // the role50 template and id 50.
            if ((unit = manager.findObject("夏瑶战斗")) == null) {
                unit = new Unit();
                unit.name = "夏瑶战斗";
                unit.active = false;
                Sprite battleSprite = new Sprite();
                battleSprite.load("role50.dat");
                unit.setTemplate(battleSprite);
                battleSprite.id = 50;
                unit.actionState = 2;
                unit.refresh();
                manager.addObject(unit);
            }
        }
    }

    // big-endian 64-bit value from eight bytes
    private static long toLong(byte[] bytes) {
        return (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16 | (bytes[6] & 0xffL) << 8 | (bytes[7] & 0xffL);
    }
}
