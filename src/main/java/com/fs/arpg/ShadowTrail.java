/*
 * Ring of up to three captured pixel frames, each with its own width, height and position, drawn
 * as a fading afterimage. nextIndex points just past the newest frame and oldestIndex at the
 * oldest; drawTrail walks backward from newest to oldest, lowering alpha by 60 per step, and reset
 * empties every slot.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class ShadowTrail {
   int[][] buffers;
   int capacity;
   int oldestIndex;
   int nextIndex;
   int[] widths;
   int[] heights;
   int[] xs;
   int[] ys;
   int memoryBytes = 0;

   /**
    * The capacity is always 3 whatever size is passed.
    */
   public ShadowTrail(int size) {
      this.buffers = new int[3][];
      this.capacity = 3;
      this.widths = new int[3];
      this.heights = new int[3];
      this.xs = new int[3];
      this.ys = new int[3];
   }

   /**
    * Nothing is drawn while the oldest slot is empty; the walk wraps from index 0 to capacity - 1.
    */
   public final void drawTrail(Graphics g, int offsetX, int offsetY) {
      int alpha;
      if (this.buffers[this.oldestIndex] == null) {
         return;
      } else {
         alpha = 255;
         int index = this.nextIndex - 1;
         int step = 0;

         // newest frame first, each older frame more transparent
         while(true) {
            if (index < 0) {
               index = this.capacity - 1;
            }

            int[] pixels;
            if ((pixels = this.buffers[index]) == null) {
               return;
            }

            // The newest frame is drawn unchanged. Older frames have the alpha of every non-zero
            // pixel rewritten in place, so the buffers keep it: 195 for the second frame, then
            // 135.
            if (step > 0) {
               int length = pixels.length;
               int alphaBits = alpha << 24;

               for(int i = 0; i < length; ++i) {
                  if (pixels[i] != 0) {
                     // Keeps the RGB bits and clears the old alpha before the new alpha is ORed
                     // in.
                     pixels[i] &= 16777215;
                     pixels[i] |= alphaBits;
                  }
               }
            }

            g.drawRGB(pixels, 0, this.widths[index], this.xs[index] - offsetX, this.ys[index] - offsetY, this.widths[index], this.heights[index], true);
            alpha -= 60;
            // The walk ends once the oldest slot has been drawn.
            if (alpha == 0 || index == this.oldestIndex) {
               return;
            }

            --index;
            ++step;
         }
      }
   }

   /**
    * Clears every slot, so drawTrail draws nothing until the oldest slot is filled again.
    */
   public final void reset() {
      this.nextIndex = 0;
      this.oldestIndex = 0;

      for(int i = 0; i < this.capacity; ++i) {
         this.buffers[i] = null;
      }

      this.memoryBytes = 0;
   }
}
