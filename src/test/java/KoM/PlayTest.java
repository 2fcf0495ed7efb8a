/*
 * Plays one Free Mode game through key presses on a single shared Phone, with the tests run in
 * name order so each starts from the cursor position, menu state and money the previous test left.
 * The class setup starts the MIDlet and enters Free Mode once. Later tests sometimes write
 * GameLogic fields directly, such as money, tile states or event ticks, to reach a case without
 * waiting, then check the result through that same GameLogic. Renaming, reordering or removing a
 * test shifts the tile and the page that every later test expects.
 */
package KoM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One Free Mode game, played through the keys from the map, the property menu and the game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Created once in startFreeMode and never restarted, so a failed test can leave the next one
     * on the wrong screen.
     */
    static Phone phone;
    /**
     * The GameLogic the canvas holds, kept for direct reads and for writes that set up cases.
     */
    static GameLogic logic;

    @BeforeClass
    public static void startFreeMode() {
        phone = Phone.start();
        phone.startFreeMode();
        logic = phone.logic();
    }

    @Test
    public void a_freeModeStartsOnMapTwoToFourAndTheDateAdvances() throws Exception {
        assertTrue(phone.canvas.gameRunning);
        // mapNumber compares the live tile grid with each bundled map file, and Free Mode must
        // have picked one of maps 2 to 4.
        int map = phone.mapNumber();
        assertTrue("map " + map, map >= 2 && map <= 4);
        assertEquals(3000000, logic.money);
        assertEquals(7, phone.canvas.cursorCol);
        assertEquals(7, phone.canvas.cursorRow);
        // Waits, up to Phone's default 20 seconds, for the running loop to reach turnCount 2 and
        // day 3.
        phone.waitFor("the date to advance", () -> logic.turnCount >= 2 && logic.day >= 3);
    }

    @Test
    public void b_cursorStaysOnTheMapCoverageViewAndSpeed() {
        // The cursor starts at column 7, row 7, as test a checked. move waits for the cursor to
        // change, so each step is exactly one handled key.
        phone.move(Phone.LEFT);
        assertEquals(6, phone.canvas.cursorCol);
        phone.move(Phone.DOWN);
        assertEquals(8, phone.canvas.cursorRow);
        for (int i = 0; i < 5; i++) {
            phone.move(Phone.LEFT);
        }
        assertEquals(1, phone.canvas.cursorCol);
        // A left at column 1 does not move the cursor, so move would time out. Instead, waiting
        // for scrollLeftRequest to clear shows that the press was handled.
        phone.key(Phone.LEFT);
        phone.waitFor("the key to be handled", () -> !(Boolean) Phone.get(phone.canvas, "scrollLeftRequest"));
        assertEquals("the cursor stays on the map", 1, phone.canvas.cursorCol);
        // One up and six rights bring the cursor back to column 7, row 7, the tile the next test
        // starts from.
        phone.move(Phone.UP);
        for (int i = 0; i < 6; i++) {
            phone.move(Phone.RIGHT);
        }
        assertEquals(7, phone.canvas.cursorCol);
        assertEquals(7, phone.canvas.cursorRow);

        // Code 48 is the number key 0, which toggles showCoverage. paint draws one frame while the
        // view is on.
        phone.key(48);
        assertTrue((Boolean) Phone.get(phone.canvas, "showCoverage"));
        phone.paint();
        phone.key(48);
        assertFalse((Boolean) Phone.get(phone.canvas, "showCoverage"));

        // Each right soft key steps the speed 1, 2, 3 and then back to 1.
        assertEquals(1, logic.speed);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, logic.speed);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, logic.speed);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, logic.speed);
    }

    @Test
    public void c_propertyMenu() {
        // the cursor is on tile [6][6], a Building Area; up is untouchable terrain, right land, down a building
        phone.move(Phone.UP);
        // Fire on the map opens the property menu, gameMode 2. On this tile yes leaves the menu
        // open and no closes it to gameMode 0.
        phone.key(Phone.FIRE);
        assertEquals(2, GameCanvas.gameMode);
        phone.paint();
        phone.key(Phone.LEFT_SOFT);
        assertEquals("yes does nothing on untouchable terrain", 2, GameCanvas.gameMode);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.gameMode);

        phone.move(Phone.DOWN);
        phone.move(Phone.RIGHT);
        // Money is saved first so the check can show that exactly the price, the tile's revenue
        // times 1000, is taken.
        int money = logic.money;
        int price = logic.getRevenue((byte) 6, (byte) 7) * 1000;
        assertTrue(price > 0);
        // Code 53 is the number key 5; with the left soft key after it, the land becomes type 1.
        phone.key(53, Phone.LEFT_SOFT);
        assertEquals("developed", 1, logic.getTileType((byte) 6, (byte) 7));
        assertEquals(money - price, logic.money);

        phone.move(Phone.LEFT);
        // Money is cut to 1000 so the build fails, then restored so the later costs can be counted
        // from the saved amount.
        logic.money = 1000;
        phone.key(Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals("too little money builds nothing", 1, logic.getTileType((byte) 6, (byte) 6));
        assertEquals(1000, logic.money);
        logic.money = money;

        // Fire, right and yes choose the second build item, a type 24 small cell costing 120000.
        // Demolishing it then takes 5000 more, 125000 in all.
        phone.key(Phone.FIRE, Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals("small cell", 24, logic.getTileType((byte) 6, (byte) 6));
        assertTrue("under construction", logic.getState((byte) 6, (byte) 6) >= 5);
        assertEquals(money - 120000, logic.money);
        phone.key(Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals("demolished", 1, logic.getTileType((byte) 6, (byte) 6));
        assertEquals(money - 125000, logic.money);

        phone.move(Phone.DOWN);
        // The same fire and yes keys first rent the tile and then stop the rent.
        phone.key(Phone.FIRE, Phone.LEFT_SOFT);
        assertTrue("rented", logic.isRented(7, 6));
        phone.key(Phone.FIRE, Phone.LEFT_SOFT);
        assertFalse("no longer rented", logic.isRented(7, 6));

        phone.move(Phone.UP);
        // The rebuilt small cell gives no coverage while it is under construction.
        phone.key(Phone.FIRE, Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals(0, logic.getCoverage((byte) 6, (byte) 6));
        logic.setState((byte) 6, (byte) 6, (short) 35); // the 30 days of construction are nearly over
        // Once the loop ends construction, the tower's tile reaches 100 and the next column 50,
        // while the tile three columns away gets 0.
        phone.waitFor("the tower's signal", () -> logic.getCoverage((byte) 6, (byte) 6) == 100);
        assertEquals(50, logic.getCoverage((byte) 6, (byte) 7));
        assertEquals(0, logic.getCoverage((byte) 6, (byte) 9));
    }

    @Test
    public void d_financialPageTakesTypedValues() {
        // The left soft key on the map opens the game menu, gameMode 1, and stops the loop.
        phone.key(Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.gameMode);
        assertFalse("the game stops behind the menu", logic.running);
        // Right, right and down reach page 3, the financial page.
        phone.key(Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        assertEquals(3, GameCanvas.currentPage);
        // Typed values are not always stored as typed: 1234 sets an advertising unit of 1000, and
        // 99 sets a maintenance percent of 30.
        phone.key(49, 50, 51, 52, Phone.LEFT_SOFT);
        assertEquals(1000, logic.advertisingUnit);
        phone.key(Phone.DOWN, 57, 57, Phone.LEFT_SOFT);
        assertEquals(30, logic.maintenancePercent);
        // Typing 456 keeps only the first two digits, 45.
        phone.key(Phone.DOWN, 52, 53, 54, Phone.LEFT_SOFT);
        assertEquals("two digits at most", 45, logic.subscribeFee);
        phone.key(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals("an empty entry leaves the value", 45, logic.subscribeFee);
        phone.key(55, Phone.RIGHT_SOFT);
        assertEquals("no cancels the entry", 45, logic.subscribeFee);
        // Two ups return to the advertising line, where 0 stores 0. Two right soft keys then close
        // the page and the menu, and the loop runs again.
        phone.key(Phone.UP, Phone.UP, 48, Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(0, logic.advertisingUnit);
        assertEquals(0, GameCanvas.gameMode);
        assertTrue(logic.running);
    }

    @Test
    public void e_researchNeedsALabAndEndsInThePopup() {
        // Opening page 2 and choosing the item with no lab leaves eventType at 0. The two right
        // soft keys close the menu.
        phone.key(Phone.LEFT_SOFT, Phone.RIGHT, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(2, GameCanvas.currentPage);
        assertEquals("no research without a lab", 0, GameLogic.eventType);
        phone.key(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);

        phone.move(Phone.LEFT);
        // Fire, left and yes build a type 29 research lab at the tile left of the one the last
        // test used.
        phone.key(Phone.FIRE, Phone.LEFT, Phone.LEFT_SOFT);
        assertEquals("research lab", 29, logic.getTileType((byte) 6, (byte) 5));
        logic.setState((byte) 6, (byte) 5, (short) 105); // its 100 days of construction are nearly over
        phone.waitFor("the lab to open", () -> logic.getState((byte) 6, (byte) 5) == 1);
        // Waits until the opening alert is cleared from alertQueue before the menu keys are sent.
        phone.waitFor("the opening to be handled", () -> logic.alertQueue[0] == null);

        phone.key(Phone.LEFT_SOFT, Phone.RIGHT, Phone.DOWN, Phone.LEFT_SOFT);
        // With a finished lab, the same keys start research, and eventType becomes 1.
        assertEquals(1, GameLogic.eventType);
        phone.key(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        GameLogic.eventTicks = GameLogic.eventDuration; // the research is nearly done
        // The canvas keeps its own eventType for the popup after GameLogic's static eventType
        // returns to 0. The shown result is 2 or 4.
        phone.waitFor("the research result", () -> (Boolean) Phone.get(phone.canvas, "eventShown"));
        assertEquals(0, GameLogic.eventType);
        byte shown = (Byte) Phone.get(phone.canvas, "eventType");
        assertTrue("research ended or failed: " + shown, shown == 2 || shown == 4);
        phone.paint();
        // The popup holds the loop until the right soft key closes it.
        assertFalse(logic.running);
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(logic.running);
    }

    @Test
    public void f_handsetPageLaunchesAReadyHandset() {
        // Slot 0 starts in state 1. Launching it on page 4 sets state 2 and counts one active
        // slot.
        assertEquals(1, logic.slotStates[0]);
        phone.key(Phone.LEFT_SOFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(4, GameCanvas.currentPage);
        phone.key(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(2, logic.slotStates[0]);
        assertEquals(1, logic.activeSlots);
        logic.slotStates[0] = 3; // after its 720 days the handset is obsolete
        phone.key(Phone.LEFT_SOFT);
        assertEquals("an obsolete handset is not launched again", 3, logic.slotStates[0]);
        phone.key(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.gameMode);
    }

    @Test
    public void g_pauseStopsTheLoopAndAnyKeyResumes() throws Exception {
        // hideNotify is the call the platform makes when the canvas is hidden. Running it on the
        // event thread pauses the game.
        phone.onEventThread(phone.canvas::hideNotify);
        // The first sleep lets a turn already under way finish before the count is read. The two
        // seconds after it must then pass with no new turn.
        Thread.sleep(400);
        int turn = logic.turnCount;
        Thread.sleep(2000);
        assertEquals("paused", turn, logic.turnCount);
        // The right soft key, which changes speed during play, only resumes the game here, so
        // speed stays at 1.
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("the key only resumes", 1, logic.speed);
        phone.waitFor("the game to go on", () -> logic.turnCount > turn);
    }

    @Test
    public void h_everyHintTheDialogsShowIsInTheScript() {
        // Message indices that the dialogs use. Each must have non-blank text in both message
        // lists.
        int[] used = {0, 1, 3, 10, 11, 12, 13, 14, 20, 21, 22, 23, 40, 50, 51, 60, 61, 63, 70};
        for (int i : used) {
            assertNotEquals("A " + i, "", phone.canvas.getMessageA(i).trim());
            assertNotEquals("B " + i, "", phone.canvas.getMessageB(i).trim());
        }
        Set<String> names = new HashSet<>();
        // The handset names form forty comma-separated parts. A set of the trimmed parts, with
        // empty removed, must still hold 40, so every name is present and no two are the same.
        for (int i = 0; i < 40; i++) {
            names.add(logic.getDelimitedPart((byte) i, phone.canvas.handsetNames, ',', (byte) 40).trim());
        }
        names.remove("");
        assertEquals("forty handset names", 40, names.size());
    }

    @Test
    public void i_exitGoesBackToTheTitle() {
        // From the game menu, left, down and yes choose return to game.
        phone.key(Phone.LEFT_SOFT, Phone.LEFT, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals("return to game", 0, GameCanvas.gameMode);
        assertTrue(phone.canvas.gameRunning);
        // One more down chooses exit, which stops the game and goes back to the main menu.
        phone.key(Phone.LEFT_SOFT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertFalse(phone.canvas.gameRunning);
        phone.waitFor("the main menu", () -> phone.screen() == 2);
    }
}
