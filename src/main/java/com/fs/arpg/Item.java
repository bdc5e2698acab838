package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Item template: what every Equipment of one id shares (name, kind, price, icon and effect data).
 * Templates are looked up by id with get(id); the table is read once from /item.dat on the first
 * lookup.
 *
 * /item.dat (big-endian, DataInputStream):
 *   short iconImageId                 ImageCache id of the icon sheet (16x16 cells)
 *   short count
 *   count x {
 *     short id
 *     byte  type                      1..5 equipment (worn in Player.equipment[type-1]),
 *                                     0/7/8/9 stacking kinds (8: enhance stone)
 *     u8    quality                   colour class for Equipment.getQualityColor (0..4)
 *     short requiredLevel             minimum player level to equip
 *     UTF   name
 *     UTF   description
 *     u8    iconX, u8 iconY           top-left of the icon in the icon sheet
 *     int   price                     shop price in money
 *     int   awakenCost                souls spent to awaken (swords), else 0
 *     short dataLength, dataLength bytes
 *                                     effect records read by Equipment: short recordCount, then
 *                                     recordCount x (short length, short effectId, payload)
 *   }
 */
public final class Item {
    /** The shared item icon sheet. */
    static Image iconSheet;

    /** Templates indexed by id; null until the first lookup. */
    private static Item[] table;

    public short id;
    public byte type;
    public int quality;
    public int requiredLevel;
    public char[] name;
    public char[] description;
    public int iconX;
    public int iconY;
    private int price;
    private int awakenCost;
    /** Effect records; Equipment walks them. */
    public byte[] data;

    /** The template with this id, or null for an unknown id. */
    public static Item get(int id) {
        if (table == null) {
            load();
        }
        if (id < 0 || id >= table.length) {
            return null;
        }
        return table[id];
    }

    private static void load() {
        Item[] items = new Item[0];
        DataInputStream in = null;
        try {
            in = GraphicsUtil.openStream("/item.dat");
            iconSheet = ImageCache.getInstance().getImage(in.readShort());
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                Item item = new Item();
                item.id = in.readShort();
                item.type = in.readByte();
                item.quality = in.readByte() & 0xFF;
                item.requiredLevel = in.readShort();
                item.name = in.readUTF().toCharArray();
                item.description = in.readUTF().toCharArray();
                item.iconX = in.readByte() & 0xFF;
                item.iconY = in.readByte() & 0xFF;
                item.price = in.readInt();
                item.awakenCost = in.readInt();
                item.data = new byte[in.readShort()];
                in.readFully(item.data);
                if (item.id >= items.length) {
                    Item[] grown = new Item[item.id + 1];
                    System.arraycopy(items, 0, grown, 0, items.length);
                    items = grown;
                }
                items[item.id] = item;
            }
        } catch (Exception e) {
            System.out.println("item table: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        table = items;
    }

    /** Draws the 16x16 icon with its top-left at x, y. */
    public final void drawIcon(Graphics g, int x, int y) {
        GraphicsUtil.drawRegion(g, iconSheet, x, y, this.iconX, this.iconY, 16, 16);
    }

    /** Shop price in money; shops sell for a quarter of it. */
    public final int getPrice() {
        return this.price;
    }

    /** Souls spent to awaken this sword. */
    public final int awakenCost() {
        return this.awakenCost;
    }

    /** Equipment types are worn in Player.equipment[type - 1]. */
    public final boolean isEquipment() {
        return this.type >= 1 && this.type <= 5;
    }
}
