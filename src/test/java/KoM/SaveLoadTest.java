/*
 * Saves a running Scenario 2 game on the Setting page, then loads it from the title's load list
 * and again over a running game. Tests run in name order and share state through static fields.
 * Test a records the date, money, customers and the whole tile map just before saving, and tests b
 * and c compare the loaded game with those values.
 */
package KoM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A running game saved to a slot on the Setting page and loaded back from the title and from the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static Phone phone;
    static int day, month, year, money, customers;
    static byte[] tiles;

    @BeforeClass
    public static void startPhone() {
        phone = Phone.start();
    }

    /**
     * Row-major copy of the 20 by 20 tile types (cell = row * 20 + col), for comparing whole maps.
     */
    static byte[] tiles(GameLogic logic) {
        byte[] all = new byte[400];
        for (int cell = 0; cell < 400; cell++) {
            all[cell] = logic.getTileType((byte) (cell / 20), (byte) (cell % 20));
        }
        return all;
    }

    /**
     * Reads the label for a save slot through the canvas's private loadSlotName method.
     */
    static String slotName(int slot) throws Exception {
        Method name = GameCanvas.class.getDeclaredMethod("loadSlotName", byte.class);
        name.setAccessible(true);
        return (String) name.invoke(phone.canvas, (byte) slot);
    }

    @Test
    public void a_saveARunningGameToSlotOne() throws Exception {
        phone.startScenario(2);
        GameLogic logic = phone.logic();
        phone.key(Phone.FIRE, Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT); // a signal car at the cursor
        // Waits for customers so that the loaded count has a non-zero value to match.
        phone.waitFor("customers", () -> logic.totalCustomers > 20);
        phone.key(Phone.LEFT_SOFT, Phone.LEFT, Phone.LEFT, Phone.DOWN);
        assertEquals(5, GameCanvas.currentPage);
        day = logic.day;
        month = logic.month;
        year = logic.year;
        money = logic.money;
        customers = logic.totalCustomers;
        tiles = tiles(logic);
        // Demand is changed after the snapshot but before the save, so loading must bring back the
        // per-tile demand too.
        logic.setDemand((byte) 6, (byte) 6, (short) 77); // as a building nearby raises it
        phone.key(Phone.LEFT_SOFT);
        // A used slot reads the scenario, day, month and 1985 plus the year counter. The other two
        // slots stay empty.
        assertEquals(String.format("Scenario2:%d/%d/%d", day, month, 1985 + year), slotName(1));
        assertEquals("Empty slot", slotName(2));
        assertEquals("Empty slot", slotName(3));
        phone.key(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        phone.waitFor("the main menu", () -> phone.screen() == 2);
    }

    @Test
    public void b_loadItFromTheTitleLoadGameList() throws Exception {
        phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(8, phone.screen());
        // Choosing the empty second slot starts no game and keeps the list, screen 8, open.
        phone.key(Phone.DOWN, Phone.LEFT_SOFT);
        assertFalse("an empty slot starts nothing", phone.canvas.gameRunning);
        assertEquals(8, phone.screen());
        phone.key(Phone.UP, Phone.LEFT_SOFT);
        GameLogic logic = phone.logic();
        assertEquals(day, logic.day);
        assertEquals(month, logic.month);
        assertEquals(year, logic.year);
        assertEquals(money, logic.money);
        assertEquals("scenario", 2, logic.difficulty);
        assertArrayEquals("map", tiles, tiles(logic));
        assertEquals(customers, logic.totalCustomers);
        assertEquals("the tower's signal", 100, logic.getCoverage((byte) 6, (byte) 6));
        assertEquals("demand", 77, logic.getDemand((byte) 6, (byte) 6));
        int turn = logic.turnCount;
        // Lets a few days pass to show that the loaded game keeps its customers.
        phone.waitFor("some days", () -> logic.turnCount > turn + 3);
        assertTrue("customers stay", logic.totalCustomers > 0);
    }

    @Test
    public void c_loadingOnTheSettingPageReplacesTheRunningGame() {
        GameLogic running = phone.logic();
        // Money set to 1 must be replaced by the saved amount when the game loads.
        running.money = 1;
        phone.key(Phone.LEFT_SOFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        phone.key(Phone.LEFT_SOFT);
        // After loading, the game is back on the map with the menu closed and the loop running.
        assertEquals(money, phone.logic().money);
        assertEquals(day, phone.logic().day);
        assertEquals("back on the map", 0, GameCanvas.gameMode);
        assertEquals(0, GameCanvas.currentPage);
        assertTrue(phone.logic().running);
    }
}
