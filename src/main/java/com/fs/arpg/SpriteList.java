/*
 * Depth-ordered draw list for animated sprites. Nodes are sorted by ascending y, and each node
 * holds the chain of sprites at that y, linked through their next field and sorted by x. draw and
 * update therefore visit lower sprites first, and later sprites paint over earlier ones. Nodes
 * come from one static pool of 200 shared by every list, where key -1000 marks a free node.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class SpriteList {
    private LinkedNode head = null;
    /**
     * Shared by all instances, so all lists together can hold at most 200 distinct y values at
     * once.
     */
    private static LinkedNode[] pool = new LinkedNode[200];

    // a depth of -1000 marks a free pool node
    static {
        for (int i = 0; i < pool.length; i++)
        {
            pool[i] = new LinkedNode();
            pool[i].key = -1000;
        }
    }

    /**
     * Frees every pool node, including nodes still linked from a list, so a list whose head is
     * still set keeps pointing at nodes that may be handed out again.
     */
    public static void resetPool() {
        for (int i = 0; i < pool.length; i++) {
            pool[i].key = -1000;
            pool[i].next = null;
            pool[i].sprite = null;
        }
    }

    /**
     * Linear scan for the first free node; returns null when all 200 are in use.
     */
    private static LinkedNode allocNode()
    {
        for (int i = 0; i < pool.length; i++)
        {
            if (pool[i].key == -1000)
            {
                pool[i].key = 0;
                return pool[i];
            }
        }
        return null;
    }

    public final void clear()
    {
        // Drops the chain without returning its nodes to the pool; only remove and resetPool free
        // nodes.
        head = null;
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        for (LinkedNode node = head; node != null; node = node.next) {
            for (AnimSprite cell = node.sprite; cell != null; cell = cell.next) {
                cell.render(g, offsetX, offsetY);
            }
        }
    }

    public final void update() {
        for (LinkedNode node = head; node != null; node = node.next) {
            for (AnimSprite cell = node.sprite; cell != null; cell = cell.next) {
                cell.update();
            }
        }
    }

    /**
     * Finds the node by the sprite's current y, so y must not change while the sprite is listed,
     * which is why moveTo removes before it sets the coordinates. A node that becomes empty goes
     * back to the pool.
     */
    public final void remove(AnimSprite s) {
        if (s == null) {
            return;
        }

        if (this.head == null) {
            return;
        }

        if (this.head.key > s.y) {
            return;
        }

        LinkedNode node = this.head;
        LinkedNode prev = head;

        while (node != null) {
            if (node.key > s.y) {
                return;
            }

            if (node.key < s.y) {
                prev = node;
                node = node.next;
                continue;
            } else if (node.key > s.y) {
                return;
            } else {
                AnimSprite cell = node.sprite;
                if (cell == s) {
                    node.sprite = cell.next;

                    if (node.sprite == null) {
                        if (node == this.head) {
                            this.head = node.next;
                        } else {
                            prev.next = node.next;
                        }
                        node.key = -1000;
                        node.sprite = null;
                        node.next = null;
                    }

                    // A null next lets the sprite be inserted again, because insert keeps it
                    // unchanged in several branches.
                    s.next = null;
                    return;
                }
                AnimSprite prevCell = cell;

                while (cell != null) {
                    if (cell == s) {
                        prevCell.next = cell.next;
                        s.next = null;
                        return;
                    }

                    prevCell = cell;
                    cell = cell.next;
                }

                return;
            }
        }
    }

    /**
     * Inserts a sprite into the list. Nodes are sorted by y and each node
     * holds the sprites of that y, sorted by x.
     */
    public final void insert(AnimSprite sprite) {
        // The sprite's next must be null on entry, as remove leaves it, because the new-node and
        // append branches keep it as is.
        if (sprite == null) {
            return;
        }

        if (this.head == null) {
            this.head = allocNode();

            this.head.sprite = sprite;
            this.head.key = sprite.y;
        } else if (this.head.key > sprite.y) {
            LinkedNode node = allocNode();
            node.key = sprite.y;
            node.sprite = sprite;
            node.next = this.head;
            this.head = node;
        } else {
            LinkedNode node = this.head;
            LinkedNode prev = head;

            while (node != null) {
                if (node.key > sprite.y) {
                    LinkedNode newNode = allocNode();
                    newNode.key = sprite.y;
                    newNode.sprite = sprite;
                    newNode.next = node;
                    prev.next = newNode;

                    return;
                } else if (node.key < sprite.y) {
                    prev = node;
                    node = node.next;

                    continue;
                } else {

                    // Within one y, a sprite goes after cells with equal x, and a sprite met in
                    // the chain before any larger x is not added again. Example: with cells at x
                    // 10 and 30, inserting x 20 gives 10, 20, 30.
                    AnimSprite cell = node.sprite;
                    if (cell.x > sprite.x) {
                        node.sprite = sprite;
                        sprite.next = cell;

                        return;
                    }

                    AnimSprite prevCell = cell;

                    while (cell != null) {
                        if (cell.x > sprite.x) {
                            prevCell.next = sprite;
                            sprite.next = cell;
                            return;
                        } else if (cell == sprite) {
                            return;
                        }
                        prevCell = cell;
                        cell = cell.next;
                    }

                    if (cell == null) {
                        prevCell.next = sprite;
                        return;
                    }
                }
            }

            // Reached when every node has a smaller y, so the sprite becomes the new last node.
            LinkedNode newNode = allocNode();
            newNode.key = sprite.y;
            newNode.sprite = sprite;
            prev.next = newNode;
        }
    }

    public final void moveTo(AnimSprite sprite, int x, int y) {
        remove(sprite);
        sprite.x = x;
        sprite.y = y;
        insert(sprite);
    }

    public final void releaseAll() {
        LinkedNode node = head;
        // Releases unused cached animations first, then the resources of every listed sprite
        // except the player; nodes and links stay in place.
        AnimationCache.releaseUnused();
        while (node != null) {
            AnimSprite cell = node.sprite;

            while (cell != null) {
                if (cell == Game.player) {
                    cell = cell.next;
                    continue;
                }

                cell.releaseResources();
                cell = cell.next;
            }

            node = node.next;
        }
    }
}
