/*
 * Runs a timed whack-a-mole minigame in which each paint call handles input, advances the
 * simulation by one tick and draws the scene. onKey stores a pendingKey for paint to act on. While
 * phase is 0, paint counts timeLeft down from 300, spawns moles into rows of the moles table and
 * ages them through their states, and number keys swing the hammer at holes. The dialog has this
 * object as listener; dialog.reserved records which question was asked (500 end early, 501 replay,
 * 8 buy money) so onConfirm and onCancel can branch. setPhase(1) tallies rewards from hit moles,
 * and the results panel then grants the items once.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WhackMoleScene implements InputListener {
    BitmapFont font = Game.scene.font;
    int phase; // 0 playing, 1 results, 2 awaiting confirmation
    AnimSprite normalMole = new AnimSprite();
    AnimSprite bombMole = new AnimSprite();
    AnimSprite hammer = new AnimSprite();
    AnimSprite hitEffect = new AnimSprite();
    Image digitImage;
    Image holeImage;
    int digitWidth;
    /**
     * 12 means ready for input, 23 a swing at an empty hole, 22 a hit on a mole, and -1 a hit on a
     * bomb. Number keys are accepted only in state 12.
     */
    int hammerState;
    int score = 0;
    /**
     * One count per rewardItemIds entry; a hit mole of type t (1 to 12) adds to index t-1.
     */
    int[] rewardCounts;
    Image buttonBackground; // 按钮背景
    /**
     * Ticks left in the round. It drops by one per paint in phase 0, and the bar width scales it
     * against 300.
     */
    int timeLeft;
    /**
     * Each spawn takes a new row up to moleCount. Rows are never reused within a round; reset
     * allocates a fresh table.
     */
    private int[][] moles = new int[100][5]; // [类型]，[状态]，[是否被打中]，[状态持续时间]，[所在洞]
    int moleCount;
    final int[] holeX = {60, 120, 180, 60, 120, 180, 60, 120, 180};
    final int[] holeY = {95, 95, 95, 155, 155, 155, 215, 215, 215};
    int usedMask; // 记录已用洞的位掩码，由低位到高位共9个位
    /**
     * Mole type t in 1..12 awards rewardItemIds[t-1] (see setPhase).
     */
    int[] rewardItemIds = {7, 8, 9, 10, 17, 18, 19, 20, 11, 12, 15, 16, 21};
    Dialog dialog;
    boolean rewardShown = false;
    String rewardText;
    int rewardLines;
    /**
     * The last key from onKey, acted on by the next paint. It is cleared when the dialog takes the
     * key, by clearKey and by reset.
     */
    int pendingKey;

    /**
     * runningMiniGame is cleared, and the script called back, only when a script is present. The
     * music is always stopped and dropped.
     */
    private static void exitGame() {
        Game.scene.inMiniGame = false;
        Game.music.stop();
        Game.music = null;
        // Return to current script if available
        if (Game.script != null) {
            Game.script.onCallback(0, 0, null);
            Game.scene.runningMiniGame = null;
        }
    }

    /**
     * Draws random holes until one whose bit in usedMask is clear, then claims it. At least one of
     * the nine bits must be clear, or the loop does not end.
     */
    private int randomHole() {
        // Find random unused hole
        int hole;
        do {
            hole = Game.random(0, 100) % 9;
        } while (((usedMask >> hole) & 1) != 0);
        usedMask |= 1 << hole;
        return hole;
    }

    /**
     * Frees the hole for new spawns and sets state 3, which every later loop skips.
     */
    private void removeMole(int idx) {
        int bit = 1 << moles[idx][4];
        usedMask &= ~bit;
        moles[idx][1] = 3;
    }

    /**
     * While the dialog is open it consumes the key, and pendingKey is cleared so paint does not
     * act on the same key.
     */
    public void onKey(int key) {
        if (dialog.isActive()) {
            dialog.handleKey(key);
            pendingKey = 0;
        } else {
            pendingKey = key;
        }
    }

    public void clearKey() {
        pendingKey = 0;
    }

    /**
     * 500 confirms ending early and goes to results. 501 replays for 3000 money, or shows the buy
     * prompt when the player has less. 8 leaves the minigame and opens shop screen 1.
     */
    public void onConfirm() {
        if (dialog.reserved == 500) {
            setPhase(1);
        } else if (dialog.reserved == 501) {
            // 重玩
            if (Game.player.getMoney() < 3000) {
                showBuyPrompt("不能继续游戏");
            } else {
                Game.player.removeMoney(3000);
                reset();
            }
        } else if (dialog.reserved == 8) {
            Game.scene.inMiniGame = false;
            Game.music.stop();
            Game.music = null;
            // The shop calls the current script back when the purchase ends
            if (Game.script != null) {
                Game.shop.purchaseScript = Game.script;
            }
            Game.shop.setScreenType(1);
        }
    }

    /**
     * Declining the end-early question resumes play. Declining a replay or a purchase leaves the
     * minigame.
     */
    public void onCancel() {
        if (dialog.reserved == 500) {
            setPhase(0);
        } else if (dialog.reserved == 501) {
            exitGame();
        } else if (dialog.reserved == 8) {
            exitGame();
        }
    }

    public void paint(Graphics g) {
        // Handle input
        if (phase == 1) {
            // In results, key -7 leaves the minigame and -6 asks whether to replay for 3000.
            if (pendingKey == -7) {
                exitGame();
            } else if (pendingKey == -6) {
                dialog.reserved = 501;
                dialog.showConfirm("进行游戏，一次需花费3000金，是否再来一次？".toCharArray());
            }
        } else {
            // In play, -7 switches to phase 2 before asking. The countdown and spawning only run
            // in phase 0, so the round is frozen while the question is open.
            if (phase == 0 && pendingKey == -7) {
                dialog.reserved = 500;
                setPhase(2);
                dialog.showConfirm("是否立刻结束游戏进行积分核算".toCharArray());
            }
        }
        // 按哪个洞打哪个
        if (phase == 0 && hammerState == 12 && (pendingKey >= Canvas.KEY_NUM1 && pendingKey <= Canvas.KEY_NUM9)) {
            // Keys 1 to 9 map to holes 0 to 8, left to right and top to bottom, following holeX
            // and holeY.
            int hole = pendingKey - Canvas.KEY_NUM1;
            hammerState = 23;
            hammer.x = holeX[hole];
            hammer.y = holeY[hole];
            for (int i = 0; i < moleCount; i++) {
                // Only finished (3) and already-hit (2) moles are skipped, so a mole still in
                // state 0 can be hit as well. The first mole in this hole wins.
                if (moles[i][1] == 3 || moles[i][1] == 2) {
                    continue;
                }
                if (moles[i][4] == hole) {
                    // A bomb gives -1, any other mole 22, and a miss keeps 23.
                    hammerState = moles[i][0] == 14 ? -1 : 22;
                    moles[i][3] = 0; // 重置状态持续时间
                    moles[i][1] = 2; // HIT
                    break;
                }
            }
            // -1 has no animation of its own, so the bomb hit plays animation 22. hammerState
            // stays -1 so the red cross is drawn.
            hammer.animId = (short) hammerState;
            if (hammerState == -1) {
                hammer.animId = 22;
            }
            hammer.resetFrames();
        }
        if (phase == 0) {
            timeLeft--;
            if (timeLeft <= 0) {
                // Finish
                pendingKey = 0;
                setPhase(1);
            } else {
                // 控制启动频率
                if (timeLeft % 50 == 0) {
                    moles[moleCount][0] = 14; // 炸弹
                    moles[moleCount][4] = randomHole();
                    moleCount++;
                } else if (timeLeft % 5 == 0) {
                    // There is a 70% chance of type 0. Otherwise a second roll below 800 gives
                    // type%8 (0 to 7, so 0 can appear again), for example 13 gives 5; from 800 up
                    // it gives 8 + type%5, for example 805 gives 8.
                    int type = Game.random(0, 999);
                    if (type < 700) {
                        moles[moleCount][0] = 0; // 普通地鼠
                    } else {
                        type = Game.random(0, 999);
                        if (type < 800) {
                            moles[moleCount][0] = type % 8; // 精类
                        } else {
                            moles[moleCount][0] = 8 + type % 5; // 特殊类
                        }
                    }
                    moles[moleCount][4] = randomHole();
                    moleCount++;
                }
                // 更新
                for (int i = 0; i < moleCount; i++) {
                    // 已用完的地鼠不予更新
                    if (moles[i][1] == 3) {
                        continue;
                    }
                    // [3] counts ticks in the current state. Scoring happens when a hit mole's
                    // counter reaches 3 after the hit reset it, not on the keypress.
                    moles[i][3]++; // 状态持续
                    if (moles[i][1] == 2) { // 被打
                        if (moles[i][3] == 3) {
                            removeMole(i);
                            moles[i][2] = 1; // 被打中
                            if (moles[i][0] == 14) {
                                // A bomb costs 20 ticks instead of scoring. timeLeft may go
                                // negative, and the next tick's <= 0 check then ends the round.
                                timeLeft -= 20;
                            } else {
                                // Type 0 scores 100 and every other non-bomb type scores 500.
                                score += moles[i][0] == 0 ? 100 : 500;
                            }
                        }
                    } else { // IDLE, 闲置地鼠要控制存在时间
                        // Normal moles and bombs stay 15 ticks, other types 5. Each rises from
                        // state 0 to 1 at tick 2 and is removed once past its life, so a special
                        // mole leaves on tick 6.
                        int life = (moles[i][0] == 0 || moles[i][0] == 14) ? 15 : 5;
                        if (moles[i][3] > life) {
                            removeMole(i);
                        } else if (moles[i][3] == 2) { // 短暂休息后出现地鼠
                            moles[i][1] = 1;
                        }
                    }
                }
            }
        }

        // Render
        Game.scene.hud.drawTabs(g, 11);
        char[] title = "打地鼠".toCharArray();
        font.drawMarkupText(g, title, 0, title.length, 240, 320, 80, 15, 0xCFD14E, 0, 0, 20);

        for (int i = 0; i < 9; i++) {
            g.drawImage(holeImage, holeX[i], holeY[i], Graphics.HCENTER | Graphics.VCENTER);
        }

        // Moles are hidden on the results screen. Bombs use bombMole animation 1, type 0 uses
        // animation 11 of normalMole, and all other types share animation 18.
        if (phase != 1) {
            for (int i = 0; i < moleCount; i++) {
                if (moles[i][1] == 3) {
                    continue;
                }
                AnimSprite sp = normalMole;
                int[] mole = moles[i];
                int animOffset = 18;
                if (mole[0] == 0) {
                    animOffset = 11;
                } else if (mole[0] == 14) {
                    sp = bombMole;
                    animOffset = 1;
                }
                // A rising mole is drawn lower by yOff, then the lower half of the hole image is
                // drawn over it so it appears to come out of the hole. yOff is half the mole frame
                // height for type 0 and half the hole height otherwise.
                if (mole[1] == 0) {
                    Rect r = new Rect();
                    int moleH = sp.frames.getBounds(animOffset, 0, r).height();
                    int halfHole = holeImage.getHeight() >> 1;
                    int yOff = mole[0] == 0 ? moleH >> 1 : halfHole;
                    sp.frames.draw(g, animOffset, 0, holeX[mole[4]], holeY[mole[4]] + yOff, sp);
                    GraphicsUtil.drawRegion(g, holeImage, holeX[mole[4]] - (holeImage.getWidth() >> 1), holeY[mole[4]], 0, halfHole, holeImage.getWidth(), halfHole);
                } else {
                    sp.frames.draw(g, animOffset, 0, holeX[mole[4]], holeY[mole[4]], sp);
                }
                // Special moles show the shared effect sprite above them and their key number
                // (hole + 1). The effect advances once for each special mole drawn in a frame.
                if (mole[0] != 0 && mole[0] != 14) {
                    hitEffect.render(g, -holeX[mole[4]], -(holeY[mole[4]] + 30));
                    GraphicsUtil.drawNumber(g, mole[4] + 1, digitImage, digitWidth, 0, holeX[mole[4]] + (digitWidth >> 1), holeY[mole[4]] + 20);
                    hitEffect.nextFrame();
                    if (hitEffect.isEndShown()) {
                        hitEffect.resetFrames();
                    }
                }
            }
        }

        // Time bar
        g.setColor(0xC1FF54);
        font.drawText(g, "时间：".toCharArray(), 15, 41);
        g.setColor(0x191D05);
        g.fillRect(65, 40, 160, 13);
        g.setColor(0x3B5A05);
        g.drawLine(64, 40, 64, 52);
        g.setColor(0x4A8312);
        g.drawLine(225, 40, 225, 52);
        g.drawLine(64, 53, 225, 53);
        if (timeLeft != 0) {
            // Scales 300 ticks to 160 px, for example 150 left gives 80 px. The five coloured
            // bands (1+2+3+4+3 rows) fill the same 13 rows as the background at y 40 to 52.
            int barWidth = 160 * timeLeft / 300;
            g.setColor(0xFFCBC6);
            g.fillRect(65, 40, barWidth, 1);
            g.setColor(0xFF86DB);
            g.fillRect(65, 41, barWidth, 2);
            g.setColor(0xEC4D90);
            g.fillRect(65, 43, barWidth, 3);
            g.setColor(0xFF000C);
            g.fillRect(65, 46, barWidth, 4);
            g.setColor(0xB9092A);
            g.fillRect(65, 50, barWidth, 3);
        }

        // Score
        g.setColor(0xC1FF54);
        font.drawText(g, "分数：".toCharArray(), 90, 298);
        int digitCount = GraphicsUtil.digitCount(score);
        // The x position moves right by one digit width per digit of the score.
        GraphicsUtil.drawNumber(g, score, digitImage, digitWidth, 1, 130 + digitCount * digitWidth, 300);

        // Hammer
        hammer.render(g, -10, 0);
        // Bomb effect
        if (hammerState == -1) {
            // A red X of lines three pixels thick, 20 by 20, centred 5 px above the hammer.
            g.setColor(0xFF0000);
            int cx = hammer.x;
            int cy = hammer.y - 5;
            g.drawLine(cx - 10, cy - 10, cx + 10, cy + 10);
            g.drawLine(cx - 10, cy - 10 - 1, cx + 10, cy + 10 - 1);
            g.drawLine(cx - 10, cy - 10 + 1, cx + 10, cy + 10 + 1);
            g.drawLine(cx + 10, cy - 10, cx - 10, cy + 10);
            g.drawLine(cx + 10, cy - 10 - 1, cx - 10, cy + 10 - 1);
            g.drawLine(cx + 10, cy - 10 + 1, cx - 10, cy + 10 + 1);
        }
        hammer.nextFrame();
        // When the swing animation ends, resetHammer returns it to the rest position in state 12,
        // which accepts number keys again.
        if (hammer.isEndShown()) {
            resetHammer();
        }

        // Reward
        if (phase == 1) {
            // rewardShown makes the text get built, and the items granted, only once per round,
            // although the panel is redrawn every paint.
            if (!rewardShown) {
                StringBuffer sb = new StringBuffer("获得分数：");
                sb.append(score).append("&");
                sb.append("获得物品：&");
                boolean hasItems = false;
                rewardLines = 3;
                for (int i = 0; i < rewardCounts.length; i++) {
                    if (rewardCounts[i] <= 0) {
                        continue;
                    }
                    rewardLines++;
                    hasItems = true;
                    short itemId = (short) rewardItemIds[i];
                    int count = rewardCounts[i];
                    sb.append(Game.getItem(itemId).name).append("×").append(count);
                    // Weapon-type rewards are not added to the inventory; a new Equipment applies
                    // its effects once per unit won.
                    if (Equipment.isWeaponType(itemId)) {
                        Equipment eq = new Equipment(itemId);
                        while (count > 0) {
                            eq.applyEffects();
                            count--;
                        }
                        sb.append("  ").append("已自动使用。");
                    } else {
                        Game.player.addItem(itemId, count);
                    }
                    sb.append("&");
                }
                if (!hasItems) {
                    rewardLines++;
                    sb.append("无");
                }
                rewardText = sb.toString();
                rewardShown = true;
            }
            int frameHeight = (rewardLines << 4) + 16;
            // 16 px per line plus 16. For example, with no items rewardLines is 4, giving height
            // 80 and startY (240-80)/2+30 = 110. Minus binds tighter than >>, so the subtraction
            // happens first.
            int startY = (240 - frameHeight >> 1) + 30;
            Dialog.drawFrame(g, 40, startY, 160, frameHeight);
            font.drawMarkupText(g, "积分结算".toCharArray(), 0, "积分结算".toCharArray().length, 240, 320, 80, startY + 8, 0xCFD14E, 0, 0, 10);
            font.drawMarkupTextLoop(g, rewardText.toCharArray(), 144, 48, startY + 8 + 16, 0xFF7B62, 0x62E5FF, -1);
        }

        if (phase == 1) {
            // 左键再来一次，右键返回
            drawButtons(g, "再来一次".toCharArray(), "返回".toCharArray());
        } else {
            drawButtons(g, null, "返回".toCharArray());
        }

        // Dialog
        if (dialog.isActive()) {
            dialog.paint(g);
        }
    }

    /**
     * The hammer must be registered before resetHammer sets its animation. normalMole and hammer
     * share animation set 79. Any load failure is swallowed, leaving images null. The first round
     * starts free; only replays cost 3000.
     */
    public WhackMoleScene() {
        dialog = new Dialog();
        dialog.listener = this;
        ImageCache imgCache = ImageCache.getInstance();
        AnimationCache animCache = AnimationCache.getInstance();
        try {
            animCache.register((short) 79, normalMole);
            animCache.register((short) 79, hammer);
            resetHammer();
            animCache.register((short) 80, bombMole);
            animCache.register((short) 122, hitEffect);
            hitEffect.animId = 0;
            hitEffect.restart();
            digitImage = imgCache.getImage((short) 203);
            digitWidth = digitImage.getWidth() / 10;
            holeImage = imgCache.getImage((short) 205);
            buttonBackground = Game.scene.hud.softKeyImage;
        } catch (Exception e) {
        }
        reset();
    }

    public void releaseResources() {
        // Replaces the scene's key-state array with a fresh one of 100 entries, so no key stays
        // recorded as held after the minigame.
        Game.scene.keyStates = new int[100];
        ImageCache imgCache = ImageCache.getInstance();
        normalMole.releaseResources();
        bombMole.releaseResources();
        hammer.releaseResources();
        hitEffect.releaseResources();
        imgCache.removeImage(digitImage);
        imgCache.removeImage(holeImage);
    }

    public ScriptRunner getRunner() {
        return null;
    }

    /**
     * Fresh arrays ensure that moles, hole bits and rewards from the previous round do not carry
     * over.
     */
    private void reset() {
        timeLeft = 300;
        rewardCounts = new int[rewardItemIds.length];
        moles = new int[100][5];
        moleCount = 0;
        usedMask = 0;
        score = 0;
        pendingKey = 0;
        rewardShown = false;
        setPhase(0);
    }

    /**
     * Every phase change returns the hammer to rest. Phase 1 tallies hits of types 1 to 12 into
     * rewardCounts and stores the score under 小游戏分数 only when it beats the stored value.
     */
    private void setPhase(int p) {
        resetHammer();
        phase = p;
        if (phase == 1) {
            // 统计被打中地鼠的奖励
            for (int i = 0; i < moleCount; i++) {
                if (moles[i][2] != 0) { // 被打中
                    if (moles[i][0] == 0 || moles[i][0] == 14) {
                        continue;
                    }
                    rewardCounts[moles[i][0] - 1]++;
                }
            }
            int bestScore = Game.getVar("小游戏分数");
            if (bestScore < score) {
                Game.setVar("小游戏分数", score);
            }
        }
    }

    /**
     * The left button starts at x 8 and the right ends at x 232, both sized to the text and
     * bottom-aligned at 316. Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM.
     */
    private void drawButtons(Graphics g, char[] left, char[] right) {
        if (left != null) {
            int width = font.measureChars(left);
            g.setColor(0);
            g.fillRect(8, 316 - buttonBackground.getHeight(), width, buttonBackground.getHeight());
            g.setColor(0xADD020);
            g.drawLine(8, 316 - buttonBackground.getHeight() + 2, width + 8, 316 - buttonBackground.getHeight() + 2);
            g.setColor(0x6F8818);
            g.drawLine(8, 314, width + 8, 314);
            g.drawImage(buttonBackground, 2, 316, 36);
            GraphicsUtil.drawRegion(g, buttonBackground, 0, 0, buttonBackground.getWidth(), buttonBackground.getHeight(), 2, width + 8 + 12, 316, 40);
            font.drawShadowedText(g, left, 11, 302, 0xE3FF53, 0);
        }
        if (right != null) {
            int width = font.measureChars(right);
            g.setColor(0);
            g.fillRect(232 - width, 316 - buttonBackground.getHeight(), width, buttonBackground.getHeight());
            g.setColor(0xADD020);
            g.drawLine(232 - width, 316 - buttonBackground.getHeight() + 2, 232, 316 - buttonBackground.getHeight() + 2);
            g.setColor(0x6F8818);
            g.drawLine(232 - width, 314, 232, 314);
            g.drawImage(buttonBackground, 232 - width - 12, 316, 36);
            GraphicsUtil.drawRegion(g, buttonBackground, 0, 0, buttonBackground.getWidth(), buttonBackground.getHeight(), 2, 232 + 6, 316, 40);
            font.drawShadowedText(g, right, 232 - width - 2, 302, 0xE3FF53, 0);
        }
    }

    /**
     * State 12 uses animation 12 at the rest position (120, 270).
     */
    private void resetHammer() {
        hammerState = 12;
        hammer.animId = (short) hammerState;
        hammer.x = 120;
        hammer.y = 270;
        hammer.restart();
    }

    /**
     * An empty message adds no comma. In mode 2 without fullDramaBought only a plain notice is
     * shown. Otherwise the question is tagged 8, and confirming it opens the shop.
     */
    public void showBuyPrompt(String message) {
        StringBuffer msg = new StringBuffer("金钱不足");
        if (!message.equals("")) {
            msg.append("，");
        }
        msg.append(message);
        if (Game.mode == 2 && !SmsShopScreen.fullDramaBought) {
            dialog.showString(msg.toString());
        } else {
            dialog.reserved = 8;
            msg.append("，是否购买金钱？");
            dialog.showConfirm(msg.toString().toCharArray());
        }
    }
}
