/*
 * Runs a phone-network city simulation on a full-screen canvas. Before play, a numbered
 * screenState machine shows the logo, title, menus, help, about, objectives and loading. startGame
 * then builds GameLogic and BoardRenderer and sets gameRunning. After that the static gameMode
 * selects the map (0), management pages (1), tile dialog (2), number entry (3) or ending (11).
 * updateFrame is the per-frame step: it moves the cursor, repaints synchronously and, every 300
 * ms, advances GameLogic and turns queued events into notices. keyPressed and paint never call
 * each other; keys change shared fields (modes, indexes, requests) and paint draws what those
 * fields describe.
 */
package KoM;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import ui.board.BoardRenderer;

public class GameCanvas extends FullCanvas {
    /**
     * Direction codes. updateMapCursor stores the same numbers in scrollDirection: 1 left, 2
     * right, 3 up, 4 down, 0 none.
     */
    final byte dirUp;
    final byte dirLeft;
    final byte dirNone;
    final byte dirDown;
    final byte dirRight;
    public static final byte KEY_BACK_A = 8;
    public static final byte KEY_SCROLL_ITEM = 6;
    public static final byte MODE_ITEM_B = 3;
    public static final byte MODE_ITEM_C = 4;
    public static final byte MODE_ITEM_D = 2;
    public static final byte MODE_ITEM_E = 5;
    public static final byte MODE_ITEM_F = 1;
    public static final byte MODE_ITEM_G = 2;
    public static final byte MODE_ITEM_H = 3;
    /**
     * Named screenState values. keyPressed and paint compare screenState against the same numbers
     * written as literals. screenScenario and screenObjective share 11, the objective screen
     * reached from the scenario list.
     */
    final byte screenObjective;
    boolean flashToggle;
    public static final byte SCREEN_MAIN = 0;
    /**
     * Comma-separated handset model names read from one script line in the constructor.
     * drawHandsetList picks entry n of this string with getDelimitedPart, bounded by
     * gameLogic.maxSlots.
     */
    protected String handsetNames;
    private final byte baseValue;
    final byte screenAbout;
    final byte screenHelp;
    final byte screenLoadList;
    final byte KEY_NONE;
    final byte screenFreeMode;
    final byte screenScenario;
    final byte screenLoading;
    final byte screenPlayMenu;
    final byte screenScenarioList;
    final byte screenOptions;
    final byte KEY_ACTION;
    final byte screenLogo;
    final byte screenTitle;
    final byte screenMainMenu;
    public static final byte SCREEN_SAVE = 1;
    public final byte pageHandset;
    public final byte pageSummary;
    public final byte pageResearch;
    public final byte pageFinancial;
    /**
     * Scroll origin of the visible map window, in tiles. updateMapCursor moves it by one tile when
     * the cursor leaves the 15 by 15 view, and loadGameState restores it from a save.
     */
    byte mapCursorX;
    byte mapCursorY;
    public BoardRenderer mapRenderer;
    /**
     * Rows of two bytes created in startGame. loadGameState overwrites every byte from a save
     * stream, so a save must hold exactly 32 bytes here, for the 16 rows of 2, in row order.
     */
    byte[][] tileTable;
    /**
     * What the tile under the cursor allows, read as getBuildingStat(tile, 0). keyPressed re-reads
     * it after every in-play key. The tile dialog in paint branches on it: 0 is build-or-nothing,
     * 1 a price, 2 a monthly rent, 3 gameLogic.clearCost.
     */
    private int actionType;
    /**
     * Range stat (getBuildingStat index 2) of the building type being chosen. It is refreshed
     * together with buildCost each time the choice changes.
     */
    private int buildingRange;
    /**
     * Which notice is on screen while eventShown is set, 1 to 4. updateFrame maps event codes 2,
     * 3, 5 and 6 to these values. paint passes them to drawInfoPanel as messages 11 to 14.
     */
    private byte eventType;
    /**
     * Selection on the current management page, with 0 being the page heading. It also counts the
     * ending credit pages, 0 to 9. It is static, so it keeps its value across resetToTitle.
     */
    public static byte menuIndex;
    /**
     * Title drawn at the left of the top bar. On the map it is the name of the tile under the
     * cursor; on management pages it is the page name set by updatePageTitle.
     */
    private String statusText;
    /**
     * Figures for the tile under the cursor. They are re-read in updateMapCursor, after every
     * in-play key, and at the start of every in-play paint, so panels show values at most one
     * frame old.
     */
    private int customerCount;
    private byte currentDay;
    private byte scrollDirection;
    /**
     * 0 while on the map; 1 to 6 for the summary, research, financial, handset, setting and exit
     * pages. Left and right wrap 1 to 6 and back, resetting menuIndex and listScroll. Static, like
     * menuIndex.
     */
    public static byte currentPage = 0;
    /**
     * Set by paint while the tile dialog shows a tile with nothing to do; it makes the dialog's
     * left soft key do nothing. Because paint sets it, key handling depends on the dialog having
     * been drawn at least once. The right soft key clears it.
     */
    private boolean actionBlocked;
    /**
     * Whether the tile under the cursor is rented, from gameLogic.isRented. It turns a rent dialog
     * into message 7, and turns a confirmed action 2 into action 4.
     */
    private boolean rented;
    /**
     * While true, the map shows a notice, and map keys other than the right soft key are ignored.
     * updateFrame shows no further notice. Every paint keeps gameLogic.running false until the
     * right soft key clears the flag.
     */
    private boolean eventShown;
    /**
     * True while the dialog opened on empty land lets left and right cycle building types.
     * Confirming builds selectedBuilding as action 3; confirm and cancel both clear the flag.
     */
    private boolean choosingBuilding;
    /**
     * Editable copies of three finance settings. backupSettings fills them when the pages open,
     * number entry changes them, and restoreSettings writes them back to gameLogic.
     */
    private int advertisingUnit;
    private int maintenancePercent;
    private int subscribeFee;
    private byte currentMonth;
    /**
     * One-shot map cursor requests set by keyPressed. updateMapCursor applies at most one per
     * frame, in the order up, left, right, down, then clears all four.
     */
    private boolean scrollDownRequest;
    private boolean scrollLeftRequest;
    private boolean scrollRightRequest;
    private boolean scrollUpRequest;
    private int peopleCount;
    /**
     * Digits typed during number entry. appendDigit caps them at 4 for advertising and 2 for the
     * other two fields. The buffer is emptied on confirm, on cancel and when a game starts.
     */
    private String inputBuffer;
    /**
     * Price shown in the tile dialog. When the dialog opens, it is the tile's revenue times 1000,
     * 10000 or 100 by building category. paint replaces it with gameLogic.clearCost for action 3.
     */
    private int costValue;
    private byte satisfactionPercent;
    private byte signalPercent;
    /**
     * Reset to 0 on every page change. It is passed through drawPageFrame into drawMenuPage, which
     * receives it as pageIndex.
     */
    private int subPage;
    /**
     * Building type shown in the dialog preview. It comes from the tile on opening; while
     * choosing, it cycles between SIGNAL_CAR and RESEARCH_LAB.
     */
    private byte selectedBuilding;
    /**
     * Cost of the building type being chosen. paint compares it with gameLogic.money to pick
     * between the cost dialog and the 'not enough money' dialog.
     */
    private int buildCost;
    private byte currentTile;
    /**
     * Year as shown, which is gameLogic.year plus the base year used wherever a year is displayed.
     */
    private short displayYear;
    public GameLogic gameLogic;
    /**
     * Shared timer. Splash screens in paint measure display time from it; during play, updateFrame
     * uses it to advance the game once per 300 ms; the ending resets it.
     */
    private long lastTickTime;
    /**
     * Highlighted item on pre-game menus, and the page number on help. It is not reset when
     * entering the scenario objective screen, so it still identifies the scenario to start there.
     */
    private byte softIndex;
    /**
     * Cursor tile position, 1-based. Every GameLogic query subtracts 1 from it. clampCursor keeps
     * it within 1..mapColumns and 1..mapRows. A new game starts at (7, 7).
     */
    byte cursorCol;
    byte cursorRow;
    /**
     * Bitmap font sheet. Glyphs are charSpacing pixels wide, in rows lineSpacing pixels high, with
     * two rows per colour type; see drawBitmapText.
     */
    Image fontImage;
    Image backgroundImage;
    Image arrowImage;
    Image headerImage;
    Image buttonImage;
    Image iconImage;
    Image pageDotImage;
    Image barImage;
    Image digitImage;
    /**
     * Pre-game screen number driving keyPressed and paint. The constructor starts it at 0 (logo),
     * and startGame sets 12 (loading) while the game is built.
     */
    private byte screenState;
    /**
     * Static mode while playing: 0 map, 1 management pages, 2 tile dialog, 3 number entry on the
     * financial page, 11 ending sequence handled in updateFrame and paint.
     */
    public static byte gameMode;
    /**
     * Canvas size read in startGame. The map background fill uses it; other layout uses the
     * full-size fields read in the constructor.
     */
    private short screenHeight;
    /**
     * Layout metrics in pixels, set once in the constructor. Many double as the clip sizes of
     * sprite frames, so changing one also changes where a frame is cut from its sheet.
     */
    byte rowHeight;
    byte panelHeight;
    byte starGap;
    byte lineHeight;
    byte headerHeight;
    byte barHeight;
    byte propertyIconHeight;
    byte eventIconHeight;
    byte arrowHeight;
    byte fontHeight;
    private byte inputBoxHeight;
    private byte lineSpacing;
    byte pageDotHeight;
    byte panelWidth;
    /**
     * Full canvas size taken in the constructor. Every drawing method that cuts a sprite with
     * setClip resets the clip to this rectangle afterwards, and later drawing relies on that.
     */
    private short screenHeightFull;
    byte iconHeight;
    /**
     * False during the first part of the ending, which shows the win or game-over picture. After a
     * win, updateFrame sets it after a 3 s hold, and the scrolling credits then begin.
     */
    boolean endingDone;
    public boolean gameRunning;
    /**
     * Coverage overlay switch, toggled by key 0 on the map. It is passed to
     * BoardRenderer.drawBoard and reset by resetToTitle.
     */
    private boolean showCoverage;
    KoM_Iso gameMidlet;
    private Image logoImage;
    private String[] menuItems;
    Image mobileImage;
    Player bgmPlayer;
    /**
     * Dual use. During play these are the y positions of the two text lines in the bottom dialog
     * bar. In the ending they become horizontal offsets of the scrolling credit lines, so
     * resetToTitle recomputes the play values.
     */
    short creditX;
    short creditY;
    /**
     * Loading progress. It starts at -1 in startGame and gains 17 steps, 3 there and 14 in
     * loadCityTiles, ending at 16. paint draws the bar 5 * loadStep px wide, so 80 px fill the
     * 82-pixel frame less its border.
     */
    byte loadStep;
    /**
     * Music volume step, 0 to 10. It is multiplied by 10 for VolumeControl.setLevel, which takes 0
     * to 100, and by 8 for the volume bar width.
     */
    short volumeLevel;
    /**
     * First handset slot shown on the handset page. Three rows are visible; up and down keep the
     * selection among them.
     */
    byte listScroll;
    private byte tileHeight;
    /**
     * Map tile size in pixels handed to BoardRenderer; it is also used to centre the map
     * horizontally.
     */
    private byte tileWidth = 32;
    long playStartMillis;
    private Image titleImage;
    /**
     * Play time in milliseconds. updateFrame adds the wall time since playStartMillis each frame
     * outside the ending. It is saved and loaded with the game, and shown as hours:minutes:seconds
     * in the credits.
     */
    long usageMillis;
    /**
     * Null while music is stopped. The volume keys check it before calling setLevel, so volume can
     * change without a player running.
     */
    VolumeControl volumeControl;
    private short screenWidth;
    byte columnWidth;
    byte textHeight;
    byte starSpacing;
    byte speedIconWidth;
    byte statusPadding;
    byte moneyRowOffset;
    byte propertyIconWidth;
    byte eventIconWidth;
    byte navArrowWidth;
    byte headerGap;
    private byte charWidth;
    private byte charSpacing;
    byte pageDotSpacing;
    byte scrollBarWidth;
    private short screenWidthFull;
    byte pageTabWidth;

    static {
        // menuIndex is static, so this runs once per class load, not per canvas.
        menuIndex = 0;
    }

    /**
     * Sets layout metrics and screen numbers, turns the backlight on, reads the handset names,
     * loads the logo, title and font images, and prepares the title music. Image and text load
     * failures are printed and leave the field null; screenState starts at 0, the logo.
     */
    public GameCanvas(KoM_Iso gameMidlet) {
        tileHeight = 8;
        pageSummary = 1;
        pageResearch = 2;
        pageFinancial = 3;
        pageHandset = 4;
        baseValue = 0;
        scrollDirection = 0;
        showCoverage = false;
        selectedBuilding = 1;
        subPage = 0;
        signalPercent = 0;
        this.satisfactionPercent = 0;
        currentDay = 0;
        currentMonth = 0;
        displayYear = 0;
        actionType = 0;
        choosingBuilding = false;
        buildingRange = 0;
        buildCost = 0;
        rented = false;
        currentTile = 0;
        flashToggle = false;
        eventShown = false;
        eventType = 0;
        actionBlocked = false;
        scrollUpRequest = false;
        scrollDownRequest = false;
        scrollLeftRequest = false;
        scrollRightRequest = false;
        KEY_NONE = -2;
        KEY_ACTION = -1;
        screenLogo = 0;
        screenTitle = 1;
        screenMainMenu = 2;
        screenOptions = 3;
        screenHelp = 4;
        screenPlayMenu = 5;
        screenFreeMode = 6;
        screenScenarioList = 7;
        screenLoadList = 8;
        screenScenario = 11;
        screenObjective = 11;
        screenLoading = 12;
        screenAbout = 13;
        dirNone = 0;
        dirLeft = 1;
        dirRight = 2;
        dirUp = 3;
        dirDown = 4;
        // Turns display light 0 on at level 100 through the FullCanvas platform's DeviceControl.
        DeviceControl.setLights(0, 100);
        this.gameMidlet = gameMidlet;
        gameRunning = false;
        screenState = 0;
        lastTickTime = 0L;
        softIndex = 0;
        // Canvas size is read once here; clip resets and centred layout throughout use these
        // values.
        screenWidthFull = (short) getWidth();
        screenHeightFull = (short) getHeight();
        charSpacing = 7;
        lineSpacing = 7;
        charWidth = 7;
        inputBoxHeight = 7;
        headerGap = 12;
        fontHeight = 16;
        columnWidth = 62;
        rowHeight = 17;
        statusPadding = 2;
        headerHeight = 36;
        moneyRowOffset = 14;
        barHeight = 8;
        speedIconWidth = 10;
        lineHeight = 8;
        starSpacing = 4;
        starGap = 4;
        textHeight = 12;
        panelHeight = 12;
        pageTabWidth = 102;
        iconHeight = 17;
        propertyIconWidth = 18;
        propertyIconHeight = 13;
        eventIconWidth = 17;
        eventIconHeight = 17;
        navArrowWidth = 58;
        arrowHeight = 16;
        pageDotSpacing = 17;
        pageDotHeight = 17;
        scrollBarWidth = 6;
        panelWidth = 119;
        // On a 208-pixel-high screen this gives 208 - 36 + 10 = 182 for the first dialog line and
        // 182 + 7 + 5 = 194 for the second. Both lie inside the 36-pixel bottom bar, which starts
        // at 208 - 36 + 1 = 173.
        creditX = (short) (screenHeightFull - headerHeight + 10);
        creditY = (short) (creditX + lineSpacing + 5);
        endingDone = false;
        try {
            // Handset names sit on one script line at byte offset 780. The bytes up to the next
            // line break are decoded as UTF-8.
            handsetNames = new String(readScriptBytes(780), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            System.out.println("Do not support encoding in variable mobile");
        }
        try {
            logoImage = Image.createImage("/image/logo.png");
            titleImage = Image.createImage("/image/title.png");
        } catch (IOException e) {
            System.out.println("Error at load image.");
        }
        volumeLevel = 5;
        // The title music is realized and prefetched here but only started when the title screen
        // gives way to the main menu.
        loadBgm("komb-title.mid");
        try {
            // A failed font load leaves fontImage null, and drawBitmapText then draws nothing for
            // every bitmap string.
            fontImage = Image.createImage("/image/aim_font copy2.png");
        } catch (IOException e) {
        }
        listScroll = 0;
        // Starts the logo timer that paint compares against.
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Copies the three finance settings out of gameLogic when the management pages open, so number
     * entry edits these copies and starts from the current values.
     */
    private void backupSettings() {
        advertisingUnit = gameLogic.advertisingUnit;
        maintenancePercent = gameLogic.maintenancePercent;
        subscribeFee = gameLogic.subscribeFee;
    }

    /**
     * Writes the edited copies back to gameLogic. The subscribe fee goes through setSubscribeFee;
     * the other two fields are assigned directly.
     */
    public void restoreSettings() {
        gameLogic.advertisingUnit = advertisingUnit;
        gameLogic.maintenancePercent = maintenancePercent;
        gameLogic.setSubscribeFee(subscribeFee);
    }

    /**
     * Parses the typed digits for field item (1 advertising, 2 maintenance, 3 subscribe fee),
     * clamps them, and applies all three copies to gameLogic at once. Example: '1500' for
     * advertising becomes 1000. '45' for maintenance stays 45 through clampToDigits and is cut to
     * 30 by clampLevel.
     */
    private void applyInput(int item) {
        // an empty buffer leaves the current values unchanged
        if (inputBuffer.trim().length() > 0) {
            switch (item) {
                case 1:
                    advertisingUnit = clampToDigits(Integer.valueOf(inputBuffer.trim()).intValue(), 3, false);
                    break;
                case 2:
                    // Maintenance is clamped twice: first to 0..100 by digit count, then to 0..30,
                    // the range shown on the financial page.
                    maintenancePercent = clampLevel(clampToDigits(Integer.valueOf(inputBuffer.trim()).intValue(), 2, false));
                    break;
                case 3:
                    // offset0 makes the limit 99 instead of 100, the largest two-digit fee.
                    subscribeFee = clampToDigits(Integer.valueOf(inputBuffer.trim()).intValue(), 2, true);
                    break;
                default:
                    break;
            }
        }
        // Runs even when the buffer is empty, which rewrites gameLogic with the unchanged copies.
        restoreSettings();
    }

    /*
     * Reads cursor position, tile table, map scroll and play time of a saved game.
     */
    public void loadGameState(DataInputStream stream) {
        // Field order is fixed: cursor column and row, every tileTable byte row by row, map scroll
        // origin, then play time as a long. A save writer must emit the same order. A failed read
        // stops at that field, leaving the fields before it already replaced.
        try {
            cursorCol = stream.readByte();
            cursorRow = stream.readByte();
            for (short row = 0; row < tileTable.length; row++) {
                for (short col = 0; col < tileTable[row].length; col++) {
                    tileTable[row][col] = stream.readByte();
                }
            }
            mapCursorX = stream.readByte();
            mapCursorY = stream.readByte();
            usageMillis = stream.readLong();
        } catch (IOException e) {
            System.out.println("Error at GameCanvas.loadGameState");
        }
    }

    /**
     * Per-frame step. Before play it only repaints. In play it applies one cursor request, paints
     * synchronously, then either runs the ending sequence or adds play time. Every 300 ms it also
     * advances the game, turns the first queued event into a notice and consumes all alerts.
     */
    public void updateFrame() {
        if (!gameRunning) {
            // serviceRepaints blocks until paint has finished, so each frame is fully drawn before
            // any state below changes.
            repaint();
            serviceRepaints();
        } else {
            updateMapCursor();
            repaint();
            serviceRepaints();
            // Mode 11 is the ending. Its first stage shows the picture that paint draws while
            // endingDone is false.
            if (gameMode == 11) {
                if (!endingDone) {
                    if (gameLogic.gameOver) {
                        // After a win, the win screen painted just above stays up for 3 s while
                        // this thread sleeps. Then the credit offsets reset to 0 and credit page 0
                        // starts, centred.
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                        }
                        creditX = 0;
                        creditY = 0;
                        menuIndex = 0;
                        endingDone = true;
                    }
                } else if (gameLogic.gameOver) {
                    // scroll the ending credits page by page
                    if (menuIndex == 0) {
                        // Page 0 starts centred and only scrolls out. From 0, in steps of 4,
                        // creditX reaches -128 and then -132, the first value not above -130,
                        // which ends the page.
                        if (creditX > -130) {
                            creditX -= 4;
                            creditY -= 4;
                        } else {
                            // Every later page enters from the right screen edge.
                            menuIndex = 1;
                            creditX = screenWidthFull;
                            creditY = screenWidthFull;
                        }
                    } else if (menuIndex >= 1 && menuIndex <= 8) {
                        if (creditX > -130) {
                            creditX -= 4;
                            creditY -= 4;
                            // The 2 s hold happens only if creditX lands exactly on -4, which
                            // needs a start width that is a multiple of 4. With a width of 176
                            // that is the 45th step, when the text is 4 px left of centre.
                            if (creditX == -4) {
                                try {
                                    Thread.sleep(2000L);
                                } catch (InterruptedException e) {
                                }
                            }
                        } else {
                            menuIndex++;
                            creditX = screenWidthFull;
                            creditY = screenWidthFull;
                        }
                    }
                }
            } else {
                // Outside the ending, wall time since the last frame is added to usageMillis. Time
                // spent on management pages and in dialogs counts too.
                long nowTime = System.currentTimeMillis();
                usageMillis += nowTime - playStartMillis;
                playStartMillis = nowTime;
            }
            // The turn advances once per 300 ms of wall time, independent of frame rate.
            // lastTickTime is taken after the event and alert handling, so the next interval
            // starts when that work ends. advanceTurn is called in every gameMode while playing.
            if (System.currentTimeMillis() - lastTickTime > 300L) {
                gameLogic.advanceTurn();
                byte eventIndex = 0;
                // Only the first non-null entry is looked at each tick, because the break at the
                // end of the loop body leaves the loop after it. The entry is cleared only when a
                // notice is shown, which needs gameMode 0 and no notice already on screen;
                // otherwise it stays for a later tick.
                while (eventIndex < gameLogic.eventQueue.length) {
                    if (gameLogic.eventQueue[eventIndex] == null) {
                        eventIndex++;
                        continue;
                    }
                    // Byte 0 of an entry is its event code. Codes 2, 3, 5 and 6 become notices 1
                    // to 4, shown as 'A new handset was released', 'Research ended', 'A building
                    // broke down' and 'Research failed'; other codes are left in place.
                    switch (((byte[]) gameLogic.eventQueue[eventIndex])[0]) {
                        case 2:
                            if (!eventShown && gameMode == 0) {
                                eventShown = true;
                                eventType = 1;
                                gameLogic.eventQueue[eventIndex] = null;
                            }
                            break;
                        case 3:
                            if (!eventShown && gameMode == 0) {
                                eventShown = true;
                                eventType = 2;
                                gameLogic.eventQueue[eventIndex] = null;
                            }
                            break;
                        case 5:
                            if (!eventShown && gameMode == 0) {
                                eventShown = true;
                                eventType = 3;
                                gameLogic.eventQueue[eventIndex] = null;
                            }
                            break;
                        case 6:
                            if (!eventShown && gameMode == 0) {
                                eventShown = true;
                                eventType = 4;
                                gameLogic.eventQueue[eventIndex] = null;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Every alert is consumed each tick. An alert with code 4 carries a map row and
                // column in bytes 1 and 2. Coverage and statistics are then recomputed, and if
                // that tile is a research lab, startEvent is called with the static
                // GameLogic.eventType.
                for (byte slotIndex = 0; slotIndex < gameLogic.alertQueue.length; slotIndex++) {
                    if (gameLogic.alertQueue[slotIndex] != null) {
                        byte[] data = (byte[]) gameLogic.alertQueue[slotIndex];
                        gameLogic.alertQueue[slotIndex] = null;
                        if (data[0] == 4) {
                            gameLogic.spreadCellCoverage();
                            gameLogic.recalcStatistics();
                            byte tileIndex = gameLogic.getTileType(data[1], data[2]);
                            if (tileIndex == gameLogic.RESEARCH_LAB) {
                                gameLogic.startEvent(GameLogic.eventType);
                            }
                        }
                    }
                }
                lastTickTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Fills only on every second call, flipping flashToggle each time. Called once per frame from
     * the financial page, it makes the number-entry box blink at half the frame rate.
     */
    public void drawRectFill(Graphics g, int x, int y, int w, int h, int red, int green, int blue) {
        if (flashToggle) {
            g.setColor(red, green, blue);
            g.fillRect(x, y, w, h);
        }
        flashToggle = !flashToggle;
    }

    /**
     * Bottom bar for the map: background stripes, corner icons, speed icon, money,
     * customers/people, and signal and satisfaction icons. Each sprite is cut by setting a clip
     * the size of one frame and drawing the whole sheet shifted so that frame lands in the clip.
     * The clip is then reset to the full screen, which later drawing depends on.
     */
    public void drawStatusBar(Graphics g, int width, int bottom, byte speed, long money, int curValue, int maxValue) {
        int top = bottom - headerHeight + 1;
        // Colours here are packed RGB ints; the stripes are a fill, a top edge line, a highlight
        // two rows lower and a bottom edge line.
        g.setColor(48127);
        g.fillRect(0, top, width, headerHeight);
        g.setColor(1114248);
        g.fillRect(0, top, width, 1);
        g.setColor(6741503);
        g.fillRect(0, top + 2, width, 2);
        g.setColor(41441);
        g.fillRect(0, bottom - 1, width, 1);
        byte iconWidth = columnWidth;
        byte iconRows = rowHeight;
        // The right corner shows the right half of iconImage, because the sheet is drawn half its
        // width to the left of the clip. With columnWidth 62, a 31-pixel clip at width - 31 shows
        // sheet columns 31 to 61.
        int rightX = width - iconWidth / 2;
        int iconTop = bottom - iconRows + 1;
        g.setClip(rightX, iconTop, iconWidth / 2, iconRows);
        g.drawImage(iconImage, rightX - iconWidth / 2, iconTop, Graphics.TOP | Graphics.LEFT);
        drawSpeedIcon(g, width, bottom, speed);
        int leftX = 0;
        // The left corner shows the sheet's left half, columns 0 to 30.
        int leftTop = bottom - rowHeight + 1;
        g.setClip(leftX, leftTop, columnWidth / 2, rowHeight);
        g.drawImage(iconImage, leftX, leftTop, Graphics.TOP | Graphics.LEFT);
        // The money icon is the first 7-pixel frame of digitImage, 28 px above the bottom.
        int moneyIconX = width / 2 - 57;
        int moneyIconY = bottom - 28;
        g.setClip(moneyIconX, moneyIconY, 7, panelHeight);
        g.drawImage(digitImage, moneyIconX, moneyIconY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidthFull, screenHeightFull);
        // Money is clamped to 0 .. 999,999,999,999, so at most 12 digits are drawn; a negative
        // balance shows as 0. The text starts at a fixed x of 42.
        long shownMoney = money;
        if (shownMoney < 0L) {
            shownMoney = 0L;
        } else if (shownMoney > 999999999999L) {
            shownMoney = 999999999999L;
        }
        drawBitmapText(g, (byte) 1, 42, moneyIconY + 3, Long.toString(shownMoney));
        int customerIconX = width / 2 - 47;
        int customerIconY = bottom - 14;
        g.setClip(customerIconX, customerIconY, 5, panelHeight);
        // The customer icon is a 5-pixel frame cut from digitImage starting at column 7.
        g.drawImage(digitImage, customerIconX - 7, customerIconY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidthFull, screenHeightFull);
        // Customers and people are clamped to 0..99999 each, so the 'a/b' text is at most 11
        // characters.
        int shownCurrent = curValue;
        int shownMax = maxValue;
        if (shownCurrent < 0) {
            shownCurrent = 0;
        } else if (shownCurrent > 99999) {
            shownCurrent = 99999;
        }
        if (shownMax < 0) {
            shownMax = 0;
        } else if (shownMax > 99999) {
            shownMax = 99999;
        }
        drawBitmapText(g, (byte) 1, 50, customerIconY + 3,
                new StringBuffer().append(shownCurrent).append("/").append(shownMax).toString());
        int signalIconX = width / 2 + 12;
        int signalIconY = bottom - 26;
        // Signal and satisfaction icons are adjacent 7 by 8 frames of buttonImage. The second is
        // drawn with the sheet 7 px further left, so it shows the next frame.
        g.setClip(signalIconX, signalIconY, 7, 8);
        g.drawImage(buttonImage, signalIconX, signalIconY, Graphics.TOP | Graphics.LEFT);
        int satisfactionIconX = width / 2 + 12;
        int satisfactionIconY = bottom - 11;
        g.setClip(satisfactionIconX, satisfactionIconY, 7, 8);
        g.drawImage(buttonImage, satisfactionIconX - 7, satisfactionIconY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidthFull, screenHeightFull);
    }

    /**
     * Bottom bar message for the current context. In the tile dialog (gameMode 2) it explains
     * actionType; on management pages it explains the selected entry. The arrow halves from
     * drawNavArrows mark a yes/no choice. Text lines are drawn at creditX and creditY, used here
     * as y positions.
     */
    public void drawDialogBox(Graphics g, int width, int bottom, int actionType) {
        int top = bottom - headerHeight + 1;
        g.setColor(255, 255, 255);
        g.setColor(48127);
        g.fillRect(0, top, width, headerHeight);
        g.setColor(1114248);
        g.fillRect(0, top, width, 1);
        g.setColor(6741503);
        g.fillRect(0, top + 2, width, 2);
        g.setColor(41441);
        g.fillRect(0, bottom - 1, width, 1);
        if (gameMode == 2) {
            // actionType 6 is never a tile stat here. paint passes it when money is below the
            // price, replacing the tile's own action.
            if (actionType == 6) {
                // Colour type 0 and centring across the full width apply to every message in this
                // method.
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "You have not enough money.");
            } else if (actionType != 0) {
                drawNavArrows(g, width, bottom);
                // Script hint indexes: actions 1 and 2 use entries 0 and 1 of the first group, and
                // actions 3, 4, 5 and 7 use 60 to 63. Other values draw only the arrows.
                switch (actionType) {
                    case 1:
                        drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(0));
                        drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(0));
                        break;
                    case 2:
                        drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(1));
                        drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(1));
                        break;
                    case 3:
                        drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(60));
                        drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(60));
                        break;
                    case 4:
                        drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(61));
                        drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(61));
                        break;
                    case 5:
                        drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(62));
                        drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(62));
                        break;
                    case 7:
                        drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(63));
                        drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(63));
                        break;
                    default:
                        break;
                }
            } else if (actionType == 0) {
                // actionType 0 outside the building chooser means the tile offers nothing; paint
                // also sets actionBlocked for this case.
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "You can't do anything.");
            }
        } else if (currentPage == 1) {
            drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "Show important summarized");
            drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, "stats, revenue and expense.");
        } else if (currentPage == 4) {
            // Handset slot states: 1 ready (offered for launch by the left soft key), 2 launched,
            // 3 obsolete. menuIndex is 1-based over slots, so slot menuIndex - 1 is tested.
            if (menuIndex != 0) {
                if (gameLogic.slotStates[menuIndex - 1] == 1) {
                    drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "Do you want to set");
                    drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, "status to launch ?");
                    drawNavArrows(g, width, bottom);
                } else if (gameLogic.slotStates[menuIndex - 1] == 2) {
                    drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "This handset is launched.");
                } else if (gameLogic.slotStates[menuIndex - 1] == 3) {
                    drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "This handset is obsoleted.");
                }
            } else {
                // With the heading selected, the handset page shows hint 70, the only entry of its
                // script line.
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(70));
                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(70));
            }
        } else if (currentPage == 3) {
            // In number entry the prompt is hint 3, with arrows for confirm and cancel. Otherwise
            // hints 20 to 23 follow the selected field, 0 being the heading.
            if (gameMode == 3) {
                drawNavArrows(g, width, bottom);
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(3));
                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(3));
            } else {
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(menuIndex + 20));
                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(menuIndex + 20));
            }
        } else if (currentPage == 2) {
            // Research page: options 1 to 3 correspond to GameLogic.eventType 1 to 3, and only one
            // runs at a time. The running option shows hint 14 with arrows. A free option shows
            // its own hint while nothing else runs. Option 2 also needs slotCount below maxSlots.
            if (menuIndex != 0) {
                // With no research lab built, every option shows the same requirement message.
                if (GameLogic.researchLabCount > 0) {
                    if (menuIndex == 1) {
                        if (GameLogic.eventType == 1) {
                            drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(14));
                            drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(14));
                            drawNavArrows(g, width, bottom);
                        } else if (GameLogic.eventType != 2 && GameLogic.eventType != 3) {
                            drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(menuIndex + 10));
                            drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(menuIndex + 10));
                            drawNavArrows(g, width, bottom);
                        } else {
                            drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "You can research one purpose");
                            drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, "at one time.");
                        }
                    } else if (menuIndex == 2) {
                        // The handset option is closed once slotCount reaches maxSlots, regardless
                        // of running research.
                        if (gameLogic.slotCount < gameLogic.maxSlots) {
                            if (GameLogic.eventType == 2) {
                                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(14));
                                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(14));
                                drawNavArrows(g, width, bottom);
                            } else if (GameLogic.eventType != 1 && GameLogic.eventType != 3) {
                                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(menuIndex + 10));
                                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(menuIndex + 10));
                                drawNavArrows(g, width, bottom);
                            } else {
                                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "You can research one purpose");
                                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, "at one time.");
                            }
                        } else {
                            drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "You cannot research");
                            drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, "in this research anymore.");
                        }
                    } else if (menuIndex == 3) {
                        if (GameLogic.eventType == 3) {
                            drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(14));
                            drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(14));
                            drawNavArrows(g, width, bottom);
                        } else if (GameLogic.eventType != 2 && GameLogic.eventType != 1) {
                            drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(menuIndex + 10));
                            drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(menuIndex + 10));
                            drawNavArrows(g, width, bottom);
                        } else {
                            drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "You can research one purpose");
                            drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, "at one time.");
                        }
                    }
                } else {
                    drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "You need to build a research");
                    drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, "lab before can research.");
                }
            } else {
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(menuIndex + 10));
                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(menuIndex + 10));
            }
        } else if (currentPage == 5) {
            // Setting page indexes: 0 heading (hint 40), 1 to 3 save to slot n, 4 to 6 load slot n
            // - 3, 7 volume.
            if (menuIndex == 0) {
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(menuIndex + 40));
                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(menuIndex + 40));
            } else if (menuIndex >= 1 && menuIndex <= 3) {
                drawNavArrows(g, width, bottom);
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "Do you want to save");
                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0,
                        new StringBuffer().append("game in slot ").append(menuIndex).append("?").toString());
            } else if (menuIndex >= 4 && menuIndex <= 6) {
                drawNavArrows(g, width, bottom);
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "Do you want to load");
                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0,
                        new StringBuffer().append("game from slot ").append(menuIndex - 3).append("?").toString());
            } else if (menuIndex == 7) {
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "Adjust volume.");
            }
        } else if (currentPage == 6) {
            // Exit page: 0 heading, 1 returns to the map, 2 leaves to the start menu, with hints
            // 50 and 51.
            if (menuIndex == 0) {
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, "Return/Exit");
                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, "Game.");
            } else if (menuIndex > 0) {
                drawNavArrows(g, width, bottom);
                drawAlignedText(g, 0, creditX, screenWidthFull, true, false, 0, getMessageA(menuIndex + 50 - 1));
                drawAlignedText(g, 0, creditY, screenWidthFull, true, false, 0, getMessageB(menuIndex + 50 - 1));
            }
        }
    }

    /**
     * Diagnostic strip with the midlet's calls per second and average frame time, drawn in the
     * system font on a white band 10 px high at y 15.
     */
    public void drawCpsInfo(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 15, screenWidthFull, 10);
        g.setColor(255, 0, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(new StringBuffer().append("CPS=").append(gameMidlet.getFps()).toString(), 0, 15, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("Average=").append(gameMidlet.getAvgFrameMs()).toString(), 45, 15, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a dot image for each page 1 to 6, 17 px apart, skipping the active page so its slot
     * keeps what the tab strip drew. Active page 3 gets no dot at startX + 34.
     */
    public void drawPageDots(Graphics g, int activePage) {
        // Dots start where the centred tab strip starts, 3 px below the 16-pixel top bar.
        short startX = (short) ((screenWidthFull - pageTabWidth) / 2);
        short startY = (short) (fontHeight + 3);
        for (byte dot = 1; dot <= 6; dot++) {
            if (dot != activePage) {
                g.drawImage(pageDotImage, startX + (dot - 1) * pageDotSpacing, startY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Map screen overlay: the top bar with title and date, then the bottom status bar.
     */
    public void drawStatusWithText(Graphics g, int width, int height, byte speed, long money, int curValue,
            int maxValue, String title, int day, int month, int year) {
        drawTopBar(g, title, day, month, year);
        drawStatusBar(g, width, height, speed, money, curValue, maxValue);
    }

    /**
     * Eight-colour gradient bar. The top half gets colour 0 and the bottom half colour 7. Bands 1
     * to 6, each height/8 high, are then painted over at y + band * (height/8). With height 8
     * every row gets its own colour; below 8 the bands are 0 px high and only the two halves show.
     */
    private void drawMenuBar(Graphics g, int x, int y, int width, int height) {
        int[] colors = {10539260, 9289975, 8040690, 6725870, 5411049, 4096229, 2781408, 1466588};
        g.setColor(colors[0]);
        g.fillRect(x, y, width, height / 2);
        g.setColor(colors[7]);
        g.fillRect(x, y + height / 2, width, height / 2);
        for (byte band = 1; band < 7; band++) {
            g.setColor(colors[band]);
            g.fillRect(x, y + band * (height / 8), width, height / 8);
        }
    }

    /**
     * Rounded menu button, 80 by 9 inside an 84 by 13 border. It is blue for state 0; for any
     * other state it is orange and drawn 5 px further left, marking the selected item. The colour
     * is left black afterwards.
     */
    void drawToggleButton(Graphics g, int x, int y, byte highlightState) {
        int b_w = 80;
        int b_h = 9;
        if (highlightState == 0) {
            g.setColor(24, 8, 132);
            g.fillRoundRect(x, y, b_w + 4, b_h + 4, 9, 9);
            g.setColor(0, 181, 255);
            g.fillRoundRect(x + 2, y + 2, b_w, b_h, 9, 9);
            g.setColor(0, 165, 231);
            g.fillRect(x + 3, y + 6, b_w - 3, 1);
            g.setColor(107, 214, 255);
            g.fillRect(x + 3, y + 8, b_w - 3, 2);
        } else {
            // The selected button moves left, and paint draws its label 6 px further left to
            // follow it.
            int shiftedX = x - 5;
            g.setColor(24, 8, 132);
            g.fillRoundRect(shiftedX, y, b_w + 4, b_h + 4, 5, 5);
            g.setColor(255, 165, 67);
            g.fillRoundRect(shiftedX + 2, y + 2, b_w, b_h, 9, 9);
            g.setColor(231, 123, 0);
            g.fillRect(shiftedX + 3, y + 6, b_w - 3, 1);
            g.setColor(255, 214, 165);
            g.fillRect(shiftedX + 3, y + 8, b_w - 3, 2);
        }
        g.setColor(0);
    }

    /**
     * Three rows, 40 px apart, starting at slot item_num (listScroll). Each row shows the slot
     * number, a 16-pixel handset icon, and model, price and status text. A red box marks row
     * menuIndex - 1 - listScroll, since menuIndex 0 is the page heading.
     */
    public void drawHandsetList(Graphics g, int item_num, int item_x0, int item_y0) {
        setFontAndGet(g);
        for (byte i = 0; i < 3; i++) {
            // Rows past the last slot are left empty, so a list shorter than three shows blank
            // space.
            if (item_num + i < gameLogic.slotCount) {
                String line = gameLogic.getDelimitedPart((byte) (item_num + i), handsetNames, ',', gameLogic.maxSlots);
                // Icons sit in a grid of 16-pixel frames, five per column. Slot 7 uses column 7 /
                // 5 = 1 and row 7 % 5 = 2, so the sheet is drawn 16 px left and 32 px up.
                byte j = (byte) ((item_num + i) / 5);
                byte k = (byte) ((item_num + i) % 5);
                drawAlignedText(g, item_x0 - 3, item_y0 + i * 40, screenWidthFull, false, false, 0,
                        Integer.toString(item_num + i + 1));
                g.setClip(item_x0 + 12, item_y0 + i * 40, 16, 16);
                g.drawImage(mobileImage, item_x0 + 12 - 16 * j, item_y0 + i * 40 - 16 * k, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidthFull, screenHeightFull);
                // The three status texts differ only in their last word. A slot in any other state
                // gets its number and icon but no text.
                if (gameLogic.slotStates[item_num + i] == 1) {
                    drawWrappedText(g, item_x0 + 30, item_y0 + i * 40, screenWidthFull - 17, lineSpacing + 3, false, 0, 1,
                            new StringBuffer().append("Model: ").append(line).append(" Price: ")
                            .append(gameLogic.getSlotCost(item_num + i)).append(" Status: ready").toString());
                } else if (gameLogic.slotStates[item_num + i] == 2) {
                    drawWrappedText(g, item_x0 + 30, item_y0 + i * 40, screenWidthFull - 17, lineSpacing + 3, false, 0, 1,
                            new StringBuffer().append("Model: ").append(line).append(" Price: ")
                            .append(gameLogic.getSlotCost(item_num + i)).append(" Status: launch").toString());
                } else if (gameLogic.slotStates[item_num + i] == 3) {
                    drawWrappedText(g, item_x0 + 30, item_y0 + i * 40, screenWidthFull - 17, lineSpacing + 3, false, 0, 1,
                            new StringBuffer().append("Model: ").append(line).append(" Price: ")
                            .append(gameLogic.getSlotCost(item_num + i)).append(" Status: obsolete").toString());
                }
            }
        }
        g.setColor(16711680);
        // menuIndex 4 with listScroll 1 selects visible row 2, so the box is at item_y0 - 5 + 80
        // and 36 px high, inside the 40-pixel row.
        g.drawRect(12, item_y0 - 5 + 40 * (menuIndex - 1 - listScroll), screenWidthFull - 29, 36);
    }

    /**
     * Black box len characters wide behind the typed digits. nRd is the bitmap colour type passed
     * on to drawBitmapText.
     */
    public void drawLabelBar(Graphics g, int strX, int strY, int len, int nRd, String str) {
        g.setColor(0);
        g.fillRect(strX, strY, len * charWidth, inputBoxHeight);
        drawBitmapText(g, (byte) nRd, strX, strY, str);
    }

    /**
     * Draws one 3-pixel star per 10 points of level, each cut from buttonImage at sheet column 34
     * + 3 * type. Types outside 0..3 fall back to 0.
     */
    public void drawStars(Graphics g, int x, int y, byte level, byte starType) {
        byte type = starType;
        short starY0 = (short) y;
        // Integer division drops the remainder: 75 gives 7 stars, 9 gives none, 100 gives 10.
        byte stars = (byte) (level / 10);
        if (type < 0 || type > 3) {
            type = 0;
        }
        for (byte i = 0; i < stars; i++) {
            short starX = (short) (x + i * 3);
            g.setClip(starX, starY0, 3, 7);
            g.drawImage(buttonImage, starX - 3 * type - 34, starY0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidthFull, screenHeightFull);
    }

    /**
     * Text inside the popup frame. msgIndex 11 to 14 are event notices under the heading
     * 'Information'. 4 describes selectedBuilding and its cost. Any other value shows the tile's
     * customers, people, signal and satisfaction, plus a price line when priceLabel is not empty.
     */
    public void drawInfoPanel(Graphics g, String pageTitle, int customers, int people, int signal, int price,
            int satisfaction, int msgIndex, String priceLabel, String priceSuffix) {
        // Panel text starts 20 px left of centre and 55 px from the top (2 * 16 + 23), to the
        // right of the frame's left box.
        short base_X = (short) (screenWidthFull / 2 - 20);
        short base_Y = (short) (2 * fontHeight + 23);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (msgIndex != 11 && msgIndex != 12 && msgIndex != 13 && msgIndex != 14) {
            drawAlignedText(g, base_X, base_Y - 3, screenWidthFull - 22, true, false, 0, pageTitle);
        } else {
            drawAlignedText(g, base_X, base_Y - 3, screenWidthFull - 22, true, false, 0, "Information");
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (msgIndex == 4) {
            String itemStr = "";
            // The description follows selectedBuilding, not the tile under the cursor, because
            // this view is shown while choosing what to build.
            if (selectedBuilding == gameLogic.SIGNAL_CAR) {
                itemStr = "Smallest signal transmission. Cheap, no waiting time for building but spread fair signal.";
            } else if (selectedBuilding == gameLogic.SMALL_CELL) {
                itemStr = "Small signal transmission that spread signal out around the center.";
            } else if (selectedBuilding == gameLogic.MEDIUM_CELL) {
                itemStr = "Standard signal base station that spread very good signal.";
            } else if (selectedBuilding == gameLogic.LARGE_CELL) {
                itemStr = "Largest signal base station. Long length signal but expensive.";
            } else if (selectedBuilding == gameLogic.MOBILE_SHOP) {
                itemStr = "Mobile shop will increase mobile phone demand of nearby customers.";
            } else if (selectedBuilding == gameLogic.SERVICE_CENTER) {
                itemStr = "Service center will increase both mobile phone revenue and customer satisfaction in the area.";
            } else if (selectedBuilding == gameLogic.RESEARCH_LAB) {
                itemStr = "Allow to do research and develop mobile phone products.";
            }
            // The description is word-wrapped by drawParagraph; the cost line is pinned near the
            // bottom of the screen.
            drawParagraph(g, base_X, base_Y + 15, screenWidthFull - 2, lineSpacing + 2, false, false, 0, itemStr);
            drawWrappedText(g, base_X, screenHeightFull - 10 * lineSpacing - 1, screenWidthFull - 22, lineSpacing + 3,
                    false, 0, 1, new StringBuffer().append(priceLabel).append(" ").append(price).append(priceSuffix)
                    .toString());
        } else if (msgIndex == 11) {
            drawAlignedText(g, base_X, base_Y + lineSpacing + 2, screenWidthFull - 22, true, false, 0, "A new handset");
            drawAlignedText(g, base_X - 4, base_Y + 2 * (lineSpacing + 2), screenWidthFull - 22, true, false, 0,
                    "was released.");
        } else if (msgIndex == 12) {
            drawAlignedText(g, base_X, base_Y + lineSpacing + 2, screenWidthFull - 22, true, false, 0, "Research ended.");
        } else if (msgIndex == 13) {
            drawAlignedText(g, base_X, base_Y + lineSpacing + 2, screenWidthFull - 22, true, false, 0, "A building");
            drawAlignedText(g, base_X, base_Y + 2 * (lineSpacing + 2), screenWidthFull - 22, true, false, 0,
                    "broke down.");
        } else if (msgIndex == 14) {
            drawAlignedText(g, base_X, base_Y + lineSpacing + 2, screenWidthFull - 22 - 1, true, false, 0,
                    "Research failed.");
        } else if (priceLabel.equals("")) {
            drawWrappedText(g, base_X, base_Y + lineSpacing + 8, screenWidthFull - 22, lineSpacing + 3, false, 0, 1,
                    new StringBuffer().append("Customer ").append(customers).append(" People ").append(people)
                    .append(" Signal ").append(signal).append("% Satisfied ").append(satisfaction).append("%")
                    .toString());
        } else {
            drawWrappedText(g, base_X, base_Y + lineSpacing + 8, screenWidthFull - 22, lineSpacing + 3, false, 0, 1,
                    new StringBuffer().append("Customer ").append(customers).append(" People ").append(people)
                    .append(" Signal ").append(signal).append("% Satisfied ").append(satisfaction).append("%")
                    .toString());
            // The price line sits a fixed distance above the screen bottom: 10 * lineSpacing + 1 =
            // 71 px with lineSpacing 7.
            drawWrappedText(g, base_X, screenHeightFull - 10 * lineSpacing - 1, screenWidthFull - 22, lineSpacing + 3,
                    false, 0, 1, new StringBuffer().append(priceLabel).append(" ").append(price).append(priceSuffix)
                    .toString());
        }
    }

    /**
     * Layers of the tile dialog and the notice view: the top bar, the popup frame raised 5 px,
     * then the bottom message for actionType.
     */
    public void drawTextPanel(Graphics g, int width, int height, String title, int day, int month, int year,
            int actionType) {
        drawTopBar(g, title, day, month, year);
        drawPopupFrame(g, width, height - 10);
        drawDialogBox(g, width, height, actionType);
    }

    /**
     * Draws a 150 by 100 frame centred in the given size, with a two-part tab strip on top and a
     * lighter box on its left. While choosingBuilding, an 18 by 10 frame cut from buttonImage at
     * column 40 is shown below that box.
     */
    public void drawPopupFrame(Graphics g, int frameWidth, int frameHeight) {
        g.setColor(26, 13, 133);
        // The frame is centred in frameWidth by frameHeight; drawTextPanel passes height - 10,
        // which moves it 5 px up.
        g.fillRect((frameWidth - 150) / 2, (frameHeight - 100) / 2, 150, 100);
        g.setColor(0, 126, 255);
        g.fillRect((frameWidth - 148) / 2, (frameHeight - 86) / 2, 148, 92);
        g.setColor(26, 13, 133);
        g.fillRoundRect((frameWidth - 148) / 2, (frameHeight - 98) / 2, 47, 11, 9, 9);
        g.setColor(0, 126, 255);
        g.fillRoundRect((frameWidth - 148) / 2 + 47, (frameHeight - 98) / 2, 101, 11, 9, 9);
        g.setColor(26, 13, 133);
        g.setColor(110, 214, 255);
        g.fillRect((frameWidth - 144) / 2, (frameHeight - 70) / 2 + 6, 36, 52);
        g.setColor(0, 183, 255);
        g.fillRect((frameWidth - 142) / 2, (frameHeight - 70) / 2 + 7, 34, 36);
        g.setColor(0, 161, 225);
        if (choosingBuilding) {
            g.setClip((frameWidth - 126) / 2, (frameHeight - 80) / 2 + 51, 18, 10);
            g.drawImage(buttonImage, (frameWidth - 126) / 2 - 40, (frameHeight - 80) / 2 + 51, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidthFull, screenHeightFull);
        }
    }

    /**
     * Cuts the speed indicator from buttonImage, starting at sheet column 13 + offset. Speed 1
     * shows 9 px from column 13 and speed 3 shows 15 px from the same column. Speed 2 shows 12 px
     * from column 22, and any other value 10 px from column 23; these last two are placed 1 px to
     * the right.
     */
    public void drawSpeedIcon(Graphics g, int width, int bottom, byte speed) {
        byte clipHeight = barHeight;
        int iconX = width / 2 + 70;
        int iconY = bottom - (lineHeight + 2);
        int offset = 10;
        int clipWidth = 10;
        switch (speed) {
            case 1:
                offset = 0;
                clipWidth = 9;
                break;
            case 2:
                offset = 9;
                clipWidth = 12;
                break;
            case 3:
                offset = 0;
                clipWidth = 15;
                break;
            default:
                break;
        }
        if (speed != 1 && speed != 3) {
            g.setClip(iconX + 1, iconY, clipWidth, clipHeight);
            g.drawImage(buttonImage, iconX + 1 - offset - 13, iconY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(iconX, iconY, clipWidth, clipHeight);
            g.drawImage(buttonImage, iconX - offset - 13, iconY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidthFull, screenHeightFull);
    }

    /*
     * Draws space separated words in pairs: even words at the left edge, odd words right aligned.
     */
    public void drawWrappedText(Graphics g, int leftX, int topY, int rightX, int lineGap, boolean isNative,
            int leftColor, int rightColor, String message) {
        Font font = setFontAndGet(g);
        int wordNum = 1;
        // The word count is the number of spaces plus one, so an empty message yields one empty
        // word.
        for (int i = 0; i < message.length(); i++) {
            if (message.charAt(i) == ' ') {
                wordNum++;
            }
        }
        String[] word = new String[wordNum];
        for (int i = 0; i < word.length; i++) {
            word[i] = "";
        }
        int index1 = 0;
        for (int i = 0; i < message.length(); i++) {
            if (message.charAt(i) != ' ') {
                word[index1] = new StringBuffer().append(word[index1]).append(message.charAt(i)).toString();
            } else {
                index1++;
            }
        }
        // Word i goes on line i / 2, so each line holds a left-aligned label and a right-aligned
        // value.
        for (int i = 0; i < word.length; i++) {
            if (i % 2 == 0) {
                if (isNative) {
                    g.setColor(leftColor);
                    g.drawString(word[i], leftX, topY + i / 2 * lineGap, 0);
                } else {
                    drawBitmapText(g, (byte) leftColor, leftX, topY + i / 2 * lineGap, word[i]);
                }
            } else if (isNative) {
                g.setColor(leftColor);
                g.drawString(word[i], rightX - font.stringWidth(word[i]), topY + i / 2 * lineGap, 0);
            } else {
                // Right alignment for the bitmap font counts charSpacing - 1 px per character plus
                // 2, matching the 6-pixel advance of drawBitmapText. '20' with rightX 150 starts
                // at 150 - 12 - 2 = 136.
                drawBitmapText(g, (byte) rightColor, rightX - word[i].length() * (charSpacing - 1) - 2,
                        topY + i / 2 * lineGap, word[i]);
            }
        }
    }

    /**
     * Body of management page `page`, highlighting `selection` (paint passes menuIndex). Headings
     * are drawn in colour type 0 and the selected one is redrawn in type 2 over it. Positions are
     * fixed offsets from messageY, which sits 16 + 3 + 17 + 3 + 5 = 44 px from the top, below the
     * top bar and tab strip.
     */
    public void drawMenuPage(Graphics g, int width, int height, int page, int pageIndex, int selection) {
        int boxWidth = 156;
        short messageX = (short) ((screenWidthFull - boxWidth) / 2);
        int pad = 10;
        // messageX centres the 156-pixel content box: 10 on a 176-pixel screen.
        short messageY = (short) (fontHeight + 3 + iconHeight + 3 + 5);
        switch (page) {
            case 1:
                // Summary page: selection 0 shows statistics, 1 the year's revenue and 2 the
                // year's expenses.
                if (selection == 0) {
                    drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 2, "statistics");
                    drawWrappedText(g, pad + 16, messageY + lineSpacing + 7, screenWidthFull - 27, lineSpacing + 4,
                            false, 0, 1,
                            new StringBuffer().append("population ").append(gameLogic.totalCapacity)
                            .append(" total|customers ").append(gameLogic.totalCustomers).append(" handset|launch ")
                            .append(gameLogic.activeSlots).append(" mobile|shop ").append(gameLogic.mobileShops)
                            .append(" service|center ").append(gameLogic.serviceCenters).append(" base|station ")
                            .append(gameLogic.telecomCount).append(" booth|shop ").append(gameLogic.rentedCount)
                            .append(" satisfaction ").append(gameLogic.averageSatisfaction).append("%").toString());
                } else if (selection == 1) {
                    drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 2, "Financial");
                    // The year shown is gameLogic.year plus the base year used throughout the date
                    // display.
                    drawAlignedText(g, messageX + 5, messageY + lineSpacing + 7, messageX + boxWidth, false, false, 0,
                            new StringBuffer().append(gameLogic.year + 1985).append(" Revenue").toString());
                    drawWrappedText(g, pad + 16, messageY + 3 * lineSpacing + 5, screenWidthFull - 27, lineSpacing + 4,
                            false, 0, 1,
                            new StringBuffer().append("service|income ").append(gameLogic.serviceIncome)
                            .append(" sales|income ").append(gameLogic.salesIncome).toString());
                } else if (selection == 2) {
                    drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 2, "Financial");
                    drawAlignedText(g, messageX + 5, messageY + lineSpacing + 7, messageX + boxWidth, false, false, 0,
                            new StringBuffer().append(gameLogic.year + 1985).append(" Expense").toString());
                    drawWrappedText(g, pad + 16, messageY + 3 * lineSpacing + 5, screenWidthFull - 27, lineSpacing + 4,
                            false, 0, 1,
                            new StringBuffer().append("Advertising ").append(gameLogic.advertisingCost).append(" Research ")
                            .append(gameLogic.researchCost).append(" Building ").append(gameLogic.buildingCost)
                            .append(" Rental ").append(gameLogic.rentalCost).append(" Maintenance ")
                            .append(gameLogic.maintenanceCost).toString());
                }
                break;
            case 2:
                drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 0, "signal quality");
                drawAlignedText(g, messageX, messageY + lineSpacing + 2, messageX + boxWidth, true, false, 0,
                        "mobile handset");
                drawAlignedText(g, messageX, messageY + 2 * (lineSpacing + 2), messageX + boxWidth, true, false, 0,
                        "marketing opportunity");
                // Research page: option n shows the running research's progress when
                // GameLogic.eventType equals n. Otherwise it shows duration and per-tick cost from
                // gameLogic. The success chances are fixed text.
                switch (selection) {
                    case 1:
                        drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 2, "signal quality");
                        g.setColor(26, 13, 233);
                        g.drawRect(messageX + 5, messageY + 4 * (lineSpacing + 1) + 1, boxWidth - 15, 10 * lineSpacing);
                        drawAlignedText(g, messageX + 7, messageY + 5 * (lineSpacing + 1) + 2, messageX + boxWidth - 11,
                                true, false, 0, "research will increase");
                        drawAlignedText(g, messageX + 7, messageY + 6 * (lineSpacing + 1) + 2, messageX + boxWidth - 11,
                                true, false, 0, "signal quality.");
                        if (GameLogic.eventType == 1) {
                            // Progress is an integer percent: 12 of 40 ticks shows 30%. Consumed
                            // cost is eventCost times ticks elapsed.
                            drawWrappedText(g, messageX + 7, messageY + 8 * (lineSpacing + 1) + 2,
                                    messageX + boxWidth - 11, lineSpacing + 3, false, 0, 1,
                                    new StringBuffer().append("Research|progress: ")
                                    .append(GameLogic.eventTicks * 100 / GameLogic.eventDuration).append("%")
                                    .append(" Elapsed: ").append(GameLogic.eventTicks).append("days.")
                                    .append(" Consumed|cost: ").append(GameLogic.eventCost * GameLogic.eventTicks)
                                    .toString());
                        } else {
                            int duration = gameLogic.getEventDuration(1);
                            int cost = gameLogic.getEventCostPerTick(1);
                            drawWrappedText(g, messageX + 7, messageY + 8 * (lineSpacing + 1) + 2,
                                    messageX + boxWidth - 11, lineSpacing + 3, false, 0, 1,
                                    new StringBuffer().append("possibility: 60% timing: ").append(duration)
                                    .append("days").append(" cost: ").append(cost).toString());
                        }
                        break;
                    case 2:
                        drawAlignedText(g, messageX, messageY + lineSpacing + 2, messageX + boxWidth, true, false, 2,
                                "mobile handset");
                        g.setColor(26, 13, 233);
                        g.drawRect(messageX + 5, messageY + 4 * (lineSpacing + 1) + 1, boxWidth - 15, 10 * lineSpacing);
                        drawAlignedText(g, messageX + 7, messageY + 5 * (lineSpacing + 1) + 2, messageX + boxWidth - 11,
                                true, false, 0, "research will increase");
                        drawAlignedText(g, messageX + 7, messageY + 6 * (lineSpacing + 1) + 2, messageX + boxWidth - 11,
                                true, false, 0, "a new mobile handset.");
                        if (GameLogic.eventType == 2) {
                            drawWrappedText(g, messageX + 7, messageY + 8 * (lineSpacing + 1) + 2,
                                    messageX + boxWidth - 11, lineSpacing + 3, false, 0, 1,
                                    new StringBuffer().append("Research|progress: ")
                                    .append(GameLogic.eventTicks * 100 / GameLogic.eventDuration).append("%")
                                    .append(" Elapsed: ").append(GameLogic.eventTicks).append("days.")
                                    .append(" Consumed|cost: ").append(GameLogic.eventCost * GameLogic.eventTicks)
                                    .toString());
                        } else {
                            int duration = gameLogic.getEventDuration(2);
                            int cost = gameLogic.getEventCostPerTick(2);
                            drawWrappedText(g, messageX + 7, messageY + 8 * (lineSpacing + 1) + 2,
                                    messageX + boxWidth - 11, lineSpacing + 3, false, 0, 1,
                                    new StringBuffer().append("possibility: 80% timing: ").append(duration)
                                    .append("days").append(" cost: ").append(cost).toString());
                        }
                        break;
                    case 3:
                        drawAlignedText(g, messageX, messageY + 2 * (lineSpacing + 2), messageX + boxWidth, true, false,
                                2, "marketing opportunity");
                        g.setColor(26, 13, 233);
                        g.drawRect(messageX + 5, messageY + 4 * (lineSpacing + 1) + 1, boxWidth - 15, 10 * lineSpacing);
                        drawAlignedText(g, messageX + 7, messageY + 5 * (lineSpacing + 1) + 2, messageX + boxWidth - 11,
                                true, false, 0, "research will increase");
                        drawAlignedText(g, messageX + 7, messageY + 6 * (lineSpacing + 1) + 2, messageX + boxWidth - 11,
                                true, false, 0, "marketing opportunity.");
                        if (GameLogic.eventType == 3) {
                            drawWrappedText(g, messageX + 7, messageY + 8 * (lineSpacing + 1) + 2,
                                    messageX + boxWidth - 11, lineSpacing + 3, false, 0, 1,
                                    new StringBuffer().append("Research|progress: ")
                                    .append(GameLogic.eventTicks * 100 / GameLogic.eventDuration).append("%")
                                    .append(" Elapsed: ").append(GameLogic.eventTicks).append("days.")
                                    .append(" Consumed|cost: ").append(GameLogic.eventCost * GameLogic.eventTicks)
                                    .toString());
                        } else {
                            int duration = gameLogic.getEventDuration(3);
                            int cost = gameLogic.getEventCostPerTick(3);
                            drawWrappedText(g, messageX + 7, messageY + 8 * (lineSpacing + 1) + 2,
                                    messageX + boxWidth - 11, lineSpacing + 3, false, 0, 1,
                                    new StringBuffer().append("possibility: 70% timing: ").append(duration)
                                    .append("days").append(" cost: ").append(cost).toString());
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Financial page: selection 0 lists the three settings. Any other selection shows
                // all three with their editable copies and allowed ranges, and a blinking box
                // marks the chosen field at y 54, 98 or 134. paint draws the typed digits at the
                // same three y positions in number entry.
                if (selection == 0) {
                    drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 0, "Advertising");
                    drawAlignedText(g, messageX, messageY + lineSpacing + 2, messageX + boxWidth, true, false, 0,
                            "Maintenance");
                    drawAlignedText(g, messageX, messageY + 2 * (lineSpacing + 2), messageX + boxWidth, true, false, 0,
                            "Subscribe fee");
                } else {
                    drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 2, "Advertising");
                    drawWrappedText(g, pad + 13, messageY + (lineSpacing + 3), screenWidthFull - 27, lineSpacing + 3,
                            false, 0, 1,
                            new StringBuffer().append("Advertising|unit ").append(advertisingUnit).toString());
                    drawAlignedText(g, pad + 13, messageY + (2 * (lineSpacing + 3) - 2), screenWidthFull - 27, false,
                            false, 0, "(0 - 1000 units)");
                    drawAlignedText(g, pad + 13, messageY + (3 * (lineSpacing + 3) - 4), screenWidthFull - 27, false,
                            false, 0, "$500 per unit");
                    drawAlignedText(g, messageX, messageY + 44, messageX + boxWidth, true, false, 2, "Maintenance");
                    drawWrappedText(g, pad + 13, messageY + 44 + (lineSpacing + 3), screenWidthFull - 27,
                            lineSpacing + 3, false, 0, 1,
                            new StringBuffer().append("percent ").append(maintenancePercent).append("%").toString());
                    drawAlignedText(g, pad + 13, messageY + 44 + 2 * (lineSpacing + 3) - 2, messageX + boxWidth, false,
                            false, 0, "(0% - 30%)");
                    drawAlignedText(g, messageX, messageY + 80, messageX + boxWidth, true, false, 2, "Subscribe fee");
                    drawWrappedText(g, pad + 13, messageY + 80 + (lineSpacing + 3), screenWidthFull - 27,
                            lineSpacing + 3, false, 0, 1,
                            new StringBuffer().append("Subcribe|fee ").append(subscribeFee).toString());
                    drawAlignedText(g, pad + 13, messageY + 80 + 2 * (lineSpacing + 3) - 2, messageX + boxWidth, false,
                            false, 0, "($0 - $99)");
                }
                switch (selection) {
                    case 1:
                        // The blinking box is 4 characters wide for every field, starting 52 px
                        // from the right edge.
                        drawRectFill(g, screenWidthFull - 52, 54, 4 * charWidth, inputBoxHeight, 0, 126, 255);
                        break;
                    case 2:
                        drawRectFill(g, screenWidthFull - 52, 98, 4 * charWidth, inputBoxHeight, 0, 126, 255);
                        break;
                    case 3:
                        drawRectFill(g, screenWidthFull - 52, 134, 4 * charWidth, inputBoxHeight, 0, 126, 255);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (menuIndex == 0) {
                    drawAlignedText(g, 0, messageY, screenWidthFull, true, false, 2, "handset information");
                    drawWrappedText(g, pad + 16, messageY + (lineSpacing + 5), screenWidthFull - 27, lineSpacing + 3,
                            false, 0, 1,
                            new StringBuffer().append("Total|handset ").append(gameLogic.slotCount)
                            .append(" launched|handset ").append(gameLogic.activeSlots).append(" obsoleted|handset ")
                            .append(gameLogic.expiredSlots).toString());
                    break;
                }
                // The handset list starts at listScroll, which up and down keep so the selection
                // stays among the three visible rows.
                drawHandsetList(g, listScroll, 17, messageY + 1);
                break;
            case 5:
                // Setting page: slot names are read from the record stores on every paint of this
                // page. Selections 1 to 3 highlight save slot n, and 4 to 6 highlight load slot n
                // - 3, in the same list.
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0, 0, 0);
                drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 0, "Save game");
                drawAlignedText(g, messageX, messageY + lineSpacing + 2, messageX + boxWidth, true, false, 0,
                        "Load game");
                drawAlignedText(g, messageX, messageY + 2 * (lineSpacing + 2), messageX + boxWidth, true, false, 0,
                        "Sound volume");
                // The save and load lists share the same box and rows; only the highlighted
                // heading and the slot offset differ.
                if (selection >= 1 && selection <= 3) {
                    g.setColor(26, 13, 233);
                    g.drawRect(messageX + 4, messageY + 3 * (lineSpacing + 2) + 4, boxWidth - 13, 4 * lineSpacing + 6);
                    drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 2, "Save game");
                    for (byte slot = 1; slot <= 3; slot++) {
                        if (slot == selection) {
                            drawAlignedText(g, messageX + 10, messageY + 26 + slot * (lineSpacing + 2), screenWidthFull,
                                    false, false, 2,
                                    new StringBuffer().append(slot).append(".").append(loadSlotName(slot)).toString());
                        } else {
                            drawAlignedText(g, messageX + 10, messageY + 26 + slot * (lineSpacing + 2), screenWidthFull,
                                    false, false, 0,
                                    new StringBuffer().append(slot).append(".").append(loadSlotName(slot)).toString());
                        }
                    }
                    break;
                }
                if (selection >= 4 && selection <= 6) {
                    g.setColor(26, 13, 233);
                    g.drawRect(messageX + 4, messageY + 3 * (lineSpacing + 2) + 4, boxWidth - 13, 4 * lineSpacing + 6);
                    drawAlignedText(g, messageX, messageY + lineSpacing + 2, messageX + boxWidth, true, false, 2,
                            "Load game");
                    for (byte slot = 1; slot <= 3; slot++) {
                        if (slot + 3 == selection) {
                            drawAlignedText(g, messageX + 10, messageY + 26 + slot * (lineSpacing + 2), screenWidthFull,
                                    false, false, 2,
                                    new StringBuffer().append(slot).append(".").append(loadSlotName(slot)).toString());
                        } else {
                            drawAlignedText(g, messageX + 10, messageY + 26 + slot * (lineSpacing + 2), screenWidthFull,
                                    false, false, 0,
                                    new StringBuffer().append(slot).append(".").append(loadSlotName(slot)).toString());
                        }
                    }
                    break;
                }
                // Volume uses the unselected toggle button as a track, with an orange bar drawn
                // over its face.
                if (selection == 7) {
                    drawAlignedText(g, messageX, messageY + 2 * (lineSpacing + 2), messageX + boxWidth, true, false, 2,
                            "Sound volume");
                    drawToggleButton(g, (screenWidthFull - 84) / 2, 80, (byte) 0);
                    g.setColor(255, 165, 67);
                    // 8 px per volume step, so level 5 fills 40 of the 80 px inside the button,
                    // and level 10 fills it.
                    g.fillRoundRect((screenWidthFull - 80) / 2, 82, volumeLevel * 8, 9, 9, 9);
                }
                break;
            // Exit page: the two choices are drawn, and the selected one is redrawn in colour type
            // 2.
            case 6:
                drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 0, "Return to game");
                drawAlignedText(g, messageX, messageY + lineSpacing + 2, messageX + boxWidth, true, false, 0,
                        "Exit game");
                switch (selection) {
                    case 1:
                        drawAlignedText(g, messageX, messageY, messageX + boxWidth, true, false, 2, "Return to game");
                        break;
                    case 2:
                        drawAlignedText(g, messageX, messageY + lineSpacing + 2, messageX + boxWidth, true, false, 2,
                                "Exit game");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draw order matters: background first, then the page body, then the top bar and bottom
     * message over both.
     */
    public void drawPageFrame(Graphics g, int width, int height, int page, int pageIndex, String pageTitle,
            int selection, int day, int month, int year, int actionType) {
        drawPanelBackground(g, width, height, page);
        drawMenuPage(g, width, height, page, pageIndex, selection);
        drawTopBar(g, pageTitle, day, month, year);
        drawDialogBox(g, width, height, actionType);
    }

    /**
     * Fills the screen and draws the tab strip, the page dots, a 156 by 118 content box and a
     * scroll bar at its right edge. The thumb is 104 / itemCount px high, at least 2, on a
     * 104-pixel track starting 8 px below the box top. It moves in menuIndex steps, sits at the
     * bottom when atEnd is set, and is omitted on the exit page.
     */
    public void drawPanelBackground(Graphics g, int width, int height, int page) {
        short tabX = (short) ((screenWidthFull - pageTabWidth) / 2);
        short tabY = (short) (fontHeight + 3);
        int boxWidth = 156;
        int boxHeight = 118;
        short boxX = (short) ((screenWidthFull - boxWidth) / 2);
        short boxY = (short) (tabY + iconHeight + 3);
        g.setColor(0, 126, 255);
        g.fillRect(0, 0, width, height);
        g.setClip(tabX, tabY, pageTabWidth, iconHeight);
        g.drawImage(backgroundImage, tabX, tabY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidthFull, screenHeightFull);
        drawPageDots(g, page);
        g.setColor(26, 13, 233);
        g.drawLine(boxX, boxY, boxX + boxWidth - 1, boxY);
        g.drawLine(boxX, boxY + boxHeight, boxX + boxWidth - 1, boxY + boxHeight);
        g.fillRect(boxX, boxY, 2, boxHeight);
        g.drawImage(barImage, boxX + boxWidth - scrollBarWidth, boxY, Graphics.TOP | Graphics.LEFT);
        int thumbWidth = 6;
        byte itemCount = 1;
        short trackTop = (short) (boxY + 8);
        boolean atEnd = false;
        // Summary page: three entries, so a 34-pixel thumb at the bottom for selection 2.
        if (page == 1) {
            itemCount = 3;
            if (menuIndex == 2) {
                atEnd = true;
            }
        } else if (page == 2) {
            itemCount = 4;
            if (menuIndex == 4) {
                atEnd = true;
            }
        } else if (page == 3) {
            itemCount = 2;
            if (menuIndex > 0 && menuIndex < 4) {
                atEnd = true;
            }
        } else if (page == 4) {
            // Handset page: one entry per slot plus the heading. With 5 slots, itemCount 6 gives a
            // 17-pixel thumb, and menuIndex 5 puts it at the bottom, 87 px down the track.
            itemCount = (byte) (gameLogic.slotCount + 1);
            if (menuIndex == gameLogic.slotCount) {
                atEnd = true;
            }
        } else if (page == 5) {
            // Setting page: its eight indexes collapse into four thumb positions, 26 px apart: 0
            // heading, 1 to 3 save, 4 to 6 load, 7 volume at the bottom, 78 px down.
            itemCount = 4;
            if (menuIndex > 6) {
                atEnd = true;
            }
        }
        // Integer division; itemCount above 52 would give 1, raised to 2 below.
        short thumbHeight = (short) (104 / itemCount);
        if (thumbHeight <= 2) {
            thumbHeight = 2;
        }
        short thumbY;
        if (atEnd) {
            thumbY = (short) (trackTop + (104 - thumbHeight));
        } else if (page == 5 && menuIndex > 0 && menuIndex < 4) {
            thumbY = (short) (trackTop + thumbHeight * 1);
        } else if (page == 5 && menuIndex > 3 && menuIndex < 7) {
            thumbY = (short) (trackTop + thumbHeight * 2);
        } else {
            thumbY = (short) (trackTop + thumbHeight * menuIndex);
        }
        if (page != 6) {
            g.setColor(26, 13, 133);
            g.fillRect(boxX + boxWidth - scrollBarWidth, thumbY, thumbWidth, thumbHeight);
            g.setColor(26, 13, 233);
            g.fillRect(boxX + boxWidth - scrollBarWidth + 1, thumbY + 1, thumbWidth - 2, thumbHeight - 2);
        }
    }

    /**
     * Top bar in two halves separated by headerGap, with a slice of headerImage between them. The
     * left shows the title: 'property' in the tile dialog, 'information' while a notice is shown,
     * else the given title. On the map the right shows the date; elsewhere it shows the money with
     * an icon from digitImage.
     */
    public void drawTopBar(Graphics g, String title, int day, int month, int year) {
        // Each half is (width - 12) / 2 px wide: 82 on a 176-pixel screen, with the right half
        // starting at 94.
        int sideWidth = (screenWidthFull - headerGap) / 2;
        int rightX = (screenWidthFull + headerGap) / 2;
        g.setColor(46847);
        g.fillRect(0, 0, sideWidth, fontHeight);
        g.setColor(16448250);
        g.fillRect(0, 1, sideWidth, 1);
        g.setColor(1576068);
        g.fillRect(0, 2, sideWidth, 14);
        g.setColor(41703);
        g.fillRect(rightX, 0, sideWidth, 1);
        g.setColor(46847);
        g.fillRect(rightX, 1, sideWidth, 2);
        g.setColor(7590911);
        g.fillRect(rightX, 3, sideWidth, 10);
        g.setColor(46847);
        g.fillRect(rightX, 13, sideWidth, 1);
        g.setColor(16448250);
        g.fillRect(rightX, 14, sideWidth, 1);
        g.setColor(1576068);
        g.fillRect(rightX, 15, sideWidth, 1);
        g.setClip(sideWidth, 0, headerGap, fontHeight);
        g.drawImage(headerImage, sideWidth, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidthFull, screenHeightFull);
        if (gameMode == 2) {
            drawBitmapText(g, (byte) 1, 1, 7, "property");
        } else if (gameMode == 0 && eventShown) {
            drawBitmapText(g, (byte) 1, 1, 4, "information");
        } else {
            drawBitmapText(g, (byte) 1, 1, 4, title);
        }
        if (currentPage == 0 && gameMode != 2) {
            // Month names are three letters each, so month 1..12 selects characters (month - 1) *
            // 3 to month * 3; month 3 gives 'Mar'. A month outside 1..12 cannot be cut from this
            // string.
            String monthNames = "JanFebMarAprMayJunJulAugSepOctNovDec";
            drawBitmapText(g, (byte) 0, screenWidthFull / 2 + 3, 4, Integer.toString(day));
            drawBitmapText(g, (byte) 0, screenWidthFull / 2 + 3 + 3 * charSpacing, 4,
                    new StringBuffer().append(monthNames.substring((month - 1) * 3, month * 3)).append(" ").append(year)
                    .toString());
        } else {
            // Off the map the right half shows a 7 by 12 icon from digitImage followed by the
            // money, right of centre.
            g.setClip(screenWidthFull / 2 + 5, 2, 7, 12);
            g.drawImage(digitImage, screenWidthFull / 2 + 5, 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidthFull, screenHeightFull);
            drawAlignedText(g, screenWidthFull / 2 + 15, 4, screenWidthFull - 5, false, false, 1,
                    Integer.toString(gameLogic.money));
        }
    }

    /**
     * Draws the left half of arrowImage at the bottom-left corner and the right half at the
     * bottom-right corner. With navArrowWidth 58, each half is 29 px.
     */
    public void drawNavArrows(Graphics g, int width, int bottom) {
        byte arrowsWidth = navArrowWidth;
        byte arrowsHeight = arrowHeight;
        int leftX = 0;
        int topY = bottom - arrowsHeight;
        g.setClip(leftX, topY, arrowsWidth / 2, arrowsHeight);
        g.drawImage(arrowImage, leftX, topY, Graphics.TOP | Graphics.LEFT);
        int rightX = width - arrowsWidth / 2;
        g.setClip(rightX, topY, arrowsWidth / 2, arrowsHeight);
        g.drawImage(arrowImage, rightX - arrowsWidth / 2, topY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidthFull, screenHeightFull);
    }

    /**
     * Builds a game for gamePlayIndex (0 free mode, 1 to 4 scenarios). Music stops and title
     * images are dropped first. GameLogic and BoardRenderer are created, the map file is read, and
     * income and coverage computed. Images then load in batches; each batch bumps loadStep and
     * repaints synchronously, advancing the loading bar of screenState 12.
     */
    public void startGame(int gamePlayIndex) {
        screenState = 12;
        stopBgm();
        // Title images are released before the game's own allocations.
        backgroundImage = null;
        titleImage = null;
        logoImage = null;
        // Starts at -1, so the first increment below brings the bar to 0.
        loadStep = -1;
        inputBuffer = "";
        try {
            System.out.println(new StringBuffer().append("before new gameLogic ")
                    .append(Runtime.getRuntime().freeMemory()).toString());
            gameLogic = new GameLogic(gamePlayIndex, this);
            System.out.println(new StringBuffer().append("after new gameLogic ")
                    .append(Runtime.getRuntime().freeMemory()).toString());
            mapRenderer = new BoardRenderer(tileWidth, tileHeight, gameLogic);
            // Free mode uses a scenario map file numbered by randomRange(2, 4); scenarios use
            // their own number.
            if (gamePlayIndex == 0) {
                int randomMap = gameLogic.randomRange(2, 4);
                loadMapLayer(new StringBuffer().append("/map/mapSce").append(randomMap).append(".map").toString());
            } else {
                loadMapLayer(new StringBuffer().append("/map/mapSce").append(gamePlayIndex).append(".map").toString());
            }
            // Income and coverage are computed once the map is filled, since both depend on tile
            // types.
            gameLogic.updateCellIncome();
            gameLogic.spreadCellCoverage();
            // Cursor starts at tile (7, 7), 1-based like all cursor coordinates.
            cursorCol = 7;
            cursorRow = 7;
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            // Map drawing and the management pages use these sheets, so they must be loaded before
            // gameRunning is set.
            backgroundImage = Image.createImage("/image/g01.png");
            arrowImage = Image.createImage("/image/g02.png");
            loadStep++;
            repaint();
            serviceRepaints();
            headerImage = Image.createImage("/image/g03.png");
            buttonImage = Image.createImage("/image/g04.png");
            iconImage = Image.createImage("/image/g06.png");
            loadStep++;
            repaint();
            serviceRepaints();
            pageDotImage = Image.createImage("/image/g07.png");
            barImage = Image.createImage("/image/g09.png");
            digitImage = Image.createImage("/image/g10.png");
            mobileImage = Image.createImage("/image/mobile.png");
            loadStep++;
            repaint();
            serviceRepaints();
            loadCityTiles();
            // Two bytes per row; a loaded save overwrites all of them.
            tileTable = new byte[][]{{3, 6}, {4, 5}, {5, 4}, {6, 3}, {4, 7}, {5, 8}, {6, 9}, {7, 10}, {8, 9}, {9, 8},
                    {10, 7}, {11, 8}, {7, 4}, {8, 5}, {9, 6}, {10, 7}};
            mapCursorY = 0;
            mapCursorX = 0;
            // gameRunning is set only after everything above exists, so paint never reaches
            // in-play drawing early. An exception jumps past it and leaves the loading screen up.
            System.gc();
            gameRunning = true;
            gameMode = 0;
            usageMillis = 0L;
            playStartMillis = System.currentTimeMillis();
            endingDone = false;
            loadBgm("king-of-mb-4-15.mid");
            // A loop count of -1 makes the MMAPI player repeat without end.
            startBgmLoop(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Label for save slot 1 to 3, from record 2 of store SAVE<n>: day, month, a short year offset
     * and the game mode byte, read in that order. Mode 0 gives 'Free mode:d/m/y', 1 to 4
     * 'ScenarioN:d/m/y', and any other mode null. A missing store or any read error gives 'Empty
     * slot'.
     */
    private String loadSlotName(byte code) {
        final String FILE_NAME = (code == 1) ? "SAVE1" : ((code == 2) ? "SAVE2" : ((code == 3) ? "SAVE3" : null));
        RecordStore file = null;
        try {
            // false means an absent store is not created, and RecordStoreNotFoundException is
            // raised instead.
            file = RecordStore.openRecordStore(FILE_NAME, false);
            // Record 2 holds the summary read below; loadSlotName reads only its first five bytes.
            ByteArrayInputStream inStream = new ByteArrayInputStream(file.getRecord(2));
            DataInputStream inDataStream = new DataInputStream(inStream);
            byte day = inDataStream.readByte();
            byte month = inDataStream.readByte();
            short year = inDataStream.readShort();
            byte gamemode = inDataStream.readByte();

            inStream.close();
            inDataStream.close();
            file.closeRecordStore();

            String str = null;
            if (gamemode == 0) {
                // The stored year is an offset from the same base year the date display adds.
                str = new StringBuffer().append("Free mode:").append(day).append("/").append(month).append("/").append(1985 + year).toString();
            } else if (gamemode == 1) {
                str = new StringBuffer().append("Scenario1:").append(day).append("/").append(month).append("/").append(1985 + year).toString();
            } else if (gamemode == 2) {
                str = new StringBuffer().append("Scenario2:").append(day).append("/").append(month).append("/").append(1985 + year).toString();
            } else if (gamemode == 3) {
                str = new StringBuffer().append("Scenario3:").append(day).append("/").append(month).append("/").append(1985 + year).toString();
            } else if (gamemode == 4) {
                str = new StringBuffer().append("Scenario4:").append(day).append("/").append(month).append("/").append(1985 + year).toString();
            }

            return str;
        } catch (RecordStoreNotFoundException e) {
            return "Empty slot";
        } catch (Exception ex) {
            // Any other failure after opening tries to close the store, ignoring errors from
            // closing.
            try {
                file.closeRecordStore();
            } catch (Exception e) {
            }
            return "Empty slot";
        }
    }

    /**
     * Clamps num to 0..10^digits, or to 0..10^digits - 1 when offset0 is set. Examples: (1500, 3,
     * false) gives 1000, (120, 2, true) gives 99, and (-5, any, any) gives 0.
     */
    private int clampToDigits(int num, int digits, boolean offset0) {
        int result = num;
        int x = 1;
        int lowerLimit = 0;
        for (int i = 0; i < digits; i++) {
            x *= 10;
        }
        if (offset0) {
            x--;
        }
        if (result < lowerLimit) {
            result = lowerLimit;
        } else if (result > x) {
            result = x;
        }
        return result;
    }

    /**
     * When the canvas is hidden, the midlet is flagged paused and not ready, and music stops. The
     * next key press resumes both.
     */
    protected void hideNotify() {
        gameMidlet.paused = true;
        gameMidlet.ready = false;
        stopBgm();
    }

    /**
     * Appends the digit of a number key if fewer than maxDigits are already typed; other keys are
     * ignored. KEY_NUM0 to KEY_NUM9 are consecutive key codes, so keyCode - KEY_NUM0 is the digit.
     */
    private void appendDigit(int keyCode, int maxDigits) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            int dig = keyCode - KEY_NUM0;
            if (inputBuffer.length() < maxDigits) {
                inputBuffer = new StringBuffer().append(inputBuffer).append(String.valueOf(dig)).toString();
            }
        }
    }

    /**
     * Sets the top bar title for pages 1 to 6; page 0 keeps the tile name set by cursor updates.
     */
    private void updatePageTitle() {
        if (currentPage == 1) {
            statusText = "Summary report";
        } else if (currentPage == 2) {
            statusText = "Research";
        } else if (currentPage == 3) {
            statusText = "Financial";
        } else if (currentPage == 4) {
            statusText = "Handset";
        } else if (currentPage == 5) {
            statusText = "Setting";
        } else if (currentPage == 6) {
            statusText = "Exit game";
        }
    }

    /**
     * FullCanvas key codes used here: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft
     * key, -7 right soft key. A paused game only resumes. Before play, keys drive the menu
     * screens. In play, the first matching branch handles the key by gameMode; tile figures are
     * then refreshed, and the left soft key's exit and ending actions run.
     */
    public void keyPressed(int keyCode) {
        // Resuming consumes the key: it restarts the looping music and clears the pause flags, and
        // nothing else happens for this press.
        if (gameMidlet.paused) {
            gameMidlet.paused = false;
            gameMidlet.ready = true;
            startBgmLoop(-1);
        } else if (!gameRunning) {
            // Menu screens: 2 main, 4 help, 5 play, 6 free objective, 7 scenario list, 8 load
            // list, 11 scenario objective, 13 about.
            switch (screenState) {
                case 2:
                    switch (keyCode) {
                        case -6:
                        case KEY_NUM5:
                            switch (softIndex) {
                                case 0:
                                    screenState = 5;
                                    menuItems = null;
                                    menuItems = new String[]{"Free Mode", "Scenario", "Load game"};
                                    break;
                                case 1:
                                    screenState = 4;
                                    break;
                                case 2:
                                    screenState = 13;
                                    break;
                                case 3:
                                    System.out.println("Before quitApp");
                                    stopBgm();
                                    gameMidlet.requestStop();
                                    break;
                                default:
                                    break;
                            }
                            // Reset so the next screen starts on its first item.
                            softIndex = 0;
                            break;
                        case -2:
                            // Up and down wrap: with 4 items, down from 3 goes to 0 and up from 0
                            // goes to 3.
                            if (++softIndex > menuItems.length - 1) {
                                softIndex = 0;
                            }
                            break;
                        case -1:
                            if (--softIndex < 0) {
                                softIndex = (byte) (menuItems.length - 1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (keyCode) {
                        case -7:
                            screenState = 2;
                            softIndex = 0;
                            break;
                        case -2:
                            // Help has three pages, cycled by up and down; the right soft key
                            // returns to the main menu.
                            if (++softIndex > 2) {
                                softIndex = 0;
                            }
                            break;
                        case -1:
                            if (--softIndex < 0) {
                                softIndex = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (keyCode) {
                        case -7:
                            screenState = 2;
                            menuItems = null;
                            menuItems = new String[]{"Play Game", "Help", "About", "Exit"};
                            break;
                        case -6:
                        case KEY_NUM5:
                            switch (softIndex) {
                                case 0:
                                    screenState = 6;
                                    break;
                                case 1:
                                    screenState = 7;
                                    menuItems = null;
                                    menuItems = new String[]{"Scenario 1", "Scenario 2", "Scenario 3", "Scenario 4"};
                                    break;
                                case 2:
                                    System.out.println("Load Game");
                                    screenState = 8;
                                    menuItems = null;
                                    menuItems = new String[]{"save 1", "save 2", "save 3"};
                                    break;
                                default:
                                    break;
                            }
                            softIndex = 0;
                            break;
                        case -2:
                            if (++softIndex > menuItems.length - 1) {
                                softIndex = 0;
                            }
                            break;
                        case -1:
                            if (--softIndex < 0) {
                                softIndex = (byte) (menuItems.length - 1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                // Objective screens: the left soft key starts play. Free mode passes 0. The
                // scenario objective passes softIndex + 1, still the scenario list selection,
                // because entering screen 11 does not reset it.
                case 11:
                    switch (keyCode) {
                        case -7:
                            screenState = 5;
                            softIndex = 0;
                            menuItems = null;
                            menuItems = new String[]{"Free Mode", "Scenario", "Load game"};
                            break;
                        case -6:
                            // The menu strings are released and collected before startNewGame
                            // allocates the game.
                            menuItems = null;
                            System.gc();
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                            }
                            if (screenState == 6) {
                                gameMidlet.startNewGame(0);
                                break;
                            }
                            gameMidlet.startNewGame(softIndex + 1);
                            System.out.println(new StringBuffer().append("game mode is ").append(softIndex + 1).toString());
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    switch (keyCode) {
                        case -7:
                            screenState = 5;
                            softIndex = 0;
                            System.out.println("in soft key 2");
                            menuItems = null;
                            menuItems = new String[]{"Free Mode", "Scenario", "Load game"};
                            break;
                        case -6:
                        case KEY_NUM5:
                            System.out.println(new StringBuffer().append("Scenario ").append(softIndex).toString());
                            // Entering the objective screen keeps softIndex, which both paint and
                            // the start key read.
                            screenState = 11;
                            break;
                        case -2:
                            if (++softIndex > menuItems.length - 1) {
                                softIndex = 0;
                            }
                            break;
                        case -1:
                            if (--softIndex < 0) {
                                softIndex = (byte) (menuItems.length - 1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (keyCode) {
                        case -7:
                            screenState = 5;
                            softIndex = 0;
                            menuItems = null;
                            menuItems = new String[]{"Free Mode", "Scenario", "Load game"};
                            break;
                        case -6:
                        case KEY_NUM5:
                            // A slot is loaded only if it exists. A free game is created first,
                            // and the slot's data is then loaded over it.
                            if (gameMidlet.saveExists((byte) (softIndex + 1))) {
                                menuItems = null;
                                System.gc();
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException e) {
                                }
                                gameMidlet.startNewGame(0);
                                gameMidlet.loadGame((byte) (softIndex + 1));
                            }
                            break;
                        case -2:
                            if (++softIndex > menuItems.length - 1) {
                                softIndex = 0;
                            }
                            break;
                        case -1:
                            if (--softIndex < 0) {
                                softIndex = (byte) (menuItems.length - 1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // About screen: only the right soft key, back to the main menu, is handled.
                case 13:
                    if (keyCode == -7) {
                        screenState = 2;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A digit pressed on the financial page, with a field selected, enters number entry
            // and keeps that digit as the first character. Digits on other pages do nothing here.
            if (gameMode == 1 && menuIndex != 0 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && gameMode != 3
                    && currentPage != 5) {
                if (currentPage == 3) {
                    gameMode = 3;
                    if (menuIndex == 1) {
                        appendDigit(keyCode, 4);
                    } else if (menuIndex == 2) {
                        appendDigit(keyCode, 2);
                    } else if (menuIndex == 3) {
                        appendDigit(keyCode, 2);
                    }
                }
            } else if (gameMode == 3) {
                // Number entry: the left soft key applies the clamped value and the right soft key
                // discards it. Both return to the pages and empty the buffer; any other key may
                // add a digit.
                if (keyCode == -6) {
                    applyInput(menuIndex);
                    if (menuIndex > 3) {
                        menuIndex = 3;
                    }
                    gameMode = 1;
                    inputBuffer = "";
                } else if (keyCode == -7) {
                    gameMode = 1;
                    inputBuffer = "";
                } else if (menuIndex == 1) {
                    appendDigit(keyCode, 4);
                } else if (menuIndex == 2) {
                    appendDigit(keyCode, 2);
                } else if (menuIndex == 3) {
                    appendDigit(keyCode, 2);
                }
            } else if (keyCode == KEY_NUM0) {
                // Key 0 on the map toggles the coverage overlay, recomputing coverage first so the
                // overlay is current.
                switch (gameMode) {
                    case 0:
                        if (!eventShown) {
                            gameLogic.spreadCellCoverage();
                            showCoverage = !showCoverage;
                        }
                        break;
                    default:
                        break;
                }
            } else if (keyCode == KEY_NUM2 || keyCode == -1) {
                // Up on the map requests a cursor move for the next frame. On the pages it moves
                // the selection, stopping at 0, the heading. On the handset page the list scrolls
                // when the selection passes above the first visible row: with listScroll 2,
                // menuIndex 2 gives 1 < 2, so listScroll becomes 1.
                switch (gameMode) {
                    case 0:
                        if (!eventShown) {
                            scrollUpRequest = true;
                        }
                        break;
                    case 1:
                        menuIndex--;
                        if (currentPage == 4) {
                            if (menuIndex < 0) {
                                menuIndex = 0;
                            }
                            if (menuIndex < 0) {
                                menuIndex = 0;
                            } else if (menuIndex - 1 < listScroll && listScroll > 0) {
                                listScroll--;
                            }
                        } else if (currentPage == 3) {
                            if (menuIndex < 0) {
                                menuIndex = 0;
                            }
                        } else if (currentPage == 1) {
                            if (menuIndex < 0) {
                                menuIndex = 0;
                            }
                        } else if (currentPage == 2) {
                            if (menuIndex < 0) {
                                menuIndex = 0;
                            }
                        } else if (currentPage == 5) {
                            if (menuIndex < 0) {
                                menuIndex = 0;
                            }
                        } else if (currentPage == 6 && menuIndex < 0) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else if (keyCode == KEY_NUM4 || keyCode == -3) {
                // Left moves the map cursor, lowers volume on the setting page's volume entry,
                // goes to the previous page (wrapping 1 to 6, selection reset), or steps back one
                // building type while choosing.
                switch (gameMode) {
                    case 0:
                        if (!eventShown) {
                            scrollLeftRequest = true;
                        }
                        break;
                    case 1:
                        // On the volume entry, left and right change volume instead of the page.
                        if (currentPage == 5 && menuIndex == 7) {
                            if (volumeLevel != 0) {
                                volumeLevel--;
                                if (volumeControl != null) {
                                    volumeControl.setLevel(volumeLevel * 10);
                                }
                            }
                            break;
                        }
                        currentPage--;
                        if (currentPage < 1) {
                            currentPage = 6;
                        }
                        subPage = 0;
                        updatePageTitle();
                        menuIndex = 0;
                        listScroll = 0;
                        break;
                    case 2:
                        // Building types are stepped as consecutive numbers from SIGNAL_CAR to
                        // RESEARCH_LAB, wrapping both ways. Cost and range are re-read for each
                        // choice.
                        if (choosingBuilding) {
                            selectedBuilding--;
                            if (selectedBuilding < gameLogic.SIGNAL_CAR) {
                                selectedBuilding = gameLogic.RESEARCH_LAB;
                            }
                            buildCost = gameLogic.getBuildingStat(selectedBuilding, 1);
                            buildingRange = gameLogic.getBuildingStat(selectedBuilding, 2);
                        }
                        break;
                    default:
                        break;
                }
            } else if (keyCode == KEY_NUM5 || keyCode == -5) {
                // Fire or 5 on the map opens the tile dialog and stops the simulation. On empty
                // land the building chooser starts at SIGNAL_CAR. costValue is the tile's revenue
                // times 1000 for category 1, 10000 for category 3, and 100 otherwise; revenue 12
                // in category 3 shows 120000.
                if (gameMode == 0 && !eventShown) {
                    gameMode = 2;
                    System.gc();
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                    // The 500 ms pause and collection happen before the simulation is stopped.
                    gameLogic.running = false;
                    selectedBuilding = gameLogic.getTileType((byte) (cursorRow - 1), (byte) (cursorCol - 1));
                    // empty land: let the player pick a building type
                    if (selectedBuilding == gameLogic.BUILDING_AREA) {
                        choosingBuilding = true;
                        selectedBuilding = gameLogic.SIGNAL_CAR;
                        buildCost = gameLogic.getBuildingStat(selectedBuilding, 1);
                        buildingRange = gameLogic.getBuildingStat(selectedBuilding, 2);
                    }
                    if (gameLogic.buildingTable[gameLogic.getTileType((byte) (cursorRow - 1), (byte) (cursorCol - 1))][0] == 1) {
                        costValue = gameLogic.getRevenue((byte) (cursorRow - 1), (byte) (cursorCol - 1)) * 1000;
                    } else if (gameLogic.buildingTable[gameLogic.getTileType((byte) (cursorRow - 1), (byte) (cursorCol - 1))][0] == 3) {
                        costValue = gameLogic.getRevenue((byte) (cursorRow - 1), (byte) (cursorCol - 1)) * 10000;
                    } else {
                        costValue = gameLogic.getRevenue((byte) (cursorRow - 1), (byte) (cursorCol - 1)) * 100;
                    }
                    // actionType is the tile's own action; paint replaces costValue for action 3
                    // and picks the dialog from these values.
                    actionType = gameLogic.getBuildingStat(
                            gameLogic.getTileType((byte) (cursorRow - 1), (byte) (cursorCol - 1)), 0);
                    gameLogic.spreadCellCoverage();
                }
            } else if (keyCode == KEY_NUM6 || keyCode == -4) {
                // Right mirrors left: volume up to 10, the next page (6 wraps to 1), or the next
                // building type.
                switch (gameMode) {
                    case 0:
                        if (!eventShown) {
                            scrollRightRequest = true;
                        }
                        break;
                    case 1:
                        if (currentPage == 5 && menuIndex == 7) {
                            if (volumeLevel != 10) {
                                volumeLevel++;
                                if (volumeControl != null) {
                                    volumeControl.setLevel(volumeLevel * 10);
                                }
                            }
                            break;
                        }
                        currentPage++;
                        if (currentPage > 6) {
                            currentPage = 1;
                        }
                        subPage = 0;
                        updatePageTitle();
                        listScroll = 0;
                        menuIndex = 0;
                        break;
                    case 2:
                        if (choosingBuilding) {
                            selectedBuilding++;
                            if (selectedBuilding > gameLogic.RESEARCH_LAB) {
                                selectedBuilding = gameLogic.SIGNAL_CAR;
                            }
                            buildCost = gameLogic.getBuildingStat(selectedBuilding, 1);
                            buildingRange = gameLogic.getBuildingStat(selectedBuilding, 2);
                        }
                        break;
                    default:
                        break;
                }
            } else if (keyCode == KEY_NUM8 || keyCode == -2) {
                // Down caps the selection per page: summary 2, research and financial 3, handset
                // slotCount, setting 7, exit 2. On the handset page the list scrolls when the
                // selection passes the third visible row and the list is not at its last start.
                // With 6 slots, menuIndex 4 and listScroll 0 give 3 > 2 and 0 < 3, so listScroll
                // becomes 1.
                switch (gameMode) {
                    case 0:
                        if (!eventShown) {
                            scrollDownRequest = true;
                        }
                        break;
                    case 1:
                        menuIndex++;
                        if (currentPage == 1) {
                            if (menuIndex > 2) {
                                menuIndex = 2;
                            }
                        } else if (currentPage == 2) {
                            if (menuIndex > 3) {
                                menuIndex = 3;
                            }
                        } else if (currentPage == 3) {
                            if (menuIndex > 3) {
                                menuIndex = 3;
                            }
                        } else if (currentPage == 4) {
                            if (menuIndex > gameLogic.slotCount) {
                                menuIndex = gameLogic.slotCount;
                            } else if (menuIndex - 1 > listScroll + 2 && listScroll < gameLogic.slotCount - 1 - 2) {
                                listScroll++;
                            }
                        } else if (currentPage == 5) {
                            if (menuIndex > 7) {
                                menuIndex = 7;
                            }
                        } else if (currentPage == 6 && menuIndex > 2) {
                            menuIndex = 2;
                        }
                        break;
                    default:
                        break;
                }
            } else if (keyCode == -6) {
                // Left soft key on the map opens the management pages at the summary. It stops the
                // simulation, refreshes statistics and copies the finance settings for editing.
                switch (gameMode) {
                    case 0:
                        if (!eventShown) {
                            gameMode = 1;
                            System.gc();
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {
                            }
                            currentPage = 1;
                            // drawBitmapText upper-cases titles, so this shows the same as
                            // updatePageTitle's text.
                            statusText = "summary report";
                            gameLogic.running = false;
                            gameLogic.recalcStatistics();
                            backupSettings();
                        }
                        break;
                    case 1:
                        if (currentPage == 4) {
                            // Launching a ready handset sets its state to 2 and recounts
                            // activeSlots over all slots, rather than adding one.
                            if (menuIndex != 0 && gameLogic.slotStates[menuIndex - 1] == 1) {
                                gameLogic.slotStates[menuIndex - 1] = 2;
                                gameLogic.activeSlots = 0;
                                for (byte slot = 0; slot < gameLogic.slotCount; slot++) {
                                    if (gameLogic.slotStates[slot] == 2) {
                                        gameLogic.activeSlots++;
                                    }
                                }
                                System.out.println(new StringBuffer().append("cCurPos is ").append(menuIndex).toString());
                            }
                        } else if (currentPage == 3) {
                            gameMode = 3;
                        } else if (currentPage == 2) {
                            // Research options: the option already running is passed false as
                            // startOrEndEvent's second argument, any other option true. Option 2
                            // is acted on only while slotCount is below maxSlots.
                            switch (menuIndex) {
                                case 1:
                                    if (GameLogic.eventType == 1) {
                                        gameLogic.startOrEndEvent(1, false, false);
                                    } else {
                                        gameLogic.startOrEndEvent(1, true, false);
                                    }
                                    break;
                                case 2:
                                    if (gameLogic.slotCount < gameLogic.maxSlots) {
                                        if (GameLogic.eventType == 2) {
                                            gameLogic.startOrEndEvent(2, false, false);
                                        } else {
                                            gameLogic.startOrEndEvent(2, true, false);
                                        }
                                    }
                                    break;
                                case 3:
                                    if (GameLogic.eventType == 3) {
                                        gameLogic.startOrEndEvent(3, false, false);
                                    } else {
                                        gameLogic.startOrEndEvent(3, true, false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (currentPage == 5) {
                            // Saving returns the selection to the heading; loading leaves it.
                            if (menuIndex >= 1 && menuIndex <= 3) {
                                gameMidlet.saveGame(menuIndex);
                                menuIndex = 0;
                            } else if (menuIndex >= 4 && menuIndex <= 6) {
                                gameMidlet.loadGame((byte) (menuIndex - 3));
                            }
                        }
                        break;
                    case 2:
                        // Confirms the tile dialog unless paint marked it as having nothing to do.
                        // A chosen building is performed as action 3 with that type; an existing
                        // action 3 becomes 4, and action 2 on a rented tile becomes 4. The game
                        // then returns to the map, recomputes satisfaction and resumes.
                        if (!actionBlocked) {
                            byte building = 0;
                            if (choosingBuilding) {
                                building = selectedBuilding;
                                actionType = 3;
                            } else if (actionType == 3) {
                                actionType = 4;
                            } else if (actionType == 2 && rented) {
                                actionType = 4;
                            }
                            // Cursor coordinates are converted to 0-based for GameLogic; building
                            // is 0 unless a type was chosen.
                            gameLogic.performAction(actionType, (byte) (cursorRow - 1),
                                    (byte) (cursorCol - 1), building);
                            gameMode = 0;
                            gameLogic.recomputeSatisfaction();
                            System.gc();
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {
                            }
                            gameLogic.running = true;
                            choosingBuilding = false;
                        }
                        break;
                    default:
                        break;
                }
            } else if (keyCode == -7) {
                // Right soft key on the map closes a notice, or else cycles speed 1, 2, 3, 1. On
                // the pages it returns to the heading, or from the heading to the map with the
                // edited settings written back. In the tile dialog it cancels and resumes.
                switch (gameMode) {
                    case 0:
                        if (eventShown) {
                            eventShown = false;
                            gameLogic.running = true;
                            break;
                        }
                        gameLogic.speed++;
                        if (gameLogic.speed > 3) {
                            gameLogic.speed = 1;
                        }
                        break;
                    case 1:
                        if (menuIndex == 0) {
                            gameMode = 0;
                            System.gc();
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {
                            }
                            currentPage = 0;
                            gameLogic.running = true;
                            restoreSettings();
                        } else {
                            menuIndex = 0;
                        }
                        listScroll = 0;
                        break;
                    case 2:
                        gameMode = 0;
                        gameLogic.recomputeSatisfaction();
                        System.gc();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        gameLogic.running = true;
                        choosingBuilding = false;
                        actionBlocked = false;
                        break;
                    default:
                        break;
                }
            }
            // Refresh after every in-play key: tile type, map title, tile figures, date, rent
            // state and actionType are re-read from gameLogic. An actionType set above lasts only
            // until here.
            currentTile = gameLogic.getTileType((byte) (cursorRow - 1), (byte) (cursorCol - 1));
            if (currentPage == 0) {
                statusText = gameLogic.getDelimitedPart(currentTile, gameLogic.tileNames, ',', gameLogic.tileNameCount);
            }
            customerCount = gameLogic.getCustomers((byte) (cursorRow - 1), (byte) (cursorCol - 1));
            peopleCount = gameLogic.getCapacity((byte) (cursorRow - 1), (byte) (cursorCol - 1));
            signalPercent = gameLogic.getCoverage((byte) (cursorRow - 1), (byte) (cursorCol - 1));
            satisfactionPercent = gameLogic.getSatisfaction((byte) (cursorRow - 1), (byte) (cursorCol - 1));
            currentDay = gameLogic.day;
            currentMonth = gameLogic.month;
            displayYear = (short) (gameLogic.year + 1985);
            actionType = gameLogic.getBuildingStat(currentTile, 0);
            rented = gameLogic.isRented(cursorRow - 1, cursorCol - 1);
            // The left soft key's exit-page and ending actions run here, after the refresh, so the
            // figures above are current even when leaving.
            if (keyCode == -6) {
                if (gameMode == 1 && currentPage == 6) {
                    // Choice 1 returns to the map like the right soft key on the heading; choice 2
                    // stops the game and music and shows the start menu.
                    if (menuIndex == 1) {
                        gameMode = 0;
                        menuIndex = 0;
                        System.out.println("Goto MAP");
                        System.gc();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        currentPage = 0;
                        gameLogic.running = true;
                        restoreSettings();
                    } else if (menuIndex == 2) {
                        System.gc();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        currentPage = 0;
                        gameLogic.running = false;
                        stopBgm();
                        gameMidlet.showStartMenu();
                    }
                } else if (gameMode == 11) {
                    // In the ending, the left soft key returns to the start menu after a win only
                    // from closing page 9, and after a loss at any time.
                    if (gameLogic.gameOver) {
                        if (menuIndex == 9) {
                            System.gc();
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {
                            }
                            gameMidlet.showStartMenu();
                        }
                    } else {
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        gameMidlet.showStartMenu();
                    }
                }
            }
        }
    }

    /**
     * Loads the 33 map tile images into the renderer's tileImages in 14 batches, bumping loadStep
     * and repainting after each so the loading bar moves. An IOException stops at the failing
     * image, and tiles after it stay unset.
     */
    private void loadCityTiles() {
        try {
            mapRenderer.tileImages[0] = Image.createImage("/image/city_48.png");
            mapRenderer.tileImages[1] = Image.createImage("/image/city_49.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[2] = Image.createImage("/image/city_50.png");
            mapRenderer.tileImages[3] = Image.createImage("/image/city_51.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[4] = Image.createImage("/image/city_52.png");
            mapRenderer.tileImages[5] = Image.createImage("/image/city_53.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[6] = Image.createImage("/image/city_54.png");
            mapRenderer.tileImages[7] = Image.createImage("/image/city_55.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[8] = Image.createImage("/image/city_56.png");
            mapRenderer.tileImages[9] = Image.createImage("/image/city_57.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[10] = Image.createImage("/image/city_65.png");
            mapRenderer.tileImages[11] = Image.createImage("/image/city_66.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[12] = Image.createImage("/image/city_67.png");
            mapRenderer.tileImages[13] = Image.createImage("/image/city_68.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[14] = Image.createImage("/image/city_69.png");
            mapRenderer.tileImages[15] = Image.createImage("/image/city_70.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[16] = Image.createImage("/image/city_71.png");
            mapRenderer.tileImages[17] = Image.createImage("/image/city_72.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[18] = Image.createImage("/image/city_73.png");
            mapRenderer.tileImages[19] = Image.createImage("/image/city_74.png");
            mapRenderer.tileImages[20] = Image.createImage("/image/city_75.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[21] = Image.createImage("/image/city_76.png");
            mapRenderer.tileImages[22] = Image.createImage("/image/city_77.png");
            mapRenderer.tileImages[23] = Image.createImage("/image/city_78.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[24] = Image.createImage("/image/city_79.png");
            mapRenderer.tileImages[25] = Image.createImage("/image/city_80.png");
            mapRenderer.tileImages[26] = Image.createImage("/image/city_81.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[27] = Image.createImage("/image/city_82.png");
            mapRenderer.tileImages[28] = Image.createImage("/image/city_83.png");
            mapRenderer.tileImages[29] = Image.createImage("/image/city_84.png");
            loadStep++;
            repaint();
            serviceRepaints();
            mapRenderer.tileImages[30] = Image.createImage("/image/city_85.png");
            mapRenderer.tileImages[31] = Image.createImage("/image/city_86.png");
            loadStep++;
            repaint();
            serviceRepaints();
            // The last tile loads without a progress step, so the bar ends at 16 steps.
            mapRenderer.tileImages[32] = Image.createImage("/image/city_87.png");

            System.out.println(new StringBuffer().append(
                    "Load all tiles ").append(
                    Runtime.getRuntime().freeMemory()).toString());
        } catch (IOException ex) {
            System.out.println("Error in loadCityTiles()");
        }
    }

    /**
     * Replaces the music player. The old one is closed; a MIDI player is created from /bgm/<name>,
     * then realized and prefetched so start() can begin without further loading. Its volume is set
     * to volumeLevel * 10. Media and I/O errors are printed.
     */
    private void loadBgm(String musicName) {
        try {
            if (bgmPlayer != null) {
                bgmPlayer.close();
            }
            bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream(
                    new StringBuffer().append("/bgm/").append(musicName)
                    .toString()), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            // VolumeControl is fetched from the new player each time, since the old control
            // belonged to the closed player.
            volumeControl = (VolumeControl) bgmPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel * 10);
        } catch (MediaException mEx) {
            System.out.println("MediaException occured in loadBGM()");
        } catch (IOException ioEx) {
            System.out.println("IOException occured in loadBGM()");
        }
    }

    /*
     * Reads one line of the script file starting at the given byte offset.
     */
    private byte[] readScriptBytes(int id) {
        // Two passes over the resource. The first counts bytes from offset id to the next CR, LF
        // or end of file; the second reopens the resource, skips to id again and reads that many
        // bytes. Offsets are byte positions, so every caller's offset shifts if the script file
        // changes before it.
        short count = 0;
        Class c = this.getClass();

        InputStream dataStream = c.getResourceAsStream("/image/scriptEng.txt");
        int byteLen;
        byte[] data = null;

        try {
            dataStream.skip(id);
            while ((byteLen = dataStream.read()) != -1) {
                if ((byteLen == '\n') || (byteLen == '\r')) {
                    break;
                }
                ++count;
            }

            // The count is a short, so one line can hold at most 32767 bytes.
            data = new byte[count];

            dataStream.close();
            dataStream = c.getResourceAsStream("/image/scriptEng.txt");
            dataStream.skip(id);
            dataStream.read(data, 0, data.length);

            dataStream.close();
        } catch (IOException ex) {
            System.out.println("Error while file reading.");
        }
        return data;
    }

    /**
     * Map file symbol to tile type: '0' to '9' give 1 to 10, 'A' to 'Z' give 11 to 36, anything
     * else 0. 'C' gives 13.
     */
    private byte charToIndex(byte c) {
        byte index = 0;
        if (c >= '0' && c <= '9') {
            index = (byte) (c - '0' + 1);
        } else if (c >= 'A' && c <= 'Z') {
            index = (byte) (c - 'A' + 11);
        }
        return index;
    }

    /*
     * First line of a hint message.
     */
    public String getMessageA(int index) {
        // Each index range maps to one script line of comma-separated entries; deduct turns the
        // index into a position in that line, and total is its entry count. Index 12 falls in 10
        // to 14, so it is entry 2 of the 5 on the line at offset 0x38. Indexes outside every range
        // leave an empty message and a count of 0.
        String message = "";
        int total = 0;
        int deduct = 0;
        if ((index >= 0) && (index <= 0x03)) {
            try {
                message = new String(readScriptBytes(0x03), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 4;
            deduct = 0;
        } else if ((index >= 0x0a) && (index <= 0x0e)) {
            try {
                message = new String(readScriptBytes(0x38), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 5;
            deduct = 0x0a;
        } else if ((index >= 0x14) && (index <= 0x1d)) {
            try {
                message = new String(readScriptBytes(0xb6), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 4;
            deduct = 0x14;
        } else if ((index >= 0x28) && (index <= 0x2a)) {
            try {
                message = new String(readScriptBytes(0x117), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 3;
            deduct = 0x28;
        } else if ((index >= 0x32) && (index <= 0x34)) {
            try {
                message = new String(readScriptBytes(0x12c), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 3;
            deduct = 0x32;
        } else if ((index >= 0x3c) && (index <= 0x3f)) {
            try {
                message = new String(readScriptBytes(0x14c), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 4;
            deduct = 0x3c;
        } else if (index == 0x46) {
            try {
                message = new String(readScriptBytes(0x189), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 1;
            deduct = 0x46;
        }
        // index - deduct and total are cast to byte; the ranges above keep both below 10.
        return gameLogic.getDelimitedPart((byte) (index - deduct), message, ',', (byte) total);
    }

    /*
     * Second line of a hint message.
     */
    public String getMessageB(int index) {
        // Same ranges and counts as getMessageA, but each range reads the line holding the second
        // text line, so index n in both methods gives the two lines of one hint.
        String message = "";
        int total = 0;
        int deduct = 0;
        if ((index >= 0) && (index <= 0x03)) {
            try {
                message = new String(readScriptBytes(0x1a7), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 4;
            deduct = 0x0;
        } else if ((index >= 0x0a) && (index <= 0x0e)) {
            try {
                message = new String(readScriptBytes(0x1e4), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 5;
            deduct = 0x0a;
        } else if ((index >= 0x14) && (index <= 0x1d)) {
            try {
                message = new String(readScriptBytes(0x24a), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 4;
            deduct = 0x14;
        } else if ((index >= 0x28) && (index <= 0x2a)) {
            try {
                message = new String(readScriptBytes(0x29b), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 3;
            deduct = 0x28;
        } else if ((index >= 0x32) && (index <= 0x34)) {
            try {
                message = new String(readScriptBytes(0x2a7), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 3;
            deduct = 0x32;
        } else if ((index >= 0x3c) && (index <= 0x3f)) {
            try {
                message = new String(readScriptBytes(0x2c6), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 4;
            deduct = 0x3c;
        } else if (index == 0x46) {
            try {
                message = new String(readScriptBytes(0x2ed), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                System.out.println("Do not support this encoding");
            }
            total = 1;
            deduct = 0x46;
        }
        return gameLogic.getDelimitedPart((byte) (index - deduct), message, ',', (byte) total);
    }

    /**
     * Before play, draws the screen for screenState and advances timed splash states by comparing
     * with lastTickTime. In play, re-reads the cursor tile's figures and draws by gameMode inside
     * a try. The pause box is drawn last in every state.
     */
    protected void paint(Graphics g) {
        // Default font for this frame; helpers that measure text set it again.
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (!gameRunning) {
            String msg = null;
            switch (screenState) {
                case -2:
                    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Splash states -2 and -1 each show an image for 3 s and load the next image
                    // on the way out, ending at screen 0.
                    if (System.currentTimeMillis() - lastTickTime > 3000L) {
                        screenState = -1;
                        lastTickTime = System.currentTimeMillis();
                        try {
                            titleImage = Image.createImage("/image/sina176X208.png");
                        } catch (IOException e) {
                        }
                    }
                    break;
                case -1:
                    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (System.currentTimeMillis() - lastTickTime > 3000L) {
                        screenState = 0;
                        lastTickTime = System.currentTimeMillis();
                        try {
                            titleImage = Image.createImage("/image/title.png");
                        } catch (IOException e) {
                        }
                    }
                    break;
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidthFull, screenHeightFull);
                    // Logo screen: a 94 by 36 frame cut from the logo sheet at column 88, centred
                    // and shown for 1 s.
                    g.setClip(screenWidthFull / 2 - 47, screenHeightFull / 2 - 18, 94, 36);
                    g.drawImage(logoImage, screenWidthFull / 2 - 47 - 88, screenHeightFull / 2 - 18, Graphics.TOP | Graphics.LEFT);
                    drawAlignedText(g, 0, screenHeightFull - 20, screenWidthFull, true, false, 1, "www.studio.example");
                    if (System.currentTimeMillis() - lastTickTime > 1000L) {
                        screenState = 1;
                        lastTickTime = System.currentTimeMillis();
                    }
                    g.setClip(0, 0, getWidth(), getHeight());
                    break;
                case 1:
                    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // After 2 s on the title, the main menu appears and the prefetched title music
                    // starts.
                    if (System.currentTimeMillis() - lastTickTime > 2000L) {
                        screenState = 2;
                        menuItems = new String[]{"Play Game", "Help", "About", "Exit"};
                        startBgmLoop(-1);
                    }
                    break;
                case 2:
                case 5:
                case 7:
                case 8: {
                    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    short menuX = (short) (screenWidthFull - 94);
                    short menuY;
                    // Menus with fewer than 4 items start 80 px above the bottom, longer ones 96,
                    // with each button 16 px below the last. The selected button is shifted and
                    // its label drawn further left to follow it.
                    if (menuItems.length < 4) {
                        menuY = (short) (screenHeightFull - 80);
                    } else {
                        menuY = (short) (screenHeightFull - 96);
                    }
                    for (byte item = 0; item < menuItems.length; item++) {
                        if (item == softIndex) {
                            drawToggleButton(g, menuX, menuY + 16 * item, (byte) 1);
                            drawBitmapText(g, (byte) 2, menuX - 2, menuY + 16 * item + 3, menuItems[item]);
                        } else {
                            drawToggleButton(g, menuX, menuY + 16 * item, (byte) 0);
                            drawBitmapText(g, (byte) 2, menuX + 4, menuY + 16 * item + 3, menuItems[item]);
                        }
                    }
                    // Small logo at the top left, from the sheet's first 88 by 48 px.
                    g.setClip(charSpacing / 2, charSpacing / 2, 88, 48);
                    g.drawImage(logoImage, charSpacing / 2, charSpacing / 2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidthFull, screenHeightFull);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    drawBitmapText(g, (byte) 1, charSpacing - 2, screenHeightFull - lineSpacing, "select");
                    // The main menu has no back label because it has no previous screen.
                    if (screenState != 2) {
                        drawBitmapText(g, (byte) 1, screenWidthFull - 5 * charSpacing + 2, screenHeightFull - lineSpacing,
                                "back");
                    }
                    break;
                }
                case 4: {
                    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Three help pages selected by softIndex. Pages 0 and 2 word-wrap script lines
                    // at byte offsets 1675 and 1913; page 1 is fixed text about the keys.
                    int pad = 7;
                    int top = 10;
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    drawBitmapText(g, (byte) 2, (screenWidthFull - 8 * charSpacing) / 2, screenHeightFull - lineSpacing,
                            new StringBuffer().append("page ").append(softIndex + 1).append("/3").toString());
                    drawBitmapText(g, (byte) 1, screenWidthFull - 5 * charSpacing + 2, screenHeightFull - lineSpacing,
                            "back");
                    if (softIndex == 0) {
                        try {
                            msg = new String(readScriptBytes(1675), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        g.fillRect(3, top, screenWidthFull - 6, 13 * lineSpacing + 4);
                        drawAlignedText(g, pad, top + 2, screenWidthFull - pad, true, false, 0, "introduction");
                        drawParagraph(g, pad, top + lineSpacing + 4, screenWidthFull - pad, lineSpacing, true, false, 2,
                                msg);
                    } else if (softIndex == 1) {
                        g.fillRect(3, top, screenWidthFull - 6, 14 * lineSpacing + 4);
                        drawAlignedText(g, pad, top + 2, screenWidthFull - pad, true, false, 0, "game key layout");
                        drawAlignedText(g, pad, top + lineSpacing + 4, screenWidthFull - pad, false, false, 2,
                                "Directional pad:");
                        drawParagraph(g, pad + 10, top + 2 * lineSpacing + 4, screenWidthFull - pad, lineSpacing, false,
                                false, 2, "Scroll through the cursor on screens.");
                        drawAlignedText(g, pad, top + 5 * lineSpacing + 4, screenWidthFull - pad, false, false, 2,
                                "Left Softkey:");
                        drawParagraph(g, pad + 10, top + 6 * lineSpacing + 4, screenWidthFull - pad, lineSpacing, false,
                                false, 2, "Game Menu / Yes.");
                        drawAlignedText(g, pad, top + 8 * lineSpacing + 4, screenWidthFull - pad, false, false, 2,
                                "Right Softkey:");
                        drawParagraph(g, pad + 10, top + 9 * lineSpacing + 4, screenWidthFull - pad, lineSpacing, false,
                                false, 2, "Game speed / No.");
                        drawAlignedText(g, pad, top + 11 * lineSpacing + 4, screenWidthFull - pad, false, false, 2,
                                "Fire key/ key 5:");
                        drawParagraph(g, pad + 10, top + 12 * lineSpacing + 4, screenWidthFull - pad, lineSpacing, false,
                                false, 2, "Property menu.");
                    } else if (softIndex == 2) {
                        try {
                            msg = new String(readScriptBytes(1913), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        g.fillRect(3, top, screenWidthFull - 6, 15 * lineSpacing + 4);
                        drawAlignedText(g, pad, top + 2, screenWidthFull - pad, true, false, 0, "game play");
                        drawParagraph(g, pad, top + lineSpacing + 4, screenWidthFull - pad, lineSpacing, true, false, 2,
                                msg);
                    }
                    break;
                }
                case 6:
                // Objective screens: free mode reads the line at offset 1213, and scenarios 1 to 4
                // read offsets 1289, 1349, 1442 and 1543. The box grows from 4 to 8 lines to fit
                // each text.
                case 11: {
                    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int textLeft = 3;
                    int textTop = 22;
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(0, 0, 0);
                    drawBitmapText(g, (byte) 1, charSpacing - 2, screenHeightFull - lineSpacing, "play");
                    drawBitmapText(g, (byte) 1, screenWidthFull - 5 * charSpacing + 2, screenHeightFull - lineSpacing,
                            "back");
                    if (screenState == 6) {
                        try {
                            msg = new String(readScriptBytes(1213), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            System.out.println("Error at free objective");
                        }
                        g.fillRect(15, 22, screenWidthFull - 30, 4 * lineSpacing + 4);
                        drawParagraph(g, textLeft + 14, textTop + 2, screenWidthFull - 17, lineSpacing, true, false, 2,
                                msg);
                    } else if (softIndex == 0) {
                        try {
                            msg = new String(readScriptBytes(1289), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            System.out.println("Error at sce1 objective");
                        }
                        g.fillRect(15, 22, screenWidthFull - 30, 4 * lineSpacing + 4);
                        drawParagraph(g, textLeft + 14, textTop + 2, screenWidthFull - 17, lineSpacing, true, false, 2,
                                msg);
                    } else if (softIndex == 1) {
                        try {
                            msg = new String(readScriptBytes(1349), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            System.out.println("Error at sce2 objective");
                        }
                        g.fillRect(15, 22, screenWidthFull - 30, 6 * lineSpacing + 4);
                        drawParagraph(g, textLeft + 14, textTop + 2, screenWidthFull - 17, lineSpacing, true, false, 2,
                                msg);
                    } else if (softIndex == 2) {
                        try {
                            msg = new String(readScriptBytes(1442), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            System.out.println("Error at sce3 objective");
                        }
                        g.fillRect(15, 22, screenWidthFull - 30, 6 * lineSpacing + 4);
                        drawParagraph(g, textLeft + 14, textTop + 2, screenWidthFull - 17, lineSpacing, true, false, 2,
                                msg);
                    } else if (softIndex == 3) {
                        try {
                            msg = new String(readScriptBytes(1543), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            System.out.println("Error at sce4 objective");
                        }
                        g.fillRect(15, 22, screenWidthFull - 30, 8 * lineSpacing + 4);
                        drawParagraph(g, textLeft + 14, textTop + 2, screenWidthFull - 17, lineSpacing, true, false, 2,
                                msg);
                    }
                    break;
                }
                // Loading screen; the bar grows 5 px per loadStep inside an 82-pixel white frame
                // three quarters of the way down.
                case 12:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidthFull, screenHeightFull);
                    drawAlignedText(g, 0, (screenHeightFull - lineSpacing) / 2, screenWidthFull, true, false, 2,
                            "now loading");
                    g.setColor(16777215);
                    g.fillRect((screenWidthFull - 82) / 2, screenHeightFull / 2 + screenHeightFull / 4, 82, 10);
                    drawMenuBar(g, (screenWidthFull - 80) / 2, screenHeightFull / 2 + screenHeightFull / 4 + 1,
                            5 * loadStep, 8);
                    break;
                case 13: {
                    g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.fillRect(3, 0, screenWidthFull - 6, 8 * (lineSpacing + 5));
                    int left = 5;
                    int top = 12;
                    drawAlignedText(g, left, top, screenWidthFull - left, true, false, 2, "about");
                    drawAlignedText(g, left, top + lineSpacing, screenWidthFull - left, true, false, 2,
                            "------------------------");
                    drawAlignedText(g, left + 8, top + 2 * lineSpacing, screenWidthFull - left, true, false, 2,
                            "King of Mobile -Beijing-");
                    drawAlignedText(g, 0, top + 4 * lineSpacing, screenWidthFull, true, false, 2, "Bright Pixel");
                    drawAlignedText(g, 0, top + 5 * lineSpacing, screenWidthFull, true, false, 2, "Studio Inc.");
                    drawAlignedText(g, 0, top + 7 * lineSpacing, screenWidthFull, true, false, 2,
                            "http://www.studio.example");
                    drawAlignedText(g, left + 8, top + 9 * lineSpacing, screenWidthFull - left, true, false, 2,
                            "2005 copyright");
                    drawBitmapText(g, (byte) 1, screenWidthFull - 5 * charSpacing + 2, screenHeightFull - lineSpacing,
                            "back");
                    break;
                }
                default:
                    break;
            }
        } else {
            // Tile figures are re-read every frame, so panels follow advanceTurn's changes between
            // key presses.
            customerCount = gameLogic.getCustomers((byte) (cursorRow - 1), (byte) (cursorCol - 1));
            peopleCount = gameLogic.getCapacity((byte) (cursorRow - 1), (byte) (cursorCol - 1));
            signalPercent = gameLogic.getCoverage((byte) (cursorRow - 1), (byte) (cursorCol - 1));
            satisfactionPercent = gameLogic.getSatisfaction((byte) (cursorRow - 1), (byte) (cursorCol - 1));
            currentDay = gameLogic.day;
            currentMonth = gameLogic.month;
            displayYear = (short) (gameLogic.year + 1985);
            // Preview position of the building tile inside the popup frame's left box.
            int previewX = 18;
            int previewY = 98;
            try {
                switch (gameMode) {
                    case 0:
                        g.setColor(10066380);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // The map is drawn as a 15 by 15 tile window from the scroll origin,
                        // centred horizontally and 16 px above the top edge.
                        mapRenderer.drawBoard((screenWidthFull - tileWidth) / 2, -16, mapCursorX, mapCursorY, 15, 15, g,
                                showCoverage, gameLogic, cursorCol, cursorRow);
                        // While a notice is shown, running is forced false on every paint, so the
                        // game stays stopped until the right soft key clears eventShown.
                        if (eventShown) {
                            drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay, currentMonth,
                                    displayYear, actionType);
                            if (eventType == 1) {
                                drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                        satisfactionPercent, 11, "", "");
                            } else if (eventType == 2) {
                                drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                        satisfactionPercent, 12, "", "");
                            } else if (eventType == 3) {
                                drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                        satisfactionPercent, 13, "", "");
                            } else if (eventType == 4) {
                                drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                        satisfactionPercent, 14, "", "");
                            }
                            // Notice icon cut from backgroundImage at column 102, and a 29-pixel
                            // frame of arrowImage at columns 58 to 86 at the bottom right.
                            g.setClip(previewX + 7, previewY - 17, eventIconWidth, eventIconHeight);
                            g.drawImage(backgroundImage, previewX + 7 - 102, previewY - 17, Graphics.TOP | Graphics.LEFT);
                            g.setClip(screenWidthFull - 29, screenHeightFull - arrowHeight, 29, arrowHeight);
                            g.drawImage(arrowImage, screenWidthFull - 29 - 58, screenHeightFull - arrowHeight, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidthFull, screenHeightFull);
                            System.gc();
                            gameLogic.running = false;
                            break;
                        }
                        drawStatusWithText(g, screenWidthFull, screenHeightFull, gameLogic.speed, gameLogic.money,
                                customerCount, peopleCount, statusText, currentDay, currentMonth, displayYear);
                        g.setColor(16711680);
                        // Stars show signal on the upper row and satisfaction on the lower row,
                        // one star per 10%.
                        drawStars(g, screenWidthFull / 2 + 23, screenHeightFull - 26, signalPercent, (byte) 0);
                        drawStars(g, screenWidthFull / 2 + 23, screenHeightFull - 11, satisfactionPercent, (byte) 1);
                        break;
                    case 1:
                        drawPageFrame(g, screenWidthFull, screenHeightFull, currentPage, subPage, statusText, menuIndex,
                                currentDay, currentMonth, displayYear, actionType);
                        break;
                    case 2:
                        // Tile dialog by actionType. For 0 on empty land, an affordable building
                        // shows its cost; otherwise message 6 appears with an extra arrow frame.
                        // For 0 elsewhere actionBlocked is set. 1 shows a price and 2 a monthly
                        // rent, with message 7 if already rented. 3 shows gameLogic.clearCost.
                        switch (actionType) {
                            case 0:
                                if (currentTile == gameLogic.BUILDING_AREA) {
                                    if (gameLogic.money >= buildCost) {
                                        drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay,
                                                currentMonth, displayYear, 4);
                                        drawInfoPanel(g, gameLogic.getDelimitedPart(selectedBuilding, gameLogic.tileNames,
                                                ',', gameLogic.tileNameCount), customerCount, peopleCount, signalPercent,
                                                buildCost, satisfactionPercent, 4, "Cost", "");
                                        mapRenderer.drawTile(previewX, previewY, mapRenderer.symbolFor(selectedBuilding),
                                                g);
                                        // Clearing the flag here lets the left soft key build once
                                        // the chosen type is affordable.
                                        actionBlocked = false;
                                        break;
                                    }
                                    drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay,
                                            currentMonth, displayYear, 6);
                                    drawInfoPanel(g, gameLogic.getDelimitedPart(selectedBuilding, gameLogic.tileNames, ',',
                                            gameLogic.tileNameCount), customerCount, peopleCount, signalPercent, buildCost,
                                            satisfactionPercent, 4, "Cost", "");
                                    mapRenderer.drawTile(previewX, previewY, mapRenderer.symbolFor(selectedBuilding), g);
                                    g.setClip(screenWidthFull - 29, screenHeightFull - arrowHeight, 29, arrowHeight);
                                    g.drawImage(arrowImage, screenWidthFull - 29 - 58, screenHeightFull - arrowHeight,
                                            Graphics.TOP | Graphics.LEFT);
                                    g.setClip(0, 0, screenWidthFull, screenHeightFull);
                                    break;
                                }
                                drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay, currentMonth,
                                        displayYear, actionType);
                                drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                        satisfactionPercent, 0, "", "");
                                mapRenderer.drawTile(previewX, previewY, mapRenderer.symbolFor(selectedBuilding), g);
                                g.setClip(screenWidthFull - 29, screenHeightFull - arrowHeight, 29, arrowHeight);
                                g.drawImage(arrowImage, screenWidthFull - 29 - 58, screenHeightFull - arrowHeight, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, screenWidthFull, screenHeightFull);
                                // Blocks the left soft key for tiles with nothing to do; the right
                                // soft key clears it on leaving.
                                actionBlocked = true;
                                break;
                            case 1:
                                // Compares money with the costValue computed when the dialog
                                // opened.
                                if (gameLogic.money >= costValue) {
                                    drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay,
                                            currentMonth, displayYear, actionType);
                                    drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                            satisfactionPercent, 0, "Price", "");
                                    mapRenderer.drawTile(previewX, previewY, mapRenderer.symbolFor(selectedBuilding), g);
                                    break;
                                }
                                drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay, currentMonth,
                                        displayYear, 6);
                                drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                        satisfactionPercent, 0, "Price", "");
                                mapRenderer.drawTile(previewX, previewY, mapRenderer.symbolFor(selectedBuilding), g);
                                g.setClip(screenWidthFull - 29, screenHeightFull - arrowHeight, 29, arrowHeight);
                                g.drawImage(arrowImage, screenWidthFull - 29 - 58, screenHeightFull - arrowHeight, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, screenWidthFull, screenHeightFull);
                                break;
                            case 2:
                                if (!rented) {
                                    if (gameLogic.money >= costValue) {
                                        drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay,
                                                currentMonth, displayYear, actionType);
                                        drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                                satisfactionPercent, 0, "Rent", "/m");
                                        mapRenderer.drawTile(previewX, previewY,
                                                mapRenderer.symbolFor(selectedBuilding), g);
                                        break;
                                    }
                                    drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay,
                                            currentMonth, displayYear, 6);
                                    drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                            satisfactionPercent, 0, "Rent", "/m");
                                    mapRenderer.drawTile(previewX, previewY, mapRenderer.symbolFor(selectedBuilding), g);
                                    g.setClip(screenWidthFull - 29, screenHeightFull - arrowHeight, 29, arrowHeight);
                                    g.drawImage(arrowImage, screenWidthFull - 29 - 58, screenHeightFull - arrowHeight,
                                            Graphics.TOP | Graphics.LEFT);
                                    g.setClip(0, 0, screenWidthFull, screenHeightFull);
                                    break;
                                }
                                drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay, currentMonth,
                                        displayYear, 7);
                                drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                        satisfactionPercent, 0, "Rent", "/m");
                                mapRenderer.drawTile(previewX, previewY, mapRenderer.symbolFor(selectedBuilding), g);
                                break;
                            case 3:
                                // costValue is replaced on every paint of this dialog, so the
                                // confirmed price is the current clearCost.
                                costValue = gameLogic.clearCost;
                                if (gameLogic.money >= costValue) {
                                    drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay,
                                            currentMonth, displayYear, actionType);
                                    drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                            satisfactionPercent, 0, "Cost", "");
                                    mapRenderer.drawTile(previewX, previewY, mapRenderer.symbolFor(selectedBuilding), g);
                                    break;
                                }
                                drawTextPanel(g, screenWidthFull, screenHeightFull, statusText, currentDay, currentMonth,
                                        displayYear, 6);
                                drawInfoPanel(g, statusText, customerCount, peopleCount, signalPercent, costValue,
                                        satisfactionPercent, 0, "Cost", "");
                                mapRenderer.drawTile(previewX, previewY, mapRenderer.symbolFor(selectedBuilding), g);
                                g.setClip(screenWidthFull - 29, screenHeightFull - arrowHeight, 29, arrowHeight);
                                g.drawImage(arrowImage, screenWidthFull - 29 - 58, screenHeightFull - arrowHeight, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, screenWidthFull, screenHeightFull);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        drawPageFrame(g, screenWidthFull, screenHeightFull, currentPage, subPage, statusText, menuIndex,
                                currentDay, currentMonth, displayYear, actionType);
                        // The typed digits are drawn over the blinking box of the edited field: 4
                        // characters wide for advertising, 2 characters wide and shifted right for
                        // the other two.
                        if (menuIndex == 1) {
                            drawLabelBar(g, screenWidthFull - 54, 54, 4, 1, inputBuffer);
                        } else if (menuIndex == 2) {
                            drawLabelBar(g, screenWidthFull - 54 + charWidth, 98, 2, 1, inputBuffer);
                        } else if (menuIndex == 3) {
                            drawLabelBar(g, screenWidthFull - 54 + 2 * charWidth, 134, 2, 1, inputBuffer);
                        }
                        break;
                    case 11:
                        // First stage of the ending: stops music, drops the map renderer and game
                        // sheets, stops the simulation and resets lastTickTime. It then shows the
                        // win picture and lines, or 'game over' after a loss.
                        if (!endingDone) {
                            stopBgm();
                            mapRenderer = null;
                            gameLogic.running = false;
                            lastTickTime = System.currentTimeMillis();
                            backgroundImage = null;
                            arrowImage = null;
                            headerImage = null;
                            buttonImage = null;
                            iconImage = null;
                            pageDotImage = null;
                            mobileImage = null;
                            System.gc();
                            if (gameLogic.gameOver) {
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidthFull, screenHeightFull);
                                titleImage = Image.createImage("/image/win.png");
                                logoImage = Image.createImage("/image/logo.png");
                                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.setColor(16777215);
                                drawAlignedText(g, 0, screenHeightFull - 4 * (lineSpacing + 2), screenWidthFull, true,
                                        false, 1, "Congratulations");
                                drawAlignedText(g, 0, screenHeightFull - 3 * (lineSpacing + 1), screenWidthFull, true,
                                        false, 1, "You are the King of Mobile!");
                                break;
                            }
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidthFull, screenHeightFull);
                            g.setColor(16448250);
                            drawAlignedText(g, 0, screenHeightFull / 2, screenWidthFull, true, false, 1, "game over");
                            break;
                        }
                        // Credits after a win: pages 0 to 8 draw their lines between creditX and
                        // creditX plus the screen width, so they move with the offsets set in
                        // updateFrame. Page 9 shows the logo and a closing line.
                        if (gameLogic.gameOver) {
                            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidthFull, screenHeightFull);
                            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            if (menuIndex == 0) {
                                drawAlignedText(g, creditX, screenHeightFull - 4 * (lineSpacing + 2),
                                        screenWidthFull + creditX, true, false, 1, "Congratulations");
                                drawAlignedText(g, creditY, screenHeightFull - 3 * (lineSpacing + 1),
                                        screenWidthFull + creditY, true, false, 1, "You are the King of Mobile!");
                            } else if (menuIndex == 1) {
                                // Play time shown as h:m:s without zero padding: 3,723,000 ms
                                // shows 1:2:3.
                                drawAlignedText(g, creditX, screenHeightFull - 4 * (lineSpacing + 2),
                                        screenWidthFull + creditX, true, false, 1,
                                        new StringBuffer().append("Usage time ").append(usageMillis / 1000L / 3600L)
                                        .append(":").append(usageMillis / 1000L / 60L % 60L).append(":")
                                        .append(usageMillis / 1000L % 60L).toString());
                                drawAlignedText(g, creditY, screenHeightFull - 3 * (lineSpacing + 1),
                                        screenWidthFull + creditY, true, false, 1,
                                        new StringBuffer().append("cash ").append(gameLogic.money).toString());
                            } else if (menuIndex == 2) {
                                drawAlignedText(g, creditX, screenHeightFull - 4 * (lineSpacing + 2),
                                        screenWidthFull + creditX, true, false, 1,
                                        new StringBuffer().append("customer ").append(gameLogic.totalCustomers).toString());
                                drawAlignedText(g, creditY, screenHeightFull - 3 * (lineSpacing + 1),
                                        screenWidthFull + creditY, true, false, 1,
                                        new StringBuffer().append("population ").append(gameLogic.totalCapacity)
                                        .toString());
                            } else if (menuIndex == 3) {
                                drawAlignedText(g, creditX, screenHeightFull - 4 * (lineSpacing + 2) + 9,
                                        screenWidthFull + creditX, true, false, 1, "Credits");
                            } else if (menuIndex == 4) {
                                drawAlignedText(g, creditX, screenHeightFull - 4 * (lineSpacing + 2) + 10,
                                        screenWidthFull + creditX, true, false, 1, "King of Mobile -Beijing-");
                            } else if (menuIndex == 5) {
                                drawAlignedText(g, creditX, screenHeightFull - 4 * (lineSpacing + 2),
                                        screenWidthFull + creditX, true, false, 1, "Graphics Designer");
                                drawAlignedText(g, creditY, screenHeightFull - 3 * (lineSpacing + 1) + 2,
                                        screenWidthFull + creditY, true, false, 1, "Sam Rivers");
                            } else if (menuIndex == 6) {
                                drawAlignedText(g, creditX, screenHeightFull - 4 * (lineSpacing + 2),
                                        screenWidthFull + creditX, true, false, 1, "Director");
                                drawAlignedText(g, creditY, screenHeightFull - 3 * (lineSpacing + 1) + 2,
                                        screenWidthFull + creditY, true, false, 1, "Jordan Hale");
                            } else if (menuIndex == 7) {
                                drawAlignedText(g, creditX, screenHeightFull - 4 * (lineSpacing + 2),
                                        screenWidthFull + creditX, true, false, 1, "Bright Pixel");
                                drawAlignedText(g, creditY, screenHeightFull - 3 * (lineSpacing + 1),
                                        screenWidthFull + creditY, true, false, 1, "Studio Inc. ");
                            } else if (menuIndex == 8) {
                                drawAlignedText(g, creditX, screenHeightFull - 4 * (lineSpacing + 2),
                                        screenWidthFull + creditX, true, false, 1, "2005 Copyright");
                                drawAlignedText(g, creditY, screenHeightFull - 3 * (lineSpacing + 1),
                                        screenWidthFull + creditY, true, false, 1, "www.studio.example");
                            } else if (menuIndex == 9) {
                                // Closing screen: a black background, the logo frame as on the
                                // logo screen, and a red closing line.
                                g.setColor(0, 0, 0);
                                g.fillRect(0, 0, screenWidthFull, screenHeightFull);
                                g.setClip(screenWidthFull / 2 - 47, screenHeightFull / 2 - 18, 94, 36);
                                g.drawImage(logoImage, screenWidthFull / 2 - 47 - 88, screenHeightFull / 2 - 18, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, getWidth(), getHeight());
                                g.setColor(16711680);
                                drawAlignedText(g, 0, screenHeightFull - 2 * lineSpacing, screenWidthFull, true, false, 1,
                                        "Thank you for playing.");
                            }
                        }
                        break;
                    default:
                        break;
                }
                g.setColor(16711680);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            } catch (Exception e) {
                // An exception during in-game drawing is printed and the rest of that frame is
                // skipped; the pause box below is still drawn.
                e.printStackTrace();
            }
        }
        // Drawn over any screen while the midlet is paused; the next key press clears the flag.
        if (gameMidlet.paused) {
            g.setColor(43775);
            g.fillRoundRect((screenWidthFull - 50) / 2, (screenHeightFull - 20) / 2, 50, 20, 6, 4);
            drawAlignedText(g, (screenWidthFull - 50) / 2, (screenHeightFull - 20) / 2 + 5,
                    (screenWidthFull - 50) / 2 + 50, true, false, 1, "pause");
        }
    }

    private void startBgmLoop(int loopCount) {
        try {
            // Only an MMAPI MediaException is caught here; the loop count is applied before each
            // start.
            bgmPlayer.setLoopCount(loopCount);
            bgmPlayer.start();
        } catch (MediaException mEx) {
            System.out.println("MediaException occured in startBgmLoop()");
        }
    }

    /**
     * System font text in one of two colours after trimming; null draws nothing.
     */
    public void drawNativeText(Graphics g, int colorType, int pX, int pY, String str) {
        if (str != null) {
            String sId = str.trim();
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (colorType == 0) {
                g.setColor(3027346);
            } else {
                g.setColor(16448250);
            }
            g.drawString(sId, pX, pY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /*
     * Draws text with the bitmap font; each color type uses two rows of the font image.
     */
    public void drawBitmapText(Graphics g, byte colorType, int sX, int sY, String sValue) {
        if (fontImage != null && sValue != null) {
            // Text is upper-cased, so lowercase letters use the capital glyphs. A code below 65
            // uses row 2 * colorType and column code - 33. From 65 up it uses row 2 * colorType +
            // 1 and column code - 65. With colour 1, 'A' is column 0 of row 3 and '5' (53) column
            // 20 of row 2.
            String sId = sValue.trim().toUpperCase();
            for (int pos = 0; pos < sId.length(); pos++) {
                int cId = sId.charAt(pos);
                int cX = sX + charSpacing * pos;
                // Each character's clip starts at cX - pos, so glyphs advance charSpacing - 1 = 6
                // px, and the sheet is shifted by the same amount so the glyph's 7-pixel column
                // lands in the clip. A space maps to column -1, which puts the sheet just right of
                // the clip, so nothing is drawn.
                g.setClip(cX - pos, sY, charSpacing, lineSpacing);
                // Characters starting at or past the screen width are skipped, as are colour types
                // 5 and up.
                if (cX - pos < screenWidthFull && colorType < 5) {
                    int cR;
                    if (cId < 65) {
                        cR = 2 * colorType;
                    } else {
                        cR = 2 * colorType + 1;
                        cId = (byte) (cId - 32);
                    }
                    int c = -pos + cX - charSpacing * (cId - 33);
                    g.drawImage(fontImage, c, sY - lineSpacing * cR, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, screenWidthFull, screenHeightFull);
        }
    }

    /**
     * Centring for the bitmap font estimates width as length * (charSpacing - 1) + 1. 'pause' is
     * 31 px, so in a 50-pixel box it starts 9 px in. textColor is a bitmap colour type for the
     * bitmap font but an RGB value for the system font.
     */
    public void drawAlignedText(Graphics g, int leftX, int topY, int rightX, boolean isCenter, boolean isNative,
            int textColor, String str) {
        Font font = setFontAndGet(g);
        g.setColor(textColor);
        if (isNative) {
            if (isCenter) {
                g.drawString(str, leftX + (rightX - leftX - font.stringWidth(str)) / 2, topY, 0);
            } else {
                g.drawString(str, leftX, topY, 0);
            }
        } else if (isCenter) {
            drawBitmapText(g, (byte) textColor, leftX + (rightX - leftX - (str.length() * (charSpacing - 1) + 1)) / 2,
                    topY, str);
        } else {
            drawBitmapText(g, (byte) textColor, leftX, topY, str);
        }
    }

    /**
     * System font text in one of four colours; other colour types keep the current colour.
     */
    public void drawColoredText(Graphics g, int leftX, int topY, int rightX, boolean isCenter, int colorType,
            String message) {
        Font font = setFontAndGet(g);
        if (colorType == 0) {
            g.setColor(3027346);
        } else if (colorType == 1) {
            g.setColor(16764212);
        } else if (colorType == 2) {
            g.setColor(3394764);
        } else if (colorType == 3) {
            g.setColor(0);
        }
        if (isCenter) {
            g.drawString(message, leftX + (rightX - leftX - font.stringWidth(message)) / 2, topY, 0);
        } else {
            g.drawString(message, leftX, topY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Applies at most one queued cursor move, then scrolls the view if the cursor left it. It then
     * re-reads the figures for the tile under the cursor and clears all four requests. The -- and
     * ++ change the field before clampCursor corrects it, so cursorCol and cursorRow are already
     * moved when newCol and newRow are read.
     */
    private void updateMapCursor() {
        short newCol = cursorCol;
        short newRow = cursorRow;
        if (scrollUpRequest) {
            if (gameMode == 0) {
                newRow = clampCursor(--cursorRow, false);
                scrollDirection = 3;
            }
        } else if (scrollLeftRequest) {
            if (gameMode == 0) {
                newCol = clampCursor(--cursorCol, true);
                scrollDirection = 1;
            }
        } else if (scrollRightRequest) {
            if (gameMode == 0) {
                newCol = clampCursor(++cursorCol, true);
                scrollDirection = 2;
            }
        } else if (scrollDownRequest && gameMode == 0) {
            newRow = clampCursor(++cursorRow, false);
            scrollDirection = 4;
        }
        boolean scrolled = false;
        // The renderer reports whether the cursor is outside the 15 by 15 view. If so, the origin
        // moves one tile in scrollDirection, which keeps the direction of the last move.
        if (mapRenderer != null && mapRenderer.isCursorOffscreen((screenWidthFull - tileWidth) / 2, -8, mapCursorX, mapCursorY,
                15, 15, cursorCol, cursorRow)) {
            scrolled = true;
        }
        if (scrolled) {
            switch (scrollDirection) {
                case 1:
                    mapCursorX--;
                    break;
                case 2:
                    mapCursorX++;
                    break;
                case 3:
                    mapCursorY--;
                    break;
                case 4:
                    mapCursorY++;
                    break;
                default:
                    break;
            }
        }
        // The clamped values are written back; after clampCursor they already equal the fields.
        cursorCol = (byte) newCol;
        cursorRow = (byte) newRow;
        currentTile = gameLogic.getTileType((byte) (cursorRow - 1), (byte) (cursorCol - 1));
        if (currentPage == 0) {
            statusText = gameLogic.getDelimitedPart(currentTile, gameLogic.tileNames, ',', gameLogic.tileNameCount);
        }
        customerCount = gameLogic.getCustomers((byte) (cursorRow - 1), (byte) (cursorCol - 1));
        peopleCount = gameLogic.getCapacity((byte) (cursorRow - 1), (byte) (cursorCol - 1));
        signalPercent = gameLogic.getCoverage((byte) (cursorRow - 1), (byte) (cursorCol - 1));
        satisfactionPercent = gameLogic.getSatisfaction((byte) (cursorRow - 1), (byte) (cursorCol - 1));
        rented = gameLogic.isRented(cursorRow - 1, cursorCol - 1);
        // All requests are cleared, including any that arrived while another took priority.
        scrollDownRequest = false;
        scrollUpRequest = false;
        scrollRightRequest = false;
        scrollLeftRequest = false;
    }

    /**
     * Returns to the logo screen. Drops game objects and images, recomputes the dialog text
     * positions the ending reused as credit offsets, reloads title images and music, and restarts
     * the logo timer. gameMode is reset, but the static menuIndex and currentPage keep their
     * values.
     */
    public void resetToTitle() {
        gameLogic = null;
        mapRenderer = null;
        backgroundImage = null;
        titleImage = null;
        logoImage = null;
        System.gc();
        gameRunning = false;
        lastTickTime = 0L;
        softIndex = 0;
        gameMode = 0;
        creditX = (short) (screenHeightFull - headerHeight + 10);
        creditY = (short) (creditX + lineSpacing + 5);
        try {
            logoImage = Image.createImage("/image/logo.png");
            titleImage = Image.createImage("/image/title.png");
        } catch (IOException ex) {
            System.out.println("Error at load image.");
        }
        loadBgm("komb-title.mid");
        screenState = 0;
        listScroll = 0;
        lastTickTime = System.currentTimeMillis();
        showCoverage = false;
    }

    /**
     * Reads a map file of one character per tile, row by row, skipping CR and LF, and stores
     * charToIndex of each character into gameLogic. Fewer characters than mapRows * mapColumns
     * leave the trailing bytes 0, which become type 0. Any exception, including more characters
     * than the buffer holds, is printed and leaves every tile unset.
     */
    private void loadMapLayer(String data) {
        int x = 0;
        InputStream inStream = this.getClass().getResourceAsStream(data);
        byte[] b = new byte[gameLogic.mapRows * gameLogic.mapColumns];
        try {
            int ch;
            while ((ch = inStream.read()) != -1) {
                if (ch != '\r' && ch != '\n') {
                    b[x] = (byte) ch;
                    x++;
                }
            }
            inStream.close();
            int index = 0;
            for (byte i = 0; i < gameLogic.mapRows; i++) {
                for (byte j = 0; j < gameLogic.mapColumns; j++) {
                    gameLogic.setTileType(i, j, charToIndex(b[index++]));
                }
            }
        } catch (Exception e) {
            System.out.println("Cannot read layer");
        }
    }

    /**
     * Sets the small monospace font and returns it, so callers can measure system-font text with
     * the same font.
     */
    public Font setFontAndGet(Graphics g) {
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        return font;
    }

    /**
     * Resuming is left to the next key press, which clears the pause set in hideNotify.
     */
    protected void showNotify() {
    }

    /**
     * Clearing volumeControl first makes the volume keys skip setLevel while music is stopped;
     * loadBgm sets it again.
     */
    private void stopBgm() {
        try {
            volumeControl = null;
            bgmPlayer.stop();
        } catch (MediaException mEx) {
            System.out.println("MediaException occured in stopBGM()");
        }
    }

    /*
     * Word wraps the text between clipX and clipWidth, one line every clipHeight pixels.
     */
    public void drawParagraph(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, boolean isAlignCenter,
            boolean isNative, int fontColor, String str) {
        if (str == null) {
            return;
        }
        String currentWord = "";
        int topY = clipY;
        int index = 0;
        int start = 0;
        int space = 0;
        boolean outOfBound = false;
        // A space is appended so the last word also ends at a space.
        String text = new StringBuffer().append(str.trim()).append(' ').toString();
        int wordWidth;
        // wordWidth is the number of characters per line. For the bitmap font with clipX 7 and
        // clipWidth 169 it is (169 - 7) / 7 = 23; for the system font it is estimated at 6 px per
        // character plus 2.
        if (isNative) {
            wordWidth = (clipWidth - clipX) / 6 + 2;
        } else {
            wordWidth = (clipWidth - clipX) / charSpacing;
        }
        // At each space that still fits and is not the final one, the scan remembers it as the
        // last break. At the first space past the limit, or the final space, the line ends at the
        // last break and scanning resumes after it. A word longer than a line has no break and is
        // drawn whole. Width 5 and 'ab cd ef' draw 'ab cd', then 'ef'.
        while (start < text.length()) {
            if (text.charAt(index) != ' ') {
                currentWord = new StringBuffer().append(currentWord).append(text.charAt(index)).toString();
                index++;
                continue;
            }
            if (index - start <= wordWidth && index < text.length() - 1) {
                outOfBound = true;
                space = index;
                currentWord = new StringBuffer().append(currentWord).append(' ').toString();
                index++;
                continue;
            }
            // At the final space, if the rest fits, the whole rest is drawn as one line instead of
            // cutting at the last break.
            if (text.length() - 1 == index && index - start <= wordWidth) {
                outOfBound = false;
            }
            String currentLine;
            int wrapper;
            if (outOfBound && index <= text.length() - 1) {
                currentLine = text.substring(start, space);
                wrapper = space;
                index = space;
            } else {
                currentLine = text.substring(start, index);
                wrapper = index;
            }
            drawAlignedText(g, clipX, topY, clipWidth, isAlignCenter, isNative, fontColor, currentLine);
            topY += clipHeight;
            currentWord = "";
            outOfBound = false;
            index++;
            // The next line starts after the break or space just used.
            start = wrapper + 1;
        }
    }

    /**
     * Maintenance percent is limited to 0..30, the range shown on the financial page.
     */
    private int clampLevel(int input) {
        if (input > 30) {
            return 30;
        }
        if (input < 0) {
            return 0;
        }
        return input;
    }

    /*
     * Keeps the cursor column (isColumn) or row inside the map and returns it.
     */
    private byte clampCursor(byte nv, boolean isColumn) {
        // Corrects the field itself, not nv. Callers pass the field after ++ or --, so a column of
        // 0 becomes 1 and mapColumns + 1 becomes mapColumns. An in-range value returns the field
        // as already moved.
        if (isColumn) {
            if (nv > gameLogic.mapColumns) {
                cursorCol = gameLogic.mapColumns;
            } else if (nv < 1) {
                cursorCol = 1;
            }
            return cursorCol;
        }
        if (nv > gameLogic.mapRows) {
            cursorRow = gameLogic.mapRows;
        } else if (nv < 1) {
            cursorRow = 1;
        }
        return cursorRow;
    }
}
