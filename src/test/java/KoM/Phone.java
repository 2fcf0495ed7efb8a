package KoM;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts KoM_Iso in MicroEmulator's headless host and drives it through its keys. */
class Phone {
    /**
     * Key codes as the handset sends them, negative for the navigation and soft keys. Digit keys
     * are sent as their character codes, e.g. 48 for '0' and 53 for '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final KoM_Iso midlet;
    GameCanvas canvas;

    private Phone(KoM_Iso midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet and waits for the four-item main menu. */
    static Phone start() {
        // The MIDlet is started by class name. The cast below assumes it then is the current
        // MIDlet.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "KoM.KoM_Iso"});
        Phone phone = new Phone((KoM_Iso) MIDletBridge.getCurrentMIDlet());
        // getCurrent gives null until the MIDlet sets a displayable, so the cast waits for it.
        phone.waitFor("the canvas", () -> Display.getDisplay(phone.midlet).getCurrent() != null);
        phone.canvas = (GameCanvas) Display.getDisplay(phone.midlet).getCurrent();
        phone.waitFor("main menu", () -> phone.screen() == 2);
        return phone;
    }

    /** Main menu > Play Game > Free Mode > play. */
    void startFreeMode() {
        key(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT);
    }

    /** Main menu > Play Game > Scenario > Scenario n > play. */
    void startScenario(int n) {
        key(LEFT_SOFT, DOWN, LEFT_SOFT);
        for (int i = 1; i < n; i++) {
            key(DOWN);
        }
        key(LEFT_SOFT, LEFT_SOFT);
    }

    /** Presses a direction on the map and waits for the game loop to move the cursor. */
    void move(int code) {
        // Packs both coordinates into one number, e.g. column 7 row 7 gives 707. Rows stay under
        // 100 on the 20 by 20 map, so different cells never collide.
        int before = canvas.cursorCol * 100 + canvas.cursorRow;
        key(code);
        // A key that cannot move the cursor, as at the map edge, ends here in a timeout, so such
        // presses use key() instead.
        waitFor("the cursor to move", () -> canvas.cursorCol * 100 + canvas.cursorRow != before);
    }

    /** The number of the map file whose tiles the game holds, or 0. */
    int mapNumber() throws IOException {
        for (int n = 1; n <= 4; n++) {
            InputStream in = getClass().getResourceAsStream("/map/mapSce" + n + ".map");
            boolean same = true;
            int cell = 0;
            // One character per cell with line breaks skipped. '0' to '9' give types 1 to 10 and
            // 'A' onward gives 11 onward, e.g. '3' is type 4 and 'A' type 11.
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c == '\r' || c == '\n') {
                    continue;
                }
                int type = c <= '9' ? c - '0' + 1 : c - 'A' + 11;
                // Cell 27 is row 1, column 7. A mismatch does not stop the loop, so the whole file
                // is always read.
                same &= logic().getTileType((byte) (cell / 20), (byte) (cell % 20)) == type;
                cell++;
            }
            in.close();
            // The file must hold exactly 400 cells, one full 20 by 20 map.
            if (same && cell == 400) {
                return n;
            }
        }
        return 0;
    }

    /** Presses keys as the phone does, on its event thread, and waits until each is handled. */
    void key(int... codes) {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            // callSerially runs its tasks in order on the event thread, so once this empty task
            // has run, the key handled before it has finished.
            onEventThread(() -> { });
        }
    }

    /**
     * If work throws, done stays false and the wait ends in a timeout.
     */
    void onEventThread(Runnable work) {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> {
            work.run();
            done.set(true);
        });
        waitFor("the event thread", done::get);
    }

    /** Draws the current screen once, as the phone would. */
    void paint() {
        // Paints on a 176 by 208 off-screen image. Only a paint that throws fails the test.
        onEventThread(() -> canvas.paint(Image.createImage(176, 208).getGraphics()));
    }

    int screen() {
        // Reads private fields by name, so renaming one in GameCanvas turns into an AssertionError
        // here.
        return ((Byte) get(canvas, "screenState")).intValue();
    }

    int soft() {
        return ((Byte) get(canvas, "softIndex")).intValue();
    }

    String[] menu() {
        return (String[]) get(canvas, "menuItems");
    }

    GameLogic logic() {
        return canvas.gameLogic;
    }

    void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20, condition);
    }

    /**
     * Polls every 20 ms and checks the condition before the deadline, so an already true condition
     * returns at once.
     */
    void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Object get(Object owner, String name) {
        try {
            // getDeclaredField only looks at the object's own class, not its superclasses.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
