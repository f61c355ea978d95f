import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, once per test JVM, and works its keys.
 * Waits count the game loop's frames, so a shorter frame time only makes the tests quicker.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** The host as the MIDlet sees it, with platform requests and the MIDlet's end noted, not carried out. */
    static final class Host implements MicroEmulator {
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        final List<String> requests = new ArrayList<String>();
        boolean destroyed;

        public RecordStoreManager getRecordStoreManager() {
            return real.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return real.getLauncher();
        }

        public String getAppProperty(String key) {
            return real.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name) {
            return real.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context) {
            destroyed = true;
        }

        public void destroyMIDletContext(MIDletContext context) {
            real.destroyMIDletContext(context);
        }

        public int checkPermission(String permission) {
            return real.checkPermission(permission);
        }

        public boolean platformRequest(String url) {
            requests.add(url);
            return false;
        }
    }

    static Host host;
    /** The game loop's frame time in ms while a test runs (the game's own is 31). */
    static int frameTime = 5;
    /** Where the host keeps record stores: memory, or file to keep them across a restart. */
    static String rms = "memory";

    interface Check {
        boolean holds() throws Exception;
    }

    /** Starts the game with the project's JAD plus the given property lines. */
    static void start(String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (String line : java.nio.file.Files.readAllLines(new File("game.jad").toPath())) {
            out.write(line + "\n");
        }
        for (String line : properties) {
            out.write(line + "\n");
        }
        out.close();
        set(GameScreen.class, null, "frameTime", frameTime);
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--resizableDevice", "240", "320",
                "MID20100906123547750", "--propertiesjad", jad.getPath()});
        until(() -> MIDletBridge.getCurrentMIDlet() == CanvasUtil.midlet && CanvasUtil.canvas != null, 2000);
        host = new Host();
        MIDletBridge.setMicroEmulator(host);
    }

    /** Waits for the language list, picks a language and answers the sound prompt with a soft key. */
    static void toMenu(int language, int soundKey) throws Exception {
        until(() -> menuState() == 0, 2000);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        until(() -> menuState() == 1, 100);
        press(soundKey);
    }

    static StringBuffer text(String file, int entry, int item) {
        return CanvasUtil.splitText(file, entry)[item];
    }

    /** Runs a step of the test's own while the game loop idles in its pause wait. */
    static void whileIdle(Check step) throws Exception {
        CanvasUtil.paused = true;
        long seen;
        do {
            seen = CanvasUtil.timestamp;
            Thread.sleep(60);
        } while (seen != CanvasUtil.timestamp || CanvasUtil.layerDepth != 0);
        step.holds();
        CanvasUtil.paused = false;
    }

    static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess(CanvasUtil.midlet);
    }

    static DisplayAccess display() {
        return midlet().getDisplayAccess();
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key, 2);
        }
    }

    /** A press while the loop is paused, which polls keys every 100 ms without counting frames. */
    static void tap(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(250);
        display().keyReleased(key);
        Thread.sleep(250);
    }

    static void hold(int key, int frames) throws Exception {
        frames(1);
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
        frames(2);
    }

    static void frames(int count) throws Exception {
        long end = CanvasUtil.timestamp + count;
        until(() -> CanvasUtil.timestamp >= end, count + 200);
    }

    /** Waits until the check holds, failing after about frames frames of the loop. */
    static void until(Check check, int frames) throws Exception {
        long deadline = System.currentTimeMillis() + 1000 + frames * 40L;
        while (!check.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(2);
        }
    }

    /** The menu's state, or -1 when the scene is not the menu. */
    static int menuState() throws Exception {
        Scene scene = CanvasUtil.currentScene;
        return scene instanceof MenuScreen ? ((Number) get(scene, "state")).intValue() : -1;
    }

    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = null;
        for (; field == null; type = type.getSuperclass()) {
            try {
                field = type.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
