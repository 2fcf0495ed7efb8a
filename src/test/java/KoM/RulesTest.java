/*
 * Checks the GameLogic rules directly, without the emulator, by building games in memory and
 * calling their methods. The game helper fills the 20 by 20 map with type 1 and puts one tile of a
 * chosen type at row R, column C, so the cost and result of an action can be checked on a known
 * tile. Tests also set fields such as money, day, year and customers to reach the edges of each
 * rule. researchLabCount and eventType are static, so some tests check how they carry across
 * games.
 */
package KoM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ui.board.BoardRenderer;

/** The rules the play rests on: script parts, the calendar, property actions, goals and tile symbols. */
public class RulesTest {
    /**
     * Row and column of the single special tile that the game helper places.
     */
    static final byte R = 10, C = 10;

    /** A game on a map of Building Area with one tile of the given type at [R][C]. */
    static GameLogic game(int scenario, int type) {
        GameLogic game = new GameLogic(scenario, null);
        for (byte row = 0; row < 20; row++) {
            for (byte col = 0; col < 20; col++) {
                game.setTileType(row, col, (byte) 1);
            }
        }
        game.setTileType(R, C, (byte) type);
        game.updateCellIncome();
        return game;
    }

    @Test
    public void delimitedPartsFirstMiddleLastAndOnePartLines() {
        // The last argument is the number of parts. An empty field between two commas gives an
        // empty string, and a one-part line with a trailing comma gives that part alone.
        GameLogic game = new GameLogic(0, null);
        String line = "p0,p1,p2,p3,p4";
        assertEquals("p0", game.getDelimitedPart((byte) 0, line, ',', (byte) 5));
        assertEquals("p1", game.getDelimitedPart((byte) 1, line, ',', (byte) 5));
        assertEquals("p3", game.getDelimitedPart((byte) 3, line, ',', (byte) 5));
        assertEquals("p4", game.getDelimitedPart((byte) 4, line, ',', (byte) 5));
        assertEquals("", game.getDelimitedPart((byte) 2, "a,b,,d", ',', (byte) 4));
        assertEquals("only", game.getDelimitedPart((byte) 0, "only,", ',', (byte) 1));
    }

    @Test
    public void advanceDateRollsDaysIntoMonthsAndMonthsIntoYears() {
        // A new game starts on day 1, and months have 30 days. advanceDate returns 0 for a plain
        // day, 1 when day 30 rolls into the next month, and 3 when day 30 of month 12 rolls into a
        // new year. Each call adds one turn, so three calls give turnCount 3.
        GameLogic game = new GameLogic(0, null);
        assertEquals(0, game.advanceDate());
        assertEquals(2, game.day);
        game.day = 30;
        assertEquals(1, game.advanceDate());
        assertEquals(1, game.day);
        assertEquals(2, game.month);
        game.day = 30;
        game.month = 12;
        assertEquals(3, game.advanceDate());
        assertEquals(1, game.month);
        assertEquals(1, game.year);
        assertEquals(3, game.turnCount);
    }

    @Test
    public void developingLandCostsItsPriceAndNeedsTheMoney() {
        // Action 1 turns type 2 land into type 1 for 17000, which is also stored in buildingCost.
        // With 16999 it fails and changes nothing, so the full price is needed.
        GameLogic game = game(0, 2);
        game.performAction(1, R, C, 0);
        assertEquals(1, game.getTileType(R, C));
        assertEquals(3000000 - 17000, game.money);
        assertEquals(17000, game.buildingCost);

        game = game(0, 2);
        game.money = 16999;
        game.performAction(1, R, C, 0);
        assertEquals(2, game.getTileType(R, C));
        assertEquals(16999, game.money);
    }

    @Test
    public void rentingAndStoppingTheRent() {
        // Action 2 rents the type 13 tile, and action 4 releases it without touching money.
        GameLogic game = game(0, 13);
        game.performAction(2, R, C, 0);
        assertTrue(game.isRented(R, C));
        game.performAction(4, R, C, 0);
        assertFalse(game.isRented(R, C));
        assertEquals("stopping costs nothing", 3000000, game.money);
    }

    @Test
    public void buildingOnlyFacilitiesOnlyOnBuildingAreaWithTheMoney() {
        // Action 3 builds the type in its last argument only on type 1. It refuses land, refuses
        // type 13, and refuses type 24 with 1 short of 120000.
        GameLogic game = game(0, 2);
        game.performAction(3, R, C, 24);
        assertEquals("not on land", 2, game.getTileType(R, C));
        game.performAction(3, (byte) 0, (byte) 0, 13);
        assertEquals("a market is not a facility", 1, game.getTileType((byte) 0, (byte) 0));
        game.money = 119999;
        game.performAction(3, (byte) 0, (byte) 0, 24);
        assertEquals(1, game.getTileType((byte) 0, (byte) 0));
        assertEquals(119999, game.money);

        game.money = 3000000;
        game.performAction(3, (byte) 0, (byte) 0, 24);
        assertEquals(24, game.getTileType((byte) 0, (byte) 0));
        // A new type 24 starts in state 5 with no coverage. Setting state 35 and calling
        // updateCityStats completes it.
        assertEquals(5, game.getState((byte) 0, (byte) 0));
        assertEquals("no signal while building", 0, game.getCoverage((byte) 0, (byte) 0));
        assertEquals(3000000 - 120000, game.money);
        game.setState((byte) 0, (byte) 0, (short) 35); // its 30 days of construction are over
        game.updateCityStats();
        assertEquals("the finished tower's signal", 100, game.getCoverage((byte) 0, (byte) 0));

        game.performAction(3, (byte) 5, (byte) 5, 23);
        // Type 23 covers at once: 100 on its own tile, 40 one column away and 0 two columns away.
        assertEquals("a signal car works at once", 100, game.getCoverage((byte) 5, (byte) 5));
        assertEquals(40, game.getCoverage((byte) 5, (byte) 6));
        assertEquals(0, game.getCoverage((byte) 5, (byte) 7));
    }

    @Test
    public void demolishingFacilitiesCostsFiveThousand() {
        GameLogic game = game(0, 1);
        // Demolishing with action 4 needs 5000. With 4999 the facility stays. With 10000 it costs
        // exactly 5000 and removes the coverage.
        game.performAction(3, R, C, 23);
        game.money = 4999;
        game.performAction(4, R, C, 0);
        assertEquals("too little money", 23, game.getTileType(R, C));
        game.money = 10000;
        game.performAction(4, R, C, 0);
        assertEquals(1, game.getTileType(R, C));
        assertEquals(5000, game.money);
        assertEquals("its signal is gone", 0, game.getCoverage(R, C));

        // recalcStatistics counts the lab placed by the helper. A lab built and demolished before
        // it is finished changes neither the count nor the running research. Demolishing the last
        // counted lab ends the research.
        game = game(0, 29);
        game.recalcStatistics();
        assertEquals(1, GameLogic.researchLabCount);
        game.startOrEndEvent(2, true, false);
        assertEquals(2, GameLogic.eventType);
        game.performAction(3, (byte) 0, (byte) 0, 29);
        game.performAction(4, (byte) 0, (byte) 0, 0);
        assertEquals("a lab still being built was never counted", 1, GameLogic.researchLabCount);
        assertEquals(2, GameLogic.eventType);
        game.performAction(4, R, C, 0);
        assertEquals(0, GameLogic.researchLabCount);
        assertEquals("research ends with the last lab", 0, GameLogic.eventType);
    }

    @Test
    public void aNewGameHasNoLabOfTheLastGame() {
        game(0, 29).recalcStatistics();
        assertEquals(1, GameLogic.researchLabCount);
        // The previous game set the static count to 1, yet a new game refuses to start research,
        // so the count does not carry over.
        new GameLogic(0, null).startOrEndEvent(1, true, false);
        assertEquals("no research without a lab", 0, GameLogic.eventType);
    }

    @Test
    public void yearlyGrowthKeepsALandPriceInItsField() {
        GameLogic game = game(0, 2);
        // Revenue 500 with capacity 999 ends the yearly update at 511, the highest value the field
        // stores.
        game.setRevenue(R, C, (short) 500);
        game.setCapacity(R, C, (short) 999);
        game.recalcYearlyTotals();
        assertEquals("the highest price the field holds", 511, game.getRevenue(R, C));
    }

    @Test
    public void eachScenarioEndsByItsOwnGoal() {
        // Free mode never ends, and Scenario 1 needs more than 20000 customers. Scenario 2, with
        // 30000 customers set, turns on money at 5000000.
        GameLogic free = new GameLogic(0, null);
        free.totalCustomers = 99999;
        assertFalse("free mode has no end", free.checkGameOver());

        GameLogic one = new GameLogic(1, null);
        one.totalCustomers = 20000;
        assertFalse(one.checkGameOver());
        one.totalCustomers = 20001;
        assertTrue(one.checkGameOver());
        assertTrue(one.gameOver);

        GameLogic two = new GameLogic(2, null);
        two.totalCustomers = 30000;
        two.money = 4999999;
        assertFalse(two.checkGameOver());
        two.money = 5000000;
        assertTrue(two.checkGameOver());

        // Scenario 3 wins at 300 customers of 1000 capacity in year 20. In year 21, checkGameOver
        // still ends the game but leaves gameOver false, which is a loss.
        GameLogic three = new GameLogic(3, null);
        three.totalCapacity = 1000;
        three.totalCustomers = 299;
        three.year = 20;
        assertFalse(three.checkGameOver());
        three.totalCustomers = 300;
        assertTrue(three.checkGameOver());
        assertTrue(three.gameOver);
        three.totalCustomers = 0;
        three.year = 21;
        assertTrue(three.checkGameOver());
        assertFalse("out of time", three.gameOver);

        // Scenario 4 wins with 350 of 1000 customers and 30000000 money in year 0. In year 1 the
        // same figures end the game as a loss.
        GameLogic four = new GameLogic(4, null);
        four.totalCapacity = 1000;
        four.totalCustomers = 350;
        four.money = 29999999;
        assertFalse(four.checkGameOver());
        four.money = 30000000;
        assertTrue(four.checkGameOver());
        four.year = 1;
        four.gameOver = false;
        assertTrue(four.checkGameOver());
        assertFalse("only the first year counts", four.gameOver);
    }

    @Test
    public void symbolForMapsTileTypesToTheImageSymbols() {
        // symbolFor maps types 1 to 10 to '0' to '9' and types from 11 on to letters from 'A', the
        // mapping that mapNumber reverses when it reads map files. Types 0 and 37 give char 0.
        BoardRenderer renderer = new BoardRenderer(32, 8, new GameLogic(0, null));
        assertEquals('0', renderer.symbolFor((byte) 1));
        assertEquals('9', renderer.symbolFor((byte) 10));
        assertEquals('A', renderer.symbolFor((byte) 11));
        assertEquals(0, renderer.symbolFor((byte) 0));
        assertEquals(0, renderer.symbolFor((byte) 37));
    }
}
