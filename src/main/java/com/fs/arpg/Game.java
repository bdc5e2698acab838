package com.fs.arpg;

import cost.Cost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet, and the static holder of the globals every class reaches: the hero, the in-game
 * scene, the map and its sprite layers, the running script, the variable table, the save record
 * and the configuration read from the application descriptor.
 */
public final class Game extends MIDlet {

    /** Record store of the game save; record 1 holds the whole save. */
    private static final String SAVE_STORE = "save";

    /** The running MIDlet. */
    static Game midlet;

    /** The canvas; its loop ends the application when keepRunning turns false. */
    static GameCanvas canvas;

    /** The hero. Null until the script command createPlayer builds it. */
    static Player player;

    /** The in-game screen. */
    static GameScene scene;

    /** A scene left from an earlier game, disposed when the title loads again. */
    static GameScene pendingScene;

    static TileMap map;

    /** The script that runs each frame; "no script" when null or finished. */
    static ScriptRunner script;

    static SceneObjectManager sceneObjects;

    /** The SMS shop, also the listener of smsCost. */
    static SmsShopScreen shop;

    static Cost smsCost;

    static WhackMoleScene miniGame;

    /** Music of the mini game; stopped and cleared when the mini game ends. */
    static MusicPlayer music;

    /** Full-screen transition; runs by itself until finished. */
    static Overlay overlay;

    /** Loaded scripts by file name; a name not yet loaded is loaded on first get. */
    static Hashtable scripts = new Hashtable() {
        public synchronized Object get(Object key) {
            Object script = super.get(key);
            if (script == null && key instanceof String) {
                script = new ScriptRunner((String) key);
                put(key, script);
            }
            return script;
        }
    };

    /** Per-map level blocks by "" + mapId (byte[]). */
    static Hashtable mapSaves = new Hashtable();

    /** The whole save record, or null when there is none. */
    static byte[] saveData;

    /** Ascending "progess" thresholds that pick a map's level block. */
    static int[] levelThresholds = {500, 700, 900, 1200, 1600, 1800, 2000};

    static char[] commonText;

    /** Draw-order lists, sorted by y: effects and units of the effect layer, boxes, units. */
    static SpriteList effectLayer = new SpriteList();
    static SpriteList boxLayer = new SpriteList();
    static SpriteList unitLayer = new SpriteList();

    /** Billing variant: 2 = purchase checks run, 21 = send without confirmation. */
    static int mode = 2;

    /** 2: link URLs get the "Term" property and the title sheet has ten rows. */
    static int platform;

    /** Desktop-link data (the MIDlet answers from its properties). */
    static Game platformInfo;

    /** URL opened on exit; null or "null" for none. */
    static String exitUrl;

    static String defaultLinkName = "更多精彩游戏";

    static char[] helpText = ("【移动】方向键或2、4、6、8键移动。"
            + "【攻击】按住5键或确认键连续攻击，面对人物或宝箱时按5键交谈、调查。"
            + "【技能】1、3、7键使用已学会的技能，技能消耗灵气，灵气不足时无法施放。"
            + "【菜单】左软键打开菜单，左右键切换人物、仙灵、剑魂、背包、任务、地图、系统各页，右软键返回。"
            + "【背包】在背包中可以装备、使用、强化与合成物品。"
            + "【任务】任务页列出接受的任务及其进度。"
            + "【存档】在系统页选择保存进度，下次从标题画面的继续游戏读取。").toCharArray();

    static char[] aboutText = "动作角色扮演游戏 1.0".toCharArray();

    private static final Random rng = new Random();

    /** Script and statistic variables: String name to Integer value. */
    private static final Hashtable vars = new Hashtable();

    public Game() {
    }

    protected void startApp() {
        if (canvas != null) {
            // resumed after pauseApp
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        midlet = this;
        platformInfo = this;
        readConfig();

        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);

        // The font must exist before the shop is built (its field initializer reads it).
        BitmapFont.getInstance();
        StringTable.getInstance();
        KeyState.getInstance();
        AchievementManager.getInstance();
        sceneObjects = SceneObjectManager.getInstance();
        Unit.loadStages();
        ScriptRunner.initArchive();
        shop = new SmsShopScreen();
        shop.loadResources();
        smsCost = new Cost(shop);

        LaunchScreen launch = new LaunchScreen();
        synchronized (GameCanvas.lock) {
            GameCanvas.pushScreen(launch);
            launch.startLoading();
        }
        canvas.start();
    }

    protected void pauseApp() {
        MusicPlayer.getInstance().stop();
    }

    protected void destroyApp(boolean unconditional) {
        MusicPlayer.getInstance().release();
        if (canvas != null) {
            canvas.keepRunning = false;
        }
    }

    /** Configuration from the descriptor; the defaults above stay where a property is absent. */
    private void readConfig() {
        String s = getAppProperty("Platform");
        if (s != null) {
            try {
                platform = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
            }
        }
        s = getAppProperty("Exit-URL");
        if (s != null) {
            exitUrl = s.trim();
        }
        s = getAppProperty("Link-Name");
        if (s != null) {
            defaultLinkName = s;
        }
    }

    /** Whether the descriptor names a desktop link. */
    public final boolean isDesktopLink() {
        String url = desktopLink();
        return url != null && url.length() > 0 && !url.equals("null");
    }

    public final String desktopLink() {
        return getAppProperty("Desktop-Link-URL");
    }

    public final String desktopLinkName() {
        return getAppProperty("Desktop-Link-Name");
    }

    /** A random int from min to max, both included. */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (rng.nextInt() >>> 1) % (max - min + 1);
    }

    /** A roll on the scale min..max below chance: on 0..100 a chance of 0 never, 100 always. */
    public static boolean rollChance(int chance, int min, int max) {
        return random(min, max - 1) < chance;
    }

    /** The variable's value, 0 when it was never set. */
    public static int getVar(String name) {
        Integer value = (Integer) vars.get(name);
        return value == null ? 0 : value.intValue();
    }

    public static void setVar(String name, int value) {
        vars.put(name, new Integer(value));
    }

    public static void addVar(String name, int delta) {
        setVar(name, getVar(name) + delta);
    }

    /** Clears the variable table (new game). */
    public static void resetFlags() {
        vars.clear();
    }

    /** Value of script opcode 102: kind 1 a random 0..value, else value. */
    public static int evaluate(short kind, int value) {
        if (kind == 1) {
            return random(0, value);
        }
        return value;
    }

    /** The item template with this id, or null. */
    public static Item getItem(int id) {
        return Item.get(id);
    }

    /** Whether the save store holds a non-empty save record. */
    public static boolean hasSaveData() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(SAVE_STORE, false);
            return rs.getNumRecords() > 0 && rs.getRecordSize(1) > 0;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    /** Reads the save record into saveData (null when there is none). */
    public static void readSave() {
        saveData = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(SAVE_STORE, false);
            if (rs.getNumRecords() > 0) {
                saveData = rs.getRecord(1);
            }
        } catch (Exception e) {
            saveData = null;
        } finally {
            close(rs);
        }
    }

    /**
     * Writes the save record: the variable table, then the map, the scene's units and boxes, the
     * hero, the achievements and the quests; map and hero behind a presence flag. loadGame reads
     * the same order. False when the record could not be written.
     */
    public static boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(vars.size());
            for (Enumeration e = vars.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                out.writeUTF(name);
                out.writeInt(getVar(name));
            }
            out.writeBoolean(map != null);
            if (map != null) {
                map.save(out);
            }
            SceneObjectManager.getInstance().save(out);
            out.writeBoolean(player != null);
            if (player != null) {
                player.save(out);
            }
            AchievementManager.getInstance().save(out);
            QuestRegistry.getInstance().save(out);
            out.flush();
            byte[] data = bytes.toByteArray();

            RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                close(rs);
            }
            saveData = data;
            return true;
        } catch (Exception e) {
            System.out.println("save failed: " + e);
            return false;
        }
    }

    /**
     * Restores what save wrote from saveData: the variables, a new map, units and hero (map and
     * hero null when none was saved), the achievements and the quests. False when there is no save.
     */
    public static boolean loadGame() throws IOException {
        if (saveData == null) {
            readSave();
        }
        if (saveData == null || saveData.length == 0) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData));
        vars.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            setVar(name, in.readInt());
        }
        // Set before load: the loaders reach the hero and the map through these fields.
        map = null;
        if (in.readBoolean()) {
            map = new TileMap();
            map.load(in);
        }
        // the units before the hero: Player.load looks up its companion among them
        SceneObjectManager.getInstance().load(in);
        player = null;
        if (in.readBoolean()) {
            player = new Player();
            // the role file gives the animations and skill lists that load fills in
            player.loadData("role1.dat");
            player.load(in);
            // the save holds the companion as the story's variable (script 105 kind 4)
            player.spiritFollow = getVar("仙灵跟随") != 0;
        }
        // load writes only the stats the save holds; the rest must not stay from an earlier game
        AchievementManager.getInstance().reset();
        AchievementManager.getInstance().load(in);
        QuestRegistry.getInstance().load(in);
        return true;
    }

    /** Ends the game and goes back to the title screen, which loads itself again. */
    public static void resetGame() {
        MusicPlayer.getInstance().stop();
        pendingScene = scene;
        player = null;
        script = null;
        miniGame = null;
        overlay = null;
        map = null;
        effectLayer.clear();
        boxLayer.clear();
        unitLayer.clear();
        SpriteList.resetPool();
        LaunchScreen launch = new LaunchScreen();
        GameCanvas.pushScreen(launch);
        launch.startLoading();
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
