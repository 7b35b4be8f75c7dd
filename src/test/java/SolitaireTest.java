import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Drives the MIDlet in one headless MicroEmulator as a player does
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolitaireTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final Vector<Integer> screensSeen = new Vector<>();
    static long startMillis;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (TextRenderer.canvas == null) {
            long started = System.currentTimeMillis();
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "TextRenderer"});
            await("main menu", () -> {
                GameScreen screen = screen();
                if (screen != null && (screensSeen.isEmpty() || screensSeen.lastElement() != screen.stateId)) {
                    screensSeen.add(screen.stateId);
                }
                return screen != null && screen.stateId == 3 && screen.phase == 2;
            });
            startMillis = System.currentTimeMillis() - started;
        }
    }

    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static GameScreen screen() {
        return TextRenderer.canvas == null ? null : (GameScreen) field(TextRenderer.canvas, "gameScreen");
    }

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void press(int key) {
        TextRenderer.canvas.keyPressed(key);
        TextRenderer.canvas.keyReleased(key);
    }

    static GameScreen menu() {
        await("main menu", () -> screen() != null && screen().stateId == 3 && screen().phase == 2);
        return screen();
    }

    @Test
    public void test01StartReachesMenu() throws Exception {
        // the splash lasts one frame and then its time, before the intro
        assertEquals(Arrays.asList(2, 3), screensSeen.subList(screensSeen.size() - 2, screensSeen.size()));
        assertTrue(startMillis >= GameScreen.splashMillis + GameScreen.introMillis);
        GameScreen menu = menu();
        assertEquals(5, ((String[]) field(menu, "menuLabels")).length);
        assertArrayEquals(new boolean[] {false, true, false, true, true}, (boolean[]) field(menu, "menuEnabled"));
        assertEquals(0, menu.selectedIndex);
        press(FIRE);
        Thread.sleep(300);
        assertSame(menu, screen());
        assertEquals(2, menu.phase);
    }
}
