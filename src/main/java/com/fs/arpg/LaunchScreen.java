/*
 * Runs the title menu. While loading, update performs one resource step per frame behind a splash
 * screen. After that, draw paints scrolling background tiles, a looping mascot, the selected menu
 * label and any open panel, and it also advances their animation state. onPress sends keys to the
 * first of these that applies: the active dialog, the link page, an open panel, or the menu
 * selection. selectedItem picks both the label row and the panel, and dialogOpen and linkPageOpen
 * choose the mode that is drawn and the keys that apply. Starting or continuing a game releases
 * the menu images and swaps screens, so startLoading must run before the menu is shown again.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LaunchScreen extends Component implements InputListener {
    /**
     * Menu index, 0 to 5, or 6 for the link-confirm item; it picks the label row in spriteSheet
     * and, while dialogOpen, the panel drawn.
     */
    private int selectedItem;

    /* menu item count */
    private int itemCount = 6;

    /**
     * Height of one label row in spriteSheet. Step 1 sets it to the sheet height divided by 6, and
     * step 3 recomputes it with itemCount (7 with a desktop link) or with 10 on platform 2. For
     * example, a 140 px sheet with 7 items gives 20.
     */
    private int rowHeight;

    /* menu resources still loading */
    private boolean firstFrame = true;

    /* loading step */
    private int initStep = 0;

    /* dialog open */
    private boolean dialogOpen;

    /* dialog */
    private Dialog dialog;

    /* tiles */
    private Image tileImage;

    /* tile x positions */
    private int[] tileX;

    /* tile y positions */
    private int[] tileY;

    /* speed */
    private int[] tileSpeed;

    /* tile types */
    private int[] tileTypes;

    /* dialog text */
    private char[] dialogText = null;

    /* link name */
    private String linkName = null;

    /* link image */
    private Image linkImage = null;

    /**
     * Holds two stacked frames: the top half marks the selected entry and the bottom half marks
     * the others. Loaded from "2.png" in the link resource.
     */
    private Image indicatorDot;

    /**
     * Split horizontally into one equal segment per link entry.
     */
    private Image indicatorStrip;

    /**
     * Current link page entry, used as the index into thumbnails, linkTitles and linkUrls; draw
     * advances it when the progress bar fills.
     */
    private int selectedIndex;

    /**
     * One image per link entry; null after releaseResources.
     */
    private Image[] thumbnails;

    /**
     * Fill width in pixels of the link page progress bar. It grows by 4 per frame, and at 178 it
     * wraps to 0 and moves to the next entry, so each entry shows for about 45 frames.
     */
    private int progress;

    /**
     * Drawn once as-is on the left and once mirrored (transform 2) on the right.
     */
    private Image footerImage;

    /**
     * When true, draw shows the link page instead of the menu, and onPress applies the link page
     * keys.
     */
    private boolean linkPageOpen;

    /**
     * Anchor 40 (bottom and right) places it in the bottom-right corner of the 240x320 screen.
     */
    private Image exitImage;

    /**
     * Set when the link page is opened from the exit item; the right soft key then stops the
     * canvas instead of returning to the menu.
     */
    private boolean exitMode;

    /**
     * True only when loadLinks read at least one entry and the whole image table without an
     * exception. It gates the link page and the exit image.
     */
    private boolean resourcesLoaded;

    /**
     * Pixels the help or about text is scrolled up; onScrollKey keeps it between 0 and textHeight
     * - 32.
     */
    private int scrollOffset;

    /**
     * Menu labels stacked vertically, one row per item.
     */
    private Image spriteSheet;

    /**
     * Opened with platformRequest; on platform 2 each URL has the "Term" app property appended.
     */
    private String[] linkUrls;

    /* link title */
    private String[] linkTitles;

    /* button label */
    private char[] okLabel;

    /**
     * Text id 28, drawn as the right-hand button.
     */
    private char[] cancelLabel;

    /**
     * End cap for button labels, drawn plain at a label's left end and mirrored at its right end.
     */
    private Image buttonImage;

    /**
     * Assigned in loading step 2; draw and the text panels use it only after loading.
     */
    private BitmapFont textRenderer;

    /* panel height */
    private int panelHeight = 10;

    /* music player */
    private MusicPlayer musicPlayer;

    /* height of the drawn text */
    private int textHeight;

    /**
     * Drawn once over the repeated background column.
     */
    private Image overlayImage;

    /**
     * Animation 127 at x 120 and y 278, looped forever by draw.
     */
    private AnimSprite mascot;

    /**
     * Pixels the left footer arrow moves left for one frame after a left key; draw resets it to 0
     * after using it.
     */
    private int leftSlide = 0;

    /**
     * Same as leftSlide, for the right arrow after a right key.
     */
    private int rightSlide = 0;

    /**
     * One column wide; drawBackground repeats it at every x to fill the width.
     */
    private Image backgroundImage;

    /**
     * Read from platformInfo in step 2. It adds item 6 to the left/right order, and in the item 6
     * panel it makes the right soft key close the panel instead of stopping the canvas.
     */
    private boolean hasDesktopLink = false;

    /**
     * The dialog reports confirm and cancel back through onConfirm and onCancel because this
     * screen is its listener.
     */
    public LaunchScreen() {
        fullScreen = true;
        dialog = new Dialog();
        dialog.listener = this;
    }

    /**
     * Runs every frame and also moves state forward: tiles scroll, mascot frames step, panelHeight
     * grows, and the link page progress advances. Timing therefore follows the frame rate.
     */
    @Override
    public final void draw(Graphics g) {
        if (!linkPageOpen) {
            drawBackground(g);
            for (int tile = 0; tile < tileX.length; ++tile) {
                // Four tile rows in tileImage, given as top and height. type >> 1 picks the row,
                // and odd types are mirrored with transform 2. For example, type 5 gives row 2,
                // top 90, height 42, mirrored.
                int[] rowTops = { 0, 51, 90, 132 };
                int[] heights = { 51, 39, 42, 38 };
                GraphicsUtil.drawRegion(g, tileImage, 0, rowTops[tileTypes[tile] >> 1], tileImage.getWidth(),
                        heights[tileTypes[tile] >> 1], tileTypes[tile] % 2 == 0 ? 0 : 2,
                        tileX[tile], tileY[tile], 0);
                // Tiles drift left by their speed. Once a tile is past -240 it respawns off the
                // right edge, at a random x from 240 to 480, with a y that keeps its full height
                // inside 320.
                tileX[tile] -= tileSpeed[tile];
                if (tileX[tile] < -240) {
                    tileX[tile] = Game.random(240, 480);
                    tileY[tile] = Game.random(0, 320 - heights[tileTypes[tile] >> 1]);
                }
            }
            // y is set again before each render so the mascot stays on its fixed line.
            mascot.y = 278;
            mascot.render(g, 0, 0);
            // At the last frame the animation restarts, so it loops.
            if (mascot.isAtEnd()) {
                mascot.resetFrames();
            } else {
                mascot.nextFrame();
            }
            if (resourcesLoaded) {
                g.drawImage(exitImage, 240, 320, 40);
            }
            // The rendered link name replaces the menu sprite row only when the desktop-link item
            // (item 6) is selected.
            if (linkImage != null && selectedItem == 6) {
                // Shift binds looser than minus, so the x is (240 - width) >> 1; for example,
                // width 100 gives 70. The y centers the image in an 18 px band starting at 254.
                g.drawImage(linkImage, 240 - linkImage.getWidth() >> 1, 254 + (18 - linkImage.getHeight() >> 1), 0);
            } else {
                if (resourcesLoaded) {
                    g.drawImage(exitImage, 240, 320, 40);
                }
                if (linkImage != null && selectedItem == 6) {
                    g.drawImage(linkImage, 240 - linkImage.getWidth() >> 1, 254 + (18 - linkImage.getHeight() >> 1), 0);
                } else {
                    // The sprite sheet holds one menu label per row, and selectedItem picks which
                    // row is drawn.
                    GraphicsUtil.drawRegion(g, spriteSheet, (240 - spriteSheet.getWidth() >> 1) + 10, 254, 0,
                            selectedItem * rowHeight, spriteSheet.getWidth(), rowHeight);
                }
            }
            // Item 2 is volume, 3 is help, 4 is about and 6 is the link confirm; item 5 draws no
            // panel.
            if (dialogOpen) {
                switch (selectedItem) {
                    case 2:
                        drawPanel(g);
                        // The panel grows 10, 40, … 190 and is capped at 200 on the seventh frame.
                        // Its content is drawn from the next frame on.
                        if (panelHeight < 200) {
                            panelHeight += 30;
                            if (panelHeight >= 200) {
                                panelHeight = 200;
                            }
                        } else {
                            // The dialog draws the volume bar; this panel offers only the cancel
                            // label.
                            dialog.drawVolume(g, 0, 0, 4208452);
                            drawButtonLabels(g, null, cancelLabel, 233);
                        }
                        break;
                    case 3:
                        drawTextPanel(g, Game.helpText);
                        break;
                    case 4:
                        drawTextPanel(g, Game.aboutText);
                        break;
                    case 5:
                    default:
                        break;
                    case 6:
                        drawPanel(g);
                        if (panelHeight < 200) {
                            panelHeight += 30;
                            if (panelHeight >= 200) {
                                panelHeight = 200;
                            }
                        } else {
                            g.setColor(0);
                            // Wraps the prompt built in step 2 into a 196 px column at (20, 70).
                            BitmapFont.drawWrappedTextStatic(g, dialogText, 20, 70, 196);
                            // Without a desktop link the right label is a fixed string, and in
                            // onPress that key then stops the canvas.
                            if (hasDesktopLink) {
                                drawButtonLabels(g, okLabel, cancelLabel, 233);
                            } else {
                                drawButtonLabels(g, okLabel, "取消".toCharArray(), 233);
                            }
                        }
                        break;
                }
            }
            // Drawn last so the dialog covers any panel below it.
            if (dialog.isActive()) {
                dialog.paint(g);
            }
        } else {
            int indicatorWidth = indicatorDot.getWidth();
            // Half the image height, because indicatorDot holds two frames.
            int indicatorHeight = indicatorDot.getHeight() >> 1;
            // Left edge of the thumbnail, which is centered at x 120; for example, width 180 gives
            // 30.
            int startX = 120 - (thumbnails[selectedIndex].getWidth() >> 1);
            // The thumbnail width minus one indicator is spread over count - 1 gaps, so the dots
            // run from the left edge of the thumbnail to its right edge. A single link has no gap
            // and its one dot sits at the left edge.
            int spacing = thumbnails.length < 2 ? 0
                    : (thumbnails[selectedIndex].getWidth() - indicatorWidth) / (thumbnails.length - 1);
            // Width of each entry's slice of the strip; for example, a 90 px strip with 3 entries
            // gives 30.
            int thumbWidth = indicatorStrip.getWidth() / thumbnails.length;
            int thumbHeight = indicatorStrip.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // Anchor 17 (horizontal center and top) centers the thumbnail at x 120.
            g.drawImage(thumbnails[selectedIndex], 120, 20, 17);
            g.setColor(16777215);
            // The title wraps below the thumbnail with width 240 - 2 * startX, which equals the
            // thumbnail width.
            textRenderer.drawWrappedText(g, linkTitles[selectedIndex].toCharArray(), startX, 20 +
                    thumbnails[selectedIndex].getHeight() + 10, 240 - (startX << 1));
            // The slides move the arrows outward for this frame only; they are zeroed just after.
            g.drawImage(footerImage, 10 - leftSlide, 214, 0);
            GraphicsUtil.drawRegion(g, footerImage, 0, 0, footerImage.getWidth(), footerImage.getHeight(), 2, 230 +
                    rightSlide, 214, 24);
            leftSlide = 0;
            rightSlide = 0;
            g.setColor(14423575);
            // Outline 182 px wide, with the fill starting two pixels inside at x 31 and reaching
            // at most 178.
            g.drawRect(29, 263, 182, 13);
            g.setColor(10921638);
            g.fillRect(31, 265, progress, 9);
            // Drives the automatic advance. selectedIndex wraps to 0 after the last entry, so the
            // page cycles.
            progress += 4;
            if (progress >= 178) {
                progress = 0;
                ++selectedIndex;
                if (selectedIndex >= thumbnails.length) {
                    selectedIndex = 0;
                }
            }
            int i = 0;
            for (int segmentCount = thumbnails.length; i < segmentCount; ++i) {
                // Segment i of the strip is drawn 6 px right of its dot, which sits at startX +
                // spacing * i.
                GraphicsUtil.drawRegion(g, indicatorStrip, startX + 6 + spacing * i, 216, i * thumbWidth, 0,
                        thumbWidth, thumbHeight);
                if (selectedIndex == i) {
                    GraphicsUtil.drawRegion(g, indicatorDot, startX + spacing * i, 212, 0, 0,
                            indicatorWidth, indicatorHeight);
                } else {
                    GraphicsUtil.drawRegion(g, indicatorDot, startX + spacing * i, 212, 0, indicatorHeight,
                            indicatorWidth, indicatorHeight);
                }
            }
            g.setColor(16777215);
            // The right soft label, anchored bottom-right, shows exit or return to match exitMode.
            // The left label is anchored bottom-left (36).
            if (exitMode) {
                textRenderer.drawAlignedString(g, "退出", 240, 320, 40);
            } else {
                textRenderer.drawAlignedString(g, "返回", 240, 320, 40);
            }
            textRenderer.drawAlignedString(g, "免费下载", 0, 320, 36);
        }
    }

    /**
     * Centers the box vertically in 318 px; for example, height 200 gives top 59. Three nested
     * outlines are drawn, then the inside is filled.
     */
    private final void drawPanel(Graphics g) {
        int top = (318 - panelHeight) >> 1;
        g.setColor(0);
        g.drawRect(0, top, 240, panelHeight);
        g.setColor(9395514);
        g.drawRect(1, top + 1, 238, panelHeight - 2);
        g.setColor(2103569);
        g.drawRect(2, top + 2, 236, panelHeight - 4);
        g.setColor(11261628);
        g.fillRect(3, top + 3, 235, panelHeight - 5);
    }

    /* text rendering */
    private final void drawTextPanel(Graphics g, char[] text) {
        drawPanel(g);
        if (panelHeight < 200) {
            panelHeight += 30;
            if (panelHeight >= 200) {
                panelHeight = 200;
            }
        } else if (text == null) {
            drawButtonLabels(g, null, cancelLabel, 233);
        } else {
            g.setClip(20, 70, 196, 160);
            g.setColor(0);
            textHeight = textRenderer.drawWrappedText(g, text, 20, 70 - scrollOffset, 196);
            // The clip is restored to the full screen so later drawing is not cut off.
            g.setClip(0, 0, 240, 320);
            // The scroll range textHeight - 32 matches the limit onScrollKey applies.
            textRenderer.drawScrollBar(g, 226, 70, 160, scrollOffset, textHeight - 32);
            drawButtonLabels(g, null, cancelLabel, 233);
        }
    }

    /* button labels */
    private void drawButtonLabels(Graphics g, char[] okText, char[] cancelText, int y) {
        int width;
        if (okText != null) {
            width = textRenderer.measureChars(okText);
            g.setColor(0);
            g.fillRect(8, y, width, buttonImage.getHeight());
            g.setColor(11391008);
            g.drawLine(8, y + 2, width + 8, y + 2);
            g.setColor(7309336);
            g.drawLine(8, y + buttonImage.getHeight() - 2, width + 8, y +
                    buttonImage.getHeight() - 2);
            g.drawImage(buttonImage, 2, y, 20);
            // The mirrored cap goes 12 px past the text end.
            GraphicsUtil.drawRegion(g, buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 2,
                    width + 8 + 12, y, 24);
            textRenderer.drawShadowedText(g, okText, 11, y + 6, 14942035, 0);
        }
        if (cancelText != null) {
            width = textRenderer.measureChars(cancelText);
            g.setColor(0);
            g.fillRect(232 - width, y, width, buttonImage.getHeight());
            g.setColor(11391008);
            g.drawLine(232 - width, y + 2, 232, y + 2);
            g.setColor(7309336);
            g.drawLine(232 - width, y + buttonImage.getHeight() - 2, 232, y + buttonImage.getHeight() - 2);
            // The plain cap goes 12 px left of the right-aligned text, and the mirrored one is
            // anchored at 238.
            g.drawImage(buttonImage, 232 - width - 12, y, 20);
            GraphicsUtil.drawRegion(g, buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 2,
                    238, y, 24);
            textRenderer.drawShadowedText(g, cancelText, 232 - width - 2, y + 6, 14942035, 0);
        }
    }

    private final void drawBackground(Graphics g) {
        // One draw per x column fills the 240 px width.
        for (int i = 0; i < 240; ++i) {
            g.drawImage(backgroundImage, i, 0, 0);
        }
        g.drawImage(overlayImage, 0, 0, 0);
    }

    /* key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys */
    @Override
    public final void onPress(int keyCode) {
        // An active dialog takes every key first. Otherwise the link page, an open panel, or the
        // menu handles the key, in that order.
        if (dialog.isActive()) {
            dialog.onPress(keyCode);
        } else {
            if (linkPageOpen) {
                switch (keyCode) {
                    case -7:
                        if (exitMode) {
                            // In exit mode, clearing keepRunning is the same exit the exit item
                            // uses; otherwise the key returns to the menu.
                            Game.canvas.keepRunning = false;
                        } else {
                            linkPageOpen = false;
                        }
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        try {
                            // A failed request is ignored, and the page stays open.
                            Game.midlet.platformRequest(linkUrls[selectedIndex]);
                        } catch (Exception ex) {
                        }
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Left and right wrap at both ends. progress resets so the new entry gets
                        // a full turn, and the slide moves its arrow for one frame.
                        if (selectedIndex < thumbnails.length - 1) {
                            ++selectedIndex;
                        } else {
                            selectedIndex = 0;
                        }
                        progress = 0;
                        rightSlide = 2;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (selectedIndex > 0) {
                            --selectedIndex;
                        } else {
                            selectedIndex = thumbnails.length - 1;
                        }
                        progress = 0;
                        leftSlide = 2;
                        return;
                    default:
                        break;
                }
            } else if (dialogOpen) {
                // A dialog opened while a panel is up gets the key before the panel does.
                if (dialog.isActive()) {
                    dialog.onPress(keyCode);
                } else {
                    switch (selectedItem) {
                        case 2:
                            // Volume panel: the right soft key closes it, and the left and right
                            // keys step the player volume.
                            switch (keyCode) {
                                case -7:
                                    dialogOpen = false;
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    musicPlayer.increaseVolume();
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    musicPlayer.decreaseVolume();
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 3:
                            onScrollKey(keyCode);
                            return;
                        case 4:
                            onScrollKey(keyCode);
                            return;
                        case 6:
                            // Link panel: the left soft key opens the link. The right soft key
                            // closes the panel with a desktop link and stops the canvas without
                            // one.
                            switch (keyCode) {
                                case -7:
                                    if (hasDesktopLink) {
                                        dialogOpen = false;
                                        break;
                                    }
                                    Game.canvas.keepRunning = false;
                                    break;
                                case -6:
                                    openDesktopLink();
                                    return;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                switch (keyCode) {
                    case -7:
                        // The right soft key opens the link page in return mode, but only once
                        // loadLinks has succeeded.
                        if (!resourcesLoaded) {
                            return;
                        }
                        linkPageOpen = true;
                        exitMode = false;
                        selectedIndex = 0;
                        return;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Reset so each panel opened from here grows from 10 again.
                        panelHeight = 10;
                        switch (selectedItem) {
                            case 0: {
                                if (Game.hasSaveData()) {
                                    dialogOpen = true;
                                    // Starting a new game over an existing save waits for
                                    // confirmation. The same start sequence then runs in
                                    // onConfirm.
                                    dialog.showConfirm("开始新游戏将会覆盖原有数据。是否重新开始?".toCharArray());
                                    // Marking the dialog with 120 lets onConfirm and onCancel
                                    // tell that this is the overwrite prompt.
                                    dialog.reserved = 120;
                                    return;
                                }
                                // Resources must be released before the new scene starts.
                                // releaseResources also replaces Game.scene, which is the
                                // scene started just below.
                                releaseResources();
                                AchievementManager.getInstance().reset();
                                MusicPlayer.getInstance().stop();
                                GameCanvas.popScreen();
                                GameScene scene = Game.scene;
                                GameCanvas.pushScreen(Game.scene);
                                scene.startNewGame();
                                return;
                            }
                            case 1: {
                                // Continue builds a fresh scene, stops and releases music, and
                                // enters loading. Unlike a new game, it does not reset
                                // achievements.
                                if (!Game.hasSaveData()) {
                                    dialog.showText("您没有存档".toCharArray());
                                    return;
                                }
                                releaseResources();
                                GameCanvas.popScreen();
                                GameScene scene = new GameScene();
                                MusicPlayer.getInstance().stop();
                                MusicPlayer.getInstance().release();
                                GameCanvas.pushScreen(scene);
                                Game.scene = scene;
                                scene.enterLoading();
                                return;
                            }
                            case 2:
                                dialogOpen = true;
                                return;
                            case 3:
                                dialogOpen = true;
                                return;
                            case 4:
                                dialogOpen = true;
                                return;
                            case 5:
                                if (resourcesLoaded) {
                                    linkPageOpen = true;
                                    exitMode = true;
                                    selectedIndex = 0;
                                    return;
                                }
                                // Exit either goes to the link page when link resources are
                                // loaded, or asks through item 6 when an exit URL is set. The
                                // literal "null" counts as unset, and with no URL the app simply
                                // ends.
                                if (Game.exitUrl != null && !Game.exitUrl.equals("null")) {
                                    selectedItem = 6;
                                    dialogOpen = true;
                                    break;
                                }
                                Game.canvas.keepRunning = false;
                                break;
                            case 6:
                                // Item 6 opens its confirm panel, drawn from dialogText.
                                selectedItem = 6;
                                dialogOpen = true;
                                return;
                            default:
                                break;
                        }
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // With a desktop link, the order goes 4, 6, 5 and then wraps to 0, so the
                        // link item sits before exit. Without one, selectedItem stays in the range
                        // 0 to 5.
                        selectedItem += 1;
                        if (hasDesktopLink && selectedItem == 5) {
                            selectedItem = 6;
                            break;
                        } else if (hasDesktopLink && selectedItem == 7) {
                            selectedItem = 5;
                            break;
                        } else {
                            if (selectedItem >= 6) {
                                selectedItem = 0;
                            }
                            return;
                        }
                    case -3:
                    case Canvas.KEY_NUM4:
                        selectedItem -= 1;
                        // This is the mirror of the right-key order: from 5 the selection goes to 6
                        // and then to 4. Going below 0 wraps to 5.
                        if (hasDesktopLink && selectedItem == 4) {
                            selectedItem = 6;
                            break;
                        } else if (hasDesktopLink && selectedItem == 5) {
                            selectedItem = 4;
                            break;
                        } else {
                            if (selectedItem < 0) {
                                selectedItem = 5;
                            }
                            return;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Scrolls 16 px per key, and only when textHeight is over 170. The offset stays between 0 and
     * textHeight - 32; for example, textHeight 300 allows up to 268. Closing resets the offset so
     * the next panel starts at the top.
     */
    private final void onScrollKey(int keyCode) {
        switch (keyCode) {
            case -7:
                dialogOpen = false;
                scrollOffset = 0;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (textHeight > 170) {
                    scrollOffset += 16;
                    if (scrollOffset >= textHeight - 32) {
                        scrollOffset = textHeight - 32;
                    }
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (textHeight > 170) {
                    scrollOffset -= 16;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * With a desktop link, it opens the platform's link and the menu keeps running. Otherwise it
     * clears keepRunning and then requests exitUrl. Request failures are ignored.
     */
    private void openDesktopLink() {
        try {
            if (hasDesktopLink) {
                Game.midlet.platformRequest(Game.platformInfo.desktopLink());
                return;
            }
            Game.canvas.keepRunning = false;
            Game.midlet.platformRequest(Game.exitUrl);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the four menu images from the shared cache, releases the mascot and nulls the image
     * fields. The menu needs startLoading before it can be drawn again.
     */
    private void releaseResources() {
        ImageCache cache = ImageCache.getInstance();
        // Game.scene is replaced with a fresh scene here, and the new-game paths read it
        // right after calling this method.
        Game.scene = new GameScene();
        cache.removeImage(backgroundImage);
        cache.removeImage(overlayImage);
        cache.removeImage(spriteSheet);
        cache.removeImage(buttonImage);
        mascot.releaseResources();
        mascot = null;
        overlayImage = null;
        backgroundImage = null;
        thumbnails = null;
        exitImage = null;
        indicatorStrip = null;
        indicatorDot = null;
        footerImage = null;
        spriteSheet = null;
        linkImage = null;
    }

    /**
     * The menu has no script runner to offer.
     */
    public final ScriptRunner getRunner() {
        return null;
    }

    /**
     * Only the overwrite prompt, marked 120, closes the panel on cancel; other dialogs leave the
     * state as it is.
     */
    public final void onCancel() {
        if (dialog.reserved == 120) {
            dialogOpen = false;
            return;
        }
    }

    /**
     * Runs the same new-game sequence as menu item 0 once the overwrite is confirmed.
     */
    public final void onConfirm() {
        if (dialog.reserved == 120) {
            dialogOpen = false;
            releaseResources();
            AchievementManager.getInstance().reset();
            MusicPlayer.getInstance().stop();
            GameCanvas.popScreen();
            GameScene scene = Game.scene;
            GameCanvas.pushScreen(Game.scene);
            scene.startNewGame();
            return;
        }
    }

    /**
     * Puts a splash screen on top and resets loading state, so the following update calls rebuild
     * the menu from step 0.
     */
    public final void startLoading() {
        SplashScreen loadingScreen = new SplashScreen();
        loadingScreen.start();
        GameCanvas.pushScreen(loadingScreen);
        firstFrame = true;
        // The menu opened again (its images released by a new or continued game) loads from step 0,
        // and step 2 adds the desktop-link row to the six items once more.
        initStep = 0;
        itemCount = 6;
    }

    /**
     * Reads an unsigned byte entry count, then for each entry an image, a title and a URL. Next
     * come a skipped 16-bit value, an unsigned byte image count, and named images. The four named
     * images fill the link page fields. Any exception leaves resourcesLoaded false.
     */
    private void loadLinks() {
        try {
            byte[] data = GraphicsUtil.readBytes(GraphicsUtil.openResource("/1.link"));
            DataInputStream dis =
                    new DataInputStream(new ByteArrayInputStream(data));
            int count = dis.readByte() & 0xFF;
            thumbnails = new Image[count];
            linkTitles = new String[count];
            linkUrls = new String[count];
            for (int i = 0; i < count; ++i) {
                // The image length is read as an unsigned 16-bit value, so sizes up to 65535 bytes
                // work, here and in the image table further down.
                byte[] imageData = new byte[dis.readShort() & 0xFFFF];
                dis.read(imageData);
                thumbnails[i] = Image.createImage(imageData, 0, imageData.length);
                linkTitles[i] = dis.readUTF();
                linkUrls[i] = dis.readUTF();
                // On platform 2 the app property "Term" is appended to each URL.
                if (Game.platform == 2) {
                    StringBuffer sb = new StringBuffer();
                    linkUrls[i] = sb.append(linkUrls[i]).append(Game.midlet.getAppProperty("Term"))
                            .toString();
                }
            }
            // If there are no entries, the link page stays disabled. Without this, the drawing
            // code would index an empty array.
            if (count <= 0) {
                resourcesLoaded = false;
                return;
            }
            Hashtable images = new Hashtable();
            // A 16-bit value between the two sections is read and discarded.
            dis.readShort();
            int imageCount = dis.readByte() & 0xFF;
            for (int i = 0; i < imageCount; ++i) {
                String imageName = dis.readUTF();
                byte[] imageData = new byte[dis.readShort() & 0xFFFF];
                dis.read(imageData);
                images.put(imageName, Image.createImage(imageData, 0, imageData.length));
            }
            // A name not found in the table leaves that field null.
            exitImage = (Image) images.get("0.png");
            footerImage = (Image) images.get("1.png");
            indicatorStrip = (Image) images.get("3.png");
            indicatorDot = (Image) images.get("2.png");
            resourcesLoaded = true;
            return;
        } catch (Exception e) {
            resourcesLoaded = false;
            return;
        }
    }

    /**
     * While firstFrame is set, each call does one loading step. Step 0 stops music and drops
     * covered screens, then runs step 1's loading. Step 1 loads images, the mascot, labels and
     * tiles, and step 2 builds the link name, prompt, link image and link page. Step 3 reads the
     * save and sets rowHeight. After loading, it only updates an active dialog.
     */
    @Override
    public final void update() {
        if (!firstFrame) {
            if (dialog.isActive()) {
                dialog.update();
                return;
            }
        } else {
            // Clearing this flag lets the splash screen shown by startLoading know loading has
            // begun.
            SplashScreen.running = false;
            switch (initStep) {
                case 0:
                    MusicPlayer.getInstance().stop();
                    GameCanvas.dropCoveredScreens();
                    // falls through to load the menu resources
                case 1: {
                    Game.overlay = null;
                    if (Game.pendingScene != null) {
                        Game.pendingScene.dispose();
                    }
                    ImageCache cache = ImageCache.getInstance();
                    // A fresh scene is made each time the menu loads, replacing any earlier one.
                    Game.scene = new GameScene();
                    buttonImage = cache.getImage((short) 78);
                    overlayImage = cache.getImage((short) 199);
                    spriteSheet = cache.getImage((short) 201);
                    backgroundImage = cache.getImage((short) 210);
                    /* create mascot */
                    mascot = new AnimSprite();
                    AnimationCache.getInstance().register((short) 127, mascot);
                    mascot.animId = 0;
                    mascot.restart();
                    mascot.x = 120;
                    StringTable.getInstance().getText((short) 110);
                    okLabel = StringTable.getInstance().getText((short) 27);
                    cancelLabel = StringTable.getInstance().getText((short) 28);
                    // Provisional value; step 3 recomputes it once itemCount is final.
                    rowHeight = spriteSheet.getHeight() / 6;
                    int[] heights = { 51, 39, 42, 38};
                    tileImage = ImageCache.getInstance().getImage((short) 127);
                    // 10 to 15 tiles, with x from -240 to 240, so some start on screen and some
                    // start to its left.
                    int count = Game.random(10, 15);
                    tileX = new int[count];
                    tileY = new int[count];
                    tileSpeed = new int[count];
                    tileTypes = new int[count];
                    for (int i = 0; i < count; ++i) {
                        tileTypes[i] = Game.random(0, 7);
                        tileX[i] = Game.random(-240, 240);
                        tileY[i] =
                                Game.random(0, 320 - heights[tileTypes[i] >> 1]);
                        tileSpeed[i] = Game.random(1, 3);
                    }
                    break;
                }
                case 2:
                    linkName = Game.defaultLinkName;
                    // The desktop link adds item 6 and replaces the default name.
                    hasDesktopLink = Game.platformInfo.isDesktopLink();
                    if (hasDesktopLink) {
                        itemCount = itemCount + 1;
                        linkName = Game.platformInfo.desktopLinkName();
                    }
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("是否登录“");
                    buffer.append(linkName);
                    buffer.append("”？会自动打开网络链接，");
                    buffer.append("是否确定？");
                    dialogText = buffer.toString().toCharArray();
                    // The name is rendered only for a desktop link with a non-empty name other
                    // than one fixed name.
                    if (hasDesktopLink && linkName != null && !linkName.equals("QQ游戏中心") && !linkName.equals("")) {
                        char[] chars = linkName.toCharArray();
                        // Font width plus 2 px per character for spacing; for example, 4
                        // characters of 12 px give 56.
                        int imageWidth = BitmapFont.font.charsWidth(chars, 0, chars.length) + (chars.length << 1);
                        int imageHeight = BitmapFont.font.getHeight() + 4;
                        int offsetX = 0;
                        int offsetY = 2;
                        int[] shadowOffsetX = { 1, 0, 1};
                        int[] shadowOffsetY = { 0, 1, 1};
                        linkImage = Image.createImage(imageWidth, imageHeight);
                        Graphics graphics = linkImage.getGraphics();
                        graphics.setFont(BitmapFont.font);
                        graphics.setColor(65535);
                        // The image is first filled with the key color 65535, which the loop below
                        // turns transparent.
                        graphics.fillRect(0, 0, imageWidth, imageHeight);

                        for (int i = 0; i < chars.length; ++i) {
                            graphics.setColor(0);
                            // Three black copies offset right, down and diagonally form a shadow,
                            // and the white character goes on top.
                            for (int j = 0; j < shadowOffsetX.length; ++j) {
                                graphics.drawChar(chars[i], offsetX + shadowOffsetX[j], offsetY + shadowOffsetY[j],
                                        0);
                            }
                            graphics.setColor(16777215);
                            graphics.drawChar(chars[i], offsetX, offsetY, 0);
                            offsetX += BitmapFont.font.charWidth(chars[i]) + 2;
                        }

                        int[] pixels = new int[imageWidth * imageHeight];
                        linkImage.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

                        /* make the background color transparent */
                        for (int i = 0; i < pixels.length; ++i) {
                            // Only the low 24 bits are compared, so the alpha channel does not
                            // affect the match.
                            if ((pixels[i] & 16777215) == 65535) {
                                pixels[i] = 0;
                            }
                        }
                        // With processAlpha true, the zeroed pixels become fully transparent.
                        linkImage = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
                    }
                    loadLinks();
                    textRenderer = BitmapFont.getInstance();
                    musicPlayer = MusicPlayer.getInstance();
                    break;
                case 3:
                    Game.readSave();
                    if (Game.platform == 2) {
                        rowHeight = spriteSheet.getHeight() / 10;
                    } else {
                        rowHeight = spriteSheet.getHeight() / itemCount;
                    }
                    break;
                default:
                    break;
            }
            // initStep goes up after each step, and the call that finds it at 4 finishes loading.
            if (initStep < 4) {
                initStep++;
                return;
            }
            // When save data exists, the menu starts with item 1 selected.
            if (Game.saveData != null && Game.saveData.length > 0) {
                selectedItem = 1;
            }
            firstFrame = false;
            // Menu music starts and the splash screen is popped.
            MusicPlayer.getInstance().play("main.mid");
            GameCanvas.popScreen();
        }
    }
}
