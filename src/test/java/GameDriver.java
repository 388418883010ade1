// Test support: runs the packaged MIDlet JAR headless in MicroEmulator inside this JVM; press keys, read game fields, see the screen.
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * One emulator and one record store serve every test in the JVM; each start loads the JAR in a new
 * class loader, so game statics start fresh while saves can carry over.
 */
public final class GameDriver {
    /** Key codes of MicroEmulator's default device; digits, '*' and '#' are their own characters. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Plain character codes, so press('5') and press(POUND) name the keys as the device reports
     * them.
     */
    public static final int STAR = '*', POUND = '#';

    private static Common emulator;                       // one emulator per JVM, MIDlets are (re)loaded into it
    /**
     * Static, so record stores outlive each MIDlet; start(false) empties them, start(true) keeps
     * them.
     */
    private static final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private static final List<String> problems = new ArrayList<String>();
    /**
     * Keys currently down, so stop can release them.
     */
    private static final Set<Integer> held = new HashSet<Integer>();
    /** One keypad for the JVM; dispose() is a no-op because MicroEmulator disposes it on every JAR (re)load. */
    private static final J2SEInputMethod inputMethod = new J2SEInputMethod() { public void dispose() {} };
    private static MIDlet midlet;

    /** Same as org.microemu.app.Headless's context. */
    private static final EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        // Resources come through the running MIDlet's class, hence from the JAR its loader read.
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        // No platform request is carried out.
        public boolean platformRequest(String url) { return false; }
    };

    private GameDriver() {}

    /** Starts the JAR (system property opalquest.jar, default target/OpalQuest.jar) with an empty record store. */
    public static MIDlet start() { return start(false); }

    /** Starts the JAR in a fresh MIDlet class loader (fresh statics); keepStore=true keeps the record stores of the previous run. */
    public static synchronized MIDlet start(boolean keepStore) {
        // Only one MIDlet runs at a time.
        if (midlet != null) stop();
        if (!keepStore) rms.deleteStores();
        synchronized (problems) { problems.clear(); }
        // Emulator, log appender and exception handler are set up once per JVM; later starts only
        // reload the JAR.
        if (emulator == null) {
            File jar = new File(System.getProperty("opalquest.jar", "target/OpalQuest.jar"));
            // Checked before anything is set up, so a missing build fails with the JAR path named.
            if (!jar.isFile()) throw new IllegalStateException("MIDlet JAR not found: " + jar.getAbsolutePath() + " (run mvn package)");
            Logger.addAppender(new LoggerAppender() {
                public void append(LoggingEvent e) {
                    // Anything at ERROR level, or logged with a throwable, counts as a problem.
                    if (e.getLevel() >= LoggingEvent.ERROR || e.getThrowable() != null)
                        synchronized (problems) { problems.add(e.getMessage() + (e.getThrowable() == null ? "" : ": " + e.getThrowable())); }
                }
            });
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {   // e.g. keyPressed threw: kills event-thread
                public void uncaughtException(Thread th, Throwable e) {
                    synchronized (problems) { problems.add("uncaught in " + th.getName() + ": " + e); }
                    // The previous handler still runs, so its reporting is kept.
                    if (previous != null) previous.uncaughtException(th, e); else e.printStackTrace();
                }
            });
            emulator = new Common(context);
            emulator.setRecordStoreManager(rms);           // initParams keeps a preset manager
            emulator.initParams(new ArrayList<String>(Arrays.asList(jar.getAbsolutePath())),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        // Like Headless.main: loads the JAR through a new MIDletClassLoader and calls startApp, on its own thread.
        Thread t = new Thread(new Runnable() { public void run() { emulator.initMIDlet(true); } }, "GameDriver-start");
        t.start();
        try { t.join(30000); } catch (InterruptedException e) { throw new RuntimeException(e); }
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // MicroEmulator shows its Launcher when no MIDlet could be started; that counts as failure
        // too.
        if (t.isAlive() || m == null || m instanceof Launcher) throw new IllegalStateException("MIDlet did not start: " + problems());
        midlet = m;
        return m;
    }

    /** Destroys the MIDlet (destroyApp(true)), waits up to 7 s for its threads to end; record stores are kept. */
    public static synchronized void stop() {
        if (midlet == null) return;
        for (Integer k : held) inputMethod.buttonReleased(button(k), '\0');   // else its next press would be a keyRepeated
        // 80 ms covers the 50 ms the emulator takes to deliver keyReleased.
        if (!held.isEmpty()) sleep(80);
        held.clear();
        // A failing dispose is recorded and stop carries on, so the bridge is still cleared for
        // the next start.
        try { Common.dispose(); } catch (RuntimeException e) { synchronized (problems) { problems.add("stop: " + e); } }
        MIDletBridge.clear();
        midlet = null;
        // Threads of the old MIDlet may still run; they get up to 7 s to end, and a timeout goes
        // unreported.
        waitUntil(() -> !MIDletThread.hasRunningThreads(null), 7000);
    }

    /** "Quit and start again": stop, then start keeping the record stores. */
    public static MIDlet restart() { stop(); return start(true); }

    /** The running MIDlet instance (null when stopped). */
    public static MIDlet midlet() { return midlet; }

    /** False once the game has called notifyDestroyed() (MicroEmulator then shows its launcher) or was stopped. */
    public static boolean isRunning() { return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet; }

    /** Class name of the Displayable the phone shows now, or null. */
    public static String currentName() { Object d = Display.getDisplay(midlet).getCurrent(); return d == null ? null : d.getClass().getName(); }

    /** Errors/exceptions MicroEmulator logged or threads died of (MIDlet thread, event-thread) since the last start(). */
    public static List<String> problems() { synchronized (problems) { return new ArrayList<String>(problems); } }

    /** Press and release a key as from the keypad, then wait until the game has handled both events. */
    public static void press(int keyCode) { hold(keyCode); sleep(60); release(keyCode); }

    /** Press (and keep down) a key; keyPressed runs on MicroEmulator's event thread. */
    public static void hold(int keyCode) { held.add(keyCode); inputMethod.buttonPressed(button(keyCode), '\0'); sync(); }

    /** Release a key; MicroEmulator delivers keyReleased 50 ms later (repeat-capable device), this waits for it. */
    public static void release(int keyCode) { held.remove(keyCode); inputMethod.buttonReleased(button(keyCode), '\0'); sleep(80); sync(); }

    /** Presses each character of a string of keypad keys, e.g. "5#*0". */
    public static void type(String keys) { for (char c : keys.toCharArray()) press(c); }

    private static J2SEButton button(int keyCode) {
        // A linear search over the device's buttons; an unknown code throws.
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        throw new IllegalArgumentException("device has no key with code " + keyCode);
    }

    /** Waits until the event thread has handled everything queued so far (keys, repaints, callSerially). */
    public static void sync() {
        // The runnable is queued behind all pending events and counts the latch down once it runs.
        final CountDownLatch done = new CountDownLatch(1);
        try {
            // Nothing to wait for when no MIDlet runs.
            if (!isRunning()) return;
            Display.getDisplay(midlet).callSerially(new Runnable() { public void run() { done.countDown(); } });
            // Up to 200 * 50 ms = 10 s, ending early if the MIDlet stops meanwhile.
            for (int i = 0; i < 200 && isRunning(); i++) if (done.await(50, TimeUnit.MILLISECONDS)) return;
            // Still running after 10 s means the event thread has stopped taking work.
            if (isRunning()) throw new IllegalStateException("event-thread stuck or dead: " + problems());
        } catch (InterruptedException e) { throw new RuntimeException(e);
        } catch (NullPointerException gone) { }                         // the MIDlet is being destroyed right now
    }

    /** A class of the game, as loaded by MicroEmulator's MIDlet class loader. */
    public static Class<?> gameClass(String name) {
        // Game classes must come from the MIDlet's loader: the test's own class path would give
        // other classes with other statics, or none.
        try { return Class.forName(name, true, midlet.getClass().getClassLoader()); }
        catch (ClassNotFoundException e) { throw new IllegalArgumentException(e); }
    }

    public static Object getStatic(String className, String field) { return get(gameClass(className), null, field); }

    public static void setStatic(String className, String field, Object value) { set(gameClass(className), null, field, value); }

    /** Field of a game object (private fields and superclasses included). */
    public static Object get(Object obj, String field) { return get(obj.getClass(), obj, field); }

    public static void set(Object obj, String field, Object value) { set(obj.getClass(), obj, field, value); }

    public static Object callStatic(String className, String method, Object... args) { return call(gameClass(className), null, method, args); }

    public static Object call(Object obj, String method, Object... args) { return call(obj.getClass(), obj, method, args); }

    private static Object get(Class<?> c, Object obj, String name) {
        try { return field(c, name).get(obj); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }

    private static void set(Class<?> c, Object obj, String name, Object value) {
        try { field(c, name).set(obj, value); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }

    private static Field field(Class<?> c, String name) {
        // Walks up the superclasses; the first field of that name wins, so a subclass field hides
        // one above it.
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f; }
        throw new IllegalArgumentException("no field " + name + " in " + c.getName());
    }

    private static Object call(Class<?> c, Object obj, String name, Object[] args) {
        // Same walk as for fields; the nearest class declaring a fitting method wins.
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    // Overloads are told apart only by argument count, then by trying: one that
                    // rejects the argument types is skipped.
                    m.setAccessible(true);
                    // Each call is reflective and counts toward the accessor limit noted at
                    // slayMonsters; an exception thrown by the game is rethrown as its cause.
                    try { return m.invoke(obj, args); }
                    catch (IllegalArgumentException wrongTypes) { continue; }
                    catch (IllegalAccessException e) { throw new RuntimeException(e); }
                    catch (InvocationTargetException e) { throw new RuntimeException(e.getCause()); }
                }
        throw new IllegalArgumentException("no method " + name + "/" + args.length + " in " + c.getName());
    }

    /** Copy of the device screen, 176x220: a full-screen Canvas covers it all, a normal one is drawn at (0,22) size 176x176. */
    public static BufferedImage screen() {
        // Pending repaints are flushed first.
        sync();
        MutableImage img = context.getDisplayComponent().getDisplayImage();
        if (img == null) return null;                                   // nothing painted yet
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) img).getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Copied into an RGB image, so later painting does not change the result and alpha is
        // dropped.
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Screen colour 0xRRGGBB at (x, y) of the device screen. */
    public static int pixel(int x, int y) { return screen().getRGB(x, y) & 0xFFFFFF; }

    /** Polls every 20 ms until cond is true; returns false on timeout. */
    public static boolean waitUntil(BooleanSupplier cond, long timeoutMs) {
        // The condition is tested before the clock, so it runs at least once even with a timeout
        // of 0, and once more after the deadline passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        // An interruption ends the test as a RuntimeException.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
