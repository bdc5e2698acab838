/*
 * Tracks a quest step that asks the player to hold a number of one item, drawn as an icon with an
 * owned/needed count. readDefinition fills itemId, needed and minLevel after the Quest fields.
 * onUpdate compares the live count with the cached collected value to post progress messages and
 * set the running flag. draw and choose hand off to parent once running with a parent set, and
 * onPrepare takes the needed items out of the player's bag.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CollectTask extends Quest {

    private int itemId; // 物品

    private int minLevel; // 等级

    private int needed; // 数量

    /**
     * Starts at 0, so an onUpdate with nothing owned posts no message, and the first nonzero count
     * does.
     */
    private int collected; // 收集
// 读取任务定义(数据流)

    public final void readDefinition(DataInputStream stream) throws IOException {
        // The Quest fields come first in the stream, so this call must stay ahead of the reads
        // below.
        super.readDefinition(stream);
        //---- Read target item id
        this.itemId = stream.readInt();
        //---- Read required item count
        this.needed = stream.readInt();
        // minLevel is a signed byte, so stored values above 127 read as negative.
        this.minLevel = stream.readByte();
    }

    /**
     * Returns a single line made of a fixed prefix, the item name, needed and a one-character
     * suffix.
     */
    public final String[] getExtraLines() {
        String[] lines;
        (lines = new String[1])[0] = new StringBuffer().append("\u5931\u53bb")
                .append(Game.getItem((short) this.itemId).name).append(
                        this.needed).append('\u4e2a').toString();
        return lines;
    }

    /**
     * Takes exactly needed units of itemId; findConsumables must run after the removal so it scans
     * the reduced bag.
     */
    public final void onPrepare() {
        // 移除物品
        Game.player.removeItem((short) this.itemId, needed);
        // 刷新快速栏位,有物品消失
        Game.player.findConsumables();
    }
//绘制需求物品背包

    public final int draw(Graphics graphics, int x, int y, int width) {
//运行 && 有邦定动作
        if (super.running && this.parent != null) {
            return super.parent.draw(graphics, x, y, width);
        }
        // Shifts the row down 3, so the frame drawn at y - 2 starts one below the caller's y; with
        // y 10 the frame is at 11, the icon at 13 and the text at 16.
        y += 3;

        StringBuffer text = new StringBuffer();
        //---- Get item by id
        Item item;
        int owned = Game.player.getItemAmount((short) this.itemId);
        //---- Draw item box
        //---- Draw item icon
        Painter.drawSquareFrame(graphics, x, y - 2, 19);
        (item = Game.getItem((short) this.itemId)).drawIcon(graphics, x + 2, y);

        // 身上的物品数量 < 要收集的数量 && 未运行	
        if (owned < this.needed && !super.running) {
            // Shows the live count, e.g. (2/5); once running or with enough owned, the else branch
            // pins it to (5/5), so surplus never shows above needed.
            text.append(item.name).append(" ").append('(').append(owned).append(
                    '/').append(this.needed).append(')');
        } else {
            text.append(item.name).append(" ").append('(').append(this.needed)
                    .append('/').append(this.needed).append(')');
        }
        //---- Draw item count
        BitmapFont.getInstance().drawText(graphics,
                text.toString().toCharArray(), x
                        + Game.scene.hud.getSlotWidth() + 3, y + 3);
        BitmapFont.getInstance();
        // A fixed 21 is returned whatever the text.
        return 21;
        
    }

    /**
     * Returns the parent's value while running with a parent, otherwise the same fixed 21 as draw;
     * width is only passed on.
     */
    public final int choose(int width) {
        if (super.running && this.parent != null) {
            return super.parent.choose(width);
        }

        BitmapFont.getInstance();
        return 21;
    }

    /**
     * An equipped item that hasEquipped matches against minLevel counts one extra. A message is
     * shown only when this count differs from the cached collected value.
     */
    public final void onUpdate() {
        Item item = Game.getItem((short) this.itemId);
        int owned = Game.player.getItemAmount((short) this.itemId);
        if (Game.player.hasEquipped(item, this.minLevel)) {
            ++owned;
        }

        if (owned == this.collected) {
            // Count unchanged and complete: a task without a parent calls start, one with a parent
            // calls update, and both then return.
            if (this.collected >= this.needed) {
                super.running = true;
                if (this.parent == null) {
                    this.start();
                } else if (this.update()) {
                    return;
                }

                return;
            }

            // Count unchanged and still short: running clears and the final update runs.
            super.running = false;
        } else {
            // Already complete and still at least needed, e.g. 5 to 6 with needed 5: no message,
            // collected stays 5 and update runs.
            if (this.collected >= this.needed && owned >= this.needed) {
                super.running = true;
                this.update();
                return;
            }

            // Past this point each change of the count posts a name and owned/needed message, e.g.
            // 4/5.
            this.collected = owned;
            Game.scene
                    .showMessage(
                            new StringBuffer()
                                    .append(
                                            Game
                                                    .getItem(
                                                            (short) this.itemId).name)
                                    .append(owned).append("/").append(this.needed)
                                    .toString().toCharArray());
            // Completion is logged only at scene stage 2; elsewhere running is cleared below and
            // set on the next call, when the unchanged complete count takes the first branch.
            if (this.collected >= this.needed && Game.scene.stage == 2) {
                StringBuffer message;
                (message = new StringBuffer()).append("\u7269\u54c1\uff1a").append(item.name)
                        .append("\u6536\u96c6\u9f50\u4e86!");
                Game.scene.messageLog.addElement(message.toString());
                super.running = true;
                this.update();
                return;
            }

            super.running = false;
        }

        if (this.update()) {
            return;
        }

    }

}
