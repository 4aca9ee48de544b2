import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts one MicroEmulator (headless, records in memory) per test JVM, the way the phone starts a
 * MIDlet; surefire gives every test class its own JVM. start("Main") runs the game itself.
 */
public final class Emulator {
    static volatile MIDlet midlet;

    static synchronized void start(String midletClass) throws Exception {
        if (midlet != null) return;
        System.setProperty("java.awt.headless", "true");
        final String[] args = {"--rms", "memory", "--appclassloader", "system", midletClass};
        Thread t = new Thread(new Runnable() {
            public void run() {
                try { org.microemu.app.Headless.main(args); } catch (Exception e) { e.printStackTrace(); }
            }
        });
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 200 && midlet == null; i++) {
            Thread.sleep(50);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && (!midletClass.equals("Main") || Display.getDisplay(m).getCurrent() instanceof GameCanvas)) midlet = m;
        }
        if (midlet == null) throw new IllegalStateException(midletClass + " did not start");
    }

    /** The game's canvas (after start("Main")). */
    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a MicroEmulator key code, leaving the game loop a few frames for each. */
    static void press(int keyCode) throws InterruptedException {
        canvas().keyPressed(keyCode);
        Thread.sleep(200);
        canvas().keyReleased(keyCode);
        Thread.sleep(300);
    }

    interface Condition { boolean holds(); }

    /** Waits up to the given time for the running game to reach a condition. */
    static boolean waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) return true;
            Thread.sleep(50);
        }
        return c.holds();
    }

    /** A MIDlet that only gives the tests a running MIDP context. */
    public static class Host extends MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }
}
