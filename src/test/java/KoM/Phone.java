package KoM;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts KoM_Iso in MicroEmulator's headless host and drives it through its keys. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final KoM_Iso midlet;
    GameCanvas canvas;

    private Phone(KoM_Iso midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet and waits for the four-item main menu. */
    static Phone start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "KoM.KoM_Iso"});
        Phone phone = new Phone((KoM_Iso) MIDletBridge.getCurrentMIDlet());
        phone.waitFor("the canvas", () -> Display.getDisplay(phone.midlet).getCurrent() != null);
        phone.canvas = (GameCanvas) Display.getDisplay(phone.midlet).getCurrent();
        phone.waitFor("main menu", () -> phone.screen() == 2);
        return phone;
    }

    void key(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
        }
    }

    /** Draws the current screen once, as the phone would. */
    void paint() {
        canvas.paint(Image.createImage(176, 208).getGraphics());
    }

    int screen() {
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
        long end = System.currentTimeMillis() + 20000;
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
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
