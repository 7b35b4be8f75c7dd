/*
 * Loads a strip of frames from a resource and draws one frame at a time. The first byte of the
 * resource is the frame count, so width is the width of one frame. When mode is non-zero, every
 * pixel is rebuilt under the mode's bit flags.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image resource: one byte, the number of frames, then a PNG of the frames side by side
public final class Sprite
{
    public Image image;
    public int width;
    public int height;
    
    // picture n of the game, /k<n>.hex
    public Sprite(final int mode, final int n) {
        this("/k" + n + ".hex", mode);
    }
    
    private Sprite(final String path, final int mode) {
        try {
            final InputStream in = Sprite.class.getResourceAsStream(path);
            final int frames = in.read();
            Image source = Image.createImage(in);
            in.close();
            final int w = source.getWidth();
            this.width = w / frames;
            this.height = source.getHeight();
            if (mode != 0) {
                final int[] rgb = new int[w * this.height];
                final int[] out = new int[rgb.length];
                source.getRGB(rgb, 0, w, 0, 0, w, this.height);
                for (int i = 0; i < rgb.length; ++i) {
                    final int p = rgb[i];
                    // grey is half the mean of the three channels. For 90, 120 and 150 it is 360 /
                    // 6 = 60, and bit 512 gives that value to every channel.
                    final int grey = ((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF)) / 6;
                    // 1024 turns the rows upside down
                    final int j = ((mode & 1024) != 0) ? ((this.height - 1 - i / w) * w + i % w) : i;
                    // j is where the pixel lands: with 1024 set and height 10, row 1 column 1 goes
                    // to row 8 column 1. Bit 64 forces full opacity; otherwise the source alpha is
                    // kept.
                    out[j] = (((mode & 64) != 0) ? 0xFF000000 : (p & 0xFF000000)) | shade(p >> 16 & 0xFF, grey, mode) << 16 | shade(p >> 8 & 0xFF, grey, mode) << 8 | shade(p & 0xFF, grey, mode);
                }
                source = Image.createRGBImage(out, w, this.height, true);
            }
            this.image = source;
        }
        catch (Exception ex) {
            // a missing resource leaves image null
        }
    }
    
    /**
     * Flags apply in a fixed order, each to the result before: 512 grey, 16 halfway to white, 256
     * three quarters, 2048 a quarter, 4096 inverted. For c 100 with 16 and 4096: (100 + 255) >> 1
     * = 177, then 255 - 177 = 78.
     */
    private static int shade(int c, final int grey, final int mode) {
        if ((mode & 512) != 0) {
            c = grey;
        }
        if ((mode & 16) != 0) {
            c = c + 255 >> 1;
        }
        if ((mode & 256) != 0) {
            c = c * 3 >> 2;
        }
        if ((mode & 2048) != 0) {
            c >>= 2;
        }
        if ((mode & 4096) != 0) {
            c = 255 - c;
        }
        return c;
    }
    
    public static Sprite load(final String path) {
        return load(path, 0);
    }
    
    public static Sprite load(final String path, final int mode) {
        return new Sprite(path, mode);
    }
    
    public final void draw(final Graphics g, final int frame, final int x, final int y) {
        g.drawRegion(this.image, frame * this.width, 0, this.width, this.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
