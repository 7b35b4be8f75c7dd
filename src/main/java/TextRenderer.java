/*
 * Runs the application: startApp loads the bitmap font, restores any saved game from the record
 * store, then shows and starts the canvas. Static helpers serve the rest of the program: texts
 * read line by line from one resource, strings drawn, measured and broken into lines with the
 * font, and one record holding the board, the counters and gameNumber. saveState and applySettings
 * must keep the same field order, as the record carries no tags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet: starts the canvas, and holds the texts, the bitmap font and the saved state
public final class TextRenderer extends MIDlet
{
    public static TextRenderer instance;
    public static GameCanvas canvas;
    public static Sprite font;
    public static int gameNumber = 1;
    public static int pageCount;
    public static boolean menuRequested;
    private static String texts;
    
    protected final void startApp() {
        // a second start after a pause goes on where it was
        if (TextRenderer.instance != null) {
            return;
        }
        TextRenderer.instance = this;
        // The font is loaded before the canvas exists, because drawText and wrapText read its
        // frame width.
        TextRenderer.font = Sprite.load("/k13.hex");
        // Restoring comes before the canvas is built, so pageCount and the board are already set
        // when it is made.
        applySettings();
        TextRenderer.canvas = new GameCanvas(1);
        Display.getDisplay(this).setCurrent(TextRenderer.canvas);
        TextRenderer.canvas.start();
    }
    
    protected final void pauseApp() {
    }
    
    protected final void destroyApp(final boolean unconditional) {
    }
    
    public static void quit() {
        TextRenderer.instance.notifyDestroyed();
    }
    
    public static void onHide() {
        TextRenderer.menuRequested = true;
    }
    
    /**
     * Copies a resource byte by byte into memory. On any failure, a missing resource included, it
     * returns whatever was read so far, possibly nothing.
     */
    private static byte[] read(final String path) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final InputStream in = TextRenderer.class.getResourceAsStream(path);
            for (int b = in.read(); b >= 0; b = in.read()) {
                out.write(b);
            }
            in.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return out.toByteArray();
    }
    
    public static byte[] loadConfig() {
        return read("/k17.hex");
    }
    
    // text i is line i of /k18.hex
    public static String getText(int i) {
        if (TextRenderer.texts == null) {
            TextRenderer.texts = new String(read("/k18.hex"));
        }
        // Skips i newlines: for i = 2 start moves past the first and second newline, and the text
        // runs to the next newline or the end of the data.
        int start = 0;
        while (i-- > 0) {
            start = TextRenderer.texts.indexOf('\n', start) + 1;
        }
        final int end = TextRenderer.texts.indexOf('\n', start);
        return TextRenderer.texts.substring(start, (end < 0) ? TextRenderer.texts.length() : end);
    }
    
    public static void flush() {
        TextRenderer.texts = null;
    }
    
    // draws s with the bitmap font and returns its width; g == null only measures,
    // x == 10000 centres it on the screen
    public static int drawText(final Graphics g, final String s, int x, final int y) {
        // Width counts every character, skipped ones included, so measuring and drawing agree.
        // Five characters with 6-pixel glyphs give 30, centred on a 176-pixel screen at x = 73.
        final int w = s.length() * TextRenderer.font.width;
        if (x == 10000) {
            x = (TextRenderer.canvas.getWidth() - w) / 2;
        }
        for (int i = 0; g != null && i < s.length(); ++i) {
            // Frame c of the font is the character code minus 32. The space (c = 0) and codes
            // outside 33..126 draw nothing but still take a glyph's width.
            final int c = s.charAt(i) - 32;
            if (c > 0 && c < 95) {
                TextRenderer.font.draw(g, c, x + i * TextRenderer.font.width, y);
            }
        }
        return w;
    }
    
    // s broken at spaces into lines no wider than width
    public final String[] wrapText(String s, final int width) {
        // max is how many whole glyphs fit, and each pass cuts at the last space at or before
        // index max. With max 10, "a few words and" gives "a few" and leaves "words and", trimmed
        // of its leading space. With no space past index 0, the word is cut hard at max.
        final int max = width / TextRenderer.font.width;
        final Vector lines = new Vector();
        while (s.length() > max) {
            int cut = s.lastIndexOf(' ', max);
            if (cut <= 0) {
                cut = max;
            }
            lines.addElement(s.substring(0, cut));
            s = s.substring(cut).trim();
        }
        lines.addElement(s);
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    // the game and its counters in one record
    public static void saveState() {
        try {
            final Settings game = Settings.getGame();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // The record is five ints (20 bytes), then 24 waste bytes, 4 foundation bytes and 7
            // columns of 20, 188 bytes in all. applySettings reads it back in this order.
            out.writeInt(TextRenderer.gameNumber);
            out.writeInt(Settings.gamesPlayed);
            out.writeInt(Settings.gamesWon);
            out.writeInt(Settings.wasteCount);
            out.writeInt(Settings.wasteIndex);
            out.write(game.waste);
            out.write(game.foundations);
            for (int i = 0; i < game.tableau.length; ++i) {
                out.write(game.tableau[i]);
            }
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("solitaire", true);
            // A new store gives its first record ID 1, so later saves overwrite record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            // available turns true only once the record is written; a failure is printed and
            // leaves it unchanged.
            Settings.available = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // pageCount is capped at 11 and is set even when saving failed: gameNumber 3 gives 3,
        // gameNumber 20 gives 11.
        TextRenderer.pageCount = Math.min(TextRenderer.gameNumber, 11);
    }
    
    public static void applySettings() {
        try {
            final RecordStore store = RecordStore.openRecordStore("solitaire", true);
            if (store.getNumRecords() > 0) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // getGame may deal a fresh game here, which adds one to gamesPlayed; the readInt
                // below then overwrites that count with the saved one.
                final Settings game = Settings.getGame();
                TextRenderer.gameNumber = in.readInt();
                Settings.gamesPlayed = in.readInt();
                Settings.gamesWon = in.readInt();
                Settings.wasteCount = in.readInt();
                Settings.wasteIndex = in.readInt();
                in.readFully(game.waste);
                in.readFully(game.foundations);
                for (int i = 0; i < game.tableau.length; ++i) {
                    in.readFully(game.tableau[i]);
                }
                // With no record, the dealt game stays and available stays false.
                Settings.available = true;
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        TextRenderer.pageCount = Math.min(TextRenderer.gameNumber, 11);
    }
}
