/*
 * Loading screen that shows one random tip and a line of text whose final characters appear one at
 * a time in a four-frame cycle, with the player's animation above it once the player's images are
 * loaded. A background thread asks the canvas to repaint every half second while the static
 * running and repainting flags are set and the canvas state is 0.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Component implements Runnable {
    static boolean running;
    
    private BitmapFont font = null;
    private char[] scrollText;
    private int scrollLength;
    private int baseY;
    private int frame;
    private static int frameDelay = 3;
    private char[][] tips;
    /**
     * String-table ids of the possible tips.
     */
    private short[] tipIds = new short[] {
            6,
            8,
            9,
            10,
            11,
            13,
            16,
            17,
            18,
            19,
            20,
    };
    private int tipIndex;
    private int tipCount;
    static boolean repainting;
    
    public SplashScreen()
    {
        StringTable strings = StringTable.getInstance();
        scrollText = strings.getText((short) 4);
        scrollLength = scrollText.length;
        
        font = BitmapFont.getInstance();
        baseY = 288;
        
        visible = true;
        
        tipCount = tipIds.length;
        tips = new char[tipCount][];
        for (int i = 0; i < tipCount; i++) {
            tips[i] = strings.getText(tipIds[i]);
        }
        // The tip is chosen at random once, per instance.
        tipIndex = Game.random(0, tipCount - 1);
    }
    
    public final void update() {
    }
    
    public final void start()
    {
        // running is static, so across all instances only one repaint thread is started.
        if (SplashScreen.running)
        {
            return;
        }
        
        SplashScreen.running = true;
        new Thread(this).start();
    }
    
    public final synchronized void run() {
        while (SplashScreen.running) {
            if (SplashScreen.repainting) {
                if (Game.canvas.state == 0) {
                    Game.canvas.repaint();
                    Game.canvas.serviceRepaints();
                }
            }
            
            try {
                Thread.sleep(500);//0.5 s
            }
            catch (Exception e) {
            }
        }
    }

    public final void draw(Graphics g) {
        GraphicsUtil.fillScreen(g, 0);
        g.setColor(0xffffff);
        GraphicsUtil.drawText(g, tips[this.tipIndex], 100, 220);
        // frame cycles from 0 to 3, so with frameDelay 3 the text shows scrollLength-3 up to
        // scrollLength characters; a 10-character text shows 7, 8, 9, then 10.
        font.drawSpacedText(g, scrollText, 0, scrollLength - frameDelay + frame, 10, baseY);
        
        frame++;
        if (frame > frameDelay) frame = 0;
        
        if (Game.player == null) return;
        if (!Game.player.imagesLoaded) return;
        // player animation just above the text line
        int b = baseY - 20;
        
        Game.player.animation.drawFrame(g, 7, frame, 30, b, Game.player);
    }
}
