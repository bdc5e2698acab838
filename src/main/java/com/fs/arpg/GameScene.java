package com.fs.arpg;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The in-game screen. Each frame it runs the story script, the hero, the units, the effects and
 * the camera, and draws the map, its sprite layers and the HUD; on top of that it keeps the
 * story talk box, the message box (Dialog), the in-game menu and item shop (Painter), the SMS
 * shop and the mini game. Scripts that wait for the UI leave themselves in waitingScript and are
 * called back through onCallback when the UI closes.
 */
public final class GameScene extends Component implements InputListener {

    // ---- life cycle ------------------------------------------------------------------------

    /** Resources of the scene are loaded (startNewGame / enterLoading). */
    private boolean built;

    /** Frames since the scene was built. */
    private int frameCount;

    /** 2 while a game runs (0 before). */
    int stage;

    /** The loading screen drawn while a script loads the next part of the story. */
    private SplashScreen splash;

    /** Text shown before going back to the title, and the frames left to show it. */
    private char[] exitText;
    private int exitTimer;

    // ---- script and UI link ----------------------------------------------------------------

    /** The script that waits for the UI; its onCallback gets the result. */
    ScriptRunner waitingScript;

    /** The quest whose reward talk runs; its advance gets the dialog keys. */
    Quest pendingQuest;

    /** Scene changes keep the current scene (no restart, animations do not wait). */
    boolean keepScene;

    /** The world stands still (script opcode 9); the hero takes no input. */
    boolean paused;

    /** The in-game menu is shown. */
    boolean menuOpen;

    /** Hero input is locked by a scene control mode. */
    boolean locked;

    boolean skillsDisabled;
    boolean companionLocked;

    /** A part of the story is loading (the loading screen shows). */
    boolean loading;

    int sceneMode;
    int elapsedTicks;

    /** Game time (GameCanvas.time) when the current map started. */
    long startTime;

    boolean bossFight;

    /** A talk or message box is open; allies stand still. */
    boolean inDialog;

    /** Map size in pixels (width * height), 0 without a map. */
    long mapSize;

    boolean battleOver;
    boolean skipAi;

    /** Scene control mode (0 = the player controls the hero). */
    int controlMode;

    // ---- dialog and talk -------------------------------------------------------------------

    /** The message box shared with the menu; the scene is its listener. */
    Dialog dialogController;

    /** Story talk box: speaker, text, typing speed (chars per frame, 0 = at once), face. */
    char[] titleChars;
    char[] dialogChars;
    short dialogSpeed;
    short dialogFace;

    /** True: the talk box waits for a key; false: it closes by itself once read. */
    boolean dialogWait = true;

    /** Flags of a talk opened by the menu tutorial. */
    int dialogFlags;

    private boolean talkOpen;
    private char[][] talkLines;
    private int talkLine;
    private int talkShown;
    private int talkTimer;
    private boolean talkFromTutorial;

    /** Caption text to show after a part of the story has loaded. */
    char[] pendingText;

    boolean dialogBusy;
    boolean noticeActive;
    boolean dialogActive;

    /** Talk and interaction started by the hero's action key. */
    boolean talking;
    boolean interacting;
    Unit talkTarget;
    int talkTargetDirection;

    /** The box the hero last used ("curbox" in scripts). */
    Box currentBox;

    /** The actor the camera follows; null = the hero. */
    Actor focus;

    /** Lines a unit speaks (trigger action 24), shown one part after the other. */
    DialogText dialogText;
    int dialogIndex;
    private int dialogTextTimer;

    /** Text placed on the screen by a script, and where. */
    private char[] floatText;
    private int floatX;
    private int floatY;

    /** Full-screen picture of a script. */
    private Image shownImage;

    /** Status overview opened by a script. */
    private boolean overviewOpen;

    // ---- messages, HUD and refresh ---------------------------------------------------------

    /** Scrolling game messages: newest last. */
    private char[][] messages = new char[4][];
    private int[] messageTimes = new int[4];
    private int messageCount;

    /** Lines to log; the scene moves them into the messages each frame. */
    Vector messageLog = new Vector();

    boolean messageVisible = true;

    /** Souls gained lately, shown beside the HUD until it runs down. */
    int soulCounter;

    /** Experience shown on the HUD; counts up toward the hero's. */
    int displayedExp;

    /** Ten digit glyphs side by side. */
    Image digitImage;

    /** Sword preview in the menu. */
    AnimSprite previewSprite;

    /** The in-game menu, shop and HUD painter. */
    Painter hud;

    boolean uiVisible = true;
    boolean backgroundVisible = true;
    boolean showShadows = true;

    /** Appended to box names so that they are unique per map. */
    String nameSuffix = "";

    BitmapFont font;

    private char[] captionText;
    private int captionTimer;
    private char[] tipText;
    private int tipTimer;

    /** Name of the selected unit, shown at the top. */
    private char[] selectedName;

    /**
     * Where the hero's attack hit this frame: x in the high 16 bits, y in the low 16, top bit a
     * critical hit.
     */
    private int[] hitRects;
    private int hitRectCount;

    // ---- camera, transitions, screen effects -----------------------------------------------

    /** Top-left of the view in map pixels. */
    int cameraX;
    int cameraY;

    int viewWidth = 240;
    int viewHeight = 320;

    /** Camera follows focus (or the hero); otherwise it stays at the target. */
    private boolean following = true;
    private int targetX;
    private int targetY;
    private ScriptRunner cameraScript;
    private int cameraSpeed;

    private boolean shakeEnabled;
    private int shakeTimer;

    private boolean darken;
    private int[] darkenStrip;

    private int screenEffectKind;
    private boolean screenEffectOn;
    private int effectOriginX;
    private int effectOriginY;

    private boolean frameBars;
    private int frameBarHeight;
    private int frameBarColor;

    /** After a fade the screen stays black until released. */
    boolean fadeHold;
    boolean fadeRequested;
    private int fadeLevel;
    private int fadeStep;

    /** Frames of menu and scene transitions. */
    int transitionDuration = 40;
    private ScriptRunner transitionScript;

    /** Sprite cut-in of a script; current blocks the hero's input. */
    Overlay overlay = new Overlay();
    private ScriptRunner overlayScript;

    // ---- combat display --------------------------------------------------------------------

    private int[] damageX = new int[8];
    private int[] damageY = new int[8];
    private int[] damageValue = new int[8];
    private int[] damageTime = new int[8];
    private boolean[] damageCritical = new boolean[8];

    private int[] sparkX = new int[32];
    private int[] sparkY = new int[32];
    private int[] sparkKind = new int[32];
    private int[] sparkTime = new int[32];

    private int flashTimer;

    /** Marker over the unit the hero can talk to. */
    AnimSprite talkMarker;

    /** Heal effect drawn on the hero. */
    AnimSprite healEffect;

    /** Status effect sprites ([0] frozen). */
    AnimSprite[] effectSprites;

    /** The scene's units and effects. */
    SceneObjectManager effects;

    // ---- menu and shop ---------------------------------------------------------------------

    /** Saving is allowed (no story script runs). */
    boolean saveEnabled = true;

    /** Frames each key index has been held; replaced to clear. */
    int[] keyStates = new int[100];

    /** Script waiting until the menu is closed. */
    private ScriptRunner menuScript;

    // ---- input, actors, mini game, ending --------------------------------------------------

    KeyState keys;

    /** Animations placed by scripts, by name. */
    private Vector actorNames = new Vector();
    private Vector actorSprites = new Vector();
    private Vector actorLoops = new Vector();
    private Vector actorScripts = new Vector();

    /** Actors walking to script targets. */
    private Actor[] movers;
    private int[] moveX;
    private int[] moveY;
    private ScriptRunner moveScript;

    /** Emote icons over actors. */
    private AnimSprite[] emotes;
    private ScriptRunner emoteScript;

    /** A script that waits for a delay, and when it ends (GameCanvas.time). */
    private ScriptRunner delayScript;
    private long delayEnd;

    /** The mini game runs. */
    boolean inMiniGame;
    WhackMoleScene runningMiniGame;

    /** Credits and the ending picture. */
    boolean endingMode;
    boolean creditsRolling;
    int creditsY;
    char[] creditsText;
    private boolean endingScreen;
    private boolean endingWaiting;
    private int blackPauseTimer;

    /**
     * Cheap: the title builds a new scene on every load. Resources come with startNewGame or
     * enterLoading.
     */
    public GameScene() {
        this.fullScreen = true;
        this.visible = true;
        this.keys = KeyState.getInstance();
        this.font = BitmapFont.getInstance();
        this.effects = SceneObjectManager.getInstance();
    }

    // ---- life cycle ------------------------------------------------------------------------

    /** Starts a new game: clears the globals and runs the first script, "ts1.dat". */
    public final void startNewGame() {
        clearGame();
        Game.resetFlags();
        QuestRegistry.reset();
        build();
        Game.script = new ScriptRunner("ts1.dat");
        Game.script.reset();
        this.stage = 2;
        this.startTime = GameCanvas.time;
    }

    /** Continues the saved game; without a usable save a new game starts. */
    public final void enterLoading() {
        clearGame();
        boolean loaded = false;
        try {
            loaded = Game.loadGame();
        } catch (Exception e) {
            System.out.println("load failed: " + e);
            loaded = false;
        }
        if (!loaded || Game.player == null) {
            startNewGame();
            return;
        }
        build();
        restartScene();
        Game.unitLayer.insert(Game.player);
        enterMap();
        syncCamera();
        this.stage = 2;
        BuffPanel.refresh();
    }

    /** Releases what the scene loaded; the title calls it for a scene left from a game. */
    public final void dispose() {
        if (this.shownImage != null) {
            ImageCache.getInstance().removeImage(this.shownImage);
            this.shownImage = null;
        }
        this.actorNames.removeAllElements();
        this.actorSprites.removeAllElements();
        this.actorLoops.removeAllElements();
        this.actorScripts.removeAllElements();
        this.waitingScript = null;
        this.pendingQuest = null;
        this.hud = null;
        this.built = false;
        if (Game.pendingScene == this) {
            Game.pendingScene = null;
        }
    }

    /** Forgets the previous game: hero, map, script, layers and scene objects. */
    private void clearGame() {
        Game.player = null;
        Game.map = null;
        Game.script = null;
        Game.miniGame = null;
        Game.overlay = null;
        Game.effectLayer.clear();
        Game.boxLayer.clear();
        Game.unitLayer.clear();
        SpriteList.resetPool();
        SceneObjectManager.getInstance().reset();
        // quests start untaken again (a continued game loads their states after this)
        QuestRegistry.reset();
    }

    /** Loads the menu painter, the message box and the HUD sprites. */
    private void build() {
        if (this.built) {
            return;
        }
        this.dialogController = Dialog.getInstance();
        this.dialogController.listener = this;
        this.hud = new Painter(Game.canvas, Game.shop, ImageCache.getInstance());
        this.hud.loadAssets();
        this.hud.loadImages();
        this.splash = new SplashScreen();
        this.digitImage = createDigits();
        this.talkMarker = createSprite(38, 0);
        this.healEffect = createSprite(38, 1);
        this.effectSprites = new AnimSprite[]{createSprite(38, 2)};
        this.previewSprite = createSprite(76, 0);
        this.built = true;
        this.frameCount = 0;
    }

    /** A sprite of an animation set; a set that fails to load leaves the sprite without frames. */
    private static AnimSprite createSprite(int setId, int animId) {
        AnimSprite sprite = new AnimSprite();
        try {
            AnimationCache.getInstance().register((short) setId, sprite);
            sprite.animId = (short) animId;
            sprite.restart();
        } catch (Exception e) {
        }
        return sprite;
    }

    /** Ten digits in white on a transparent strip, each cell the same width. */
    private static Image createDigits() {
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int cell = 0;
        for (char c = '0'; c <= '9'; c++) {
            if (f.charWidth(c) > cell) {
                cell = f.charWidth(c);
            }
        }
        cell++;
        int w = cell * 10;
        int h = f.getHeight();
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(f);
        for (int i = 0; i < 10; i++) {
            g.drawChar((char) ('0' + i), i * cell + (cell >> 1), 0, Graphics.TOP | Graphics.HCENTER);
        }
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (rgb[i] & 0xFFFFFF) == 0 ? 0 : 0xFFFFF0C0;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    // ---- per frame -------------------------------------------------------------------------

    public final void update() {
        if (this.exitTimer > 0) {
            this.exitTimer--;
            if (this.exitTimer == 0) {
                this.built = false;
                Game.resetGame();
            }
            return;
        }
        if (!this.built) {
            return;
        }
        this.frameCount++;
        this.elapsedTicks++;
        for (int i = 0; i < 19; i++) {
            if (this.keys.isPressed(i)) {
                this.keyStates[i]++;
            } else {
                this.keyStates[i] = 0;
            }
        }
        this.loading = SplashScreen.repainting;
        this.inDialog = this.talkOpen || this.dialogController.isActive();
        // a save in the middle of a story script would lose its place
        this.saveEnabled = Game.script == null || Game.script.isFinished();

        // the message box polls its keys and closes a timed message by itself
        if (this.dialogController.isActive()) {
            this.dialogController.update();
        }
        // the menu painter runs the full-screen overlay, the map scrolling and its tutorial
        this.hud.updateCamera();
        if (this.hud.scriptRunning) {
            this.hud.runScript();
        }
        updateMiniGame();
        if (this.inMiniGame) {
            return;
        }
        if (this.endingMode) {
            updateCredits();
            return;
        }
        updateWaits();
        updateTimers();
        updateBoxes();
        // scripts go on under the menu too (an item used there may start one)
        runScript();
        if (this.menuOpen || this.hud.scriptRunning || isShopOpen()) {
            return;
        }
        if (Game.shop != null && Game.shop.isActive()) {
            return;
        }
        if (!this.paused) {
            updateWorld();
        }
        if ((this.frameCount & 63) == 0 && Game.player != null) {
            AchievementManager.getInstance().applyRewards();
        }
    }

    /** One step of the running script; a finished script is dropped. */
    private void runScript() {
        ScriptRunner script = Game.script;
        if (script == null) {
            return;
        }
        script.execute();
        if (script.isFinished()) {
            if (Game.script == script) {
                Game.script = null;
            }
            endTalk();
        }
    }

    /** Ends the hero's talk or interaction once its script has finished. */
    private void endTalk() {
        if (this.talking && this.talkTarget != null) {
            // the talk partner turns back
            this.talkTarget.direction = this.talkTargetDirection;
            this.talkTarget.applyDirection();
        }
        this.talking = false;
        this.interacting = false;
        this.talkTarget = null;
    }

    /** Hero, units, hits, effects and the animation of every layer. */
    private void updateWorld() {
        SceneObjectManager manager = SceneObjectManager.getInstance();
        Player hero = Game.player;
        // the hero takes no input while a talk or message box is open
        if (hero != null && !this.talkOpen && !this.dialogController.isActive()) {
            hero.updateLogic();
        }
        manager.updateObjects();
        manager.checkHits();
        manager.updateEffects();
        Game.unitLayer.update();
        Game.boxLayer.update();
        Game.effectLayer.update();
        updateMovers();
        updateActors();
        if (hero != null && this.cameraScript == null) {
            updateCamera();
        }
        if (this.dialogText != null) {
            updateDialogText();
        }
    }

    /** Scripts that wait for the scene: delays, transitions, cut-ins, menu, fades. */
    private void updateWaits() {
        if (this.delayScript != null && GameCanvas.time >= this.delayEnd) {
            ScriptRunner s = this.delayScript;
            this.delayScript = null;
            s.onCallback(0, 0, null);
        }
        if (this.transitionScript != null && (Game.overlay == null || Game.overlay.isCovered())) {
            ScriptRunner s = this.transitionScript;
            this.transitionScript = null;
            s.onCallback(0, 0, null);
        }
        if (this.overlay.current != null) {
            this.overlay.update();
            if (this.overlayScript != null && this.overlay.isFinished()) {
                ScriptRunner s = this.overlayScript;
                this.overlayScript = null;
                s.onCallback(0, 0, null);
            }
        }
        if (this.menuScript != null && !this.menuOpen) {
            ScriptRunner s = this.menuScript;
            this.menuScript = null;
            s.onCallback(0, 0, null);
        }
        if (this.cameraScript != null) {
            panCamera();
        }
        if (this.blackPauseTimer > 0) {
            this.blackPauseTimer--;
            if (this.blackPauseTimer == 0) {
                callBack(0, 0);
            }
        }
        // a requested fade closes to black and then answers the script
        if (this.fadeRequested) {
            this.fadeRequested = false;
            this.fadeStep = 1;
        }
        if (this.fadeStep > 0) {
            this.fadeLevel++;
            if (this.fadeLevel >= 8) {
                this.fadeLevel = 8;
                this.fadeStep = 0;
                this.fadeHold = true;
                callBack(0, 0);
            }
        } else if (this.fadeStep < 0 || (!this.fadeHold && this.fadeLevel > 0)) {
            this.fadeLevel--;
            if (this.fadeLevel <= 0) {
                this.fadeLevel = 0;
                this.fadeStep = 0;
            }
        }
    }

    /** Messages, captions, tips, damage numbers, sparks, shake and flash run down. */
    private void updateTimers() {
        while (this.messageLog.size() > 0) {
            String line = (String) this.messageLog.elementAt(0);
            this.messageLog.removeElementAt(0);
            showMessage(line.toCharArray());
        }
        for (int i = 0; i < this.messageCount; i++) {
            this.messageTimes[i]++;
        }
        if (this.messageCount > 0 && this.messageTimes[0] > 40) {
            removeMessage();
        }
        if (this.captionTimer > 0) {
            this.captionTimer--;
        }
        if (this.tipTimer > 0) {
            this.tipTimer--;
            if (this.tipTimer == 0) {
                this.tipText = null;
            }
        }
        for (int i = 0; i < this.damageTime.length; i++) {
            if (this.damageTime[i] > 0) {
                this.damageTime[i]--;
            }
        }
        for (int i = 0; i < this.sparkTime.length; i++) {
            if (this.sparkTime[i] > 0) {
                // a spark flies toward the soul counter at the top left
                this.sparkX[i] += (8 - this.sparkX[i]) >> 2;
                this.sparkY[i] += (8 - this.sparkY[i]) >> 2;
                this.sparkTime[i]--;
            }
        }
        if (this.shakeTimer > 0) {
            this.shakeTimer--;
        }
        if (this.flashTimer > 0) {
            this.flashTimer--;
        }
        if (this.soulCounter != 0 && (this.frameCount & 31) == 0) {
            this.soulCounter = 0;
        }
        if (this.hitRectCount > 0 && (this.frameCount & 1) == 0) {
            this.hitRectCount = 0;
        }
    }

    /** Keys of the talk box, the script text, picture and overview (polled). */
    private void updateBoxes() {
        if (!this.talkOpen && this.floatText == null && this.shownImage == null && !this.overviewOpen
                && !this.endingWaiting) {
            return;
        }
        boolean go = this.keys.isPressed(14) || this.keys.isPressed(5) || this.keys.isPressed(17);
        if (go) {
            this.keys.pending = 0;
        }
        if (this.talkOpen) {
            char[] line = this.talkLines[this.talkLine];
            if (this.talkShown < line.length) {
                this.talkShown = this.dialogSpeed <= 0 ? line.length : this.talkShown + this.dialogSpeed;
                if (go) {
                    this.talkShown = line.length;
                }
                return;
            }
            this.talkTimer++;
            if (go || (!this.dialogWait && this.talkTimer > 30)) {
                nextTalkLine();
            }
            return;
        }
        if (!go) {
            return;
        }
        if (this.floatText != null) {
            this.floatText = null;
            callBack(0, 0);
        } else if (this.shownImage != null) {
            // the script removes the picture from the cache in its callback
            this.shownImage = null;
            callBack(0, 0);
        } else if (this.overviewOpen) {
            callBack(0, 0);
        } else if (this.endingWaiting) {
            this.endingWaiting = false;
            callBack(0, 0);
        }
    }

    /** Next line of the talk; after the last the talk closes and the waiting script goes on. */
    private void nextTalkLine() {
        this.talkTimer = 0;
        this.talkShown = 0;
        if (this.talkLine + 1 < this.talkLines.length) {
            this.talkLine++;
            return;
        }
        int last = this.talkLine;
        this.talkOpen = false;
        this.talkLines = null;
        if (this.talkFromTutorial) {
            // the menu tutorial goes on with its next command
            this.talkFromTutorial = false;
            this.hud.scriptWaiting = false;
            this.hud.scriptPos++;
            return;
        }
        callBack(0, last);
    }

    /** Calls the waiting script back once. */
    private void callBack(int value, int kind) {
        ScriptRunner s = this.waitingScript;
        if (s != null) {
            s.onCallback(value, kind, null);
        }
    }

    private void updateCredits() {
        if (!this.creditsRolling) {
            this.creditsRolling = true;
        }
        this.creditsY++;
        int lines = 1;
        if (this.creditsText != null) {
            for (int i = 0; i < this.creditsText.length; i++) {
                if (this.creditsText[i] == '&' || this.creditsText[i] == '|') {
                    lines++;
                }
            }
        }
        // the text starts below the screen (creditsY -280) and ends once its last line is gone
        if (40 - this.creditsY + lines * 16 < 0 || this.keys.isPressed(18)) {
            this.keys.pending = 0;
            this.endingMode = false;
            this.creditsRolling = false;
            this.creditsText = null;
            callBack(0, 0);
        }
    }

    /** Picks up a new mini game and releases it when it ends. */
    private void updateMiniGame() {
        if (Game.miniGame != null && this.inMiniGame && this.runningMiniGame == null) {
            this.runningMiniGame = Game.miniGame;
            if (Game.music == null) {
                Game.music = MusicPlayer.getInstance();
            }
        }
        if (!this.inMiniGame && Game.miniGame != null) {
            Game.miniGame.releaseResources();
            Game.miniGame = null;
            this.runningMiniGame = null;
        }
    }

    private void updateDialogText() {
        this.dialogTextTimer++;
        boolean go = this.dialogTextTimer > 36;
        if (go) {
            this.dialogTextTimer = 0;
            this.dialogIndex++;
            if ((this.dialogIndex << 1) >= this.dialogText.spans.length) {
                this.dialogText = null;
                this.dialogIndex = 0;
            }
        }
    }

    // ---- drawing ---------------------------------------------------------------------------

    public final void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (this.exitTimer > 0) {
            GraphicsUtil.fillScreen(g, 0);
            if (this.exitText != null) {
                g.setColor(0xFFFFFF);
                this.font.drawWrappedText(g, this.exitText, 12, 120, 216);
            }
            return;
        }
        if (!this.built) {
            GraphicsUtil.fillScreen(g, 0);
            return;
        }
        if (this.inMiniGame && this.runningMiniGame != null) {
            // the game's paint may end it (exitGame clears runningMiniGame)
            WhackMoleScene game = this.runningMiniGame;
            game.paint(g);
            game.clearKey();
            return;
        }
        if (this.endingMode) {
            drawCredits(g);
            return;
        }
        if (SplashScreen.repainting) {
            // a part of the story loads: the loading screen instead of the world
            this.splash.draw(g);
        } else if (this.menuOpen || this.hud.scriptRunning && this.hud.pageOpen) {
            // a tutorial shows the menu once its first command has opened the page
            if (this.hud.mode >= 9) {
                this.hud.paintShop(g);
            } else {
                this.hud.paint(g);
            }
            this.hud.paintSelectionBox(g);
        } else if (isShopOpen()) {
            this.hud.paintShop(g);
        } else {
            drawWorld(g);
        }
        if (this.talkOpen) {
            drawTalk(g);
        }
        if (Game.overlay != null) {
            Game.overlay.draw(g);
        }
        if (Game.shop != null && Game.shop.isActive()) {
            Game.shop.paint(g);
        }
        g.setClip(0, 0, 240, 320);
        this.dialogController.paint(g);
    }

    private void drawWorld(Graphics g) {
        int shakeX = 0;
        int shakeY = 0;
        if (this.shakeTimer > 0 || this.shakeEnabled) {
            shakeX = (this.frameCount & 1) == 0 ? 2 : -2;
            shakeY = (this.frameCount & 2) == 0 ? 1 : -1;
        }
        int cx = this.cameraX + shakeX;
        int cy = this.cameraY + shakeY;
        if (Game.map != null && this.backgroundVisible) {
            Game.map.draw(g, cx, cy);
        } else {
            GraphicsUtil.fillScreen(g, 0);
        }
        g.setClip(0, 0, 240, 320);
        Game.boxLayer.draw(g, cx, cy);
        Game.unitLayer.draw(g, cx, cy);
        Game.effectLayer.draw(g, cx, cy);
        if (Game.map != null) {
            Game.map.drawEntities(g, cx, cy);
            Game.map.drawEffects(g, cx, cy);
        }
        for (int i = 0; i < this.actorSprites.size(); i++) {
            ((AnimSprite) this.actorSprites.elementAt(i)).render(g, cx, cy);
        }
        if (this.emotes != null) {
            for (int i = 0; i < this.emotes.length; i++) {
                this.emotes[i].render(g, cx, cy);
            }
        }
        drawHits(g, cx, cy);
        drawScreenEffect(g);
        if (this.darken) {
            drawDarken(g);
        }
        if (this.overlay.current != null) {
            this.overlay.draw(g);
        }
        if (this.frameBars) {
            g.setColor(this.frameBarColor);
            g.fillRect(0, 0, 240, this.frameBarHeight);
            g.fillRect(0, 320 - this.frameBarHeight, 240, this.frameBarHeight);
        }
        if (this.uiVisible && !this.frameBars && this.viewHeight >= 320) {
            drawHud(g);
        }
        drawBoxes(g);
        if (this.fadeLevel > 0) {
            drawFade(g, this.fadeLevel);
        }
        if (this.flashTimer > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
        }
    }

    /** Status bars, quick slots, bonuses, messages, soul gain, captions and the selection. */
    private void drawHud(Graphics g) {
        if (Game.player != null) {
            this.hud.drawStatusBars(g, 0, 0);
            this.hud.drawItemSlots(g);
            BuffPanel.draw(g, 4, 78);
            if (this.soulCounter > 0) {
                this.font.drawShadowedText(g, ("+" + this.soulCounter).toCharArray(), 4, 62, 0xFFE060, 0);
            }
        }
        g.setClip(0, 0, 240, 320);
        if (this.messageVisible) {
            int y = 250 - this.messageCount * 16;
            for (int i = 0; i < this.messageCount; i++) {
                this.font.drawShadowedText(g, this.messages[i], 6, y, 0xFFFFFF, 0);
                y += 16;
            }
        }
        if (this.selectedName != null) {
            int w = this.font.measureChars(this.selectedName);
            this.font.drawShadowedText(g, this.selectedName, 120 - (w >> 1), 4, 0xFF8060, 0);
        }
        if (this.captionTimer > 0 && this.captionText != null) {
            int w = this.font.measureChars(this.captionText);
            this.font.drawShadowedText(g, this.captionText, 120 - (w >> 1), 140, 0xFFFFFF, 0);
        }
        if (this.tipText != null) {
            Dialog.drawFrame(g, 10, 40, 220, 40);
            g.setColor(0xFFFFFF);
            this.font.drawWrappedText(g, this.tipText, 18, 48, 204);
        }
        this.hud.paintScrollText(g);
        this.hud.paintMessages(g);
        g.setClip(0, 0, 240, 320);
    }

    /** Damage numbers, sparks and hit areas. */
    private void drawHits(Graphics g, int cx, int cy) {
        int digitW = this.digitImage.getWidth() / 10;
        for (int i = 0; i < this.damageTime.length; i++) {
            if (this.damageTime[i] > 0) {
                int rise = 20 - this.damageTime[i];
                int x = this.damageX[i] - cx + (GraphicsUtil.digitCount(this.damageValue[i]) * digitW >> 1);
                int y = this.damageY[i] - cy - 40 - rise * 2;
                if (this.damageCritical[i]) {
                    g.setColor(0xFF2020);
                    g.fillRect(x - GraphicsUtil.digitCount(this.damageValue[i]) * digitW - 2, y - 1,
                            GraphicsUtil.digitCount(this.damageValue[i]) * digitW + 4, this.digitImage.getHeight() + 2);
                }
                GraphicsUtil.drawNumber(g, this.damageValue[i], this.digitImage, digitW, 0, x, y);
            }
        }
        for (int i = 0; i < this.sparkTime.length; i++) {
            if (this.sparkTime[i] > 0) {
                g.setColor(SPARK_COLORS[this.sparkKind[i] % 6]);
                g.fillRect(this.sparkX[i] - 1, this.sparkY[i] - 1, 3, 3);
            }
        }
        if (this.hitRects != null) {
            for (int i = 0; i < this.hitRectCount && i < this.hitRects.length; i++) {
                int mark = this.hitRects[i];
                g.setColor(mark < 0 ? 0xFF4040 : 0xFFFFFF);
                g.drawRect(((mark >> 16) & 0x7FFF) - cx - 4, (short) mark - cy - 4, 8, 8);
            }
        }
    }

    private static final int[] SPARK_COLORS = {0xFFE060, 0x60E0FF, 0xFF6060, 0x80FF80, 0xFFFFFF, 0xE080FF};

    /** Rain (even kinds) or snow (odd kinds) over the screen. */
    private void drawScreenEffect(Graphics g) {
        if (!this.screenEffectOn) {
            return;
        }
        boolean snow = (this.screenEffectKind & 1) != 0;
        g.setColor(snow ? 0xFFFFFF : 0xA0C0FF);
        for (int i = 0; i < 40; i++) {
            int x = (i * 61 + this.effectOriginX + (snow ? 0 : this.frameCount * 3)) % 240;
            int y = (i * 97 + this.effectOriginY + this.frameCount * (snow ? 2 : 9)) % 320;
            if (x < 0) {
                x += 240;
            }
            if (y < 0) {
                y += 320;
            }
            if (snow) {
                g.fillRect(x, y, 2, 2);
            } else {
                g.drawLine(x, y, x - 2, y + 6);
            }
        }
    }

    private void drawDarken(Graphics g) {
        for (int y = 0; y < 320; y += 16) {
            g.drawRGB(this.darkenStrip, 0, 240, 0, y, 240, 16, true);
        }
    }

    /** level 1..8: black bands from the edges, 8 = black. */
    private static void drawFade(Graphics g, int level) {
        g.setColor(0);
        if (level >= 8) {
            g.fillRect(0, 0, 240, 320);
            return;
        }
        int h = 20 * level;
        g.fillRect(0, 0, 240, h);
        g.fillRect(0, 320 - h, 240, h);
    }

    /** Talk box, script text, picture, overview, unit lines, ending picture. */
    private void drawBoxes(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (this.dialogText != null && this.dialogText.spans != null
                && (this.dialogIndex << 1) + 1 < this.dialogText.spans.length) {
            int start = this.dialogText.spans[this.dialogIndex << 1];
            int len = this.dialogText.spans[(this.dialogIndex << 1) + 1];
            Dialog.drawFrame(g, 20, 20, 200, 30);
            g.setColor(0xFFFFFF);
            this.font.drawSpacedText(g, this.dialogText.text, start, len, 28, 28);
        }
        if (this.floatText != null) {
            int w = this.font.measureChars(this.floatText);
            int x = this.floatX;
            if (x + w + 8 > 240) {
                x = 232 - w;
            }
            Dialog.drawFrame(g, x - 4, this.floatY - 4, w + 8, 24);
            g.setColor(0xFFFFFF);
            this.font.drawText(g, this.floatText, x, this.floatY);
        }
        if (this.shownImage != null) {
            GraphicsUtil.fillScreen(g, 0);
            g.drawImage(this.shownImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.overviewOpen && Game.player != null) {
            drawOverview(g);
        }
        if (this.endingScreen) {
            GraphicsUtil.fillScreen(g, 0);
            char[] end = "\u5168\u5267\u7ec8".toCharArray();
            this.font.drawShadowedText(g, end, 120 - (this.font.measureChars(end) >> 1), 150, 0xFFFFFF, 0);
        }
        if (this.blackPauseTimer > 0) {
            GraphicsUtil.fillScreen(g, 0);
        }
    }

    private void drawOverview(Graphics g) {
        Player hero = Game.player;
        Dialog.drawFrame(g, 30, 90, 180, 110);
        g.setColor(0xFFFFFF);
        int y = 100;
        this.font.drawText(g, (hero.name + "  Lv" + hero.getLevel()).toCharArray(), 42, y);
        y += 20;
        this.font.drawText(g, ("HP " + hero.hp + "/" + hero.maxHp).toCharArray(), 42, y);
        y += 20;
        this.font.drawText(g, ("\u7075\u6c14 " + hero.spirit + "/" + hero.maxSpirit).toCharArray(), 42, y);
        y += 20;
        this.font.drawText(g, ("\u91d1 " + hero.getMoney()).toCharArray(), 42, y);
    }

    /** The story talk box at the bottom: speaker name above the text. */
    private void drawTalk(Graphics g) {
        g.setClip(0, 0, 240, 320);
        Dialog.drawFrame(g, 4, 222, 232, 94);
        if (this.titleChars != null && this.titleChars.length > 0) {
            Dialog.drawFrame(g, 8, 204, this.font.measureChars(this.titleChars) + 16, 22);
            this.font.drawShadowedText(g, this.titleChars, 16, 208, 0xFFE060, 0);
        }
        char[] line = this.talkLines[this.talkLine];
        int shown = this.talkShown < line.length ? this.talkShown : line.length;
        char[] part = line;
        if (shown < line.length) {
            part = new char[shown];
            System.arraycopy(line, 0, part, 0, shown);
        }
        g.setColor(0xFFFFFF);
        this.font.drawWrappedText(g, part, 14, 232, 212);
        if (shown >= line.length && (this.frameCount & 4) != 0) {
            g.setColor(0xFFE060);
            g.fillTriangle(220, 302, 228, 302, 224, 308);
        }
    }

    private void drawCredits(Graphics g) {
        GraphicsUtil.fillScreen(g, 0);
        if (this.creditsText == null) {
            return;
        }
        g.setColor(0xFFFFFF);
        this.font.drawWrappedText(g, this.creditsText, 20, 40 - this.creditsY, 200);
    }

    // ---- keys ------------------------------------------------------------------------------

    public final void onPress(int keyCode) {
        if (!this.built || this.exitTimer > 0) {
            return;
        }
        if (this.inMiniGame && this.runningMiniGame != null) {
            this.runningMiniGame.onKey(keyCode);
            return;
        }
        // a menu tutorial takes the key it waits for (its message closes on 5); a key it does not
        // consume goes on to the menu page, unless a box is open
        if (this.hud.scriptRunning && !this.talkOpen) {
            boolean boxOpen = this.dialogController.isActive();
            if (this.hud.handleKey(keyCode) && !boxOpen && (this.menuOpen || this.hud.pageOpen)) {
                if (this.hud.mode >= 9) {
                    this.hud.handleKeyAction(keyCode);
                } else {
                    this.hud.handleMenuKey(keyCode);
                }
            }
            return;
        }
        // the message box, the talk box and the script boxes poll their keys in update
        if (this.dialogController.isActive() || this.talkOpen || this.endingMode) {
            return;
        }
        if (Game.shop != null && Game.shop.isActive()) {
            Game.shop.onKeyPressed(keyCode);
            return;
        }
        if (this.floatText != null || this.shownImage != null || this.overviewOpen || this.endingScreen) {
            return;
        }
        if (this.menuOpen) {
            if (this.hud.mode >= 9) {
                this.hud.handleKeyAction(keyCode);
            } else {
                this.hud.handleMenuKey(keyCode);
            }
            return;
        }
        if (isShopOpen()) {
            this.hud.handleKeyAction(keyCode);
            return;
        }
        if (Game.overlay != null || this.overlay.current != null || this.paused || this.locked
                || Game.player == null) {
            return;
        }
        if (Game.script != null && !Game.script.isFinished()) {
            return;
        }
        switch (keyCode) {
            case -6:
                // left soft key: the menu
                openFullMenu();
                return;
            case Canvas.KEY_NUM0:
                // key 0: the SMS shop
                if (Game.shop != null) {
                    Game.shop.show();
                }
                return;
            default:
                Game.player.keyPressed(keyCode);
                return;
        }
    }

    public final void onRelease(int keyCode) {
        int index = KeyState.indexOf(keyCode);
        if (index >= 0) {
            this.keyStates[index] = 0;
        }
    }

    /** The item shop of the menu painter is open (buy/sell list or the chance shop). */
    private boolean isShopOpen() {
        return this.hud != null && this.hud.mode >= 9 && (this.hud.shopOpen || this.hud.pageOpen);
    }

    // ---- InputListener ---------------------------------------------------------------------

    /**
     * The script that waits for the message box. A quest reward talk that no script waits for
     * (opcode 23) goes on here directly.
     */
    public final ScriptRunner getRunner() {
        if (this.hud != null && this.hud.scriptRunning) {
            // a menu tutorial's message: the waiting script goes on when the tutorial ends
            return null;
        }
        if (questWithoutScript()) {
            Quest quest = this.pendingQuest;
            if (quest.advance(0)) {
                this.pendingQuest = null;
            }
            return null;
        }
        return this.waitingScript;
    }

    /** A quest talk runs and no script waits for it with opcode 23. */
    private boolean questWithoutScript() {
        return this.pendingQuest != null
                && (this.waitingScript == null || this.waitingScript.opcode != 23);
    }

    /** First option of a yes/no box, by the box's tag. */
    public final void onConfirm() {
        switch (this.dialogController.reserved) {
            case 6:
                // load the saved game; the menu opens on its tab bar next time
                this.dialogController.reserved = 0;
                this.menuOpen = false;
                this.hud.resetPage();
                Game.readSave();
                enterLoading();
                return;
            case 10:
                boolean saved = Game.save();
                this.dialogController.reserved = 0;
                this.dialogController.showString(saved ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25");
                return;
            case 109:
                revive();
                return;
            case 20:
                // the SMS prompt of a script: buy, the shop answers the script
                this.dialogController.reserved = 0;
                Game.shop.setScreenType(Game.shop.screenType);
                return;
            case 200:
                startMiniGame();
                return;
            case 7:
            case 118:
                answer(200);
                return;
            default:
                if (this.pendingQuest != null || (this.waitingScript != null && !this.menuOpen && !isShopOpen())) {
                    answer(200);
                } else {
                    this.hud.onMenuAction();
                }
                return;
        }
    }

    /** Second option of a yes/no box, by the box's tag. */
    public final void onCancel() {
        switch (this.dialogController.reserved) {
            case 6:
            case 10:
            case 200:
                return;
            case 109:
                // no revive: back to the title
                startMainMenu(null);
                return;
            case 20: {
                ScriptRunner owner = Game.shop.purchaseScript;
                Game.shop.purchaseScript = null;
                if (owner != null) {
                    owner.onCallback(0, 0, null);
                }
                return;
            }
            case 7:
            case 118:
                answer(400);
                return;
            default:
                if (this.pendingQuest != null || (this.waitingScript != null && !this.menuOpen && !isShopOpen())) {
                    answer(400);
                } else {
                    this.hud.resetSynthCost();
                }
                return;
        }
    }

    /** A yes (200) or no (400) for the quest talk or the waiting script. */
    private void answer(int value) {
        if (questWithoutScript()) {
            if (this.pendingQuest.advance(value)) {
                this.pendingQuest = null;
            }
        } else if (this.waitingScript != null) {
            this.waitingScript.onCallback(value, 0, null);
        }
    }

    /** Free revive after death: full health and spirit and a short invulnerability. */
    private void revive() {
        Player hero = Game.player;
        if (hero == null) {
            return;
        }
        hero.dead = false;
        hero.fillHp();
        hero.fillSpirit();
        hero.actionState = 2;
        hero.refresh();
        hero.setInvulnerable(40);
        refreshStatus();
    }

    /** Spends 3000 money on the whack-a-mole game (SMS shop option). */
    private void startMiniGame() {
        Player hero = Game.player;
        if (hero == null) {
            return;
        }
        if (!hero.hasMoney(3000)) {
            this.dialogController.reserved = 0;
            this.dialogController.showString("\u91d1\u94b1\u4e0d\u8db3");
            return;
        }
        hero.removeMoney(3000);
        Game.shop.shopVisible = false;
        Game.music = MusicPlayer.getInstance();
        Game.miniGame = new WhackMoleScene();
        this.inMiniGame = true;
    }

    // ---- script to UI: dialog and talk -----------------------------------------------------

    /** Opens the talk box with titleChars and dialogChars. */
    public final void openTalk() {
        startDialogLines(new char[][]{this.dialogChars != null ? this.dialogChars : new char[0]});
    }

    /** Opens the talk box with several lines, one after the other; speaker titleChars. */
    public final void startDialogLines(char[][] lines) {
        if (lines == null || lines.length == 0) {
            lines = new char[][]{new char[0]};
        }
        this.talkLines = lines;
        this.talkLine = 0;
        this.talkShown = 0;
        this.talkTimer = 0;
        this.talkOpen = true;
        this.talkFromTutorial = this.hud != null && this.hud.scriptRunning;
        this.keys.pending = 0;
    }

    /** Text at (x, y) on the screen until the action key. */
    public final void startText(char[] text, int x, int y) {
        this.floatText = text;
        this.floatX = x;
        this.floatY = y;
    }

    /** A full-screen picture until the action key. */
    public final void showImage(Image image) {
        this.shownImage = image;
    }

    /** Shows the scene again after a loading part: the picture fades in. */
    public final void fadeInScene() {
        this.backgroundVisible = true;
        this.fadeHold = false;
        this.fadeStep = -1;
        if (this.fadeLevel == 0) {
            this.fadeLevel = 8;
        }
    }

    /** The world runs again and the hero takes input. */
    public final void resumeGame() {
        this.paused = false;
        this.locked = false;
    }

    /** Clears what the scene shows over the world before the next part of the story. */
    public final void restartScene() {
        this.messageCount = 0;
        this.messageLog.removeAllElements();
        this.captionTimer = 0;
        this.tipText = null;
        this.floatText = null;
        this.selectedName = null;
        this.shakeTimer = 0;
        this.flashTimer = 0;
        for (int i = 0; i < this.damageTime.length; i++) {
            this.damageTime[i] = 0;
        }
        for (int i = 0; i < this.sparkTime.length; i++) {
            this.sparkTime[i] = 0;
        }
        this.emotes = null;
        this.actorNames.removeAllElements();
        this.actorSprites.removeAllElements();
        this.actorLoops.removeAllElements();
        this.actorScripts.removeAllElements();
        this.menuOpen = false;
        this.startTime = GameCanvas.time;
    }

    /** Forgets keys held so far. */
    public final void clearInput() {
        this.keys.pending = 0;
        this.keyStates = new int[100];
    }

    /** Calls the script back after delay tenths of a second. */
    public final void scheduleEvent(ScriptRunner script, int delay) {
        this.delayScript = script;
        this.delayEnd = GameCanvas.time + delay;
    }

    /** Event of a menu banner: runs the script of that name when none runs. */
    public final void startScript(String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        if (Game.script != null && !Game.script.isFinished()) {
            return;
        }
        try {
            ScriptRunner script = new ScriptRunner(name);
            script.reset();
            Game.script = script;
        } catch (Exception e) {
        }
    }

    /** The quest page of the menu shows the quests anew. */
    public final void refreshQuestView() {
        if (this.hud != null && this.hud.mode == 4) {
            this.hud.reloadMode();
        }
    }

    /** The world map of the menu marks the hero's map. */
    public final void markHeroMap() {
        if (this.hud != null && Game.map != null) {
            this.hud.focusMarker(Game.map.mapId);
        }
    }

    /** A new map (or map id): box-name suffix, start time, size and camera. */
    public final void enterMap() {
        TileMap map = Game.map;
        if (map == null) {
            this.mapSize = 0L;
            return;
        }
        this.nameSuffix = "@" + map.mapId;
        this.startTime = GameCanvas.time;
        // a new map fades in
        this.fadeHold = false;
        this.mapSize = (long) map.pixelWidth * map.pixelHeight;
        if (Game.player != null) {
            syncCamera();
        }
    }

    /** A box by name: 0 makes it usable (closed), 1 opens it for good, 2 removes it. */
    public final void changeBox(String name, int op) {
        SceneObjectManager manager = SceneObjectManager.getInstance();
        Box box = manager.findBox(name);
        if (box == null) {
            return;
        }
        switch (op) {
            case 0:
                box.activate();
                box.refreshTemplate();
                break;
            case 1:
                box.actionState = 3;
                box.refreshTemplate();
                break;
            default:
                manager.removeBox(box);
                Game.unitLayer.remove(box);
                box.remove();
                break;
        }
        this.currentBox = box;
    }

    /** true: a status overview until the action key; false: closes it. */
    public final void setOverviewOpen(boolean visible) {
        this.overviewOpen = visible;
    }

    /** A tip from the text table for about three seconds; false hides it. */
    public final void setTimedTip(String imageName, int textId, boolean show) {
        if (!show) {
            this.tipText = null;
            this.tipTimer = 0;
            return;
        }
        this.tipText = StringTable.getInstance().getText((short) textId);
        this.tipTimer = 36;
    }

    /** A caption in the middle of the screen for about three seconds. */
    public final void showCaption(char[] text) {
        this.captionText = text;
        this.captionTimer = 36;
    }

    /** A black pause between two parts of the story; the script goes on after it. */
    public final void startBlackPause() {
        this.blackPauseTimer = 24;
    }

    /** A game message in the scrolling list. */
    public final void showMessage(char[] text) {
        if (text == null) {
            return;
        }
        if (this.messageCount == this.messages.length) {
            removeMessage();
        }
        this.messages[this.messageCount] = text;
        this.messageTimes[this.messageCount] = 0;
        this.messageCount++;
    }

    private void removeMessage() {
        for (int i = 1; i < this.messageCount; i++) {
            this.messages[i - 1] = this.messages[i];
            this.messageTimes[i - 1] = this.messageTimes[i];
        }
        this.messageCount--;
        this.messages[this.messageCount] = null;
    }

    /** The hero's holdings or stats changed: bonuses and achievements are checked again. */
    public final void refreshStatus() {
        BuffPanel.refresh();
        if (Game.player != null) {
            AchievementManager.getInstance().applyRewards();
        }
    }

    public final void onLevelUp() {
        // the HUD counts the exp up again from 0 (the rest after the level-up is below the old count)
        this.displayedExp = 0;
        if (Game.player != null) {
            showMessage(("\u7b49\u7ea7\u63d0\u5347\u5230" + Game.player.getLevel()).toCharArray());
        }
        this.flashTimer = 2;
        playSound(1);
        refreshStatus();
    }

    /** A short tone for the sound id, when sound is on. */
    public final void playSound(int id) {
        if (id < 0 || !GameCanvas.soundEnabled || !ScriptRunner.soundEnabled) {
            return;
        }
        try {
            Manager.playTone(60 + id % 24, 40, 40);
        } catch (Exception e) {
        }
    }

    /** Name of the selected unit at the top of the screen. */
    public final void selectName(String name) {
        this.selectedName = name == null ? null : name.toCharArray();
    }

    public final void clearSelection() {
        this.selectedName = null;
    }

    /** The areas the hero's attack reached, drawn for a moment. */
    public final void setHitMarks(int[] rects, int count) {
        this.hitRects = rects;
        this.hitRectCount = count;
    }

    // ---- camera ----------------------------------------------------------------------------

    /** Follows the focus (the hero by default), kept inside the map. */
    public final void updateCamera() {
        if (!this.following) {
            return;
        }
        Actor target = this.focus != null ? this.focus : Game.player;
        if (target == null) {
            return;
        }
        this.targetX = target.x;
        this.targetY = target.y;
        snapCamera();
    }

    /** The camera jumps to the hero now. */
    public final void syncCamera() {
        if (Game.player != null) {
            this.targetX = Game.player.x;
            this.targetY = Game.player.y;
        }
        snapCamera();
    }

    /** The camera follows the hero again. */
    public final void followPlayerCamera() {
        this.focus = null;
        this.following = true;
        this.cameraScript = null;
        updateCamera();
    }

    /** The camera stops following and centres on (x, y) once snapped or panned. */
    public final void setCameraTarget(int x, int y) {
        this.following = false;
        this.targetX = x;
        this.targetY = y;
    }

    /** The view centres on the target now. */
    public final void snapCamera() {
        int x = this.targetX - (this.viewWidth >> 1);
        int y = this.targetY - (this.viewHeight >> 1);
        TileMap map = Game.map;
        if (map != null) {
            if (x > map.pixelWidth - this.viewWidth) {
                x = map.pixelWidth - this.viewWidth;
            }
            if (y > map.pixelHeight - this.viewHeight) {
                y = map.pixelHeight - this.viewHeight;
            }
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        this.cameraX = x;
        this.cameraY = y;
    }

    /** The camera pans to centre on (x, y), speed pixels a frame; then the script goes on. */
    public final void moveCameraTo(ScriptRunner script, int x, int y, int speed) {
        this.following = false;
        this.cameraScript = script;
        this.targetX = x;
        this.targetY = y;
        this.cameraSpeed = speed > 0 ? speed : 4;
    }

    private void panCamera() {
        int goalX = this.targetX;
        int goalY = this.targetY;
        int x = this.cameraX + (this.viewWidth >> 1);
        int y = this.cameraY + (this.viewHeight >> 1);
        int dx = goalX - x;
        int dy = goalY - y;
        int speed = this.cameraSpeed;
        x += dx > speed ? speed : (dx < -speed ? -speed : dx);
        y += dy > speed ? speed : (dy < -speed ? -speed : dy);
        this.targetX = x;
        this.targetY = y;
        snapCamera();
        this.targetX = goalX;
        this.targetY = goalY;
        int cx = this.cameraX + (this.viewWidth >> 1);
        int cy = this.cameraY + (this.viewHeight >> 1);
        // arrived, or held at the map edge
        if ((x == goalX && y == goalY) || (cx == this.lastPanX && cy == this.lastPanY)) {
            ScriptRunner s = this.cameraScript;
            this.cameraScript = null;
            this.lastPanX = -1;
            s.onCallback(0, 0, null);
            return;
        }
        this.lastPanX = cx;
        this.lastPanY = cy;
    }

    private int lastPanX = -1;
    private int lastPanY = -1;

    /** true: the camera follows the named actor (the hero when none has the name). */
    public final void setFollowTarget(boolean follow, String name) {
        if (follow) {
            Actor actor = findActor(name);
            this.focus = actor == Game.player ? null : actor;
            this.following = true;
            updateCamera();
        } else {
            this.focus = null;
            this.following = false;
        }
    }

    /** Size of the view; a view smaller than the screen hides the HUD. */
    public final void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    // ---- screen effects and transitions ----------------------------------------------------

    public final void setShakeEnabled(boolean enabled) {
        this.shakeEnabled = enabled;
    }

    /** Darkens the screen with the colour (alpha in the top byte, else half). */
    public final void setDarken(boolean on, int color) {
        this.darken = on;
        if (!on) {
            this.darkenStrip = null;
            return;
        }
        int argb = (color >>> 24) != 0 ? color : (0x80000000 | (color & 0xFFFFFF));
        this.darkenStrip = new int[240 * 16];
        for (int i = 0; i < this.darkenStrip.length; i++) {
            this.darkenStrip[i] = argb;
        }
    }

    /** Weather over the screen: rain (even kinds) or snow (odd kinds), from (x, y). */
    public final void setScreenEffect(int kind, boolean on, int x, int y) {
        this.screenEffectKind = kind;
        this.screenEffectOn = on;
        this.effectOriginX = x;
        this.effectOriginY = y;
    }

    /** Bars at the top and bottom (height, 40 when not given) in the style's colour. */
    public final void setFrameOverlay(boolean on, int style, int height) {
        this.frameBars = on;
        this.frameBarHeight = height > 0 && height < 160 ? height : 40;
        this.frameBarColor = style == 1 ? 0xFFFFFF : 0;
    }

    /** A wipe of pattern 1-8; the script goes on once the screen is black. */
    public final void startTransition(int kind) {
        Game.overlay = new Overlay(kind, this.transitionDuration > 0 ? this.transitionDuration : 40, false);
        this.transitionScript = this.waitingScript;
    }

    /** A script cut-in: the sprite plays frameCount frames from frame; null removes it. */
    public final void setCutIn(AnimSprite sprite, boolean play, int frame, int frameCount) {
        if (sprite == null) {
            this.overlay.setSprite(null, 0, 0);
            this.overlayScript = null;
            return;
        }
        this.overlay.setSprite(sprite, frame, play ? frameCount : 0);
        this.overlayScript = this.waitingScript;
    }

    /** A wipe to the next part; the script goes on once the screen is black. */
    public final void nextScene() {
        this.menuOpen = false;
        startTransition(5);
    }

    // ---- combat display --------------------------------------------------------------------

    /** A damage number rising over the target; a critical hit is marked. */
    public final void applyDamage(Actor target, int damage, boolean critical) {
        int slot = 0;
        for (int i = 0; i < this.damageTime.length; i++) {
            if (this.damageTime[i] == 0) {
                slot = i;
                break;
            }
            if (this.damageTime[i] < this.damageTime[slot]) {
                slot = i;
            }
        }
        this.damageX[slot] = target.x;
        this.damageY[slot] = target.y;
        this.damageValue[slot] = damage;
        this.damageCritical[slot] = critical;
        this.damageTime[slot] = 20;
    }

    /** A critical hit flashes the screen. */
    public final void flashScreen() {
        this.flashTimer = 1;
    }

    /** A critical hit shakes the screen. */
    public final void shakeScreen() {
        this.shakeTimer = 4;
    }

    /** Drops the damage numbers that have run out before a new hit. */
    public final void clearHits() {
        for (int i = 0; i < this.damageTime.length; i++) {
            if (this.damageTime[i] <= 0) {
                this.damageValue[i] = 0;
                this.damageCritical[i] = false;
            }
        }
    }

    /** A cue of a unit's animation frame: its sound. */
    public final void applyEvent(int event) {
        playSound(event);
    }

    /** A boss is beaten: the fight ends and its numbers and sparks go. */
    public final void resetBattle() {
        this.bossFight = false;
        for (int i = 0; i < this.damageTime.length; i++) {
            this.damageTime[i] = 0;
        }
        this.shakeTimer = 8;
    }

    /** The hero stepped on a hurting tile at map (x, y): a spark there and a shake. */
    public final void addHitMark(int x, int y) {
        spawnSpark(2, x - this.cameraX, y - this.cameraY);
        this.shakeTimer = 2;
        playSound(2);
    }

    /** A soul spark at screen (x, y) flying to the HUD; kind 0-5 is its colour. */
    public final void spawnSpark(int kind, int x, int y) {
        for (int i = 0; i < this.sparkTime.length; i++) {
            if (this.sparkTime[i] == 0) {
                this.sparkKind[i] = kind < 0 ? -kind : kind;
                this.sparkX[i] = x;
                this.sparkY[i] = y;
                this.sparkTime[i] = 14;
                return;
            }
        }
    }

    // ---- menu and shop ---------------------------------------------------------------------

    /** The menu goes back to its tab bar. */
    public final void resetMenu() {
        this.hud.resetPage();
    }

    /** Opens the menu; the script goes on when the player closes it. */
    public final void openMenuAndWait() {
        openFullMenu();
        this.menuScript = this.waitingScript;
    }

    /** The open menu stays; the script goes on when the player closes it. */
    public final void waitForMenuClose() {
        this.menuOpen = true;
        this.menuScript = this.waitingScript;
    }

    /** Closes the menu and shows the HUD again. */
    public final void closeMenuShowHud() {
        this.menuOpen = false;
        this.uiVisible = true;
    }

    /** Opens the menu on its tab bar behind a short wipe. */
    public final void openFullMenu() {
        if (!this.menuOpen && !this.hud.pageOpen) {
            this.hud.resetPage();
            Game.overlay = new Overlay(1, this.transitionDuration > 0 ? this.transitionDuration >> 2 : 10, true);
        }
        this.menuOpen = true;
    }

    public final void closeMenu() {
        this.menuOpen = false;
    }

    /** Back to the title, after showing the text for a moment when there is one. */
    public final void startMainMenu(String text) {
        this.exitText = text != null && text.length() > 0 ? text.toCharArray() : null;
        this.exitTimer = this.exitText != null ? 36 : 1;
        this.menuOpen = false;
    }

    // ---- input, actors, mini game, ending --------------------------------------------------

    /** 0: the player controls the hero; any other mode locks the hero. */
    public final void setControlMode(int mode) {
        this.controlMode = mode;
        this.locked = mode != 0;
    }

    /**
     * Places a named animation in the world; null removes the one of that name. One that does
     * not loop is removed after it has played, and then a waiting script goes on.
     */
    public final void placeActor(AnimSprite sprite, String name, boolean loop, boolean wait, boolean front) {
        int index = this.actorNames.indexOf(name);
        if (index >= 0) {
            this.actorNames.removeElementAt(index);
            this.actorSprites.removeElementAt(index);
            this.actorLoops.removeElementAt(index);
            this.actorScripts.removeElementAt(index);
        }
        if (sprite == null) {
            return;
        }
        this.actorNames.addElement(name);
        this.actorSprites.addElement(sprite);
        this.actorLoops.addElement(loop ? Boolean.TRUE : Boolean.FALSE);
        this.actorScripts.addElement(wait && this.waitingScript != null ? (Object) this.waitingScript : (Object) name);
    }

    private void updateActors() {
        for (int i = 0; i < this.actorSprites.size(); i++) {
            AnimSprite sprite = (AnimSprite) this.actorSprites.elementAt(i);
            boolean loop = this.actorLoops.elementAt(i) == Boolean.TRUE;
            if (!loop && sprite.isAtEnd()) {
                Object waiting = this.actorScripts.elementAt(i);
                this.actorNames.removeElementAt(i);
                this.actorSprites.removeElementAt(i);
                this.actorLoops.removeElementAt(i);
                this.actorScripts.removeElementAt(i);
                i--;
                if (waiting instanceof ScriptRunner) {
                    ((ScriptRunner) waiting).onCallback(0, 0, null);
                }
            } else {
                sprite.update();
            }
        }
        if (this.emotes != null) {
            boolean done = true;
            for (int i = 0; i < this.emotes.length; i++) {
                if (!this.emotes[i].isAtEnd()) {
                    this.emotes[i].nextFrame();
                    done = false;
                }
            }
            if (done) {
                this.emotes = null;
                ScriptRunner s = this.emoteScript;
                this.emoteScript = null;
                if (s != null) {
                    s.onCallback(0, 0, null);
                }
            }
        }
    }

    /** The named actors walk to their points (2 px a frame); then the script goes on. */
    public final void setMoveTargets(int count, String[] names, int[] x, int[] y, int walkActionId) {
        this.movers = new Actor[count];
        this.moveX = x;
        this.moveY = y;
        for (int i = 0; i < count; i++) {
            Actor actor = findActor(names[i]);
            this.movers[i] = actor;
            if (actor != null && walkActionId >= 0) {
                actor.actionState = 1;
                actor.animId = (short) walkActionId;
                actor.restart();
            }
        }
        this.moveScript = this.waitingScript;
    }

    private void updateMovers() {
        if (this.movers == null) {
            return;
        }
        boolean done = true;
        for (int i = 0; i < this.movers.length; i++) {
            Actor actor = this.movers[i];
            if (actor == null) {
                continue;
            }
            int dx = this.moveX[i] - actor.x;
            int dy = this.moveY[i] - actor.y;
            if (dx == 0 && dy == 0) {
                if (actor.actionState != 2) {
                    // arrived: back to standing
                    actor.actionState = 2;
                    actor.refresh();
                }
                continue;
            }
            done = false;
            int nx = actor.x + (dx > 2 ? 2 : (dx < -2 ? -2 : dx));
            int ny = actor.y + (dy > 2 ? 2 : (dy < -2 ? -2 : dy));
            if (dx * dx >= dy * dy) {
                actor.direction = dx < 0 ? 2 : 3;
            } else {
                actor.direction = dy < 0 ? 0 : 1;
            }
            actor.moveTo(nx, ny);
        }
        if (done) {
            this.movers = null;
            ScriptRunner s = this.moveScript;
            this.moveScript = null;
            if (s != null) {
                s.onCallback(0, 0, null);
            }
        }
    }

    /** The unit of that name, else the hero when the name is the hero's, else null. */
    private static Actor findActor(String name) {
        if (name == null) {
            return null;
        }
        Unit unit = SceneObjectManager.getInstance().findObject(name);
        if (unit != null) {
            return unit;
        }
        if (Game.player != null && name.equals(Game.player.name)) {
            return Game.player;
        }
        return null;
    }

    /** Emote icons over actors; the script goes on when they have played. */
    public final void playEmotes(AnimSprite[] sprites, ScriptRunner script) {
        this.emotes = sprites;
        this.emoteScript = script;
    }

    /** The ending picture until the action key. */
    public final void initEndingScreen() {
        this.endingScreen = true;
        this.endingWaiting = true;
    }

    public final void disposeEndingScreen() {
        this.endingScreen = false;
        this.endingWaiting = false;
    }
}
