/*
 * Runs the game as a MIDlet: the constructor sets the timing counters and flags, then initGame
 * builds the GameCanvas, shows it and starts one thread that executes run(). run calls
 * boardView.updateFrame about every 50 ms for as long as alive is true, but only while ready is
 * true. The menu, save, load and new-game methods clear ready while they change the canvas and set
 * it again afterwards, so the loop skips updates meanwhile. Save slots 1 to 3 map to record stores
 * SAVE1 to SAVE3, each with record 1 for canvas state and record 2 for game-logic state.
 * requestStop ends the loop, which then destroys the MIDlet.
 */
package KoM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class KoM_Iso extends MIDlet implements Runnable {
	private GameCanvas boardView;

	/**
	 * Both values are refreshed once per window of just over a second in run and are read through
	 * getFps and getAvgFrameMs.
	 */
	private byte fps;
	private short avgFrameMs;

	public KoM_Iso() {
		super();
		System.out.println("at the start of KoM_Iso()");

		framesSinceCheck = 0;
		fps = 0;
		lastCheckTime = 0;
		avgFrameMs = 0;
		frameTimeAccum = 0L;	

		// These flags must be set before initGame, because initGame starts the thread; if alive
		// were still false, run would exit at once.
		ready=true;
		paused=false;
		alive = true;

		initGame();
		System.out.println("at the end of KoM_Iso()");
	}

	void showStartMenu() {
		// Clearing ready makes the game thread skip updateFrame while the canvas resets to the
		// title.
		ready = false; 
		System.out.println("*******Start Menu*********");
		boardView.menuIndex = 0;
		System.gc();
		boardView.resetToTitle();
		ready = true;
		System.out.println("END OF START MENU");
	}

	boolean saveExists(byte saveSlot) { 
		ready = false; 
		String SAVE_NAME = null;
		RecordStore recordStore = null;
		
		if(saveSlot == 1)
			SAVE_NAME = "SAVE1";
		else if(saveSlot == 2)
			SAVE_NAME = "SAVE2";
		else if(saveSlot == 3)
			SAVE_NAME = "SAVE3";
		
		try{
			// The second argument is false, so a slot that was never saved throws
			// RecordStoreNotFoundException. Opening and closing the store at once is the whole
			// existence test.
			recordStore = RecordStore.openRecordStore(SAVE_NAME, false);
			recordStore.closeRecordStore();
		} catch(RecordStoreNotFoundException e){
			ready = true;
			return false;
		}catch(RecordStoreException ee){
			ready = true;
			System.out.println("RecordStoreException occured.");
			return false;
		}
		ready = true;
		return true;
	}
	   

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		System.out.println("in destroyApp()");
	}

	public short getAvgFrameMs() {
		return avgFrameMs;
	}

	public byte getFps() {
		return fps;
	}

	void loadGame(byte saveSlot) {
		System.out.println("load from slot " + saveSlot);
		ready = false; 
		String SAVE_NAME = null;

		if(saveSlot == 1)
			SAVE_NAME = "SAVE1";
		else if(saveSlot == 2)
			SAVE_NAME = "SAVE2";
		else if(saveSlot == 3)
			SAVE_NAME = "SAVE3";

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(SAVE_NAME, false);
			// Reads in the same order saveGame writes: record 1 goes to the canvas, then record 2
			// goes to the game logic.
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);

			boardView.loadGameState(dis);

			bais.close();
			dis.close();

			bais = new ByteArrayInputStream(rs.getRecord(2));
			dis = new DataInputStream(bais);

			boardView.gameLogic.loadGame(dis);

			bais.close();
			dis.close();

			boardView.gameMode = 0;
			boardView.playStartMillis = System.currentTimeMillis();
			System.gc();
			try{
			   Thread.sleep(500);
			}catch(Exception e){}
			boardView.currentPage = 0;
			boardView.gameLogic.running = true;
			boardView.menuIndex = 0;
			rs.closeRecordStore();
		}
		catch (Exception e) {
			System.out.println("Error at loadGame");
			try{
			   rs.closeRecordStore();
			}catch(Exception ee){}
		}
		ready = true;

	}

	protected void pauseApp() {
		// we don't need to do anything to handle pauses
	}

	/**
	 * Main game loop: uses System.currentTimeMillis() for smooth updates.
	 * Runs until alive == false.
	 */
	
	private long lastCheckTime;
	/**
	 * This is a byte, so it can count at most 127 frames per window; at the 50 ms pace a window
	 * holds about 20.
	 */
	private byte framesSinceCheck;
	private long frameTimeAccum;
	private final byte targetFps = 20;
	/**
	 * 1000 ms / 20 fps = 50 ms, the minimum length of one loop pass.
	 */
	private final byte frameDelayMs = 50;
	
	/**
	 * These are volatile so that writes made outside the game thread are seen by the loop's
	 * checks.
	 */
	public volatile boolean ready;
	public boolean paused;
	public volatile boolean alive;
	private Thread gameThread;
	public void requestStop() {
        ready = false;
        alive = false;
    }
	public void run() {
		while (alive) {
			if (ready) {
				long t1 = System.currentTimeMillis();

				// update all game elements
				boardView.updateFrame();

				long t2 = System.currentTimeMillis();
	
				// lastCheckTime starts at 0, so the very first frame closes a window with no
				// frames counted. Example: 20 frames totalling 600 ms give fps 20 and avgFrameMs
				// 30. The frame that closes a window is not added to the totals.
				if (t2 - lastCheckTime > 1000) {
					lastCheckTime = t2;
					if (framesSinceCheck > 0) {
						fps = framesSinceCheck;
						avgFrameMs = (short)(frameTimeAccum / framesSinceCheck);
					} else {
						fps = 0;
						avgFrameMs = (short)(t2 - t1);
					}
					framesSinceCheck = 0;
					frameTimeAccum = 0;
				} else {
					frameTimeAccum += (t2 - t1);
					framesSinceCheck++;
				}

				// sleep if we finished that quick
				long needSleep = frameDelayMs - (t2 - t1);
				// The sleep pads each pass to 50 ms. For example, an update that took 12 ms sleeps
				// 38 ms; one that took 50 ms or more does not sleep.
				if (needSleep > 0) {
					try {
						Thread.sleep(needSleep); // ~20 FPS
					} catch (InterruptedException e) {
						System.out.println("Error at thread.sleep");
					}
				}
			}
		} // end while

		// user or app has requested stop => call destroyApp
		try {
			// This is reached only after requestStop clears alive.
			destroyApp(true);
			notifyDestroyed();
		} catch (Throwable ignored) {}
	}

		void saveGame(byte saveSlot){
			ready = false; 
			String SAVE_NAME = null;
			
			if(saveSlot == 1)
				SAVE_NAME = "SAVE1";
			else if(saveSlot == 2)
				SAVE_NAME = "SAVE2";
			else if(saveSlot == 3)
				SAVE_NAME = "SAVE3";
			try {
				RecordStore recordStore = null;
				byte[] data = null;

				try{
					// The second argument is true, so the store is created when the slot is first
					// saved.
					recordStore = RecordStore.openRecordStore(SAVE_NAME, true);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					try{					
						// from GameCanvas: cursorCol, cursorRow, mapCursorX, mapCursorY, usageMillis
						dos.writeByte(boardView.cursorCol);
						dos.writeByte(boardView.cursorRow);

						// Each tileTable cell is written as one byte, row by row.
						for (short row = 0; row < boardView.tileTable.length; row++) {
							for (short col = 0; col < boardView.tileTable[row].length; col++) {
								dos.writeByte(boardView.tileTable[row][col]);						
							}
						}
						dos.writeByte(boardView.mapCursorX);
						dos.writeByte(boardView.mapCursorY);
						dos.writeLong(boardView.usageMillis); 			

						// Write data to record store as a byte array
						data = baos.toByteArray();
						baos.close();
						dos.close();
					}
					catch (IOException e) {
						System.out.println("Error while writing data of GameCanvas to dos");
					}

					// Write data to record store as a byte array
					try {
			            // On a new store, setRecord throws InvalidRecordIDException and addRecord
			            // is used instead. Because RMS numbers records from 1, the first add
			            // becomes record 1 and the next becomes record 2.
			            recordStore.setRecord(1, data, 0, data.length);
			             System.out.println("numberOfRecord is " + recordStore.getNumRecords()+ " using "+recordStore.getSize()+" bytes");
			          } catch (InvalidRecordIDException e) {
			             recordStore.addRecord(data, 0, data.length);    
			          }

					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);	    
					boardView.gameLogic.saveGame(dos);
					data = baos.toByteArray();

					// rewrite data
					try {
			             recordStore.setRecord(2, data, 0, data.length);
			             System.out.println("numberOfRecord is " + recordStore.getNumRecords()+ " using "+recordStore.getSize()+" bytes");
			          } catch (InvalidRecordIDException e) {
			             recordStore.addRecord(data, 0, data.length);    
			          }


					baos.close();
					dos.close();
				}
				catch (IOException e) {
					System.out.println("IOException occured.");		
				} finally {
					// The store is closed here whether or not the writes succeeded.
					if (recordStore != null)
						recordStore.closeRecordStore();
				}
			} catch (RecordStoreException e) {
				System.out.println("RecordStoreException occured.");
			}
			ready = true;

		}

		protected void startApp() throws MIDletStateChangeException {

		}

		void initGame() {
			System.gc();
			boardView = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(boardView);

			// The null check ensures that a second initGame call replaces the canvas without
			// starting another thread.
			if (gameThread == null) {
	            gameThread = new Thread(this);
	            gameThread.start();
	        }
		}
		
		void startNewGame (int item) {
			// Updates are suspended while startGame rebuilds the board; running is then set so the
			// logic advances.
			ready = false; 
			boardView.startGame(item);
			boardView.gameLogic.running=true;
			ready = true;
		}

	}
