package com.fs.arpg;

/**
 * Mutable integer rectangle stored as edges: left and top inside, right and bottom just outside.
 * Often filled relative to a sprite origin and then moved to the sprite's position.
 */
public final class Rect {

    public int left;

    public int top;

    public int right;

    public int bottom;

    /**
     * Corners may come in either order (a move sweep passes start then end), they are stored as
     * min and max.
     */
    public final void setBounds(int x1, int y1, int x2, int y2) {
        if (x1 <= x2) {
            this.left = x1;
            this.right = x2;
        } else {
            this.left = x2;
            this.right = x1;
        }
        if (y1 <= y2) {
            this.top = y1;
            this.bottom = y2;
        } else {
            this.top = y2;
            this.bottom = y1;
        }
    }

    /** Translates the rectangle by (dx, dy). */
    public final void translate(int dx, int dy) {
        this.left += dx;
        this.right += dx;
        this.top += dy;
        this.bottom += dy;
    }

    public final boolean contains(int x, int y) {
        return x >= this.left && x < this.right && y >= this.top && y < this.bottom;
    }

    /** True when the two share at least one pixel; an empty rect meets nothing. */
    public final boolean intersects(Rect other) {
        return this.left < other.right && other.left < this.right && this.top < other.bottom
                && other.top < this.bottom;
    }

    public final boolean isEmpty() {
        return this.right <= this.left || this.bottom <= this.top;
    }

    public final void clear() {
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
    }

    public final int width() {
        return this.right - this.left;
    }

    public final int height() {
        return this.bottom - this.top;
    }

    /** Width of the common part of both rects (negative when they are apart). */
    public final int overlapWidth(Rect other) {
        return Math.min(this.right, other.right) - Math.max(this.left, other.left);
    }

    /** Height of the common part of both rects (negative when they are apart). */
    public final int overlapHeight(Rect other) {
        return Math.min(this.bottom, other.bottom) - Math.max(this.top, other.top);
    }
}
