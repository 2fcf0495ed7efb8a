package ui.board;

import KoM.GameLogic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Encapsulates all of the "isometric board" drawing logic.
 */
public class BoardRenderer {

    // references
    GameLogic gameLogic;
    private byte mapRows = 20, mapCols = 20; 
    private byte stepX, stepY; // step between tiles in 2D

    // layers (usually 1)
    public byte layers = 1;

    // Our tile lookup table. (0..9 => '0'..'9', 10..32 => 'A'..'W')
    public Image[] tileImages = new Image[33];
    private byte[] symbols = new byte[33];
    /**
     * offsetX and offsetY shift the cursor frame in both drawBoard and isCursorOffscreen.
     */
    byte offsetX = -9;
    byte offsetY = -21;

    /**
     * Constructor for the board renderer.
     * @param stepX step between tiles in X
     * @param stepY step between tiles in Y
     * @param gameLogic the game whose map is drawn
     */
    public BoardRenderer(int stepX, int stepY, GameLogic gameLogic) {
        // Build the symbols array: 0..9 => '0'..'9', 10..32 => 'A'..'W'
    	byte idx = 0;
    	// Index i holds the symbol for tileImages[i]: 0..9 hold '0'..'9' and 10..32 hold 'A'..'W'.
    	// So 'U', 'V' and 'W' are indices 30, 31 and 32.
    	for (byte i = 0; i < 10; i++) {
            symbols[idx++] = (byte)('0' + i);  // '0'..'9'
        }
        
    	for (byte i = 0; i < 23; i++) {
            symbols[idx++] = (byte)('A' + i);  // 'A'..'W'
        }

        this.stepX = (byte) stepX;
        this.stepY = (byte) stepY;
        this.gameLogic = gameLogic;
    }

    /**
     * Converts a tile type (1..36) into an ASCII symbol used as an index
     * into tileImages[].
     */
    public byte symbolFor(byte type) {
        byte num = 0;
        // Only types 1..33 give a symbol that exists in symbols[]. Types 34..36 give 'X'..'Z' and
        // any other type gives 0, and findImage returns null for all of these.
        if (type >= 1 && type <= 10) {
            // '0'..'9' => char code 48..57, type=1 => '0', type=10 => '9'
            num = (byte)('0' + type - 1);  // e.g. '0' + 1 - 1 = '0'
        } 
        else if (type >= 11 && type <= 36) {
            // 'A'..'Z' => letter code 65..90
            num = (byte)('A' + (type - 11)); // A => 65
        }
        return num;
    }

    /**
     * Buckets coverage: 0 gives 'U', 1..30 gives '0', 31..70 gives 'V', and 71 and up gives 'W'. A
     * negative value leaves 0, which matches no image. getCoverage takes the row before the
     * column.
     */
    private int coverageSymbol(GameLogic gameLogic, int col, int row) {
    	int t = 0;
        byte coverage = gameLogic.getCoverage((byte)row, (byte)col);
        if (coverage == 0) {
            t = 'U';    // zero coverage
        } else if (coverage >= 1 && coverage <= 30) {
            t = '0';    // "empty-like" tile
        } else if (coverage >= 31 && coverage <= 70) {
            t = 'V';    // some mid-level tile
        } else if (coverage >= 71) {
            t = 'W';    // high-level tile
        }
        return t;
    }

 /**
  * Draws a tilesX by tilesY window of the map starting at cell (mapX0, mapY0). Window cell (ui,
  * uj) lands at x = originX + (uj - ui) * stepX/2 and y = originY + (ui + uj) * stepY. With stepX
  * 32 and stepY 16, cell (1, 2) sits 16 px right of and 48 px below the origin. Real tile mode
  * reads the gameLogic field, while coverage mode reads the parameter. Any exception is printed
  * and ends drawing for this frame.
  */
 public void drawBoard(
         int originX, int originY,
         int mapX0, int mapY0,
         int tilesX, int tilesY, // tilecount in x y
         Graphics g,
         boolean isValueMode,         // true => draw coverage instead of real tile
         GameLogic gameLogic,          // used for getCoverage in coverage mode
         byte cursorCol, byte cursorRow	  //  cursor position of x y
     ) {
	 	try {
	        int cursorDrawY = 0, cursorDrawX = 0; 
	        int originYInc = originY;  // incremetor of Y 
	        int originXInc = originX;  // incremetor of X
	        if (!isValueMode) {
	            // ----- REAL TILE MODE -----
	            for (int ui = 0; ui < tilesY; ui++) {
	                int drawY = originYInc;
	                int drawX = originXInc;
	
	                for (int uj = 0; uj < tilesX; uj++) {
	                    int currentlayerPos = drawY;
	
	                    // ----- Layers -----
	                    for (int k = 0; k < layers; k++) {
	                    	
	                    	// draw tiles
	                        int drawLayerY = currentlayerPos - (stepY * k);
	
	                        // bounds checking
	                        if (ui + mapY0 < mapRows && 
	                            uj + mapX0 < mapCols && 
	                            mapX0 + uj >= 0 && 
	                            mapY0 + ui >= 0 && 
	                            mapX0 - uj <= mapCols && 
	                            mapY0 - ui <= mapRows) 
	                        {
	
	                            // Lifts the image anchor by stepX - stepY. With stepX 32 and stepY
	                            // 16 that is 16 px.
	                            int s = drawLayerY - (stepX - stepY);
	
	                            // In-screen check
	                            if (drawX >= -24 && drawX <= 168 &&
	                                s     >= -8     && s     <= 158) 
	                            {

	                                //draw native tile
	                                short _state = this.gameLogic.getState((byte)(ui + mapY0), (byte)(uj + mapX0));
	                                // A state of 5 or more draws the image of maxTileType instead
	                                // of the cell's own type.
	                                if(_state >= 5) {
	                                	g.drawImage
		                                	(
		                                		findImage(symbolFor(this.gameLogic.maxTileType), tileImages),
		                                		drawX,
		                                		s,
		                                		Graphics.TOP | Graphics.LEFT
		                                	);
	                                } else {
	                                	g.drawImage
		                                	(
		                                		findImage(symbolFor(this.gameLogic.getTileType((byte)(ui + mapY0), (byte)(uj + mapX0))), tileImages),
		                                		drawX,
		                                		s,
		                                		Graphics.TOP | Graphics.LEFT
		                                	);
	                                }
	                            }
	                        }
	
	                        // cursor
	                        if ((cursorCol == (uj + mapX0)) && 
	                            (cursorRow == (ui + mapY0))) 
	                        {
	                            // Recorded even when the cell is outside the map or the screen
	                            // box. If the cursor cell is not in the window, both values stay
	                            // 0.
	                            cursorDrawX = drawX;    // "screen X" for the orange frame
	                            cursorDrawY = drawLayerY; // "screen Y" for the orange frame
	                        }
	                    } 
	
	                    // increment logic
	                    int oldDrawY = drawY;
	                    drawY -= (stepY / 2);
	
	                    int oldDrawX = drawX;
	                    drawX = oldDrawX + (stepX / 2);
	
	                    drawY = oldDrawY + stepY;   // step inside again
	                }
	
	                originXInc -= (stepX / 2);
	                originYInc += stepY;
	            }
	            // The x offset is (stepX - 18)/2 + offsetX, so with stepX 32 it is 7 - 9 = -2 px.
	            // The frame's top sits stepY + 19 px above the cell.
	            drawCursor
	        	(
		        	g,
		        	cursorDrawX + (stepX - 18)/2 + offsetX, // -18 cursor asset width, keep +2 to offset up
		        	cursorDrawY  - stepY + 2 + offsetY
	        	);
	        
	        // Draw tile pieces at cursor position
	        short _state = this.gameLogic.getState((byte)(cursorRow - 1), (byte)(cursorCol - 1));
            // The piece is drawn after the board and the frame so it appears over both, 2*stepY +
            // 24 px above the cursor cell. It reads cell (cursorRow - 1, cursorCol - 1).
            if(_state >= 5) {
		        g.drawImage
		        (
		        	findImage(symbolFor(this.gameLogic.maxTileType), tileImages),
		        	cursorDrawX,
		        	(cursorDrawY - (stepY*2)) - 24, // 24 cursor asset height (adjusting draw coordinates)
		        	Graphics.TOP | Graphics.LEFT
		        );
            } else {
		        g.drawImage
		        (
		        	findImage(symbolFor(this.gameLogic.getTileType((byte)(cursorRow - 1), (byte)(cursorCol - 1))), tileImages),
		        	cursorDrawX,
		        	(cursorDrawY - (stepY*2)) - 24, // 24 cursor asset height (adjusting draw coordinates)
		        	Graphics.TOP | Graphics.LEFT
		            );
            }
            
	        } else {
	            // ----- COVERAGE MODE -----

	            for (int ui = 0; ui < tilesY; ui++) {
	                int drawY = originYInc;
	                int drawX = originXInc;
	
	                for (int uj = 0; uj < tilesX; uj++) {
	                    int currentlayerPos = drawY;
	
	                    // ----- Layers -----
	                    for (int k = 0; k < layers; k++) {
	                    	
	                    	// draw tiles
	                        int drawLayerY = currentlayerPos - (stepY * k);
	
	                        // bounds checking
	                        if (ui + mapY0 < mapRows && 
	                            uj + mapX0 < mapCols && 
	                            mapX0 + uj >= 0 && 
	                            mapY0 + ui >= 0 && 
	                            mapX0 - uj <= mapCols && 
	                            mapY0 - ui <= mapRows) 
	                        {
	
	                            int s = drawLayerY - (stepX - stepY);
	
	                            // In-screen check
	                            if (drawX >= -24 && drawX <= 168 &&
	                                s     >= -8     && s     <= 158) 
	                            {
	                            	
	                            	// getCoverage => coverage symbol
	                                byte newSymbol = (byte)coverageSymbol(gameLogic, (uj + mapX0), (ui + mapY0));
	                            	
	                            	// use set coordinates to draw the assets
	                                if(newSymbol == 'U' || newSymbol == 'V' || newSymbol == 'W') {
	                                	// The 'U', 'V' and 'W' images are drawn 16 px lower than
	                                	// '0'.
	                                	g.drawImage
		                                	(
		                                		findImage(newSymbol, tileImages),
		                                		drawX,
		                                		s + 16,
		                                		Graphics.TOP | Graphics.LEFT
		                                	);
	                                } else {
	                                	g.drawImage
		                                	(
		                                		findImage(newSymbol, tileImages),
		                                		drawX,
		                                		s,
		                                		Graphics.TOP | Graphics.LEFT
		                                	);
	                                }
	                            }
	                        }
	
	                        // cursor
	                        if ((cursorCol == (uj + mapX0)) && 
	                            (cursorRow == (ui + mapY0))) 
	                        {
	                            cursorDrawX = drawX;    // "screen X" for the orange frame
	                            cursorDrawY = drawLayerY; // "screen Y" for the orange frame
	                        }
	                    }
	                    // increment logic
	                    int oldDrawY = drawY;
	                    drawY -= (stepY / 2);
	
	                    int oldDrawX = drawX;
	                    drawX = oldDrawX + (stepX / 2);
	
	                    drawY = oldDrawY + stepY;   // step inside again
	                }
	                originXInc -= (stepX / 2);
	                originYInc += stepY;
	            }
	
	            // Draw frame
	            drawCursor
	        	(
		        	g,
		        	cursorDrawX + (stepX - 18)/2 + offsetX, // -18 cursor asset width, keep +2 to offset up
		        	cursorDrawY  - stepY + 3 + offsetY
	        	);
	        }
	    } catch (Exception e) {e.printStackTrace();}
    }

	/**
	 * Draws the orange cursor frame as four arcs of small rectangles. It covers x..x+36 and
	 * y..y+20, a box of 37 by 21 px from (x, y).
	 */
	private void drawCursor(Graphics g, int x, int y) {
        // Cursor colour
        g.setColor(0xff, 0x6b, 0x00);

        //top
        g.fillRect
        (
            x+16,
            y,
            4,
            2
        );
        g.fillRect
        (
            x+14,
            y+1,
            3,
            2
        );
        g.fillRect
        (
            x+19,
            y+1,
            3,
            2
        );
        g.fillRect
        (
            x+12,
            y+2,
            3,
            2
        );
        g.fillRect
        (
            x+21,
            y+2,
            3,
            2
        );


        // bottom
        g.fillRect
        (
            x+16,
            y+19,
            4,
            2
        );
        g.fillRect
        (
            x+14,
            y+18,
            3,
            2
        );
        g.fillRect
        (
            x+19,
            y+18,
            3,
            2
        );
        g.fillRect
        (
            x+12,
            y+17,
            3,
            2
        );
        g.fillRect
        (
            x+21,
            y+17,
            3,
            2
        );

        // right
        g.fillRect
        (
            x+32,
            y+7,
            2,
            2
        );
        g.fillRect
        (
            x+32,
            y+12,
            2,
            2
        );
        g.fillRect
        (
            x+34,
            y+8,
            1,
            2
        );
        g.fillRect
        (
            x+34,
            y+11,
            1,
            2
        );
        g.fillRect
        (
            x+35,
            y+9,
            2,
            3
        );
        
        // left
        g.fillRect
        (
            x+3,
            y+7,
            2,
            2
        );
        g.fillRect
        (
            x+3,
            y+12,
            2,
            2
        );
        g.fillRect
        (
            x+2,
            y+8,
            1,
            2
        );
        g.fillRect
        (
            x+2,
            y+11,
            1,
            2
        );
        g.fillRect
        (
            x,
            y+9,
            2,
            3
        );
    }
    /**
     * Aligns the bottom stepY pixels of the image with cy. A 40 px tall image with stepY 16 is
     * drawn from cy - 24.
     */
    public void drawTile(int cx, int cy, byte i, Graphics g) {
        g.drawImage(
            findImage(i, tileImages),
            cx,
            cy - (findImage(i, tileImages).getHeight() - stepY),
            Graphics.TOP | Graphics.LEFT
        );
    }

    /**
     * Return the appropriate Image for the given ASCII symbol 
     * by scanning our symbols[] table.
     */
    public Image findImage(int tileType, Image[] tileImages) {
        // Linear scan of the 33 symbols. The image comes from the tileImages parameter, not the
        // field, and null is returned when no symbol matches.
        for (byte idx = 0; idx < symbols.length; idx++) {
            if (symbols[idx] == tileType) {
                return tileImages[idx];
            }
        }
        return null;
    }
    /**
     * Repeats the drawBoard walk with the real tile mode frame offsets. It reports whether the
     * frame anchor lies outside x 6..134 or y 29..157. A cursor outside the tilesX by tilesY
     * window leaves both values at 0, which counts as offscreen.
     */
    public boolean isCursorOffscreen
    (
    	int originX, 
    	int originY, 
    	int mapX0, 
    	int mapY0, 
    	int tilesX, 
    	int tilesY, 
    	byte cursorCol, 
    	byte cursorRow
    )
    {
        int cursorDrawY = 0, cursorDrawX = 0; // if not found, remain 0
        int originYInc = originY; 
        int originXInc = originX;
        boolean found = false;

        // Uses the REAL TILE mode cursor offsets.

        for (int ui = 0; ui < tilesY; ui++) {
            int drawY = originYInc;
            int drawX = originXInc;

            for (int uj = 0; uj < tilesX; uj++) {
                int currentlayerPos = drawY;
                for (int k = 0; k < layers; k++) {
                    int drawLayerY = currentlayerPos - (stepY * k);

                    // if the cursor is on this tile:
                    if ((cursorCol == (uj + mapX0)) && (cursorRow == (ui + mapY0))) {
                        // store these coords:
                        cursorDrawX = drawX + (stepX - 18)/2 + offsetX;
                        cursorDrawY = drawLayerY - stepY + 2+ offsetY;
                        found = true;
                        // break leaves only the layer loop, and found then stops the two outer
                        // loops.
                        break; // break out of the k-loop
                    }
                }
                if (found) break; // break out of the uj-loop

                // same increment logic as above
                int oldDrawY = drawY;
                drawY -= (stepY / 2);
                int oldDrawX = drawX;
                drawX = oldDrawX + (stepX / 2);
                drawY = oldDrawY + stepY;
            }
            if (found) break;
            originXInc -= (stepX / 2);
            originYInc += stepY;
        }

        // Now we know where the frame is on screen in "draw coords"
        // Check the visible x,y range
        if (cursorDrawX < 6 || cursorDrawX > 134 || cursorDrawY < 29 || cursorDrawY > 157) 
        {
        	return true;
        }
        return false;
    }
}
