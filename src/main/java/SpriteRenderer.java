/*
 * Loads numbered PNG images on first use and draws them, along with basic shapes and clips,
 * through a shared static Graphics. Each image is tried first as a standalone resource "/N.png",
 * then as a slice of the packed "/image.dat" archive; if both fail, the slot stays null.
 * setGraphics must be called before any drawing, since every draw goes through the static field it
 * sets.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
   protected Image[] images;
   public static Graphics graphics;
   /**
    * Instance copy of the static graphics, used only by the flipped drawRegion paths in drawFrame.
    */
   private Graphics currentGraphics;

   /**
    * count sets the number of slots, so resource ids must lie in 0..count-1.
    */
   protected SpriteRenderer(short count) {
      this.images = new Image[count];
   }

   public final void loadImage(int resId) {
      try {
         this.images[resId] = Image.createImage(new StringBuffer().append("/").append(resId).append(".png").toString());
      } catch (Exception e) {
         // Fall back to the packed image archive
         try {
            byte[] data;
            if ((data = this.loadImageBytes(resId)) == null) {
               return;
            }

            this.images[resId] = Image.createImage(data, 0, data.length);
         } catch (Exception e2) {
         }
      }

   }

   /**
    * Returns null if both sources fail, and the load is then tried again on the next call.
    */
   private Image getImage(int index) {
      if (this.images[index] == null) {
         this.loadImage(index);
      }

      return this.images[index];
   }

   public final int imageWidth(int index) {
      return this.getImage(index).getWidth();
   }

   public final int imageHeight(int index) {
      return this.getImage(index).getHeight();
   }

   protected final void setGraphics(Graphics g) {
      graphics = g;
      this.currentGraphics = graphics;
   }

   public final void drawImage(int imageIndex, int x, int y) {
      graphics.drawImage(this.getImage(imageIndex), x, y, 0);
   }

   public final void drawRect(int x, int y, int width, int height) {
      graphics.drawRect(x, y, width, height);
   }

   public final void fillRect(int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
      graphics.fillArc(x, y, width, height, startAngle, arcAngle);
   }

   public final void setClip(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   public final void setColor(int red, int green, int blue) {
      graphics.setColor(red, green, blue);
   }

   public final void setColor(int rgb) {
      graphics.setColor(rgb);
   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   public final void translate(int x, int y) {
      graphics.translate(x, y);
   }

   /**
    * Clips to the frame box, then draws the whole image shifted by the offset, leaving that clip
    * set afterwards. flip 1 mirrors the image (transform 2) so that its right edge, moved left by
    * offsetX, meets the box's right edge; flip 2 rotates it 180 degrees (transform 3), anchored to
    * the bottom edge. Any other flip value draws nothing. Example: x 10, width 20, a 40-wide image
    * and offsetX 5 give 10 - 5 - 40 + 20 = -15.
    */
   public final void drawFrame(int imageIndex, int x, int y, int width, int height, int offsetX, int offsetY, int flip) {
      this.setClip(x, y, width, height);
      switch(flip) {
      case 0:
         this.drawImage(imageIndex, x + offsetX, y + offsetY);
         break;
      case 1:
         this.currentGraphics.drawRegion(this.getImage(imageIndex), 0, 0, this.getImage(imageIndex).getWidth(), this.getImage(imageIndex).getHeight(), 2, x - offsetX - this.getImage(imageIndex).getWidth() + width, y + offsetY, 0);
         break;
      case 2:
         this.currentGraphics.drawRegion(this.getImage(imageIndex), 0, 0, this.getImage(imageIndex).getWidth(), this.getImage(imageIndex).getHeight(), 3, x + offsetX, y - offsetY - this.getImage(imageIndex).getHeight() + height, 0);
      }

   }

   public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   /**
    * Archive layout: an int count N, then N+1 int offsets, then image data, where image k spans
    * offsets[k] to offsets[k+1], measured from the end of the offset table. Returns null when
    * resId is N or more, or on any read error.
    */
   protected final byte[] loadImageBytes(int resId) {
      byte[] data = null;

      try {
         DataInputStream din;
         int[] offsets = new int[(din = RecordStores.readResource("/image.dat")).readInt() + 1];
         if (resId < offsets.length - 1) {
            for(int i = 0; i < offsets.length; ++i) {
               offsets[i] = din.readInt();
            }

            data = new byte[offsets[resId + 1] - offsets[resId]];
            din.skip(offsets[resId]);
            din.read(data);
         }
         din.close();
      } catch (Exception e) {
      }

      return data;
   }
}
