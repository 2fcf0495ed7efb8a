/*
 * Starts Scenarios 1 and 3 on one shared Phone, checking each map and starting money, then forces
 * each game to end: Scenario 1 by its goal and Scenario 3 by running past its years. Each test
 * ends back on the main menu so the next one can start another scenario from it.
 */
package KoM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scenarios start on their own maps with their own money and end by their goals. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScenarioTest {
    static Phone phone;

    @BeforeClass
    public static void startPhone() {
        phone = Phone.start();
    }

    @Test
    public void a_reachingScenarioOnesGoalShowsTheEndingAndCredits() throws Exception {
        phone.startScenario(1);
        GameLogic logic = phone.logic();
        assertEquals(1, phone.mapNumber());
        assertEquals(3000000, logic.money);
        for (byte row = 0; row < 20; row++) {
            for (byte col = 0; col < 20; col++) {
                logic.setCoverage(row, col, (short) 100); // a city under signal, full of customers
                logic.setCapacity(row, col, (short) 999);
                logic.setCustomers(row, col, (short) 999);
            }
        }
        // The ending screen is gameMode 11 whether the game was won or lost, and gameOver tells
        // which.
        phone.waitFor("the ending", () -> phone.canvas.endingDone);
        assertEquals(11, GameCanvas.gameMode);
        assertTrue(logic.gameOver);
        phone.key(Phone.LEFT_SOFT);
        assertTrue("the credits go on", phone.canvas.gameRunning);
        // The credits take longer than the default 20 seconds, so this wait allows 120.
        phone.waitFor("the credits to end", 120, () -> GameCanvas.menuIndex == 9);
        phone.key(Phone.LEFT_SOFT);
        assertFalse(phone.canvas.gameRunning);
        phone.waitFor("the main menu", () -> phone.screen() == 2);
    }

    @Test
    public void b_scenarioThreePastTwentyYearsIsGameOver() throws Exception {
        phone.startScenario(3);
        GameLogic logic = phone.logic();
        assertEquals(3, phone.mapNumber());
        assertEquals(2000000, logic.money);
        // Year 21 is past Scenario 3's twenty-year limit, so the loop ends the game with gameOver
        // false.
        logic.year = 21;
        phone.waitFor("the end", () -> GameCanvas.gameMode == 11);
        assertFalse("lost", logic.gameOver);
        phone.paint();
        phone.key(Phone.LEFT_SOFT);
        assertFalse(phone.canvas.gameRunning);
        phone.waitFor("the main menu", () -> phone.screen() == 2);
    }
}
