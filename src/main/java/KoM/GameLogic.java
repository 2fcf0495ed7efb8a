/*
 * Runs a mobile-network business simulation on a 20 by 20 tile grid. Each accepted tick of
 * advanceTurn moves the date and calls updateCityStats, which grows or shrinks customers per tile
 * and charges rent, research events and advertising; payIncome, updateMaintenance and
 * recalcYearlyTotals run on every tenth turn, each month and each year. Capacity, customers,
 * state, tile type and revenue are bit-packed into one long per tile, while coverage, satisfaction
 * and demand sit in separate byte grids. spreadCellCoverage ends by calling recomputeSatisfaction,
 * so satisfaction is rebuilt after each coverage change. The static event and lab fields are
 * shared by all instances, and saveGame and loadGame must use the same field order.
 */
package KoM;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class GameLogic {

    final byte DIR_WEST = 3;
    final byte DIR_EAST = 1;
    final byte DIR_NORTH = 0;
    final byte DIR_ALL = 4;
    final byte DIR_SOUTH = 2;
    //tile types
    final byte BAMBOO_FOREST = 5;
    /**
     * Each tile id is both the row of buildingTable that describes the tile and the position of
     * its name in tileNames.
     */
    final byte BUILDING_AREA = 1;
    final byte CHINA_SQUARE = 19;
    final byte CHINESE_PAGODA = 20;
    final byte CITY_AREA = 18;
    /**
     * Set in the constructor to the last row of buildingTable, 30 for the table as given.
     */
    public final byte maxTileType;
    final byte DESERT = 3;
    final byte FARM = 7;
    final byte GREAT_WALL = 21;
    final byte GREAT_WALL_SECOND = 22;
    final byte GREEN_FIELD = 2;
    final byte HOSPITAL = 11;
    final byte HOUSE = 8;
    final byte MARKET = 13;
    final byte MOUNTAIN = 6;
    final byte OFFICE = 17;
    final byte PARLIAMENT = 10;
    final byte RESEARCH_LAB = 29;
    final byte RESTAURANT = 12;
    final byte RIVER_SEA = 4;
    final byte SEVEN_MART = 14;
    final byte SERVICE_CENTER = 28;
    final byte SHOPPING_MALL = 16;
    final byte STADIUM = 15;
    final byte VILLAGE = 9;
    final byte SIGNAL_CAR = 23;
    final byte SMALL_CELL = 24;
    final byte MEDIUM_CELL = 25;
    final byte LARGE_CELL = 26;
    final byte MOBILE_SHOP = 27;
    /**
     * checkGameOver returning true makes advanceTurn set host.gameMode to 11.
     */
    public GameCanvas host;
    /**
     * One entry per handset slot: STATE_EMPTY while locked, STATE_READY once unlocked,
     * STATE_IN_USE while selling, and STATE_DECLINING once the slot's age passes 720 processed
     * ticks.
     */
    public byte[] slotStates;
    /**
     * Set only by checkGameOver: true when the goal was reached, false when the time limit ran out
     * first.
     */
    boolean gameOver;
    /**
     * This and the next three fields are expense totals that recalcYearlyTotals resets to zero
     * each game year.
     */
    int buildingCost;
    int maintenanceCost;
    int researchCost;
    int rentalCost;
    /**
     * Static, so every GameLogic instance shares this field and the other static event fields,
     * which is why the constructor resets them.
     */
    static byte eventType = 0;
    static int researchLabCount = 0;
    /**
     * Kept between 0 and 99,999,999 by addMoney, so debits that exceed the balance leave it at 0
     * rather than negative.
     */
    int money = 0;
    byte mapColumns = 20;
    byte mapRows = 20;
    byte difficulty = 0;
    /**
     * Five slots of byte[4] {id, row, column, param} filled by enqueueEvent with alert set;
     * eventQueue at the field below holds the others.
     */
    Object[] alertQueue = new Object[5];
    /**
     * Per tile 0 to 100; raised by rented buildings, shops and service centres, lowered by one
     * every even month, and saved with the game.
     */
    private byte[][] demand;
    short rentedCount;
    /**
     * Ticks each in-use handset slot has been selling; payIncome scales its revenue down as this
     * nears 720.
     */
    private short[] slotAges;
    /**
     * Per tile 0 to 100; not saved, recomputeSatisfaction rebuilds it from coverage, fee and
     * nearby buildings.
     */
    private byte[][] satisfaction;
    int totalCapacity;
    /**
     * Total research-event spending; unlike researchCost it is not cleared each year.
     */
    static int lifetimeExpenses = 0;
    short mobileShops;
    short serviceCenters;
    /**
     * Charged when a telecom building (category 3) is demolished in performAction.
     */
    final short clearCost = 5000;
    /**
     * Charged per customer and spread over 30 ticks; it also picks the churn divisor in
     * updateCityStats and lowers satisfaction via feeBonus.
     */
    int subscribeFee = 10;
    byte day;
    byte month;
    short year;
    Random random;
    /**
     * One packed long per tile, indexed [row][column]; the bit layout is given above getCustomers.
     */
    private long[][] cellData;
    /**
     * Effect tables are indexed by TIER_MAX minus a ring tier, so the centre (tier 5) reads column
     * 0 and tier 1 reads column 4.
     */
    public static final byte TIER_MAX = 5;
    short telecomCount;
    static int eventDuration;
    static int eventCost;
    static int eventTicks;
    byte tileNameCount = 30;
    /**
     * Advertising level: each unit costs 500 spread over 30 ticks and slowly feeds happiness
     * through fractionalRevenue.
     */
    int advertisingUnit = 0;
    static final byte TIER_TWO = 2;
    static final byte TIER_ONE = 1;
    byte activeSlots;
    int salesIncome;
    /**
     * Per tile signal coverage 0 to 100, rebuilt from scratch by spreadCellCoverage and not saved.
     */
    private byte[][] coverage;
    /**
     * Counted by updateCityStats among unlocked slots: slots past their 720-tick life, beside
     * activeSlots for those still selling.
     */
    byte expiredSlots;
    int averageSatisfaction;
    /**
     * Number of unlocked handset slots; only indices below it are aged, sold from or paid.
     */
    byte slotCount;
    static final byte TIER_FOUR = 4;
    static final byte MODE_FOUR = 4;
    static final byte LEVEL_THREE = 3;
    static final byte MODE_TWO = 2;
    static final byte MODE_THREE = 3;
    static final byte MODE_ONE = 1;
    static final byte SPEED_TWO = 2;
    static final byte SPEED_THREE = 3;
    static final byte SPEED_FOUR = 4;
    /**
     * Read by advanceTurn: 1 processes every fourth tick, 2 every second, 3 and any other value
     * every tick.
     */
    byte speed = 1;
    static final byte LEVEL_TWO = 2;
    static final byte LEVEL_ONE = 1;
    static final byte LEVEL_ZERO = 0;
    byte maxSlots;
    // {category, cost / 100, growth rate or construction time, capacity min, capacity max}; index 0 is unused
    short[][] buildingTable = {null,
        {0, 0, 0, 0, 0},
        {1, 170, 18, 20, 80},
        {1, 155, 15, 20, 50},
        {0, 0, 1, 10, 30},
        {1, 180, 10, 20, 30},
        {0, 0, 4, 10, 30},
        {1, 255, 20, 30, 50},
        {1, 220, 23, 30, 60},
        {1, 450, 25, 50, 180},
        {0, 0, 15, 60, 170},
        {0, 0, 20, 120, 250},
        {0, 0, 18, 40, 70},
        {2, 25, 23, 80, 160},
        {2, 50, 23, 40, 70},
        {2, 70, 28, 110, 180},
        {2, 85, 28, 130, 320},
        {2, 35, 23, 80, 150},
        {0, 0, 25, 130, 300},
        {0, 0, 23, 80, 180},
        {0, 0, 18, 30, 80},
        {0, 0, 15, 40, 70},
        {0, 0, 15, 40, 70},
        {3, 500, 0, 33, 0},
        {3, 1200, 30, 20, 0},
        {3, 3500, 120, 15, 0},
        {3, 9500, 240, 10, 0},
        {3, 5500, 180, 20, 0},
        {3, 5500, 240, 12, 0},
        {3, 500, 100, 0, 0},
        {0, 0, 0, 0, 0}};
    /**
     * Tile states share the 9-bit state field; any value of 5 or more means under construction and
     * counts up each tick until it passes the building's construction time.
     */
    static final byte STATE_EMPTY = 0;
    static final byte STATE_READY = 1;
    static final byte STATE_IN_USE = 2;
    static final byte STATE_DECLINING = 3;
    static final byte TIER_SIX = 6;
    static final byte TIER_FIVE = 5;
    /**
     * Counts raw ticks so advanceTurn can skip some of them at slower speeds.
     */
    byte tickCounter;
    int totalCustomers;
    /**
     * Kept 0 to 100 by setHappiness; it drives customer growth in updateCityStats.
     */
    private byte happiness = 0;
    int serviceIncome;
    /**
     * Accumulates advertising effect in 1/10000 units of happiness so small per-tick amounts are
     * not lost to integer division.
     */
    int fractionalRevenue = 0;
    /**
     * Share of current money spent on upkeep each month; also lowers tower and facility wear in
     * updateMaintenance.
     */
    int maintenancePercent = 0;
    Object[] eventQueue = new Object[5];
    String tileNames;
    int advertisingCost;
    /**
     * Raised by successful type-1 events and capped at 99; spreadCellCoverage adds it to every
     * covered tile.
     */
    byte publicOpinion;
    /**
     * Incremented once per processed tick by advanceDate; payIncome runs whenever it is a multiple
     * of 10.
     */
    int turnCount;
    boolean running;
    /**
     * Price factor per handset slot, rising by 50 per slot; it divides revenue in payIncome and
     * multiplies the final income.
     */
    private short[] slotCosts;

    /**
     * Builds a fresh game: grids sized to mapRows by mapColumns, every tile with demand 35, state
     * READY and tile type 0, starting money by difficulty, and slot 0 unlocked.
     */
    public GameLogic(int diff, GameCanvas cv) {
        maxTileType = (byte) (buildingTable.length - 1);
        random = new Random();
        host = cv;
        difficulty = (byte) diff;

        System.out.println("before new array " + Runtime.getRuntime().freeMemory());
        // The grids must exist before the initialising loop below, since every setter writes into
        // them.
        cellData = new long[mapRows][mapColumns];
        coverage = new byte[mapRows][mapColumns];
        demand = new byte[mapRows][mapColumns];
        satisfaction = new byte[mapRows][mapColumns];
        System.out.println("after new array " + Runtime.getRuntime().freeMemory());
        setHappiness((short) 0);
        for (byte x = 0; x < mapRows; x++) {
            for (byte y = 0; y < mapColumns; y++) {

                setCustomers(x, y, (short) 0);
                setSatisfaction(x, y, (short) 0);
                // Demand starts at 35 on every tile; buildings raise it later through
                // applyBuildingEffect.
                setDemand(x, y, (short) 35);
                setState(x, y, STATE_READY);
                setCoverage(x, y, (short) 0);
            }
        }
        // Difficulties 0 and 1 start with 3,000,000, 2 with 2,500,000, 3 and 4 with 2,000,000; any
        // other value keeps money at 0.
        switch (diff) {
            case 0:
                money = 3000000;// only supports 99999999
                break;
            case 1:
                money = 3000000;
                break;
            case 2:
                money = 2500000;
                break;
            case 3:
                money = 2000000;
                break;
            case 4:
                money = 2000000;
                break;
        }
        day = 1;
        month = 1;
        year = 0;
        running = true;
        // slotCosts, slotAges and slotStates are allocated here with maxSlots entries, so maxSlots
        // must be set first.
        maxSlots = 40;
        slotCosts = new short[maxSlots];
        slotAges = new short[maxSlots];
        slotStates = new byte[maxSlots];
        slotCount = 1;
        activeSlots = 0;
        for (byte l = 0; l < slotCosts.length; l++) {
            slotCosts[l] = (short) (500 + l * 50); //start with costs of $500 K +$50K for each slot
            slotAges[l] = 0;//0 months
            if (l < slotCount) {
                slotStates[l] = STATE_READY;
            } else {
                slotStates[l] = STATE_EMPTY;
            }
        }

        // Split on commas, position 1 is "Building Area" and position 29 "Research Lab", matching
        // the tile ids; the string holds tileNameCount (30) positions for getDelimitedPart.
        tileNames = ",Building Area,Green Field,Desert,River/Sea,Bamboo forest,"
                + "Mountain,Farm,House,Village,Parliament,Hospital,Restaurant,Market,Seven mart,"
                + "Stadium,Shopping Mall,Office,City Area,China Square,Chinese Pagoda,The great wall,"
                + "The great wall,Signal Car,Small cell,Medium cell,Large cell,Mobile Shop,Service Center,Research Lab";

        tileNameCount = 30;
        gameOver = false;

        // Static fields survive from any earlier instance, so they are reset explicitly here.
        eventType = 0;
        researchLabCount = 0;
        eventTicks = 0;
        eventDuration = 0;
        eventCost = 0;
        lifetimeExpenses = 0;

    }

    /**
     * Applies the lasting effect of a building finishing at (y, x), first index the row: towers
     * rebuild coverage, a finished research lab adds to researchLabCount, and rented buildings,
     * shops and service centres rebuild satisfaction and then add demand to the 5 by 5 area around
     * them.
     */
    void applyBuildingEffect(byte y, byte x) {
        if (isCellTower(y, x)) {
            spreadCellCoverage(); //increase cellular stuff
        } else if (getTileType(y, x) == RESEARCH_LAB) {
            researchLabCount++;
        } else if (getTileType(y, x) == MOBILE_SHOP || getTileType(y, x) == SERVICE_CENTER || getState(y, x) == STATE_IN_USE) {
            //add the demand that this building spreads to its surroundings
            recomputeSatisfaction();
            // Ring tier of each square around the centre: 5 at the centre, 4 orthogonally
            // adjacent, 3 diagonal, 2 two squares straight out, 1 at knight offsets, 0 at the far
            // corners.
            final byte[][] TIERS = {
                {0, 1, 2, 1, 0},
                {1, 3, 4, 3, 1},
                {2, 4, 5, 4, 2},
                {1, 3, 4, 3, 1},
                {0, 1, 2, 1, 0}
            };//tier of each square by its distance from the centre

            //           RENTED BUILDING, MOBILE_SHOP, SERVICE_CENTER
            final byte[][] BUILDING_DEMAND = {
                {30, 20, 0, 0, 0},
                {30, 15, 5, 0, 0},
                {25, 15, 10, 5, 0}
            }; //picked by the distance ring of each square
            // A rented tile takes row 0 even before its tile type is checked, then shops take row
            // 1 and service centres row 2.
            int buildingType = 0;
            if (getState(y, x) == STATE_IN_USE) {
                buildingType = 0;
            } else if (getTileType(y, x) == MOBILE_SHOP) {
                buildingType = 1;
            } else if (getTileType(y, x) == SERVICE_CENTER) {
                buildingType = 2;
            }
            for (byte m = 0; m < TIERS.length; m++) {
                for (byte o = 0; o < TIERS[0].length; o++) {
                    int p = y + m - 2;
                    int q = x + o - 2;
                    // Squares that fall off the map are skipped, so buildings near an edge spread
                    // less demand.
                    if ((p >= 0 && p < mapRows) && (q >= 0 && q < mapColumns)) {
                        byte tier = TIERS[m][o];
                        if (tier > 0) {
                            // Example: a service centre adds 25 to its own square, 15 orthogonally
                            // next to it, 10 diagonally, 5 two squares away and nothing at knight
                            // offsets; setDemand caps the result at 100. Demand is only added
                            // here, never rebuilt, so repeated calls for the same building add
                            // again.
                            setDemand((byte) p, (byte) q, (short) (getDemand((byte) p, (byte) q) + BUILDING_DEMAND[buildingType][TIER_MAX - tier]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes eventDuration and the per-tick eventCost for event x from the current money and
     * lab count; 0 clears both.
     */
    public void startEvent(int x) {
        if (x == 0) {
            eventDuration = 0;
            eventCost = 0;
        } else {
            eventDuration = getEventDuration(x);
            eventCost = getEventCostPerTick(x); //get cost per day for running the event
        }
    }

    /**
     * Reads fields in exactly the order saveGame writes them; coverage, satisfaction and event
     * cost and duration are not stored and are rebuilt at the end.
     */
    void loadGame(DataInputStream inp) {
        try {
            day = inp.readByte();
            month = inp.readByte();
            year = inp.readShort();
            difficulty = inp.readByte();
            turnCount = inp.readInt();
            money = inp.readInt();
            slotCount = inp.readByte();
            happiness = inp.readByte();

            // The grids must already be mapRows by mapColumns so that 400 tile records of one long
            // and one byte are consumed.
            for (byte x = 0; x < cellData.length; x++) {
                for (byte y = 0; y < cellData[x].length; y++) {
                    cellData[x][y] = inp.readLong();
                    demand[x][y] = inp.readByte();
                }

            }

            serviceIncome = inp.readInt();
            salesIncome = inp.readInt();

            advertisingCost = inp.readInt();
            researchCost = inp.readInt();
            buildingCost = inp.readInt();
            rentalCost = inp.readInt();
            maintenanceCost = inp.readInt();

            eventType = inp.readByte();
            eventTicks = inp.readInt();
            lifetimeExpenses = inp.readInt();

            activeSlots = inp.readByte();
            subscribeFee = inp.readInt();
            advertisingUnit = inp.readInt();
            maintenancePercent = inp.readInt();

            for (byte x = 0; x < slotAges.length; x++) {
                slotAges[x] = inp.readShort();
            }
            for (byte x = 0; x < slotStates.length; x++) {
                slotStates[x] = inp.readByte();
            }
            publicOpinion = inp.readByte();
            // Order matters: coverage first (it also rebuilds satisfaction), then recalcStatistics
            // to recount labs, and only then startEvent, whose cost and duration depend on
            // researchLabCount.
            spreadCellCoverage();
            recalcStatistics();
            startEvent(eventType);//make sure to recalculate
        } catch (IOException e) {
            System.out.println("Error at GameLogic.loadGame");
        }
    }
    //actions

    void performAction(int type, byte x, byte y, int z) {
        // x and y are the row and column of the tile; z is the building id for type 3 and is
        // ignored by the other types.
        switch (type) {
            case 1: //onDeveloping
                //costs 1000 x the current revenue value
                int cost = getRevenue(x, y) * 1000;
                // Developing costs 1000 times the tile's revenue field, e.g. 22 gives 22,000;
                // nothing happens when money is short.
                if (money >= cost) {
                    addMoney(-cost);
                    buildingCost += cost;
                    setTileType(x, y, BUILDING_AREA);
                }
                break;
            // Marks the tile rented; updateCityStats then charges rent every tick and
            // recomputeSatisfaction treats it as a rented building.
            case 2: //onDeveloped
                setState(x, y, STATE_IN_USE);
                break;
            case 3: //build building z at x,y
                // Telecom buildings go only on a Building Area tile, and only building ids whose
                // category is 3 are accepted.
                if (getTileType(x, y) != BUILDING_AREA) {
                    return;
                }
                if (getBuildingStat(z, 0) == 3) {
                    // The table stores cost divided by 100, so a small cell costs 1200 times 100,
                    // i.e. 120,000.
                    int cost2 = getBuildingStat(z, 1);
                    if (money >= cost2) {
                        addMoney(-cost2);
                        buildingCost += cost2;
                        setTileType(x, y, (byte) z);
                        // A nonzero construction time puts the tile into the counting states from
                        // 5 upward; only the signal car (time 0) takes effect at once through
                        // applyBuildingEffect.
                        if (getBuildingStat(getTileType(x, y), 2) > 0) {
                            setState(x, y, (short) 5); //incremental construction for signal towers
                            spreadCellCoverage();
                        } else {
                            applyBuildingEffect(x, y);
                            setState(x, y, STATE_READY);
                        }
                        // For telecom tiles the revenue bits hold accumulated wear, so a new
                        // building starts with no wear.
                        setRevenue(x, y, (short) 0);
                    }
                }
                break;
            case 4: //onDestroy
                // Demolishing a category 3 building costs clearCost; for category 2 tiles this
                // action only returns the state to READY, ending a rental, and other categories
                // are left unchanged.
                int d = getBuildingStat(getTileType(x, y), 0);
                if (d == 3) {
                    if (money >= clearCost) {
                        addMoney(-clearCost);
                        if (getTileType(x, y) == RESEARCH_LAB) {
                            // Labs still under construction were never counted, so the count drops
                            // only for a finished lab.
                            if (getState(x, y) == STATE_READY) {
                                researchLabCount--;
                            }
                            setTileType(x, y, BUILDING_AREA);
                            // With no lab left any running event is dropped without a result;
                            // otherwise its cost is recomputed for the smaller lab count.
                            if (researchLabCount <= 0) {
                                //end all events if no research lab
                                eventType = 0;
                                eventDuration = 0;
                                eventCost = 0;
                            } else {
                                startEvent(eventType);//recalc
                            }
                        } else if ((getTileType(x, y) >= SIGNAL_CAR) && (getTileType(x, y) <= LARGE_CELL)) {
                            setTileType(x, y, BUILDING_AREA);
                            spreadCellCoverage();
                        } else if (getTileType(x, y) == MOBILE_SHOP) {
                            setTileType(x, y, BUILDING_AREA);
                            recomputeSatisfaction();
                        } else {
                            setTileType(x, y, BUILDING_AREA);
                            recomputeSatisfaction();
                        }
                        // Wear is cleared and the state set to READY so the cleared ground does
                        // not keep a leftover construction count.
                        setRevenue(x, y, (short) 0);
                        setState(x, y, STATE_READY);
                    }
                } else if (d == 2) {
                    //just clear out the ground
                    setState(x, y, STATE_READY);
                }
                break;
        }
    }

    /**
     * One game tick: at lower speeds only some ticks are processed, and each processed tick
     * advances the date, updates the city, pays sales every tenth turn and runs monthly and yearly
     * upkeep.
     */
    public void advanceTurn() {
        try {
            if (!running) {
                return;
            }
            tickCounter++;
            int delay = 1;
            switch (speed) {
                case LEVEL_ONE:
                    delay = 4;
                    break;
                case LEVEL_TWO:
                    delay = 2;
                    break;
                case LEVEL_THREE:
                    delay = 1;
                    break;
            }
            // Example: at speed 1 the delay is 4, so only ticks whose counter is a multiple of 4
            // go on.
            if (tickCounter % delay != 0) {
                return; //skip ticks depending on the game speed
            }
            int dateUpdate = advanceDate();
            updateCityStats();
            // advanceDate has already incremented turnCount, so this is true on turns 10, 20, 30
            // and so on.
            if (turnCount % 10 == 0) {

                payIncome();
            }
            // advanceDate sets bit 2 only together with bit 1, so the results are 0, 1 or 3; a new
            // year runs both the monthly upkeep and the yearly reset.
            if (dateUpdate == 1) {//monthly or yearly check
                updateMaintenance();
            } else if (dateUpdate == 3) {
                updateMaintenance();
                recalcYearlyTotals();
            }
            if (checkGameOver()) {
                host.gameMode = 11;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    // end actions

    int getBuildingStat(int buildingType, int stat) {
        // Tile type 0 and below has no row and reads as all zero stats.
        if (buildingType <= 0) {
            return 0;
        }
        int x = 1;
        // Only the cost column is scaled, by 100, to undo its storage as cost divided by 100; the
        // other columns come back as stored.
        if (stat == 1) {
            x = 100;
        }
        return buildingTable[buildingType][stat] * x;
    }

    /**
     * Daily cost of an event: a share of current money that grows with each extra lab, with a
     * floor, spread over 30 ticks.
     */
    int getEventCostPerTick(int eventType) {
        int n = 0;
        switch (eventType) {
            case 1:
                // Example: with 1,000,000 money and one lab, 2,000,000 / 100 is 20,000, which
                // meets the floor, and 20,000 / 30 gives 666 per tick; a second lab raises it to
                // 30,000 / 30 = 1000.
                n = (2 * money + (money * (researchLabCount - 1))) / 100;
                if (n < 20000) {
                    n = 20000;
                } //xx% of total money or the base amount
                break;
            case 2:
                n = (2 * money + (money * (researchLabCount - 1))) / 100;
                if (n < 20000) {
                    n = 20000;
                } //xx% of total money or the base amount
                break;
            case 3:
                n = (3 * money + (money * (researchLabCount - 1))) / 100;
                if (n < 24000) {
                    n = 24000;
                }
                break;
        }
        return n / 30; //30 days a month
    }

    /**
     * Writes a fixed-layout record of 3786 bytes for a 20 by 20 map and 40 slots; loadGame must
     * read it back in the same order.
     */
    void saveGame(DataOutputStream stream) {
        try {
            stream.writeByte(day); //1-30 (30 days per month)
            stream.writeByte(month); // 1-12 (month 1 = Jan)
            stream.writeShort(year); // 0-
            stream.writeByte(difficulty);
            stream.writeInt(turnCount);
            stream.writeInt(money);
            stream.writeByte(slotCount);
            stream.writeByte(happiness);

            // Per tile only the packed long and the demand byte are written; coverage and
            // satisfaction are derived and left out.
            for (byte i = 0; i < cellData.length; i++) {
                for (byte j = 0; j < cellData[i].length; j++) {
                    stream.writeLong(cellData[i][j]);
                    stream.writeByte(demand[i][j]);
                }
            }
            stream.writeInt(serviceIncome);
            stream.writeInt(salesIncome);
            stream.writeInt(advertisingCost);
            stream.writeInt(researchCost);
            stream.writeInt(buildingCost);
            stream.writeInt(rentalCost);
            stream.writeInt(maintenanceCost);
            stream.writeByte(eventType);
            stream.writeInt(eventTicks);
            stream.writeInt(lifetimeExpenses);
            stream.writeByte(activeSlots);
            stream.writeInt(subscribeFee);
            stream.writeInt(advertisingUnit);
            stream.writeInt(maintenancePercent);
            for (byte z = 0; z < slotAges.length; z++) {
                stream.writeShort(slotAges[z]);
            }
            for (byte z = 0; z < slotStates.length; z++) {
                stream.writeByte(slotStates[z]);
            }
            stream.writeByte(publicOpinion);
        } catch (Exception e) {
            System.out.println("Error in GameLogic.saveGame()");
        }
    }

    // cell data bits: 0-9 capacity, 10-19 customers, 20-28 state, 49-54 tile type, 55-63 revenue
    public short getCustomers(byte i, byte j) {
        // Bits 10 to 19 hold the customer count; setCustomers keeps it between 0 and 999.
        return (short) ((cellData[i][j] & 0xffc00L) >> 10);
    }

    public byte getDemand(byte x, byte y) {
        return demand[x][y];
    }

    public byte getHappiness() {
        return happiness;
    }

    public short getCapacity(byte x, byte y) {
        // The low 10 bits hold capacity.
        return (short) (cellData[x][y] & 0x3ffL);
    }

    public short getRevenue(byte x, byte y) {
        // The unsigned shift brings down the 9 top bits, so the result is 0 to 511 with no sign
        // extension.
        return (short) (cellData[x][y] >>> 55);
    }

    public byte getSatisfaction(byte x, byte y) {
        return satisfaction[x][y];
    }

    public byte getCoverage(byte x, byte y) {
        return coverage[x][y];
    }

    public short getState(byte x, byte y) {
        // Shifting left by 35 drops everything above bit 28, and the unsigned right shift by 55
        // leaves bits 20 to 28.
        return (short) (cellData[x][y] << 35 >>> 55);
    }

    public byte getTileType(byte x, byte y) {
        // Shifting left by 9 drops the revenue bits and the unsigned shift right by 58 leaves the
        // six tile-type bits, 49 to 54.
        return (byte) (cellData[x][y] << 9 >>> 58);
    }

    int getSlotCost(int n) {
        return slotCosts[n];
    }

    /**
     * Returns part n of s when split on delim_split, where delim_count is the number of parts.
     * Part 0 comes before the first delimiter, the last part follows the last one, and a middle
     * part is found by moving two delimiter positions forward n-1 times. Example: part 2 of
     * "a,b,c,d" with 4 parts walks the pair from (1, 3) to (3, 5) and returns "c".
     */
    String getDelimitedPart(byte n, String s, char delim_split, byte delim_count) {
        if (n > delim_count) {
            System.out.println("ERROR");
        }
        short delim0 = (short) s.indexOf(delim_split);
        short delim1 = (short) s.indexOf(delim_split, delim0 + 1);
        short delim2 = (short) s.lastIndexOf(delim_split);
        String part;
        if (n == 0) {
            part = s.substring(0, delim0);
        } else if (n == (delim_count - 1)) {
            part = s.substring(delim2 + 1);
        } else {
            for (byte k = 1; k < n; k++) {
                delim0 = (short) s.indexOf(delim_split, delim0 + 1);
                delim1 = (short) s.indexOf(delim_split, delim1 + 1);
            }
            part = s.substring(delim0 + 1, delim1);
        }
        return part;
    }

    /**
     * Event length in ticks: a base plus a bonus that shrinks with each lab and stops at 0, e.g.
     * type 1 with one lab is 60 + 52 = 112, and with eight or more labs just 60.
     */
    int getEventDuration(int ev) {
        int duration = 0;
        switch (ev) {
            case 1:
                duration = 60 + Math.max(0, 60 - 8 * researchLabCount);
                break;
            case 2:
                duration = 75 + Math.max(0, 60 - 6 * researchLabCount);
                break;
            case 3:
                duration = 45 + Math.max(0, 60 - 8 * researchLabCount);
                break;
        }
        return duration;
    }

    /**
     * Note the argument order is min, max, then the value.
     */
    private int clamp(int min, int max, int val) {
        if (val < min) {
            val = min;
        } else if (val > max) {
            val = max;
        }
        return val;
    }

    /**
     * All money changes go through here, so the balance stays within 0 to 99,999,999.
     */
    void addMoney(int n) {
        money = clamp(0, 99999999, money + n);
    }

    void addHappiness(int h) {
        setHappiness((short) (getHappiness() + h));
    }

    /**
     * Resets capacity and revenue of every non-telecom tile from buildingTable: capacity is a
     * random value within the row's bounds, and revenue is cost over 1000 for category 1, e.g.
     * 17,000 / 1000 = 17, or cost over 100 for the rest.
     */
    void updateCellIncome() {
        for (byte h = 0; h < mapRows; h++) {
            for (byte l = 0; l < mapColumns; l++) {
                // Telecom tiles keep their revenue bits because those hold wear.
                if (getBuildingStat(getTileType(h, l), 0) == 3) {
                    continue;
                } //telecom buildings skipped
                setCapacity(h, l, (short) randomRange(getBuildingStat(getTileType(h, l), 3), getBuildingStat(getTileType(h, l), 4)));
                if (buildingTable[getTileType(h, l)][0] == 1) {
                    setRevenue(h, l, (short) (getBuildingStat(getTileType(h, l), 1) / 1000));
                } else if (buildingTable[getTileType(h, l)][0] == 3)
                {
                    setRevenue(h, l, (short) (getBuildingStat(getTileType(h, l), 1) / 10000));
                } else {
                    setRevenue(h, l, (short) (getBuildingStat(getTileType(h, l), 1) / 100));
                }
            }
        }
    }

    /**
     * Tile ids 23 to 26 (signal car to large cell) count as towers; shops, service centres and
     * labs do not.
     */
    public boolean isCellTower(int y, int x) {
        return (getTileType((byte) y, (byte) x) >= SIGNAL_CAR) && (getTileType((byte) y, (byte) x) <= LARGE_CELL);
    }

    /**
     * State STATE_IN_USE marks a rented tile; construction states of 5 and above do not count.
     */
    boolean isRented(int y, int x) {
        return (getState((byte) y, (byte) x) == STATE_IN_USE);
    }

    /**
     * Puts {id, x, y, param} into the first empty slot of the alert or event queue; when all five
     * slots are taken the entry is dropped. Coordinates and param are cast to byte.
     */
    void enqueueEvent(byte id, int x, int y, int param, boolean alert) { //event queueing
        Object[] queue = alert ? alertQueue : eventQueue;
        byte[] entry = {id, (byte) x, (byte) y, (byte) param};
        for (byte slot = 0; slot < queue.length; slot++) {
            if (queue[slot] == null) {
                queue[slot] = entry;
                break;
            }
        }
    }

    /**
     * Inclusive on both ends: randomRange(3, 5) is 3 plus a remainder modulo 3, so 3, 4 or 5.
     */
    int randomRange(int v1, int v2) { //range inclusive
        return v1 + Math.abs(random.nextInt()) % ((v2 - v1) + 1);
    }

    /**
     * Starts an event or settles the running one. A start needs no running event and at least one
     * finished lab; ending applies the reward when all_clear is set, queues a failure notice
     * otherwise, and in both cases clears the event fields.
     */
    void startOrEndEvent(int event_type, boolean start_end, boolean all_clear) {
        if (start_end && eventType <= 0 && researchLabCount > 0) {
            eventType = (byte) event_type;
            eventCost = 0;
            eventTicks = 0;
            startEvent(event_type);
        } else if (!start_end && eventType > 0) {
            if (all_clear) {
                switch (eventType) {
                    case 1:
                        // Public opinion rises by 3 to 5, capped at 99, and coverage is rebuilt so
                        // covered tiles pick up the higher bonus.
                        publicOpinion += randomRange(3, 5);
                        publicOpinion = (byte) clamp(0, 99, publicOpinion);
                        spreadCellCoverage();
                        enqueueEvent((byte) 3, 0, 0, 1, false);
                        break;
                    case 2:
                        // Unlocks the next handset slot by raising slotCount and marking the new
                        // last slot READY.
                        slotCount++;
                        slotStates[slotCount - 1] = STATE_READY;
                        enqueueEvent((byte) 2, 0, 0, 0, false);
                        break;
                    case 3:
                        // Happiness rises by 5 to 20, capped at 100 by setHappiness.
                        int boost_value = randomRange(5, 20); //5-20 happiness boost
                        addHappiness(boost_value);
                        enqueueEvent((byte) 3, 0, 0, 1, false);
                        break;
                }
            } else { //event failed
                enqueueEvent((byte) 6, 0, 0, 0, false);
            }
            eventType = 0;
            eventDuration = 0;
            eventCost = 0;
        }
    }

    /**
     * Advances one day on a 30-day, 12-month calendar and returns bit 1 when the month rolled over
     * and bit 2 when the year did as well.
     */
    int advanceDate() {
        turnCount++;
        int rets = 0;
        day++;
        if (day > 30) {
            day = 1; // day range:1-30
            month++; //month range:1-12
            rets |= 1; //first bit set if month advances
        }
        // The month can only exceed 12 right after it was incremented above, so a year change
        // always comes with a month change.
        if (month > 12) {
            month = 1; // month range:1-12
            year++; //year range:0-
            rets |= 2; //second bit set if year advances
        }
        return rets;
    }

    /**
     * Writes field x of building row y, dividing by 100 for the cost field so it matches how
     * getBuildingStat reads it back.
     */
    void setBuildingProp(int y, int x, int b) {
        int m = 1;
        if (x == 1) {
            m = 100;
        }
        buildingTable[y][x] = (short) (b / m);
    }

    /**
     * The field is cleared before the new value is ORed in, and the value is clamped to 0 to 999
     * so it cannot spill into the state bits.
     */
    public void setCustomers(byte x, byte y, short customers) {
        cellData[x][y] = cellData[x][y] & ~0xffc00L;
        long customers_ = customers;
        if (customers_ > 999L) {
            customers_ = 999L;
        } else if (customers_ < 0) {
            customers_ = 0L;
        }
        cellData[x][y] = cellData[x][y] | (customers_ << 10);
    }

    /**
     * Clamped to 0 to 100 before being narrowed to a byte.
     */
    public void setDemand(byte x, byte y, short a) {
        if (a > 100) {
            a = 100;
        } else if (a < 0) {
            a = 0;
        }
        demand[x][y] = (byte) a;
    }

    public void setHappiness(short x) {
        if (x > 100) {
            x = 100;
        } else if (x < 0) {
            x = 0;
        }
        this.happiness = (byte) x;
    }

    /**
     * Clamped to 0 to 999 so the value stays inside the low 10 bits.
     */
    public void setCapacity(byte x, byte y, short a) {
        cellData[x][y] = cellData[x][y] & ~0x3ffL;
        long a_ = a;
        if (a_ > 999L) {
            a_ = 999L;
        } else if (a_ < 0) {
            a_ = 0L;
        }
        cellData[x][y] = cellData[x][y] | a_;
    }

    public void setRevenue(byte y, byte x, short i) {
        // Keeps bits 0 to 54 and clears the nine revenue bits before the clamped 0 to 511 value is
        // placed there.
        cellData[y][x] = cellData[y][x] & 0x7fffffffffffffL;
        long i_ = i;
        if (i_ > 511L) {
            i_ = 511L;
        } else if (i_ < 0) {
            i_ = 0L;
        }
        cellData[y][x] = cellData[y][x] | (i_ << 55);
    }

    public void setSatisfaction(byte x, byte y, short a) {
        if (a > 100) {
            a = 100;
        } else if (a < 0) {
            a = 0;
        }
        satisfaction[x][y] = (byte) a;
    }

    public void setCoverage(byte x, byte y, short c) {
        if (c > 100) {
            c = 100;
        } else if (c < 0) {
            c = 0;
        }
        coverage[x][y] = (byte) c;
    }

    /**
     * Clamped to 0 to 511, the range of the 9-bit state field.
     */
    public void setState(byte x, byte y, short state) {
        cellData[x][y] = cellData[x][y] & ~0x1ff00000L;
        long state_ = state;
        if (state_ > 511L) {
            state_ = 511L;
        } else if (state_ < 0) {
            state_ = 0L;
        }
        cellData[x][y] = cellData[x][y] | (state_ << 20);
    }

    public void setTileType(byte y, byte x, byte id) {
        // Clears bits 49 to 54 only; the value is clamped to 0 to 63 to fit those six bits.
        cellData[y][x] = cellData[y][x] & ~0x7e000000000000L;
        long id_ = id;
        if (id_ > 63L) {
            id_ = 63L;
        } else if (id_ < 0) {
            id_ = 0L;
        }
        cellData[y][x] = cellData[y][x] | (id_ << 49);
    }

    /**
     * The fee feeds feeBonus, so satisfaction is rebuilt straight away.
     */
    void setSubscribeFee(int x) {
        subscribeFee = (byte) x;
        recomputeSatisfaction();
    }

    /**
     * Per-tick city update: each tile gains or loses customers, pays rent if rented and advances
     * construction; then fees are collected, the running event is charged and maybe settled,
     * advertising is paid and handset slots age.
     */
    void updateCityStats() {
        boolean needRecalc = false;
        totalCustomers = 0;
        totalCapacity = 0;
        int customerGrowth;
        int customerDecline;
        for (byte y = 0; y < mapRows; y++) {
            for (byte x = 0; x < mapColumns; x++) {
                byte coverPt = getCoverage(y, x);
                byte satisfactionPt = getSatisfaction(y, x);
                byte happyPt = getHappiness();
                int customers = getCustomers(y, x);
                // Covered tiles both gain and lose customers; uncovered tiles only lose them, in
                // the branch further down.
                if (coverPt > 0) { //part of city
                    // Higher fees use a smaller divisor, so the same dissatisfaction loses more
                    // customers: at fee 10, satisfaction 60 and 120 customers the loss is 40 * 120
                    // / 120 = 40.
                    if (subscribeFee <= 10) {
                        customerDecline = (100 - satisfactionPt) * customers / 120;
                    } else if (subscribeFee <= 30) {
                        customerDecline = (100 - satisfactionPt) * customers / 70;
                    } else if (subscribeFee <= 50) {
                        customerDecline = (100 - satisfactionPt) * customers / 60;
                    } else {
                        customerDecline = (100 - satisfactionPt) * customers / 50;
                    }
                    if (customerDecline > customers) {
                        customerDecline = customers;
                    }
                    // Growth fills the gap to capacity, weighted more toward tile satisfaction as
                    // happiness rises. Example with happiness 50, satisfaction 60, capacity 300
                    // and 120 customers: 180 * 170 / 300 = 102, and with the loss of 40 above the
                    // tile ends at 182.
                    if (happyPt <= 30) {
                        // A tile with zero satisfaction still gets one customer so that
                        // satisfaction can be recomputed for it; satisfaction is only given to
                        // tiles that have customers.
                        if (satisfactionPt == 0 && getCapacity(y, x) > 0) {
                            customerGrowth = 1;
                            needRecalc = true;
                        } else {
                            customerGrowth = (getCapacity(y, x) - customers) * (happyPt + satisfactionPt) / 200;
                        }
                    } else if (happyPt <= 60) {
                        if (satisfactionPt == 0) {
                            customerGrowth = 1;
                            needRecalc = true;
                        } else {
                            //satisfaction counts twice
                            customerGrowth = (getCapacity(y, x) - customers) * (happyPt + 2 * satisfactionPt) / 300;
                        }
                    } else {
                        if (satisfactionPt == 0) {
                            customerGrowth = 1;
                            needRecalc = true;
                        } else {
                            //satisfaction counts four times
                            customerGrowth = (getCapacity(y, x) - customers) * (happyPt + 4 * satisfactionPt) / 500;
                        }
                    }
                    if (y == 0 && x == 0) {
                        System.out.println(customerGrowth + " "
                                + customerDecline);
                    }
                    // setCustomers clamps the new count to 0 to 999.
                    setCustomers(y, x, (short) ((customers + customerGrowth) - customerDecline));
                } else if (customers > 0) {
                    // Without coverage customers fall by at least one per tick, and the tile that
                    // drops to zero triggers a satisfaction rebuild.
                    customerDecline = ((100 - satisfactionPt) * customers) / 75;
                    if (customerDecline > customers) {
                        customerDecline = customers;
                    } else if (customerDecline <= 0) {
                        customerDecline = 1;
                    }
                    if (customers == customerDecline) {
                        needRecalc = true;
                    }
                    setCustomers(y, x, (short) (customers - customerDecline));
                }
                totalCustomers += getCustomers(y, x);
                totalCapacity += getCapacity(y, x);
                // Rent is the building cost spread over 30 ticks, e.g. a cost of 22,000 gives 733
                // per tick; if it cannot be paid the tile is returned to READY.
                if (isRented(y, x)) {
                    int rent = getBuildingStat(getTileType(y, x), 1) / 30;
                    if (money >= rent) {
                        addMoney(-rent);
                        rentalCost += rent;
                    } else {
                        setState(y, x, STATE_READY); //de-commissioned
                    }
                }
                // Construction states count up from 5; when the count passes the construction time
                // the tile becomes READY before applyBuildingEffect runs, because coverage only
                // counts READY towers. An alert with id 4 is then queued.
                short constructing = getState(y, x);
                if (constructing >= 5) {
                    setState(y, x, (short) (constructing + 1));
                    System.out.println("construction occurs at " + y + ", " + x + " state is " + getState(y, x));
                    System.out.println("getMapState is " + getState(y, x) + " getBuildingProp() is " + getBuildingStat(getTileType(y, x), 2));
                    if (getState(y, x) > getBuildingStat(getTileType(y, x), 2)) {
                        setState(y, x, STATE_READY);
                        applyBuildingEffect(y, x);
                        enqueueEvent((byte) 4, y, x, 0, true);
                    }
                }
            }
        }
        // Done once after the loop instead of per tile, so the rebuild happens at most once per
        // tick.
        if (needRecalc) {
            recomputeSatisfaction();
        }
        // Example: fee 10 with 3000 customers brings in 10 * 3000 / 30 = 1000 this tick.
        int fees = (subscribeFee * totalCustomers / 30);
        serviceIncome += fees;
        addMoney(fees);
        // The event is charged only while money exceeds the cost and a finished lab exists;
        // otherwise it pauses without advancing eventTicks.
        if (eventType > 0 && money > eventCost && researchLabCount > 0) {
            eventTicks++;
            addMoney(-eventCost);
            lifetimeExpenses += eventCost;
            researchCost += eventCost;
            if (eventTicks > eventDuration) {
                boolean b = false;
                switch (eventType) {
                    case 1:
                        // randomRange(0, 100) has 101 outcomes, so the success odds are 60, 80 and
                        // 70 in 101 for event types 1, 2 and 3.
                        b = randomRange(0, 100) < 60;
                        break;
                    case 2:
                        b = randomRange(0, 100) < 80;
                        break;
                    case 3:
                        b = randomRange(0, 100) < 70;
                        break;
                }
                startOrEndEvent(eventType, false, b);
            }
        }
        // Example: 51 units cost 850 per tick and add 100 to fractionalRevenue; after 101 ticks it
        // reaches 10,100, happiness rises by 1 and 100 carries over. If the cost cannot be paid
        // advertising stops.
        int advertising = 500 * advertisingUnit / 30;
        if (money >= advertising) {
            addMoney(-advertising);
            advertisingCost += advertising;
            fractionalRevenue += ((advertisingUnit * 10000) / 5100);
            if (fractionalRevenue > 10000) {
                setHappiness((short) (getHappiness() + fractionalRevenue / 10000));
                fractionalRevenue %= 10000; //leave the remainder for next part
            }
        } else {
            advertisingUnit = 0;
        }
        // Only unlocked slots are visited; an in-use slot older than 720 ticks becomes DECLINING
        // and is counted as expired from then on.
        activeSlots = 0;
        expiredSlots = 0;
        for (byte z = 0; z < slotCount; z++) {
            if (slotStates[z] == STATE_IN_USE) {
                slotAges[z]++;
                if (slotAges[z] > 720) {
                    slotStates[z] = STATE_DECLINING;
                    expiredSlots++;
                } else {
                    activeSlots++;
                }
            } else if (slotStates[z] == STATE_DECLINING) {
                expiredSlots++;
            }
        }
    }

    /**
     * Monthly upkeep: happiness decays, maintenance is paid, wear rates are reset from
     * maintenancePercent, telecom facilities wear and may be removed, demand falls on even months
     * and towers may break at random.
     */
    void updateMaintenance() { //global maintenance costs on special facilities
        boolean specialUpdate = false;
        byte decay = (byte) randomRange(0, 2);
        // chance out of 1200 that a tower of each type breaks down
        int[] BREAKDOWN_CHANCE = {15, 13, 10, 5};
        setHappiness((short) (getHappiness() - decay));
        // Maintenance is the given share of money with a floor of 1000 per percent, e.g. 10% of
        // 50,000 is 5,000, raised to 10,000; if money falls short, maintenance is switched off.
        int maintenance = maintenancePercent * money / 100;
        if (maintenance < maintenancePercent * 1000) {
            maintenance = maintenancePercent * 1000;
        }
        if (money >= maintenance) {
            addMoney(-maintenance);
            maintenanceCost += maintenance;
        } else {
            maintenancePercent = 0;
        }
        byte[] facilities = {MOBILE_SHOP, SERVICE_CENTER, RESEARCH_LAB};
        int percent;
        int baseWear;
        // Covers the four tower types (ids 23 to 26) and then the shop, service centre and lab,
        // writing each wear rate into index 4.
        for (int h = 0; h < 4 + facilities.length; h++) {
            percent = 0;
            int k;
            if (h < 4) {
                k = SIGNAL_CAR + h;
                percent = maintenancePercent;
            } else {
                k = facilities[h - 4];
                percent = maintenancePercent;
            }
            // Wear rate is base * percent * 2 / 100, capped at the base: a small cell (base 20) at
            // 25% wears at 10, and at 50% or more or at 0% it wears at the full 20.
            if (percent > 0) {
                baseWear = getBuildingStat(k, 3);
                int change = baseWear * percent * 2 / 100;
                if (change < 0) {
                    change = 0;
                }
                setBuildingProp(k, 4, Math.min(baseWear, change));
            } else {
                setBuildingProp(k, 4, getBuildingStat(k, 3));
            }
        }
        for (byte s = 0; s < mapRows; s++) {
            for (byte t = 0; t < mapColumns; t++) {
                // Ids 23 to 28 cover the towers, the mobile shop and the service centre; their
                // revenue bits accumulate wear.
                if (getTileType(s, t) >= SIGNAL_CAR && getTileType(s, t) <= SERVICE_CENTER) { //special
                    // Monthly wear is rate * 5 / 12 rounded up, e.g. a rate of 20 gives 100 / 12 =
                    // 8 remainder 4, so 9; at that pace the facility reaches 500 and is removed
                    // after 56 months.
                    int wear = getRevenue(s, t) + getBuildingStat(getTileType(s, t), 4) * 5 / 12;
                    if ((getBuildingStat(getTileType(s, t), 4)) * 5 % 12 > 0) {
                        wear++;
                    }
                    if (wear >= 500) { //worn out, the facility is removed
                        setRevenue(s, t, (short) 0);
                        setTileType(s, t, BUILDING_AREA);
                        setState(s, t, STATE_READY);
                        enqueueEvent((byte) 5, s, t, 0, false);
                        specialUpdate = true;
                    } else {
                        setRevenue(s, t, (short) wear);
                    }
                }
                // Every even month each tile loses one point of demand, stopping at 0.
                if (month % 2 == 0) {
                    byte demandReduction = (byte) (getDemand(s, t) - 1);
                    if (demandReduction < 0) {
                        demandReduction = 0;
                    }
                    setDemand(s, t, (short) demandReduction);
                }
                // Only finished towers can break; the chance is 15, 13, 10 or 5 in 1201 for the
                // signal car, small, medium and large cell.
                if (isCellTower(s, t) && getState(s, t) == STATE_READY && randomRange(0, 1200) < BREAKDOWN_CHANCE[getTileType(s, t) - SIGNAL_CAR]) {
                    setRevenue(s, t, (short) 0);
                    setTileType(s, t, BUILDING_AREA);
                    setState(s, t, STATE_READY);
                    specialUpdate = true;
                    enqueueEvent((byte) 5, s, t, 0, false);
                    System.out.println("signal base random destroyed at pos " + s + ", " + t);
                }
            }
        }
        // Coverage is rebuilt once after the scan if any facility was removed.
        if (specialUpdate) {
            spreadCellCoverage();
        }
    }

    /**
     * Rebuilds satisfaction for the whole map: zero everywhere, then a base value for tiles with
     * customers, then bonuses from rented buildings, mobile shops and service centres in the 5 by
     * 5 area around each.
     */
    void recomputeSatisfaction() { // satisfaction calculation
        //satisfaction varies from 0%-100%.
        final byte[][] TIERS = {
            {0, 1, 2, 1, 0},
            {1, 3, 4, 3, 1},
            {2, 4, 5, 4, 2},
            {1, 3, 4, 3, 1},
            {0, 1, 2, 1, 0}
        };
        // Rows follow the building kind and columns the ring index TIER_MAX minus tier, e.g. a
        // service centre gives its own square 25 and the squares straight next to it 20.
        final byte[][] BUILDING_SATISFACTION = {
            {5, 3, 0, 0, 0}, //rented building
            {7, 5, 3, 0, 0}, //mobile shop
            {25, 20, 15, 10, 0}, //service center
        };
        // Clearing first keeps earlier bonuses from building up over repeated calls.
        for (byte y = 0; y < mapRows; y++) {
            for (byte x = 0; x < mapColumns; x++) {
                setSatisfaction(y, x, (short) 0);
            }
        }
        // Example: coverage 80 and fee 10 give 80 / 2 + 45 = 85 before building bonuses.
        int feeBonus = (100 - subscribeFee) / 2;
        for (byte y = 0; y < mapRows; y++) {
            for (byte x = 0; x < mapColumns; x++) {
                if (getCustomers(y, x) > 0) {
                    setSatisfaction(y, x, (short) ((getCoverage(y, x) / 2) + feeBonus));
                }
            }
        }
        int buildingTile;
        for (byte y = 0; y < mapRows; y++) {
            for (byte x = 0; x < mapColumns; x++) {
                // Rented takes priority over tile type, matching applyBuildingEffect.
                if (getState(y, x) == STATE_IN_USE) {
                    buildingTile = 0;
                } else if (getTileType(y, x) == MOBILE_SHOP) {
                    buildingTile = 1;
                } else if (getTileType(y, x) == SERVICE_CENTER) {
                    buildingTile = 2;
                } else {
                    continue;
                }
                for (byte m = 0; m < TIERS.length; m++) {
                    for (byte o = 0; o < TIERS[0].length; o++) {
                        int p = y + m - 2;
                        int q = x + o - 2;
                        byte tier = TIERS[m][o];
                        // Only tiles with customers get a bonus, and setSatisfaction caps each sum
                        // at 100, so 85 plus 25 becomes 100.
                        if ((p >= 0 && p < mapRows) && (q >= 0 && q < mapColumns) && tier > 0 && getCustomers((byte) p, (byte) q) > 0) {
                            setSatisfaction((byte) p, (byte) q, (short) (getSatisfaction((byte) p, (byte) q) + BUILDING_SATISFACTION[buildingTile][TIER_MAX - tier]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds signal coverage: clears the grid, adds each finished tower's pattern to the 5 by 5
     * area around it, adds publicOpinion to covered tiles and finally rebuilds satisfaction.
     */
    void spreadCellCoverage() { //recalculate the signal coverage of the map
        final byte[][] TIERS = {
            {0, 1, 2, 1, 0},
            {1, 3, 4, 3, 1},
            {2, 4, 5, 4, 2},
            {1, 3, 4, 3, 1},
            {0, 1, 2, 1, 0}
        };
        //signal tower cell coverage
        final byte[][] TOWER_COVERAGE = {
            {100, 40, 0, 0, 0}, //signal car
            {100, 50, 15, 0, 0}, //small cell
            {100, 60, 35, 10, 0}, //medium cell
            {100, 70, 40, 20, 5}, //large cell
        };
        for (byte y = 0; y < mapRows; y++) {
            for (byte x = 0; x < mapColumns; x++) {
                setCoverage(y, x, (short) 0);
            }
        }
        for (byte y = 0; y < mapRows; y++) {
            for (byte x = 0; x < mapColumns; x++) {
                // Towers still under construction are skipped because their state is 5 or more,
                // not READY.
                if (isCellTower(y, x) && (getState(y, x) == STATE_READY)) {
                    for (int m = 0; m < TIERS.length; m++) {
                        for (int o = 0; o < TIERS[0].length; o++) {
                            int p = y + m - 2;
                            int q = x + o - 2;
                            if ((p >= 0 && p < mapRows) && (q >= 0 && q < mapColumns)) {
                                byte tier = TIERS[m][o];
                                if (tier > 0) {
                                    // Overlapping towers add up and setCoverage caps at 100; a
                                    // large cell gives 100 at its centre, 70 next to it, 40
                                    // diagonally, 20 two squares out and 5 at knight offsets.
                                    setCoverage((byte) p, (byte) q, (short) (getCoverage((byte) p, (byte) q) + TOWER_COVERAGE[getTileType(y, x) - SIGNAL_CAR][TIER_MAX - tier]));
                                }
                            }
                        }
                    }
                }
            }
        }
        for (byte i1 = 0; i1 < mapRows; i1++) {
            for (byte j1 = 0; j1 < mapColumns; j1++) {
                // Tiles with no tower signal get no opinion bonus.
                if (getCoverage(i1, j1) > 0 && publicOpinion > 0) {
                    setCoverage(i1, j1, (short) (getCoverage(i1, j1) + publicOpinion));
                }
            }
        }
        // Satisfaction depends on coverage, so it must be rebuilt after coverage changes.
        recomputeSatisfaction();
    }

    /**
     * Recounts totals and building counts from the grids after loading; researchLabCount counts
     * only finished labs, and with none the event fields are cleared.
     */
    void recalcStatistics() {//recalculate statistics, used after loading
        averageSatisfaction = 0;
        totalCustomers = 0;
        rentedCount = 0;
        telecomCount = 0;
        serviceCenters = 0;
        mobileShops = 0;
        researchLabCount = 0;
        totalCapacity = 0;
        for (byte t = 0; t < mapRows; t++) {
            for (byte x = 0; x < mapColumns; x++) {
                totalCustomers += getCustomers(t, x);
                averageSatisfaction += getSatisfaction(t, x);
                totalCapacity += getCapacity(t, x);
                switch (getTileType(t, x)) {
                    case SIGNAL_CAR:
                    case SMALL_CELL:
                    case MEDIUM_CELL:
                    case LARGE_CELL:
                        telecomCount++;
                        break;
                    case MOBILE_SHOP:
                        mobileShops++;
                        break;
                    case SERVICE_CENTER:
                        serviceCenters++;
                        break;
                    case RESEARCH_LAB:
                        if (getState(t, x) == STATE_READY) {
                            researchLabCount++;
                        }
                        break;
                }
                if (getState(t, x) == STATE_IN_USE) {
                    rentedCount++;
                }
            }
        }
        // Divides by the tile count, 400 on a 20 by 20 map, giving a whole-number average.
        averageSatisfaction /= mapRows * mapColumns;
        if (researchLabCount == 0) {//no research lab, all events die out
            eventCost = 0;
            eventDuration = 0;
            eventTicks = 0;
            eventType = 0;
        }
    }

    /**
     * Runs every tenth turn: works out handset sales from the in-use slots and each tile's
     * customers and demand, grows each non-telecom tile's capacity and upgrades tiles that grow
     * large, then pays the sales income.
     */
    void payIncome() {
        int sales = 0;
        int handsetRevenue = 0;
        if (activeSlots != 0) {
            for (byte z = 0; z < slotCount; z++) {
                if (slotStates[z] == STATE_IN_USE) {
                    short age = slotAges[z];
                    // Revenue per slot falls with age and price: slot 0 (cost 500) at age 0 with a
                    // random 150 gives 2500 * 10 * 720 / (500 * 720) = 50, and at age 360 only 25.
                    handsetRevenue += (2350 + randomRange(0, 300)) * 10 * (720 - age) / (getSlotCost(z) * 720);
                }
            }
            if (handsetRevenue < 0) {
                handsetRevenue = 0;
            }
        }
        for (byte y = 0; y < mapRows; y++) {
            for (byte x = 0; x < mapColumns; x++) {
                if (activeSlots != 0) {
                    // Example: 500 customers at demand 40 with handset revenue 50 and one active
                    // slot add 500 * 40 * 50 / 10000 = 100.
                    sales += getCustomers(y, x) * getDemand(y, x) * handsetRevenue / 10000 / activeSlots;
                }
                // Sales are counted for every tile, but telecom tiles skip the capacity growth
                // below.
                if (getBuildingStat(getTileType(y, x), 0) == 3) {
                    continue;
                } //telecom buildings, skip
                int incrementRate = getBuildingStat(getTileType(y, x), 2);
                // Growth is capacity * rate * 10 / 36500 with the remainder kept as a chance:
                // capacity 100 at rate 18 gives 0 plus a 18000 in 36500 chance, about 49%, of one
                // more.
                int temporaryIncrement = getCapacity(y, x) * incrementRate * 10 / 36500;
                int change2 = getCapacity(y, x) * incrementRate * 10 % 36500;
                if ((change2 > 0) && randomRange(1, 36500) <= change2) {
                    temporaryIncrement++;
                }
                setCapacity(y, x, (short) (getCapacity(y, x) + temporaryIncrement));
                short capacity = getCapacity(y, x);
                // tiles develop once their capacity grows large enough
                switch (getTileType(y, x)) {
                    case GREEN_FIELD:
                        if (capacity >= 120) {
                            setTileType(y, x, HOUSE);
                        } else if (capacity >= 100) {
                            setTileType(y, x, FARM);
                        }
                        break;
                    case DESERT:
                        if (capacity >= 120) {
                            setTileType(y, x, HOUSE);
                        } else if (capacity >= 100) {
                            setTileType(y, x, FARM);
                        }
                        break;
                    case BAMBOO_FOREST:
                        if (capacity >= 100) {
                            setTileType(y, x, FARM);
                        }
                        break;
                    case FARM:
                        if (capacity >= 120) {
                            // h is 1 to 100, so a farm becomes a house 39% of the time, a village
                            // 40%, a parliament 10% and a hospital 11%.
                            int h = randomRange(1, 100);
                            if (h < 40) {
                                setTileType(y, x, HOUSE);
                            } else if (h < 80) {
                                setTileType(y, x, VILLAGE);
                            } else if (h < 90) {
                                setTileType(y, x, PARLIAMENT);
                            } else {
                                setTileType(y, x, HOSPITAL);
                            }
                        }
                        break;
                    case HOUSE:
                        if (capacity >= 600) {
                            // A house becomes an office 29% of the time, a city area 30%, a
                            // shopping mall 20% and a stadium 21%.
                            int h = randomRange(1, 100);
                            if (h < 30) {
                                setTileType(y, x, OFFICE);
                            } else if (h < 60) {
                                setTileType(y, x, CITY_AREA);
                            } else if (h < 80) {
                                setTileType(y, x, SHOPPING_MALL);
                            } else {
                                setTileType(y, x, STADIUM);
                            }
                        }
                        break;
                    case VILLAGE:
                        if (capacity >= 600) {
                            if (randomRange(1, 100) < 40) {
                                setTileType(y, x, OFFICE);
                            } else {
                                setTileType(y, x, CITY_AREA);
                            }
                        }
                        break;
                }
            }
        }
        int income = 0;
        for (byte z = 0; z < slotCount; z++) {
            if (slotStates[z] == STATE_IN_USE) {
                // Income per in-use slot divides first, then multiplies: sales of 100 on slot 0
                // give 100 / 15 = 6, times 500 is 3000.
                income += sales / (15 + z * 3) * getSlotCost(z);
            }
        }
        addMoney(income);
        salesIncome += income;
    }

    /**
     * Yearly reset: clears the income and expense totals and raises the revenue field of every
     * category 1 tile.
     */
    void recalcYearlyTotals() {
        salesIncome = 0;
        serviceIncome = 0;
        maintenanceCost = 0;
        rentalCost = 0;
        buildingCost = 0;
        researchCost = 0;
        advertisingCost = 0;
        for (byte y = 0; y < mapRows; y++) {
            for (byte x = 0; x < mapColumns; x++) {
                if (getBuildingStat(getTileType(y, x), 0) == 1) {
                    int revenue = getRevenue(y, x) * 1000;
                    // New revenue is 110% of the old plus a capacity term: revenue 22 with
                    // capacity 50 gives (22000 + 2200 + 50 * 22) / 1000 = 25.
                    setRevenue(y, x, (short) ((revenue + (revenue / 10 + getCapacity(y, x) * (revenue / 1000))) / 1000));
                }
            }
        }
    }

    // returns true when the game has ended; gameOver tells whether the goal was reached
    boolean checkGameOver() {
        boolean end = false;
        // Difficulty 0 and unknown values never end; 1 and 2 only have a goal; 3 and 4 also have a
        // deadline.
        switch (difficulty) {
            case 1:
                if (totalCustomers > 20000) {
                    end = true;
                    gameOver = true;
                } else {
                    end = false;
                }
                break;
            case 2:
                if ((totalCustomers >= 30000) && (money >= 5000000))
                {
                    end = true;
                    gameOver = true;
                } else {
                    end = false;
                }
                break;
            case 3:
                // Up to year 20 the goal is customers of at least 30% of total capacity; after
                // that the game ends without success.
                if (year <= 20) {
                    if ((totalCustomers * 100) / (totalCapacity) >= 30) {
                        end = true;
                        gameOver = true;
                    } else {
                        end = false;
                    }
                } else {
                    end = true;
                    gameOver = false;
                }
                break;
            case 4:
                // Only year 0 is allowed: the goal is 35% of capacity in customers plus 30,000,000
                // money, and from year 1 on the game ends without success.
                if (year < 1) {
                    if ((totalCustomers * 100) / (totalCapacity) >= 35 && money >= 30000000) {
                        end = true;
                        gameOver = true;
                    } else {
                        end = false;
                    }
                } else {
                    end = true;
                    gameOver = false;
                }
                break;
            default:
                break;
        }
        return end;
    }
}
