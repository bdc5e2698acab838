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
	int opcode = 0;
    public int pc;
	boolean paused;
	private byte[] scriptData;
	private int length;
    public String scriptName;
    private DataReader reader;
    private Hashtable labels = new Hashtable();
    private int kind;
    private int counter;
    private int stage;
    private boolean waitForAll;
    private String targetName;
    private boolean repeatable;
    private ScriptRunner subScript;
    private static ImageArchive archive = null;
    
    public static boolean soundEnabled = true;
    private static Hashtable replacements = new Hashtable();

    private static int boxCounter;

    public static void initArchive() {
        if (archive == null) {
            archive = new ImageArchive("/out.idx", "/out.pkg");
        }
    }
    public ScriptRunner() {
    }
    /**
     * Label table layout: a short count, then for each label a string name and a short command
     * index. Clearing first keeps a reload from mixing in labels from an earlier pass.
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
     * Loads a script by name: "ts1.dat" is read as a plain resource from the root, every other
     * name comes from the shared archive, so initArchive must have run first. A failed read is
     * swallowed and leaves scriptData null before the reader is set up.
     */
    public ScriptRunner(String scriptPath) {
        scriptName = scriptPath;
        try {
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
        // The short after the label table is the command count, and pc counts commands against it,
        // not bytes.
        length = reader.readShort();
    }
    /**
     * Exact-match lookup in the shared replacement table; any text with no entry is returned
     * unchanged.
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
     * Substitutes every replacement key found in the text, one key at a time in Hashtable order.
     * When one value contains another key, the result depends on that order.
     */
    private String applyReplacements(String text) {
        if (replacements.isEmpty()) {
            return text;
        }
        
        Enumeration keys = replacements.keys();
        while (keys.hasMoreElements()) {
            String oldKey = (String)keys.nextElement();
            String oldValue = oldKey;
            String newValue = (String)replacements.get(oldValue);
            if (text.indexOf(text) != -1) {
                text = GraphicsUtil.replace(text, oldValue, newValue);
            }
        }
        return text;
    }

    /**
     * Readiness is decided by the innermost active subscript, so a parent that is waiting on a
     * nested script counts as not ready until that script can run.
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
     * Rewinds to the first command: position 0, re-read the labels, then skip the two-byte command
     * count. The skip relies on the label table sitting before the count, which loadLabels
     * consumes. Replacements are static, so clearing them here also clears them for every other
     * runner.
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
     * Moving pc to length makes isFinished true on the next check, unless paused is set again.
     */
    public final void skipToEnd() {
        paused = false;
        pc = length;
    }

    /**
     * A paused script is never finished, even when pc has reached the end, so a command that
     * pauses on the last line still blocks until it is resumed.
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
     * Resumes the deepest subscript that is still ready, or this runner if none is. Only that one
     * runner has its pause cleared.
     */
    public final void resume() {
        ScriptRunner target2 = this;
        while (target2.subScript != null && target2.subScript.isReady()) {
            target2 = target2.subScript;
        }
        target2.paused = false;
    }

    /**
     * Runs commands until the script ends or a command sets paused. A command that waits for the
     * UI sets paused and later comes back through onCallback, which calls resume.
     */
    public final void execute() {
        if (!isReady())return;
        
        // A running subscript takes every tick. Its parent only gets its callback for opcode 27
        // once the subscript reports finished.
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
            int end = reader.position;
            try {
                ScriptRunner sr = this;
                end = reader.readShort() + reader.position;
                sr.opcode = reader.readByte();
                
                switch (sr.opcode) {
                	case 2:
                        sr.createPlayer(sr.reader.readString());
                        break;
                    case 3:
                        createUnit(sr.reader.readString(), sr.reader.readString(), sr.reader.readByte());
                        break;
                    // Sets a direction: objects are searched first, then the player by name, then
                    // boxes. The byte is masked to 0..255.
                    case 4: {
                    	String name = sr.reader.readString();
                        int direction = sr.reader.readByte()&255;
                        Unit unit;
                        if ((unit = SceneObjectManager.getInstance().findObject(name)) != null) {
                            unit.direction = direction;
                            unit.refresh();
                        } else if (name.equals(Game.player.name)) {
                            Game.player.direction = direction;
                            Game.player.refresh();
                        } else {
                            Box entity3;
                            if ((entity3 = SceneObjectManager.getInstance().findBox(name)) != null) {
                                entity3.direction = direction;
                                entity3.refreshTemplate();
                            }
                        }
                        break;
                    }
                    // Moves the named object, player or box to x,y. For the player the camera is
                    // synced and then set to follow, so the view jumps along with the move.
                    case 5: {
                    	String name = sr.reader.readString();
                        short x = sr.reader.readShort();
                        short y = sr.reader.readShort();
                        boolean newState = sr.reader.readBoolean();
                        Unit unit;
                        if (((unit = SceneObjectManager.getInstance().findObject(name)) != null)) {
                            unit.moveTo(x, y);
                            unit.setPackedPos(x, y);
                            
                            if (unit.isFlag20()) {
                                unit.setFlag20(newState);
                                System.out.println("npc;" + unit.name + ";是否刷新=" + unit.isFlag20());
                            }
                            
                        } else if (name.equals(Game.player.name)) {
                            Game.player.moveTo((int) x, (int) y);
                            Game.scene.syncCamera();
                            Game.scene.followPlayerCamera();
                            
                        } else {
                            Box entity3;
                            if ((entity3 = SceneObjectManager.getInstance().findBox(name)) != null) {
                                Game.unitLayer.moveTo(entity3, x, y);
                            }
                        }
                        break;
                    }
                    // Enables or disables an actor. A unit that is re-enabled is added to exactly
                    // one system: combat when its template has battleType, the item system when it
                    // has itemType, otherwise the entity list. The enabledFlag check keeps an
                    // already enabled unit from being added twice.
                    case 6: {
                    	String name = sr.reader.readString();
                        boolean flag = sr.reader.readBoolean();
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
                            Box entity3;
                            if (((entity3 = SceneObjectManager.getInstance().findBox(name)) != null)) {
                                if (!flag) {
                                    entity3.active = false;
                                    Game.unitLayer.remove(entity3);
                                } else {
                                	entity3.active = true;
                                    Game.unitLayer.insert(entity3);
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
                        sr.startWalkPaths();
                        break;

                    // Shows a dialog and pauses. The text goes through applyReplacements so that
                    // values substituted by opcodes 110 and 111 appear in it. waitingScript points
                    // back here so that closing the dialog calls onCallback with opcode 8.
                    case 8:
                        sr.paused = true;
                        Game.scene.titleChars = sr.reader.readString().toCharArray();
                        Game.scene.dialogChars = sr.applyReplacements(sr.reader.readString()).toCharArray();
                        Game.scene.dialogSpeed = sr.reader.readShort();
                        Game.scene.dialogFace = (short) sr.reader.readByte();
                        Game.scene.dialogWait = sr.reader.readBoolean();
                        Game.scene.openTalk();
                        Game.scene.waitingScript = sr;
                        Game.scene.keys.pending = 0;
                        break;
                    case 9: {
                        boolean flag = sr.reader.readBoolean();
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
                        boolean flag = sr.reader.readBoolean();
                        Game.scene.messageVisible =  flag;
                        BuffPanel.refresh();
                        break;
                    }
                    case 11: {
                        String mapName = sr.reader.readString();
                        Game.map = new TileMap(mapName);
                        Game.scene.enterMap();
                        break;
                    }
                    // Opcodes 12 and 13 share the same handling: they read a condition and a
                    // target, and jump only when the condition check returns 0.
                    case 12:
                        sr.conditionalJump();
                        break;
                    case 13:
                        sr.conditionalJump();
                        break;

                    case 16:
                        Game.setVar(sr.reader.readString(), sr.reader.readInt());
                        break;
                    case 17:
                        Game.addVar(sr.reader.readString(), sr.reader.readInt());
                        break;
                    case 18: {
                        sr.paused = true;
                        short rx = sr.reader.readShort();
                        short ry = sr.reader.readShort();
                        byte speed = sr.reader.readByte();
                        sr.moveCamera(rx, ry, sr.reader.readBoolean(), speed);
                        break;
                    }
                    // findObject is not null-checked here, so the named unit must exist.
                    case 19: {
                        String name = sr.reader.readString();
                        boolean flag = sr.reader.readBoolean();
                        Unit unit = SceneObjectManager.getInstance().findObject(name);
                        unit.ally = flag;
                        if (unit.ally) {
                            unit.scripted = false;
                            unit.hasFrames = false;
                            unit.actionState = 2;
                            unit.refresh();
                        }
                        break;
                    }

                    case 20:
                        sr.playAnimations();
                        break;
                    case 21:
                        sr.placeMapScripts();
                        break;
                    case 22:
                    	sr.attachScripts();
                        break;
                    case 23:
                        Game.scene.waitingScript = sr;
                        Game.scene.refreshQuestView();
                        QuestRegistry.getInstance().refresh();
                        break;
                    // The image id is kept in kind so that onImageClosed can remove the same cache
                    // entry afterwards.
                    case 24: {
                        sr.paused = true;
                        Game.scene.waitingScript = sr;
                        sr.kind = sr.reader.readShort();
                        Image image = ImageCache.getInstance().getImage((short) sr.kind);
                        Game.scene.showImage(image);
                        break;
                    }
                    // Starts a quest only once; when the quest is already pending the command
                    // opens no dialog and the script goes on.
                    case 25: {
                        short questIndex = sr.reader.readShort();
                        QuestRegistry qRegistry = QuestRegistry.getInstance();
                        Quest q = qRegistry.getQuest(questIndex);
                        if (!q.pending) {
                            sr.paused = true;
                            q.pending = true;
                            q.reset();
                            StringBuffer msg = new StringBuffer();
                            StringTable.getInstance().appendText((short)23, msg);
                            msg.append(":").append(q.name);
                            Game.scene.markHeroMap();
                            Game.scene.waitingScript = sr;
                            Game.scene.dialogController.showText(msg.toString().toCharArray());
                        }
                        break;
                    }
                    // Runs a nested script in place of this one. Ticks go to the subscript, and
                    // opcode 27 in onCallback clears it once it has finished. An empty caption is
                    // turned into null.
                    case 27: {
                        sr.paused = true;
                        SplashScreen.repainting = true;
                        Game.scene.backgroundVisible = false;
                        String ts = sr.reader.readString();
                        String name = sr.reader.readString();
                        if (name != null && name.length() > 0) {
                            Game.scene.pendingText = name.toCharArray();
                        } else {
                            Game.scene.pendingText = null;
                        }
                        
                        sr.subScript = new ScriptRunner(ts);
                        break;
                    }
                    // End of script: pc is set to length, and the pc++ after the switch pushes it
                    // past the end, which still satisfies isFinished.
                    case 28:
                        sr.showChoice();
                        break;
                    case 29:
                        sr.pc = sr.length;
                        break;
                    case 30:
                        sr.receiveItem();
                        break;

                    // Creates a treasure box. Coordinates are given as strings: a leading digit
                    // means a literal number, anything else is read as a variable name. An empty
                    // coordinate string makes charAt(0) throw, and the switch's catch skips the
                    // rest of the command. Unnamed boxes get a numbered default name from a static
                    // counter that is never reset.
                    case 32: {
                    	boxCounter++;
                        String name = sr.reader.readString();
                        
                        String x2 = sr.reader.readString();
                        String y2 = sr.reader.readString();
                        String openScriptName = sr.reader.readString();
                        String closeScriptName = sr.reader.readString();
                        String boxName = sr.reader.readString();
                        if (boxName.length() == 0) {
                            boxName = "宝箱名称" + boxCounter;
                        }
                    
                        StringBuffer temp = new StringBuffer();
                        temp.append(boxName).append(Game.scene.nameSuffix);
                        
                        Sprite role = SceneObjectManager.getInstance().loadRole(name);
                        int cx;
                        if (Character.isDigit(x2.charAt(0))) {
                        	cx = Integer.parseInt(x2);
                        } else {
                        	cx = Game.getVar(x2);
                        }
                        
                        int cy;
                        if (Character.isDigit(y2.charAt(0))) {
                        	cy = Integer.parseInt(y2);
                        } else {
                        	cy = Game.getVar(y2);
                        }
                        
                        Box box = new Box(boxName, cx, cy);
                        box.template = role;
                        
                        AnimationCache.getInstance().register(role.terrainType, box);
                        
                        ScriptRunner openScript = null;
                        ScriptRunner closeScript = null;
                        // Either an empty string or the literal "null" means the box has no
                        // script.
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
                    // A true flag restores the scene and may open the pending caption text stored
                    // by opcode 27. A false flag stops the music and restarts the scene unless
                    // keepScene is set.
                    case 33: {
                        boolean flag = sr.reader.readBoolean();
                        GameScene gameScene = Game.scene;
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
                                gameScene.waitingScript = sr;
                                gameScene.dialogController.showText(gameScene.pendingText);
                                sr.paused = true;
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
                    // Only kind 0 (skills) and kind 2 (skill slots) select a slot. Any other kind
                    // leaves skill null, the next access throws, and the catch skips the command
                    // while the runner stays paused.
                    case 34: {
                        sr.paused = true;
                        boolean flag = sr.reader.readBoolean();
                        short kind = sr.reader.readShort();
                        short index = sr.reader.readShort();
                        ScriptEffect skill = null;
                        switch (kind) {
                            case 0:
                                skill = Game.player.normalMoles[index];
                                break;
                            case 2:
                                skill = Game.player.bossMoles[index];
                                Game.player.spiritModeC = index;
                                break;
                        }
                        
                        if (!flag) {
                            skill.isHidden = false;
                            sr.resume();
                        } else {
                        	if (!skill.isHidden) {
                                // Slot 0 of the skill list is never marked learned here; its level
                                // is reset to 0 instead.
                                if (kind == 0 && index == 0) {
                                    skill.level = 0;
                                } else {
                                    skill.isHidden = true;
                                }
                            }
                        	
                            StringBuffer sb = new StringBuffer();
                            sb.append("获得技能：");
                            sb.append(skill.name);
                            
                            Game.scene.waitingScript = sr;
                            Game.player.loadRoleData();
                            Game.scene.dialogController.showText(sb.toString().toCharArray());
                        }
                        break;
                    }
                    case 36: {
                        boolean flag = sr.reader.readBoolean();
                        Game.scene.setShakeEnabled(flag);
                        break;
                    }
                    case 37: {
                        sr.reader.readBoolean();
                        String mn = sr.reader.readString();
                        String midName = mn+ ".mid";
                        MusicPlayer.getInstance().play(midName);
                        System.out.println("LoadMusic " + midName);
                        break;
                    }
                    case 38: {
                        boolean flag = sr.reader.readBoolean();
                        int r1 = sr.reader.readInt();
                        Game.scene.setDarken(flag, r1);
                        if (flag) {
                            GameCanvas.enableSound();
                        } else {
                            GameCanvas.disableSound();
                        }
                        break;
                    }
                    case 39:
                    	sr.restoreAnimations();
                        break;
                   case 42: {
                	   sr.paused = true;
                	   short index2 = sr.reader.readShort();
                	   Game.scene.scheduleEvent(sr, index2);
                	   break;
                   }
                    // The amount is read as an unsigned 16-bit value (0..65535) and negated when
                    // attr is false. kind keeps the attribute type afterwards.
                    case 43: {
                        sr.paused = true;
                        boolean attr = sr.reader.readBoolean();
                        short attrType = sr.reader.readShort();
                        int value = sr.reader.readShort()&65535;
                        StringBuffer sb = new StringBuffer();
                        if (attr) {
                            sb.append(StringTable.getInstance().getText((short)24));
                        } else {
                            sb.append(StringTable.getInstance().getText((short)25));
                        }
                        Game.player.addAttribute((int) attrType, attr ? value : -value);
                        
                        Game.scene.waitingScript = sr;
                        sb.append(Player.getAttributeName(attrType)).append(value);
                        Game.scene.dialogController.showText(sb.toString().toCharArray());
                        sr.kind = attrType;
                        break;
                    }
                    case 45: {
                        sr.paused = true;
                        String name = sr.applyReplacements(sr.reader.readString());
                        boolean autoscript = sr.reader.readBoolean();
                        Game.scene.waitingScript = sr;
                        if (autoscript) {
                            // Eight operand bytes are combined big-endian into the display time
                            // passed to showTimed.
                            long r12 = toLong(new byte[]{sr.reader.readByte(), sr.reader.readByte(), sr.reader.readByte(), sr.reader.readByte(), sr.reader.readByte(), sr.reader.readByte(), sr.reader.readByte(), sr.reader.readByte()});
                            Game.scene.dialogController.showTimedText(name.toCharArray());
                        } else {
                            Game.scene.dialogController.showText(name.toCharArray());
                        }
                        break;
                    }
                    case 46: {
                        byte type = sr.reader.readByte();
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
                    // Centres the camera on the player. When an object is tracked and the player
                    // is at y 170 or below, y is moved up by 170 minus half the view height, so
                    // with a 320 view y drops by 10.
                    case 48: {
                        sr.paused = true;
                        boolean teleport = sr.reader.readBoolean();
                        byte delay = sr.reader.readByte();
                        int x = Game.player.x;
                        int y = Game.player.y;
                        if (SceneObjectManager.getInstance().selectedObject != null && y >= 170) {
                            y -= (170 - (Game.scene.viewHeight >> 1));
                        }
                        sr.moveCamera(x, y, teleport, delay);
                        break;
                    }
                    case 49: {
                        String name = sr.reader.readString();
                        boolean enabled = sr.reader.readBoolean();
                        Unit actor = SceneObjectManager.getInstance().findObject(name);
                        if (actor != null) {
                            actor.setFlag04(enabled);
                        }
                        break;
                    }
                    case 50:
                    	sr.showPath();
                        break;
                    case 51: {
                        String name = sr.reader.readString();
                        short animId = sr.reader.readShort();
                        short actionId = sr.reader.readShort();
                        short x = sr.reader.readShort();
                        short y = sr.reader.readShort();
                        boolean loop = sr.reader.readBoolean();
                        sr.repeatable = sr.reader.readBoolean();
                        if (sr.repeatable) {
                            sr.paused = true;
                        }
                        boolean arg = sr.reader.readBoolean();
                        Sprite2 sprite = new Sprite2();
                        AnimationCache.getInstance().register(animId, sprite);
                        sprite.animId = actionId;
                        sprite.x = x;
                        sprite.y = y;
                        sprite.restart();
                        
                        Game.scene.waitingScript = sr;
                        Game.scene.placeActor(sprite, name, loop, sr.repeatable, arg);
                        break;
                    }
                    case 52: {
                        String name = sr.reader.readString();
                        Game.scene.placeActor(null, name, true, false, false);
                        break;
                    }
                    case 53:
                        sr.showEmotes();
                        break;
                    case 55: {
                        sr.paused = true;
                        Game.player.actionState = 2;
                        Game.player.refresh();
                        Game.scene.setControlMode(0);
                        GameScene gameStatus = Game.scene;
                        gameStatus.endingMode = true;
                        gameStatus.creditsRolling = false;
                        gameStatus.creditsY = -280;
                        
                        String name = sr.reader.readString();
                        gameStatus.creditsText = name.toCharArray();
                        gameStatus.waitingScript = sr;
                        sr.paused = true;
                        break;
                    }
                    case 57: {
                    	boolean enabled = sr.reader.readBoolean();
                        SceneObjectManager ei = SceneObjectManager.getInstance();
                        if (enabled) {
                            ei.flushPending();
                        } else {
                            ei.clearAll();
                        }
                        break;
                    }
                    case 58: {
                    	int index = sr.reader.readByte()&255;
                    	if (index==0) {
                            index=Game.player.spiritModeC;
                        }
                        Game.player.setStage(index);
                        BuffPanel.refresh();
                        break;
                    }
                    case 60: {
                    	short id = sr.reader.readShort();
                    	Game.player.useSkill(id);
                        break;
                    }
                    // Kind 0 when the full story is already bought sets the flag variable to 1 and
                    // continues at once. Any other case clears the flag and asks through a confirm
                    // dialog in mode 20. promptState.owner ties the answer back to this runner.
                    case 61: {
                        sr.paused = true;
                        byte kind = sr.reader.readByte();
                        String name = new String(StringTable.getInstance().getText((short)113));
                        Game.shop.purchaseScript = sr;
                        if (kind == 0 && SmsShopScreen.fullDramaBought) {
                            Game.setVar(name, 1);
                            sr.resume();
                            
                        } else {
                        	Game.setVar(name, 0);
                            
                            StringBuffer sb1 = new StringBuffer();
                            if (kind == 0) {
                            	sb1.append("开启全部后续剧情，享受游戏乐趣！并赠送{10000金，500千魂}。");
                                sb1.append("&是否立即开启全部后续剧情？");
                            } else if (kind == 1) {
                            	sb1.append("是否购买金钱？");
                            }
                            Game.scene.dialogController.reserved = 20;
                            Game.scene.dialogController.showConfirm(sb1.toString().toCharArray());
                            Game.shop.screenType = kind;
                        }
                        break;
                    }
                    // Jumps to a label by rewinding and skipping the commands before it. After the
                    // loop pc is the labelled command; pc-- here and the pc++ after the switch leave
                    // pc on that command, so it runs next. An unknown label makes the unboxing
                    // throw, and the catch skips the jump.
                    case 62: {
                        String name = sr.reader.readString();
                        name = translate(name);
                        int labelOffset = ((Integer)sr.labels.get(name)).intValue();
                        
                        sr.reader.position = 0;
                        sr.paused = false;
                        sr.pc = 0;
                        sr.loadLabels();
                        sr.reader.skip(2);
                        while (sr.pc < labelOffset) {
                        	int skipLen = sr.reader.readShort();
                        	System.out.println("跳过的类型=" + sr.reader.readByte());
                        	sr.reader.skip(skipLen - 1);
                        	sr.pc++;
                        }
                        sr.pc--;
                        break;
                    }
                    case 64:
                    	sr.spawnEffects();
                        break;
                    case 67: {
                        boolean flag = sr.reader.readBoolean();
                        SceneObjectManager.getInstance().clearOwners();
                        SceneObjectManager.hasLoaded = flag;
                        if (flag) {
                            Game.player.updateCompanion();
                        }
                        break;
                    }
                    case 75: {
                        short targetPC = sr.reader.readShort();
                        sr.jumpTo(targetPC);
                        System.out.println("Jump " + targetPC);
                        break;
                    }
                    case 76: {
                        AnimationCache.getInstance();
                        short x = sr.reader.readShort();
                        short y = sr.reader.readShort();
                        byte stage = sr.reader.readByte();
                        Game.map.addEntity(x, y, stage);
                        break;
                    }
                    // Opens a menu variant. Indexes 0 (with no menu open), 2, 3 and 4 resume at
                    // once, while 1 and 0 (with a menu open) wait for the menu's callback. Any
                    // other index stays paused with no callback set up.
                    case 78: {
                        sr.paused = true;
                        int index = sr.reader.readByte() & 255;
                       
                        Game.scene.waitingScript = sr;
                        Game.scene.resetMenu();
                        Game.scene.transitionDuration = 40;
                        if (index == 1) {
                        	Game.scene.openMenuAndWait();
                        } else if (index == 0) {
                            if (Game.scene.menuOpen) {
                            	Game.scene.waitForMenuClose();
                            } else {
                            	Game.scene.closeMenu();
                                sr.resume();
                            }
                        } else if (index == 2) {
                        	Game.scene.openFullMenu();
                            sr.resume();
                        } else if (index == 3) {
                        	Game.scene.closeMenu();
                            sr.resume();
                        } else if (index == 4) {
                        	Game.scene.closeMenuShowHud();
                            Game.scene.setSize(240, 320);
                            sr.resume();
                        }
                        break;
                    }
                    case 79: {
                        sr.paused = true;
                        int x = sr.reader.readInt();
                        int y = sr.reader.readInt();
                        char[] chars = sr.reader.readString().toCharArray();
                        GameScene ga6 = Game.scene;
                        ga6.waitingScript = sr;
                        ga6.startText(chars, x, y);
                        break;
                    }
                    // Removes the named unit, box or player. A name matching none of them clears
                    // the effect flags instead.
                    case 80: {
                        String name = sr.reader.readString();
                        Unit unit;
                        Box entity3;
                        if (((unit = SceneObjectManager.getInstance().findObject(name)) != null)) {
                            unit.releaseTarget();
                            unit.active = false;
                            SceneObjectManager.getInstance().removeObject(unit);
                            unit.onDeath();
                        } else if (((entity3 = SceneObjectManager.getInstance().findBox(name)) != null)) {
                            entity3.active = false;
                            SceneObjectManager.getInstance().removeBox(entity3);
                            Game.unitLayer.remove(entity3);
                            entity3.remove();
                        } else if (name.equals(Game.player.name)) {
                            Game.unitLayer.remove(Game.player);
                            Game.player.active = false;
                        } else {
                            SceneObjectManager.getInstance().clearEffectFlags();
                        }
                        break;
                    }
                    // Index 0 picks a random transition in 1..8.
                    case 81: {
                        sr.paused = true;
                        int index = sr.reader.readByte();
                        Game.scene.waitingScript = sr;
                        if (index == 0) {
                            index = Game.random(1, 8);
                        }
                        Game.scene.startTransition(index);
                        break;
                    }
                    case 82: {
                        String name = sr.reader.readString();
                        byte op = sr.reader.readByte();
                        if (name.equals("curbox")) {
                            name = Game.scene.currentBox.name;
                        }
                        Game.scene.changeBox(name, op);
                        break;
                    }
                    case 83: {
                        boolean flag = sr.reader.readBoolean();
                        Game.scene.showShadows = flag;
                        break;
                    }
                    // Types 0 through 9 do nothing; any other value requests a fade and waits for
                    // opcode 84's callback.
                    case 84: {
                        byte type = sr.reader.readByte();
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
                            Game.scene.waitingScript = sr;
                        }
                        break;
                    }
                    case 85: {
                        short mapId = sr.reader.readShort();
                        Game.map.mapId = mapId;
                        Game.scene.enterMap();
                        break;
                    }
                    // Only kind 1 with counter 0 starts the mini game and pauses. The "游戏结束"
                    // variable is cleared every time.
                    case 86:
                        Game.setVar("游戏结束", 0);
                        sr.kind = sr.reader.readByte();
                        sr.counter = sr.reader.readByte();
                        if (sr.kind == 1 && sr.counter == 0) {
                            sr.paused = true;
                            Game.miniGame = new WhackMoleScene();
                            Game.scene.inMiniGame = true;
                        }
                        break;
                    case 87: {
                        String name = sr.reader.readString();
                        boolean flag = sr.reader.readBoolean();
                        sr.reader.readShort();
                        String openScriptName = sr.reader.readString();
                       
                        Unit actor = SceneObjectManager.getInstance().findObject(name);
                        if (actor != null) {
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
                        String name = sr.reader.readString();
                        short targetId = sr.reader.readShort();
                        sr.reader.readString();
                        Unit actor = SceneObjectManager.getInstance().findObject(name);
                        if (actor != null) {
                            actor.targetId=targetId;
                        }
                        break;
                    }
                    case 89:
                    	sr.setLevels();
                        break;
                    case 91:
                        sr.paused = true;
                        Game.scene.waitingScript = sr;
                        Game.scene.setOverviewOpen(true);
                        break;
                    case 92: {
                        String name = sr.reader.readString();
                        Game.scene.startMainMenu(name);
                        break;
                    }
                    case 94: {
                        boolean arg = sr.reader.readBoolean();
                        byte code = sr.reader.readByte();
                        int r1 = sr.reader.readInt();
                        Game.scene.setFrameOverlay(arg, code, r1);
                        break;
                    }
                    case 95: {
                        String name = sr.reader.readString();
                        Game.scene.showCaption(name.toCharArray());
                        break;
                    }
                    case 96: {
                        boolean flag = sr.reader.readBoolean();
                        String name = sr.reader.readString();
                        Game.scene.setFollowTarget(flag, name);
                        break;
                    }
                    case 97: {
                        boolean ee3 = sr.reader.readBoolean();
                        short timeKind = sr.reader.readShort();
                        int x = sr.reader.readInt();
                        int y = sr.reader.readInt();
                        Game.scene.setScreenEffect(timeKind, ee3, x, y);
                        break;
                    }
                    case 98:
                    	sr.updateQuest();
                        break;
                    case 99: {
                        byte kind = sr.reader.readByte();
                        StringBuffer mi = new StringBuffer();
                        switch (kind) {
                            case 0:
                                mi.append("t1");
                                break;
                            case 1:
                                mi.append("t2");
                                break;
                            case 2:
                                mi.append("t3");
                                break;
                            case 3:
                                mi.append("t4");
                                break;
                        }
                        // Kind 2 shows its message only while the "星辰剑" variable is at most 1.
                        // Otherwise the script does not pause.
                        if (kind != 2 || Game.getVar("星辰剑") <= 1) {
                            sr.paused = true;
                            Game.scene.waitingScript = sr;
                            Game.scene.hud.loadScript(mi.toString());
                        }
                        break;
                    }
                    case 100:
                        sr.setSpawnList();
                        break;
                    case 101: {
                        boolean flag = sr.reader.readBoolean();
                        if (!flag) {
                        	Game.player.imageIds = null;
                        } else {
                            Game.scene.waitingScript = sr;
                            Game.player.releaseResources();
                        }
                        break;
                    }
                    // The value is reduced by the player's idleCount before it is evaluated and
                    // stored.
                    case 102: {
                        String name = sr.reader.readString();
                        short kind = sr.reader.readShort();
                        int value = sr.reader.readShort();
                        if (Game.player.idleCount != 0) {
                            value -= Game.player.idleCount;
                        }
                        Game.setVar(name, Game.evaluate(kind, value));
                        break;
                    }
                    case 103: {
                        sr.paused = true;
                        short animId = sr.reader.readShort();
                        short actionId = sr.reader.readShort();
                        short x = sr.reader.readShort();
                        short y = sr.reader.readShort();
                        short frame = sr.reader.readShort();
                        short frameCount = sr.reader.readShort();
                        Sprite2 sprite = new Sprite2();
                        AnimationCache.getInstance().register(animId, sprite);
                        sprite.animId = actionId;
                        sprite.x = x;
                        sprite.y = y;
                        sprite.restart();
                        Game.scene.waitingScript = sr;
                        ImageCache.getInstance().removeImage(sprite.image);
                        Game.scene.setCutIn(sprite, true, frame, frameCount);
                        break;
                    }
                    case 104:
                        Game.scene.setCutIn(null, false, 0, 0);
                        break;
                    case 105:
                    	sr.runSpecial();
                        break;
                    case 106:
                    	sr.removeMapScripts();
                        break;
                    case 107:
                    	sr.startFrameAnimations();
                        break;
                    case 108: {
                        boolean flag = sr.reader.readBoolean();
                        if (flag) {
                            Game.map.popObjects();
                        } else {
                            Game.map.pushObjects();
                        }
                        break;
                    }
                    case 109: {
                    	boolean c2 = sr.reader.readBoolean();
                    	int randomId = sr.reader.readInt();
                    	String imgName = sr.reader.readString();
                    	Game.scene.setTimedTip(imgName, randomId, c2);
                        break;
                    }
                    case 110: {
                    	String s = sr.reader.readString();
                    	String s2 = sr.reader.readString();
                    	replacements.put(s, s2);
                        break;
                    }
                    // Appends the translated text to the existing replacement for the key; with no
                    // existing entry the text becomes the replacement.
                    case 111: {
                    	String s = sr.reader.readString();
                    	String s3 = sr.reader.readString();
                    	s3 = translate(s3);
                    	if (replacements.get(s) != null) {
                    		s3 = (String)replacements.get(s) + s3;
                    	}
                    	replacements.put(s, s3);
                        break;
                    }
                    case 112: {
                    	String string = sr.reader.readString();
                    	short kind2 = sr.reader.readShort();
                    	Game.scene.hud.setCaption(string, kind2);
                        break;
                    }
                    case 113: {
                    	int value = sr.reader.readInt();
                    	if (value == 5) {
                    		Game.scene.hud.mode = 5;
                    		Game.scene.hud.reloadMode();
                    		Game.scene.hud.pageOpen = true;
                        } else if (value == 3) {
                            sr.paused = true;
                            Game.scene.waitingScript = sr;
                            Game.scene.hud.openSynthesis();
                        } else if (value == 12) {
                            sr.paused = true;
                            Game.scene.waitingScript = sr;
                            Game.scene.hud.openShop();
                        }
                        break;
                    }
                    case 114:
                        sr.reader.readString();
                        break;
                    case 115:
                    	sr.startTalk();
                        break;
                    case 116: {
                    	sr.paused = true;
                    	short count = sr.reader.readShort();
                    	String[] names = new String[count];
                        int[] x3= new int[count];
                        int[] y3= new int[count];
                        for (int i = 0; i < count; i++) {
                        	names[i] = sr.reader.readString();
                        	x3[i] = sr.reader.readShort();
                        	y3[i] = sr.reader.readShort();
                        }
                        short walkActionId = sr.reader.readShort();
                        Game.scene.setMoveTargets(count, names, x3, y3, walkActionId);
                        break;
                    }
                    case 118: {
                    	short targetX = sr.reader.readShort();
                    	short targetY = sr.reader.readShort();
                    	byte speed = sr.reader.readByte();
                    	sr.moveCamera(targetX, targetY, sr.reader.readBoolean(), speed);
                    	break;
                    }
                    case 119: {
                        sr.paused = true;
                        short kind = sr.reader.readShort();
                        boolean flag = sr.reader.readBoolean();
                        
                        Game.scene.waitingScript = sr;
                        Game.scene.transitionDuration = kind;
                        if (kind == -1) {
                            Game.scene.transitionDuration = 40;
                        }
                        
                        if (flag) {
                        	Game.scene.openFullMenu();
                            sr.resume();
                        } else {
                        	Game.scene.nextScene();
                        }
                        break;
                    }
                    case 121: {
                        boolean flag = sr.reader.readBoolean();
                        Game.scene.uiVisible = flag;
                        break;
                    }
                    case 122: {
                    	short c1 = sr.reader.readShort();
                    	sr.reader.readShort();
                    	Game.scene.elapsedTicks = c1;
                        break;
                    }
                }
            } catch (Exception ex) {
                reader.position = end;
            }

            // pc advances after every command, including ones that threw, so a bad command is
            // skipped rather than retried. Jumps leave pc one short to allow for this increment.
            this.pc++;
            if (this.paused) {
                return;
            }
        }
    }

    /**
     * Special actions chosen by kind. The operands are always a short kind, a short counter and a
     * string, whatever the kind. Kinds 1 and 3 (counter not 1) pause and wait for opcode 105's
     * callback.
     */
    private void runSpecial() {
        ScriptRunner sr = this;
        kind = sr.reader.readShort();
        counter = sr.reader.readShort();
        targetName = sr.reader.readString();
        
        if (kind == 1) {
            sr.paused = true;
            Game.scene.waitingScript = this;
            Game.scene.startBlackPause();
            
        } else if (kind == 2) {
            Game.scene.hud.exitRequested = true;
            Game.scene.hud.focusMarker(counter);
            
        } else if (kind == 3) {
            if (counter == 1) {
                Game.scene.disposeEndingScreen();
            } else {
                sr.paused = true;
                Game.scene.waitingScript = this;
                Game.scene.initEndingScreen();
            }
            
        } else if (kind == 4) {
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
            Equipment.enabled = true;
            Game.player.isWeaponTypeCheck((short)136);

        } else if (kind == 8) {
        	Game.player.clearBuffs();
        	Game.player.recalcStats();
            BuffPanel.refresh();

        } else if (kind == 9) {
            soundEnabled = counter != 0;
            
        } else if (kind == 10) {
            Unit actor;
            if ((actor = SceneObjectManager.getInstance().findObject(targetName)) != null) {
                int x = Game.getVar("BOSSX");
                int y = Game.getVar("BOSSY");
                if (x != 0 || y != 0) {
                    actor.moveTo(x, y);
                    actor.setPackedPos(x, y);
                    actor.direction = Game.getVar("BOSSDIR");
                    actor.refresh();
                }
            }
            
        } else if (kind == 11) {
            // Here the string operand holds the y coordinate as a number. The particle count is
            // counter2 + 2, doubled when doubleEffects is set; for example counter2 3 gives 5, or
            // 10 when doubled.
            int x = counter;
            int y = Integer.parseInt(targetName);
            int stage = Game.scene.hud.rank + 2;
            if (SmsShopScreen.doubleSoulBought) {
            	stage <<= 1;
            }
            
            for (int j = 0; j < stage; j++) {
                int x2 = Game.random(-5, 5);
                int y2 = Game.random(-5, 5);
                Game.scene.spawnSpark( Game.random(0, 1000) % 6, x - Game.scene.cameraX + x2, y - Game.scene.cameraY + y2);
            }
        }
    }
    
    /**
     * Negative coordinates mean the stored BOSSX and BOSSY values are used instead.
     */
    private void setSpawnList() {
        ScriptRunner sr = this;
        int x = sr.reader.readShort();
        int y = sr.reader.readShort();
        byte count = sr.reader.readByte();
        if (x < 0 || y < 0) {
            x = Game.getVar("BOSSX");
            y = Game.getVar("BOSSY");
        }

        short[] types = new short[count];
        for (int z=0; z < count; z++) {
            types[z] = sr.reader.readShort();
        }
        Game.player.imageIds = types;
        Game.player.drawX = x;
        Game.player.drawY = y;
    }

    /**
     * Gives each named actor, or the player when no actor has that name, a frame list of unsigned
     * bytes. kind holds the actor count and counter counts callbacks until resume.
     */
    private void startFrameAnimations() {
        ScriptRunner sr = this;
        paused = true;

        int actionCount = sr.reader.readShort();
        kind = actionCount;
        counter = 0;
        for (int i2 = 0; i2 < actionCount; i2++) {
            String actionName = sr.reader.readString();
            int frameCount = sr.reader.readByte()&255;
            int[] ids = new int[frameCount];
            int[] xs = new int[frameCount];
            int[] ys = new int[frameCount];
            boolean[] dum = new boolean[frameCount];
            for (int k = 0; k < frameCount; k++) {
                ids[k] = sr.reader.readByte()&255;
                xs[k] = sr.reader.readByte()&255;
                ys[k] = sr.reader.readByte()&255;
                dum[k] = sr.reader.readBoolean();
            }
            Actor unit;
            if ((unit = SceneObjectManager.getInstance().findObject(actionName)) == null) {
                unit = Game.player;
            }
            
            unit.frameListIndex = 0;
            unit.hasFrames = true;
            
            unit.frameDurations = ids;
            unit.frameXs = xs;
            unit.frameYs = ys;
            unit.frameFlags = dum;
          
            Game.scene.waitingScript = sr;
        }
    }

    /**
     * Ids are collected first and removed afterwards, so the indexes stay valid while the loop
     * scans the list.
     */
    private void removeMapScripts() {
        String targetName = this.reader.readString();
        int objectCount = Game.map.objects.size();
        short[] toBeRemoved = new short[objectCount];
        int removeCount = 0;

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

    /**
     * Kind 0 completes a quest and kind 1 accepts it. Both mark the quest and all of its parents
     * as running. Accepting a non-silent quest adds 1 to the side-quest variable.
     */
    private void updateQuest() {
        ScriptRunner sr = this;
        short id = sr.reader.readShort();
        short kind = sr.reader.readShort();
        QuestRegistry qRegistry = QuestRegistry.getInstance();
        Quest q = qRegistry.getQuest(id);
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
                Game.scene.dialogController.showText(new StringBuffer().append(q.name).append(" ").append(Game.scene.hud.descriptionText).toString()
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
                if (!q.silent) {
                	Game.addVar("支线任务", 1);
                	return;
                }
                break;
        }
    }

    public final void onImageClosed() {
        ImageCache.getInstance().removeAt((short)kind);
        resume();
    }

    public final void onClosed() {
        resume();
    }

    private void restoreAnimations() {
        ScriptRunner sr = this;
        short v = sr.reader.readShort();
        
        SceneObjectManager ei = SceneObjectManager.getInstance();
        for (int j = 0; j < v; j++) {
            String actorName = sr.reader.readString();
            Actor actor;
            if ((actor = ei.findObject(actorName)) == null) {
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
     * Reads the condition and then the target, so the operands are consumed even when no jump
     * happens. A non-zero check result means no jump.
     */
    private void conditionalJump() {
        ScriptRunner sr = this;
        Condition term = new Condition(sr.reader.readByte());
        term.load(sr.reader);
        int target = sr.reader.readShort();
        if (term.evaluate() != 0) {
            return;
        }
        jumpTo(target);
    }

    /**
     * Shows emote sprite 38 above each actor: 50 pixels above the player when the name is not
     * found, otherwise the actor's bounds height above it.
     */
    private void showEmotes() {
        ScriptRunner sr = this;
        paused = true;
        int spriteCount = sr.reader.readByte();
        Sprite2[] destinationSprites = new Sprite2[spriteCount];
        AnimationCache cache = AnimationCache.getInstance();
        SceneObjectManager ei = SceneObjectManager.getInstance();
        Rect rect = new Rect();
        int i = 0;

        while (i < spriteCount) {
        	Sprite2 sprites;
            String name = sr.reader.readString();
            short actionId = (short)sr.reader.readByte();
            Actor actor = ei.findObject(name);
            sprites = new Sprite2();
            destinationSprites[i] = sprites;
            if (actor == null) {
                actor = Game.player;
                actor.fillBounds(rect);
                destinationSprites[i].y = actor.y - 50;
            } else {
            	actor.fillBounds(rect);
                destinationSprites[i].y = actor.y - rect.height();
            }
            
            cache.register((short) 38, sprites);
            sprites.animId = actionId;
            sprites.restart();
            sprites.x = actor.x;
            ++i;
        }

        Game.scene.playEmotes(destinationSprites, this);
    }

    private void showPath() {
        ScriptRunner sr = this;
        paused = true;
        short nums = sr.reader.readShort();
        short[] temp = new short[nums];

        for (int i2 = 0; i2 < temp.length; ++i2) {
            temp[i2] = sr.reader.readShort();
        }
        int k = 0;
        
        short[] temp2 = new short[temp.length];
        for (int i = 0, len = temp2.length; i < len; ++i) {
        	temp2[k] = temp[i];
            k++;
        }
        short[] newList = new short[k];
        System.arraycopy(temp2, 0, newList, 0, k);
        Game.scene.waitingScript = sr;
        Game.scene.hud.initItemList(newList);
    }

    /**
     * The save data for the map holds one length-prefixed block per progress stage. The stage is
     * the index of the first threshold above "progess"; when no threshold is above it, nothing is
     * applied. For example thresholds {10,20} with progress 15 give stage 1.
     */
    private static void applySavedLevels() {
        byte[] data = (byte[]) Game.mapSaves.get("" + Game.map.mapId);
        if (data == null) {
            return;
        }
        
        int var3 = Game.getVar("progess");

        for (int i = 0; i < Game.levelThresholds.length; i++) {
            if (Game.levelThresholds[i] > var3) {
                var3 = i;
                break;
            } else if (i == Game.levelThresholds.length - 1) {
                return;
            }
        }

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // skip the entries of the earlier progress stages
            for (int i2 = 0; i2 < var3; i2++) {
                short temp = dis.readShort();
                if (temp != 0) {
                    dis.skip(temp);
                }
            }

            short bytes = dis.readShort();
            if (bytes == 0) {
                return;
            }

            short newLevel = dis.readShort();
            short unitCount = dis.readShort();
            Unit unit;
            SceneObjectManager ei = SceneObjectManager.getInstance();

            // The new level is applied to allies and units whose template has imageFlag, before
            // any per-name overrides.
            for (int z =0; z < ei.objectsByName.size(); z++) {
                if ((unit = ei.objectList[z]) != null && (unit.ally || unit.template.imageFlag)) {
                    unit.level = newLevel;
                    unit.resetStats();
                }
            }

            if (unitCount == 0) {
                dis.close();
                return;
            }
            for (int j4 = 0; j4 < unitCount; j4++) {
            	String str6 = dis.readUTF();
                short level = dis.readShort();

                if ((unit = (Unit) ei.objectsByName.get(str6)) != null) {
                    unit.level = level;
                    unit.resetStats();
                }
            }

            dis.close();

        } catch (Exception ex) {
        }
    }
    
    /**
     * receiveItem: a false repeatable flag gives the item quietly and continues. Items with slot
     * type 7 are counted and continue. Anything else shows the item dialog and waits in onCallback
     * case 30.
     */
    private void receiveItem() {
        ScriptRunner sr = this;
        paused = true;
        repeatable = sr.reader.readBoolean();
        short id = sr.reader.readShort();
        int amount = sr.reader.readByte();
        byte saveFlag = sr.reader.readByte();

        if (repeatable == false) {
        	Game.player.addItem(id, amount);
            resume();
            return;
        }
        Game.scene.waitingScript = sr;
        if (Game.getItem(id).type != 7) {
            Game.scene.dialogController.showItemInfo(repeatable, Game.getItem(id), saveFlag, amount);
        } else if (Game.getItem(id).type == 7 && repeatable) {
        	Game.player.addItem(id, amount);
            resume();
            return;
        }

        if (repeatable) {
            if (Equipment.isWeaponType(id)) {
                Equipment attr_74 = new Equipment(id);
                for (; amount > 0; --amount) {
                    attr_74.applyEffects();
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
     * The chosen line index is later written to the targetName variable by case 28; the variable
     * is set to 0 until an answer comes in.
     */
    private void showChoice() {
        ScriptRunner sr = this;
        paused = true;
        
        String title = sr.applyReplacements(sr.reader.readString());
        targetName = sr.reader.readString();
        Game.setVar(targetName, 0);
        byte lines = sr.reader.readByte();
        StringBuffer sb = new StringBuffer();

        int[] lengths = new int[lines];
        for (int i = 0; i < lines; i++) {
            String line = sr.reader.readString();
            sb.append(line);
            lengths[i] = line.length();
        }
        Game.scene.waitingScript = sr;
        Game.scene.dialogController.showMenu(sb.toString().toCharArray(), title.toCharArray(), lengths);
    }

    /**
     * When waiting for all, kind counts finished actors and the script resumes once kind reaches
     * counter. In keepScene mode it does not wait at all.
     */
    private void playAnimations() {
        ScriptRunner sr = this;
        waitForAll = sr.reader.readBoolean();
        counter = sr.reader.readShort();
        if (waitForAll && !Game.scene.keepScene) {
            kind = 0;
            sr.paused = true;
        }

        Actor father;

        SceneObjectManager ei = SceneObjectManager.getInstance();
        AnimationCache ail = AnimationCache.getInstance();

        for (int i = 0; i < counter; i++) {
            String objName = sr.reader.readString();
            short animId = sr.reader.readShort();
            short actionId = sr.reader.readShort();
            boolean moving = sr.reader.readBoolean();
            boolean frozen = sr.reader.readBoolean();
            
            if ((father = ei.findObject(objName)) == null) {
                father = ei.findBox(objName);
            }            
            if (father == null) {
                father = Game.player;
            }
                        
            // The animation is saved only on its first override, so restoreAnimations returns to
            // the original one even after repeated plays.
            if (father.savedData == null) {
                father.savedData =father.frames;
                father.savedAnimId = father.animId;
            }
            
            father.moving = false;
            father.frozen = false;
            father.interactable = false;
            father.removeOnFinish = false;
            
            ail.register(animId, father);
            father.animId = actionId;
            father.counted = waitForAll;
            father.restart();
            father.waitingScript = sr;
            
            // The moving and frozen operand pair is mapped to actor states: both false means the
            // actor moves, frozen alone means it is held, moving alone means neither, and both
            // true means the actor is removed when it finishes.
            if (moving == false && frozen == false) {
            	father.moving = true;
            	father.frozen = false;
            } else if (moving == false && frozen==true) {    
            	father.moving = false;
            	father.frozen = true;
            } else if (moving==true && frozen==false) {
            	father.moving = false;
            	father.frozen = false;
            } else if (moving==true && frozen==true) {
            	father.removeOnFinish = true;
            }
        }
    }

    /**
     * Counts a finished actor and removes it when requested. Once the count reaches counter in
     * wait mode, the script resumes and the count resets.
     */
    public final void onActorFinished(Object object) {
        ScriptRunner script=this;
        Actor actor = (Actor)object;
        
        if (object == null) {
            return;
        }
        if (actor.counted==true) {
            script.kind++;
        }

        actor.waitingScript = null;
        if (actor.removeOnFinish==true) {
            Unit u1 = SceneObjectManager.getInstance().findObject(actor.name);
            if (u1 != null) {
                SceneObjectManager.getInstance().removeObject(u1);
                u1.releaseTarget();
                u1.onDeath();
            } else {
                Box b = SceneObjectManager.getInstance().findBox(actor.name);
                SceneObjectManager.getInstance().removeBox(b);
                b.remove();
                Game.unitLayer.remove(b);
            }
        }

        if (kind >= counter && script.waitForAll) {
            script.resume();
            kind = 0;
        }
    }

    /**
     * One shared runner is placed at every listed position. Pixel coordinates are divided by 16 (x
     * >> 4), so x 40 falls in cell 2.
     */
    private void placeMapScripts() {
        ScriptRunner sr = this;
        String fileName = sr.reader.readString();
        ScriptRunner script = new ScriptRunner(fileName);
        byte count = sr.reader.readByte();
        for (int i = 0; i < count; i++) {
            short x2 = sr.reader.readShort();
            short y2 = sr.reader.readShort();
            Game.map.setObject(script, x2 >> 4, y2 >> 4);
        }
    }

    /**
     * A name beginning with "所有" targets every unit except template kinds 75 and 76. Text after
     * the prefix is split on '^' into exclusion substrings. substring(6) assumes that prefix is
     * six characters long. A unit that already has this script in the slot is skipped.
     */
    private void attachScripts() {
        ScriptRunner sr = this;
        String name = sr.reader.readString();
        byte id = sr.reader.readByte();
        String scriptPath = sr.reader.readString();
        SceneObjectManager ei = SceneObjectManager.getInstance();
        String[] filters;
        int filterCount;
        Unit unit;
        ScriptRunner template = new ScriptRunner(scriptPath);
        if (name.startsWith("所有")) {
        	filterCount = 0;
            filters = null;
            if (!name.equals("所有NPC") && !name.equals("所有npc")) {
                filters = GraphicsUtil.split(name.substring(6), '^');
                filterCount = filters.length;
            }

            for (int i = 0; i < ei.objectsByName.size(); i++) {
                boolean flag = true;
                if ((unit = ei.objectList[i]) != null && unit.template.terrainType != 75 && unit.template.terrainType != 76) {
                    for (int i5 = 0; i5 < filterCount; i5++) {
                        if (unit.name.indexOf(filters[i5]) != -1) {
                        	flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        if (unit.getEquipment(id) == null || !unit.getEquipment(id).scriptName.equals(template.scriptName)) {
                            // each unit gets its own runner over the shared script data
                            ScriptRunner copy = new ScriptRunner();
                            copy.scriptName = template.scriptName;
                            copy.reader = new DataReader();
                            copy.reader.reset(template.scriptData);
                            copy.loadLabels();
                            copy.length = copy.reader.readShort();
                            unit.setEquipment(copy, id);
                        }
                    }
                }
            }
        } else {
            unit = ei.findObject(name);
            ScriptRunner sr_4 = new ScriptRunner(scriptPath);

            if (unit != null) {
                unit.setEquipment(sr_4, id);
            } else if (name.equals(Game.player.name)) {
                Game.player.pendingScript = sr_4;
            }
        }
    }

    private final void setLevels() {
		int count = this.reader.readShort();
        for (int z = 0; z < count; z++) {
            String monName = this.reader.readString();
            short level = this.reader.readShort();
            Unit unit;
            SceneObjectManager ei = SceneObjectManager.getInstance();
            if ((unit = ei.findObject(monName)) == null) {
                if (monName.equals("所有NPC")) {
                    int p3 = ei.objectsByName.size();
                    for (int j3 = 0; j3 < p3; j3++) {
                        if ((unit = ei.objectList[j3]) != null) {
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
     * Counts one finished path walker and resumes once every one started by startWalkPaths has
     * reported.
     */
    public final void tick() {
        counter++;
        if (counter >= kind) {
            resume();
        }
    }
    
    /**
     * Teleport snaps the camera and continues at once. Otherwise the move reports back through the
     * opcode 18 callback.
     */
    private void moveCamera(int x, int y, boolean teleport, int kind) {
        ScriptRunner sr = this;

        if (teleport == true) {
            Game.scene.setCameraTarget(x, y);
            Game.scene.snapCamera();
            sr.resume();
        } else {
            Game.scene.moveCameraTo(this, x, y, kind);
        }
    }

    private void startWalkPaths() {
        ScriptRunner sr = this;
        this.paused = true;

        int count = sr.reader.readShort();
        SceneObjectManager ei = SceneObjectManager.getInstance();
        for (int j = 0; j < count; ++j) {
            String name = sr.reader.readString();
            int len = sr.reader.readByte()&255;
            int[] ys = new int[len];
            int[] xs = new int[len];
            for (int i = 0; i < len; i++) {
                xs[i] = sr.reader.readShort()&65535;
                ys[i] = sr.reader.readShort()&65535;
            }
            Unit unit;
            if ((unit = ei.findObject(name)) != null) {
                unit.setPath(this, xs, ys);
            } else {
                Game.player.setPath(this, xs, ys);
            }
        }
        
        this.kind = count;
        this.counter = 0;
    }

    /**
     * The effect id is taken from the path between index 4 and the first dot, so the path needs at
     * least four leading characters before the number.
     */
    private void spawnEffects() {
        ScriptRunner sr =this;
        String path = sr.reader.readString();
        int index = path.indexOf(".");
        int id = Integer.parseInt(path.substring(4, index));
        int count = sr.reader.readByte()&255;
        short[] xs = new short[count];
        short[] ys = new short[count];
        short[] percents = new short[count];
                  
        for (int i = 0; i < count; i++) {
            xs[i] = sr.reader.readShort();
            ys[i] = sr.reader.readShort();
            percents[i] = sr.reader.readShort();
        }

        for (int i = 0; i < count; i++) {
            Effect effect = new Effect();
            effect.owner = GameCanvas.effectOwner;
            RoleInfo ri2 = SceneObjectManager.getInstance().getRoleInfo((short)id);
            effect.setInfo(ri2);
            effect.setValue(percents[i]);
            Game.effectLayer.moveTo(effect, effect.x + xs[i], effect.y + ys[i]);
            effect.activate();
            SceneObjectManager.getInstance().addEffect(effect);
        }
        this.stage = count;
    }

    private void startTalk() {
        ScriptRunner sr = this;
        this.paused = true;
        Game.setVar("talkIndex", 0);
        GameScene ga = Game.scene;
        ga.titleChars = sr.reader.readString().toCharArray();
        ga.dialogSpeed = sr.reader.readShort();

        byte n2 = sr.reader.readByte();
        char[][] text = new char[n2][];

        for (int n3 = 0; n3 < n2; ++n3) {
            text[n3] = sr.reader.readString().toCharArray();
        }
        ga.startDialogLines(text);
        ga.waitingScript = this;
        ga.keys.pending = 0;
    }

    /**
     * Forwards an event only when it matches the opcode that is currently waiting.
     */
    public final boolean onEvent(int i, int objectId, int dismountId, Object obj) {
        if (this.opcode != i) {
            return false;
        }
        onCallback(0, 0, null);
        return true;
    }
    /**
     * Finishes the waiting command selected by this.opcode. The opcode parameter carries the
     * user's input value, not the command.
     */
    public final void onCallback(int opcode, int kind, Object target) {
    	ScriptRunner sr=this;
    	int value;
        
        switch (this.opcode) {
            case 7:
                this.tick();
                return;
            case 8:
                sr.resume();
                return;
            case 18:
                sr.resume();
                return;
            case 20:
                onActorFinished(target);
                return;
            case 23: {
            	value = opcode;
                Quest quest = Game.scene.pendingQuest;
                if (quest != null) {
                    if (quest.advance(value)) {
                        sr.resume();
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
                sr.resume();
                Game.scene.refreshQuestView();
                QuestRegistry.getInstance().refresh();
                Game.scene.noticeActive = false;
                return;

            case 27:
                SplashScreen.repainting = false;
                sr.subScript = null;
                sr.resume();
                return;
                
            case 28:
            	value = opcode;
                Game.setVar(targetName, value);
                sr.resume();
                return;

            case 30: {
            	value = opcode;
                sr.stage++;
                short itemId = (short)(sr.kind >> 16);
              
                // Stage 1 offers to equip slot types 1..3 or to upgrade slot type 8, and resumes
                // for anything else. Stage 2 acts on answer 200. Stage 3 follows a level-too-low
                // message.
                if (sr.stage == 1) {
                    Item found = Game.getItem(itemId);
                    if (found.type > 0 && found.type <= 3) {
                      	Game.scene.waitingScript = sr;
                        Item item = Game.getItem(itemId);
                        StringBuffer buf = new StringBuffer("获得{");
                        buf.append(item.name);
                        buf.append("}，").append("是否立刻装备?");
                        Game.scene.dialogController.reserved = 7;
                        Game.scene.dialogController.showConfirm(buf.toString().toCharArray());
                    } else {
                        if (Game.getItem(itemId).type == 8) {
                            Game.scene.waitingScript = sr;
                            Item item = Game.getItem(itemId);
                            StringBuffer buf = new StringBuffer("获得{");
                            buf.append(item.name);
                            buf.append("}，").append("功能：").append(item.description).append("是否立刻强化?");
                            Game.scene.dialogController.reserved = 118;
                            Game.scene.dialogController.showConfirm(buf.toString().toCharArray());
                            break;
                        }
                        sr.resume();
                    }
                } else if (sr.stage == 2) {
                    if (value == 200 && Game.scene.dialogController.reserved == 7) {
                        if (Game.getItem(itemId).requiredLevel > Game.player.getLevel()) {
                        	Game.scene.dialogController.showText(StringTable.getInstance().getText((short)34));
                            sr.stage = 3;
                            break;
                        }
                        byte slotType = Game.getItem(itemId).type;
                        // The slot index is slotType - 1, so slot types 1..3 map to entries 0..2.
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
                    sr.resume();
                    break;
                } else if (sr.stage == 3) {
                    Game.scene.dialogBusy = false;
                }
                sr.resume();
                return;
            }
            case 33:
                sr.resume();
                return;
            case 34: {
                String name = new String(StringTable.getInstance().getText((short)118));
                if (Game.getVar(name) == 0) {
                    Game.setVar(name, 1);
                } else {
                    sr.resume();
                }
                break;
            }
            case 42:
                sr.resume();
                return;
            case 43:
                sr.resume();
                return;
            case 45:
                sr.resume();
                return;
            case 48:
                sr.resume();
                return;
            case 50:
            	value = opcode;
                if (value == 100) {
                    sr.resume();
                }
                return;     
            case 51:
                sr.resume();
                return;
            case 53:
                sr.resume();
                return;
            case 55:
                sr.resume();
                return;
            case 61:
                Game.shop.purchaseScript = null;
                sr.resume();
                return;
            case 64:
                return;
            case 66:
                return;
            case 78:
            case 119:
                sr.resume();
                return;
            case 79:
                sr.resume();
                return;
            case 81:
                sr.resume();
                return;
            case 84:
                sr.resume();
                return;
            case 86:
                sr.resume();
                return;
            case 91:
                Game.scene.setOverviewOpen(false);
                sr.resume();
                return;
            case 99:
                sr.resume();
                return;
            case 101:
                sr.resume();
                return;
            case 102:
                return;
            case 103:
                sr.resume();
                return;
            case 105:
                sr.resume();
                return;
            case 107:
                sr.counter++;
                if (sr.counter >= sr.kind) {
                    sr.resume();
                }
                break;
            case 113:
                Game.scene.dialogBusy = false;
                sr.resume();
                return;
            case 115:
                Game.setVar("talkIndex", kind);
                sr.resume();
                return;
            case 116:
                sr.resume();
                return;
        }
    }
    
    /**
     * Starts at the next command and skips commands by their length prefix until pc reaches the
     * target or the end. The trailing decrement allows for execute's pc++. The skip reads only the
     * length, so the length value must cover the opcode byte and the operands.
     */
    private void jumpTo(int target) {
        ++this.pc;

        while (this.pc != target && this.pc < this.length) {
            short skip = this.reader.readShort();
            this.reader.skip(skip);
            ++this.pc;
        }

        --this.pc;
    }

    /**
     * Sprites are shared per type id. A name that already exists in objectsByName is left
     * unchanged, so creating a duplicate has no effect.
     */
    private void createUnit(String objTypeName, String objName, byte layerIdx) {
        SceneObjectManager eil = SceneObjectManager.getInstance();

        short typeId = SceneObjectManager.parseRoleId(objTypeName);
        Sprite sprite = (Sprite)eil.spriteCache.get(typeId);

        if (sprite == null) {
            sprite = new Sprite();
            sprite.terrainType = typeId;
            sprite.load(objTypeName);
            eil.spriteCache.put(typeId, sprite);
        }

        Sprite template = sprite;
        if (!eil.objectsByName.containsKey(objName)) {
            Unit obj = new Unit();
            obj.setTemplate(template);
            obj.name = objName;
            obj.level = layerIdx;
            obj.setLevelHp(0);
            obj.ally = template.ally;
            obj.actionState = 2;
            if (template.fixed == 1) {
                obj.canMove = false;
                obj.setFlag20(false);
            }

            if (template.dead == 1) {
                obj.dead = true;
            }

            obj.refresh();
            obj.resetStats();
            eil.addObject(obj);
        }
    }
   
    /**
     * Creates the player only once and logs when one already exists. It also makes sure the
     * disabled "夏瑶战斗" unit exists.
     */
    private void createPlayer(String playerName) {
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
            Game.player.spiritModeC = 0;
            Game.player.recalcStats();
            Game.player.loadRoleData();
            Game.player.hp = Game.player.maxHp;
            Game.player.spirit = Game.player.maxSpirit;

            Unit unit;
            SceneObjectManager eil = SceneObjectManager.getInstance();
            if ((unit = eil.findObject("夏瑶战斗")) == null) {
                unit = new Unit();
                unit.name = "夏瑶战斗";
                unit.active = false;
                Sprite battleSprite = new Sprite();
                battleSprite.load("role50.dat");
                unit.setTemplate(battleSprite);
                battleSprite.terrainType = 50;
                unit.actionState = 2;
                unit.refresh();
                eil.addObject(unit);
            }
        }
    }

    // big-endian 64-bit value from eight bytes
    private static long toLong(byte[] cmd) {
        long time = (cmd[0] & 0xffL) << 56 | (cmd[1] & 0xffL) << 48 | (cmd[2] & 0xffL) << 40 | (cmd[3] & 0xffL) << 32 | (cmd[4] & 0xffL) << 24 | (cmd[5] & 0xffL) << 16 | (cmd[6] & 0xffL) << 8 | (cmd[7] & 0xffL);
        return time;
    }
}
