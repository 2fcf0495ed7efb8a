/*
 * Walks the title menus on one shared Phone in name order. Each test starts on the main menu where
 * the previous one left it, and the last test ends the MIDlet. soft() reads the canvas's selected
 * index or help page, and screen() reads its screen state.
 */
package KoM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, the main menu and its Help, About and Exit items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    static Phone phone;

    @BeforeClass
    public static void startPhone() {
        phone = Phone.start();
    }

    @Test
    public void a_startReachesTheMainMenu() {
        assertArrayEquals(new String[] {"Play Game", "Help", "About", "Exit"}, phone.menu());
        assertEquals(0, phone.soft());
        assertFalse(phone.canvas.gameRunning);
    }

    @Test
    public void b_helpShowsThreePagesAndGoesBack() {
        // Help is screen 4 and has three pages, soft index 0 to 2. Down past the last page wraps
        // to 0, and up from 0 goes to 2.
        phone.key(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(4, phone.screen());
        for (int page = 0; page < 3; page++) {
            assertEquals(page, phone.soft());
            phone.paint();
            phone.key(Phone.DOWN);
        }
        assertEquals("past the third page it wraps to the first", 0, phone.soft());
        phone.key(Phone.UP);
        assertEquals(2, phone.soft());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, phone.screen());
    }

    @Test
    public void c_aboutAndBack() {
        phone.key(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        // About is screen 13. Its left soft key is ignored, and only the right soft key returns to
        // screen 2.
        assertEquals(13, phone.screen());
        phone.key(Phone.LEFT_SOFT);
        assertEquals("only the right soft key leaves About", 13, phone.screen());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, phone.screen());
    }

    @Test
    public void d_exitEndsTheMidlet() {
        // Fire does not choose a title menu item.
        phone.key(Phone.UP, Phone.FIRE);
        assertEquals("fire is not select on the title menus", 2, phone.screen());
        // Code 53, the number key 5, chooses Exit. The bridge then holds a different current
        // MIDlet, and alive is false.
        phone.key(53);
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertFalse(phone.midlet.alive);
    }
}
