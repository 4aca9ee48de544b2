import javax.microedition.midlet.MIDlet;

/** Starts one MicroEmulator (headless, records in memory) per test JVM, the way the phone starts a MIDlet. */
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
        for (int i = 0; i < 200 && midlet == null; i++) Thread.sleep(50);
        if (midlet == null) throw new IllegalStateException(midletClass + " did not start");
    }

    /** A MIDlet that only gives the tests a running MIDP context. */
    public static class Host extends MIDlet {
        protected void startApp() { midlet = this; }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }
}
