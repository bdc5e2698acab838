package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * The hero's status strip on the HUD: the temporary attack and defence bonuses and the extra
 * bonus, as the hero holds them. refresh reads them after they change, update follows them every
 * frame, draw shows them under the status bars while shown is set.
 */
public final class BuffPanel {

    /** The strip has bonuses to show; cleared when the hero's bonuses are cleared. */
    static boolean shown;

    /** The bonuses last read from the hero. */
    static int attackPercent;
    static int defensePercent;
    static int bonus;

    /** Frames since the last refresh; a new bonus blinks for a moment. */
    static int age;

    private BuffPanel() {
    }

    /** Reads the hero's bonuses again. */
    public static void refresh() {
        Player hero = Game.player;
        if (hero == null) {
            shown = false;
            return;
        }
        attackPercent = hero.attackPercent;
        defensePercent = hero.defensePercent;
        bonus = hero.tempBonus;
        shown = attackPercent != 0 || defensePercent != 0 || bonus != 0;
        age = 0;
    }

    /** Per frame: follows the hero's bonuses when they change without a refresh. */
    public static void update() {
        age++;
        Player hero = Game.player;
        if (hero == null) {
            return;
        }
        if (hero.attackPercent != attackPercent || hero.defensePercent != defensePercent
                || hero.tempBonus != bonus) {
            refresh();
        }
    }

    /** Draws one short line per bonus from (x, y) downward. */
    public static void draw(Graphics g, int x, int y) {
        if (!shown) {
            return;
        }
        // a fresh bonus blinks for the first 12 frames
        if (age < 12 && (age & 2) != 0) {
            return;
        }
        BitmapFont font = BitmapFont.getInstance();
        if (attackPercent != 0) {
            font.drawShadowedText(g, line("\u653b", attackPercent), x, y, 0xFFD040, 0);
            y += 14;
        }
        if (defensePercent != 0) {
            font.drawShadowedText(g, line("\u9632", defensePercent), x, y, 0x80D0FF, 0);
            y += 14;
        }
        if (bonus != 0) {
            font.drawShadowedText(g, line("\u52a0", bonus), x, y, 0xA0FF80, 0);
        }
    }

    private static char[] line(String label, int value) {
        StringBuffer sb = new StringBuffer(label);
        if (value > 0) {
            sb.append('+');
        }
        sb.append(value).append('%');
        return sb.toString().toCharArray();
    }
}
