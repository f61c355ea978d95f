import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;

public class CanvasUtil {

    private static MidiPlayer music;
    public static int prevKeyState;
    public static int loadTotal;
    public static int loadDone;
    public static int clipY;
    private static int clipX;
    private static int caretIndex;
    private static int holdTimer;
    private static int hitX;
    private static int hitY;
    private static int pngPos;
    private static int pngOffset;
    private static int paletteSize;
    public static MIDlet midlet;
    public static GameScreen canvas;
    public static StringBuffer helpText;
    public static SpriteSheet sharedSheet;
    public static int keyState;
    private static CanvasUtil instance;
    public static boolean paused;
    public static Scene currentScene;
    public static long timestamp;
    private static byte[] nameBytes;
    private static int[] crcTable;
    public static long totalUpdates;
    public static boolean waitingForResume;
    private static byte[] pngBuffer;
    private static boolean rawText;
    static Image coinIcon = null;
    public static boolean ready = false;

    private static Random random = new Random(System.currentTimeMillis());
    private static int clipWidth = 240;
    public static int clipHeight = 320;
    public static BitmapFont font = BitmapFont.loadFont("9", 16777215);
    public static StringBuffer textBuffer = new StringBuffer(64);
    public static byte language = 0;
    public static boolean wasPaused = false;
    public static int layerDepth = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean pausePromptShown = false;
    private static byte[] categoryTable = {1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 3, 4};
    private static int[] maskTable = {0, 0x7F, 0x1F, 0x0F};
    private static String[] loadingTexts = {"Loading...", "Chargement...", "Caricamento...", "Laden ...", "Cargando...",
            "A Carregar..."};
    private static String sineTable = "\u0000\u011e\u023c\u0359\u0477\u0594\u06b1\u07cd\u08e8\u0a03\u0b1d\u0c36\u0d4e\u0e66\u0f7c\u1090\u11a4\u12b6\u13c7\u14d6\u15e4\u16f0\u17fa\u1902\u1a08\u1b0c\u1c0e\u1d0e\u1e0c\u1f07\u2000\u20f6\u21ea\u22db\u23ca\u24b5\u259e\u2684\u2767\u2847\u2923\u29fd\u2ad3\u2ba6\u2c75\u2d41\u2e0a\u2ece\u2f90\u304d\u3107\u31bd\u326f\u331d\u33c7\u346d\u350f\u35ad\u3646\u36dc\u376d\u37fa\u3882\u3906\u3986\u3a01\u3a78\u3aea\u3b57\u3bc0\u3c24\u3c83\u3cde\u3d34\u3d85\u3dd2\u3e19\u3e5c\u3e9a\u3ed3\u3f07\u3f36\u3f61\u3f86\u3fa6\u3fc2\u3fd8\u3fea\u3ff6\u3ffe\u4000\u3ffe\u3ff6\u3fea\u3fd8\u3fc2\u3fa6\u3f86\u3f61\u3f36\u3f07\u3ed3\u3e9a\u3e5c\u3e19\u3dd2\u3d85\u3d34\u3cde\u3c83\u3c24\u3bc0\u3b57\u3aea\u3a78\u3a01\u3986\u3906\u3882\u37fa\u376d\u36dc\u3646\u35ad\u350f\u346d\u33c7\u331d\u326f\u31bd\u3107\u304d\u2f90\u2ece\u2e0a\u2d41\u2c75\u2ba6\u2ad3\u29fd\u2923\u2847\u2767\u2684\u259e\u24b5\u23ca\u22db\u21ea\u20f6\u2000\u1f07\u1e0c\u1d0e\u1c0e\u1b0c\u1a08\u1902\u17fa\u16f0\u15e4\u14d6\u13c7\u12b6\u11a4\u1090\u0f7c\u0e66\u0d4e\u0c36\u0b1d\u0a03\u08e8\u07cd\u06b1\u0594\u0477\u0359\u023c\u011e\u0000\ufee2\ufdc4\ufca7\ufb89\ufa6c\uf94f\uf833\uf718\uf5fd\uf4e3\uf3ca\uf2b2\uf19a\uf084\uef70\uee5c\ued4a\uec39\ueb2a\uea1c\ue910\ue806\ue6fe\ue5f8\ue4f4\ue3f2\ue2f2\ue1f4\ue0f9\ue000\udf0a\ude16\udd25\udc36\udb4b\uda62\ud97c\ud899\ud7b9\ud6dd\ud603\ud52d\ud45a\ud38b\ud2bf\ud1f6\ud132\ud070\ucfb3\ucef9\uce43\ucd91\ucce3\ucc39\ucb93\ucaf1\uca53\uc9ba\uc924\uc893\uc806\uc77e\uc6fa\uc67a\uc5ff\uc588\uc516\uc4a9\uc440\uc3dc\uc37d\uc322\uc2cc\uc27b\uc22e\uc1e7\uc1a4\uc166\uc12d\uc0f9\uc0ca\uc09f\uc07a\uc05a\uc03e\uc028\uc016\uc00a\uc002\uc000\uc002\uc00a\uc016\uc028\uc03e\uc05a\uc07a\uc09f\uc0ca\uc0f9\uc12d\uc166\uc1a4\uc1e7\uc22e\uc27b\uc2cc\uc322\uc37d\uc3dc\uc440\uc4a9\uc516\uc588\uc5ff\uc67a\uc6fa\uc77e\uc806\uc893\uc924\uc9ba\uca53\ucaf1\ucb93\ucc39\ucce3\ucd91\uce43\ucef9\ucfb3\ud070\ud132\ud1f6\ud2bf\ud38b\ud45a\ud52d\ud603\ud6dd\ud7b9\ud899\ud97c\uda62\udb4b\udc36\udd25\ude16\udf0a\ue000\ue0f9\ue1f4\ue2f2\ue3f2\ue4f4\ue5f8\ue6fe\ue806\ue910\uea1c\ueb2a\uec39\ued4a\uee5c\uef70\uf084\uf19a\uf2b2\uf3ca\uf4e3\uf5fd\uf718\uf833\uf94f\ufa6c\ufb89\ufca7\ufdc4\ufee2\u0000\u011e\u023c\u0359\u0477\u0594\u06b1\u07cd\u08e8\u0a03\u0b1d\u0c36\u0d4e\u0e66\u0f7c\u1090\u11a4\u12b6\u13c7\u14d6\u15e4\u16f0\u17fa\u1902\u1a08\u1b0c\u1c0e\u1d0e\u1e0c\u1f07\u2000\u20f6\u21ea\u22db\u23ca\u24b5\u259e\u2684\u2767\u2847\u2923\u29fd\u2ad3\u2ba6\u2c75\u2d41\u2e0a\u2ece\u2f90\u304d\u3107\u31bd\u326f\u331d\u33c7\u346d\u350f\u35ad\u3646\u36dc\u376d\u37fa\u3882\u3906\u3986\u3a01\u3a78\u3aea\u3b57\u3bc0\u3c24\u3c83\u3cde\u3d34\u3d85\u3dd2\u3e19\u3e5c\u3e9a\u3ed3\u3f07\u3f36\u3f61\u3f86\u3fa6\u3fc2\u3fd8\u3fea\u3ff6\u3ffe";
    private static final byte[][] letters = {{65, 66, 67}, {68, 69, 70}, {71, 72, 73}, {74, 75, 76}, {77, 78, 79},
            {80, 81, 82, 83}, {84, 85, 86}, {87, 88, 89, 90}, {32}};

    private static byte segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int m1 = mulFixed(x4 - x3, y1 - y3) - mulFixed(y4 - y3, x1 - x3);
        int m2 = mulFixed(x2 - x1, y1 - y3) - mulFixed(y2 - y1, x1 - x3);
        int denom = mulFixed(y4 - y3, x2 - x1) - mulFixed(x4 - x3, y2 - y1);
        if (denom == 0) {
            return (byte) (m1 == 0 && m2 == 0 ? 2 : 3);
        } else {
            int p1 = divFixed(m1, denom);
            int p2 = divFixed(m2, denom);
            if (p1 >= 0 && p1 <= 65536 && p2 >= 0 && p2 <= 65536) {
                hitX = mulFixed(p1, x2 - x1) + x1;
                hitY = mulFixed(p1, y2 - y1) + y1;
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static final int readInt32(InputStream stream) {
        return readByte(stream) << 24 & 0xff000000 | readByte(stream) << 16 & 0xff0000 | readByte(stream) << 8 & 0xff00 | readByte(stream);
    }

    private static final int readChar(InputStreamReader reader) throws IOException {
        int c1 = reader.read();
        if (c1 >= 128 && !rawText) {
            byte b = categoryTable[c1 >> 4];
            if (b != 0 && b != 4) {
                c1 &= maskTable[b];
                if (b == 3) {
                    c1 = c1 << 6 | reader.read() & 63;
                }

                c1 = c1 << 6 | reader.read() & 63;
            } else {
                c1 = 32;
            }
        }

        return c1;
    }

    public static final int nameLength(byte[] bytes) {
        int count = 0;
        if (bytes != null) {
            for (count = 0; count < bytes.length; ++count) {
                if (bytes[count] == 0) {
                    return count;
                }
            }

            count = bytes.length;
        }

        return count;
    }

    public static final InputStream openResource(String name) {
        if (instance == null) {
            instance = new CanvasUtil();
        }

        return MIDletBridge.getResourceAsStream(instance.getClass(), "/" + name);
    }

    private static final StringBuffer readSection(InputStreamReader reader, byte dummy) {
        StringBuffer buffer = null;

        try {
            buffer = new StringBuffer();

            for (int ch = readChar(reader); ch != -1 && ch != 126; ch = readChar(reader)) {
                buffer.append((char) ch);
            }
        } catch (IOException ioe) {
            buffer = null;
        }

        return buffer;
    }

    public static final StringBuffer readTextFile(String fileName) {
        StringBuffer resultBuffer = null;

        try {
            InputStream stream = openResource(fileName);
            if (stream == null) {
                return null;
            }

            InputStreamReader reader = new InputStreamReader(stream, "ISO8859_1");
            rawText = true;
            resultBuffer = readSection(reader, (byte) 126);
            reader.close();
        } catch (Exception e) {
        }

        rawText = false;

        return resultBuffer;
    }

    public static final StringBuffer loadText(String name, int id) {
        return findTextEntry(name, id);
    }

    public static final Image buildImage() {
        return Image.createImage(pngBuffer, 0, pngBuffer.length);
    }

    public static final Image decodeImage(int dummy, int color) {
        int[] palette = {0, color};
        int len = Math.min(palette.length, paletteSize);
        for (int i = 0; i < len; ++i) {
            int offset = i * 3;
            pngBuffer[pngOffset + offset + 0] = (byte) (palette[i] >> 16);
            pngBuffer[pngOffset + offset + 1] = (byte) (palette[i] >> 8);
            pngBuffer[offset + pngOffset + 2] = (byte) palette[i];
        }

        byte[] data = pngBuffer;
        int start = pngOffset - 4;
        int dataLen = 4 + paletteSize * 3;
        if (crcTable == null) {
            crcTable = new int[256];

            for (int i = 0; i < 256; ++i) {
                int c = i;

                for (int b = 0; b < 8; ++b) {
                    if ((c & 1) != 0) {
                        c = -306674912 ^ c >> 1 & 2147483647;
                    } else {
                        c = c >> 1 & 2147483647;
                    }
                }

                crcTable[i] = c;
            }
        }

        int crc = -1;
        for (int n = start; n < start + dataLen; ++n) {
            crc = crc >> 8 & 16777215 ^ crcTable[(data[n] ^ crc) & 255];
        }

        crc = ~crc;

        int pos = pngOffset + paletteSize * 3;
        pngBuffer[pos + 0] = (byte) (crc >> 24);
        pngBuffer[pos + 1] = (byte) (crc >> 16);
        pngBuffer[pos + 2] = (byte) (crc >> 8);
        pngBuffer[pos + 3] = (byte) crc;

        return buildImage();
    }

    public static final Image loadImage(String fileName) {
        Image image = null;

        try {
            image = Image.createImage("/" + fileName);
        } catch (Exception e) {
        }

        return image;
    }

    public static final Image loadPalettedImage(String fileName, int dummy, int color) {
        Image image = null;

        try {
            int size = 0;
            InputStream stream = openResource(fileName);

            if (stream == null) {
                throw new Exception("Could not load png file:" + fileName);
            }

            try {
                while (stream.read() >= 0) {
                    ++size;
                }
            } catch (Exception e) {
            }

            stream.close();

            pngBuffer = new byte[size];

            InputStream rawStream = openResource(fileName);
            readImageData(rawStream, fileName);

            rawStream.close();

            collectGarbage();

            image = decodeImage(0, color);
            pngBuffer = null;
            collectGarbage();
        } catch (Exception e) {
        }

        return image;
    }

    public static void changeState(byte state) {
        setScene(null);
        setScene(new MenuScreen(state));
    }

    public static final void setClipOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    private static final void skipChunks(int count, InputStream stream) {
        for (int i = 0; i < count; ++i) {
            readByte(stream);
        }
    }

    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static final void initialize(MIDlet midlet) {
        CanvasUtil.midlet = midlet;

        canvas = new GameScreen();
        canvas.initGraphics();
        Display.getDisplay(midlet).setCurrent(canvas);

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("", true);

            //read the record store
            ByteArrayInputStream bis =
                    new ByteArrayInputStream(store.getRecord(1));

            //now read the bytes
            DataInputStream iis = new DataInputStream(bis);
            language = iis.readByte();

            for (int i = 0; i < GameScene.levelStats.length; i++) {
                GameScene.levelStats[i] = iis.readInt();
            }

            //read initials and default scores
            for (int i = 0; i < MenuScreen.defaultInitials.length; i++) {
                iis.read(MenuScreen.defaultInitials[i]);
                MenuScreen.defaultScores[i] = iis.readInt();
            }

            iis.close();
            bis.close();

        } catch (Exception ex) {
        } finally {

            //close the record store
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }

        try {
            music = new MidiPlayer();
            music.init();
            music.setLevel(0);
        } catch (Exception e) {
        }

        canvas.startLoop();
    }

    public static final void setScene(Scene state) {
        if (currentScene != null) {
            currentScene.release();
            collectGarbage();
        }

        currentScene = state;

        if (currentScene != null) {
            collectGarbage();
            currentScene.runUpdate();
            collectGarbage();
        }

        updateKeys();
    }

    public static final void readImageData(InputStream stream, String fileName) {
        try {
            pngPos = 0;
            paletteSize = 0;
            pngOffset = 0;
            if (pngBuffer == null) {
                pngBuffer = new byte[4096];
            }

            //check if it's a png
            int[] pngSigArray = {137, 80, 78, 71, 13, 10, 26, 10};
            for (int i = 0; i < pngSigArray.length; ++i) {
                if (readByte(stream) != pngSigArray[i]) {
                    throw new Exception("Not a png file:" + (fileName != null ? fileName : "STREAM"));
                }
            }

            boolean done;
            for (done = false; !done; readInt32(stream)) {
                int chunkLength = readInt32(stream);

                switch (readInt32(stream)) {
                    case 1229278788:		// IEND
                        done = true;
                        skipChunks(chunkLength, stream);
                        break;
                    case 1229472850:		// IHDR
                        skipChunks(chunkLength, stream);
                        break;
                    case 1347179589:		// PLTE
                        paletteSize = chunkLength / 3;
                        pngOffset = pngPos;
                        skipChunks(chunkLength, stream);
                        break;
                    default:
                        skipChunks(chunkLength, stream);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    public static final void drawImageRegion(Graphics g, Image image, int x1,
            int y1, int x2, int y2, int x3, int y3) {
        g.drawRegion(image, x1, y1, x2, y2, 0, x3 + offsetX, y3 + offsetY, 0);
    }

    public static final void setSoundOn(boolean on) {
        music.setLevel(on ? 1 : 0);
    }

    public static final void beginNameEntry(byte[] bytes) {
        caretIndex = 0;
        nameBytes = bytes;
        holdTimer = 0;
    }

    public static final boolean isSoundOn() {
        return music.getLevel() == 1;
    }

    public static final boolean isKeyDown(int flag) {
        return (keyState & flag) != 0;
    }

    protected static final boolean segmentHitsRect(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        boolean result = false;
        int endX;
        int startX;
        if (x0 < x1) {
            endX = x1;
            startX = x0;
        } else {
            endX = x0;
            startX = x1;
        }

        int endY;
        int startY;
        if (y0 < y1) {
            endY = y1;
            startY = y0;
        } else {
            endY = y0;
            startY = y1;
        }

        if (x2 <= endX && y2 <= endY && x2 + x3 >= startX && y2 + y3 >= startY) {
            x0 <<= 16;
            y0 <<= 16;
            x1 <<= 16;
            y1 <<= 16;
            x2 <<= 16;
            y2 <<= 16;
            x3 <<= 16;
            y3 <<= 16;

            if (segmentIntersect(x0, y0, x1, y1, x2, y2, x2 + x3, y2) == 1
                    || segmentIntersect(x0, y0, x1, y1, x2, y2, x2, y2 + y3) == 1
                    || segmentIntersect(x0, y0, x1, y1, x2 + x3, y2, x2 + x3, y2 + y3) == 1
                    || segmentIntersect(x0, y0, x1, y1, x2, y2 + y3, x2 + x3, y2 + y3) == 1) {
                hitX >>= 16;
                hitY >>= 16;
                result = true;
            }
        }

        return result;
    }

    public static final StringBuffer[] splitText(String text, int textIndex) {
        StringBuffer textBuffer = findTextEntry(text, textIndex);
        int count = 1;

        for (int n = textBuffer.length(); --n >= 0;) {
            if (textBuffer.charAt(n) == '|') {
                ++count;
            }
        }

        StringBuffer[] result = new StringBuffer[count];
        int pos = 0;

        for (int i = 0; i < count; ++i) {
            result[i] = new StringBuffer();
            boolean done = false;

            while (!done) {
                if (pos < textBuffer.length() && textBuffer.charAt(pos) != '|') {
                    result[i].append(textBuffer.charAt(pos));
                    ++pos;
                } else {
                    ++pos;
                    done = true;
                }
            }

            while (result[i].length() > 0 && (result[i].charAt(0) == ' ' || result[i].charAt(0) < 32)) {
                result[i].deleteCharAt(0);
            }

            while (result[i].length() > 0 && result[i].charAt(result[i].length() - 1) < 32) {
                result[i].deleteCharAt(result[i].length() - 1);
            }
        }

        return result;
    }

    public static final int getCaretIndex() {
        return caretIndex;
    }

    public static final int mulFixed(int a, int b) {
        long abs1 = (long) (b < 0 ? -b : b);
        long abs2 = (long) (a < 0 ? -a : a);
        long result = abs1 * abs2 >> 16;
        return (a ^ b) >= 0 ? (int) result : (int) (-result);
    }

    private static final int readByte(InputStream stream) {
        try {
            if (pngPos >= pngBuffer.length) {
                byte[] temp = new byte[pngBuffer.length + 1024];
                System.arraycopy(pngBuffer, 0, temp, 0, pngBuffer.length);
                pngBuffer = temp;
            }

            int b = stream.read();
            pngBuffer[pngPos++] = (byte) b;
            return b;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static final StringBuffer findTextEntry(String fileName, int textIndex) {
        StringBuffer resultBuffer = new StringBuffer();

        try {
            InputStream stream = openResource(fileName);
            if (stream != null) {
                InputStreamReader reader = new InputStreamReader(stream, "ISO8859_1");
                int ch;
                for (ch = readChar(reader); ch != -1; ch = readChar(reader)) {
                    if (ch == 94 && Integer.parseInt(readSection(reader, (byte) 126).toString()) == language + 1) {
                        break;
                    }
                }

                if (textIndex < 0) {
                    resultBuffer = readSection(reader, (byte) 126);
                } else {
                    for (ch = 0; ch != -1; ch = readChar(reader)) {
                        if (ch == 94) {
                            break;
                        }

                        if (ch == 35 && Integer.parseInt(readSection(reader, (byte) 126).toString()) == textIndex) {
                            break;
                        }
                    }

                    resultBuffer = readSection(reader, (byte) 126);
                }
                reader.close();
            }
        } catch (Exception e) {
        }

        return resultBuffer;
    }

    public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void setPaused(boolean pause) {
        if (pause != paused) {

            if (pause && currentScene != null) {
                currentScene.suspend();
            }

            paused = pause;

            if (paused) {
                MidiPlayer.stopPlayer();
            }

            if (!paused && !ready && wasPaused) {
                waitingForResume = true;
                paused = true;
            }

        }
    }

    public static final boolean isKeyPressed(int mask) {
        return (keyState & mask) != 0 && (prevKeyState & mask) == 0;
    }

    public static final int divFixed(int a, int b) {
        boolean negative = (a ^ b) < 0;
        long abs1 = (long) (a < 0 ? -a : a) << 16;
        long abs2 = (long) (b < 0 ? -b : b);
        long result = abs1 / abs2;
        return negative ? (int) (-result) : (int) result;
    }

    public static void startLevel(int index) {
        pausePromptShown = false;
        ready = true;
        setScene(null);
        setScene(new TileRenderer(index));
    }

    public static final void setClip(Graphics g, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final int random(int max) {
        return max == 0 ? 0 : Math.abs(random.nextInt()) % max;
    }

    public static final int computeAngle(int x, int y) {
        int sum = (2949120 << 1) + 2949120;
        int abs = Math.abs(x);
        if (abs == 0) {
            abs = 1;
        }

        int result = y >= 0
                ? 2949120 - mulFixed(2949120, divFixed(y - abs, abs + y))
                : sum - mulFixed(2949120, divFixed(y + abs, abs - y));

        return x < 0 ? -result : result;
    }

    public static final int cos(int pos) {
        return (short) sineTable.charAt(pos + 90) << 2;
    }

    public static final int sin(int pos) {
        return (short) sineTable.charAt(pos) << 2;
    }

    public static final void updateKeys() {
        prevKeyState = keyState;
        keyState = canvas.keyState;

        int state = canvas.getKeyStates();
        if ((state & 2) != 0) {
            keyState |= 2;
        }

        if ((state & 64) != 0) {
            keyState |= 4;
        }

        if ((state & 4) != 0) {
            keyState |= 8;
        }

        if ((state & 32) != 0) {
            keyState |= 16;
        }

        if (canvas.lastKey == -5 || canvas.lastKey == 53) {
            keyState |= 1;
        }

        canvas.lastKey = 0;
    }

    public static final void pollKeys() {
        updateKeys();
    }

    static void applyLanguage() {
        try {
            switch (language) {
                case 0: //en
                    coinIcon = loadImage("score_en.png");
                    TileRenderer.gameOverImage = loadImage("gameover_en.png");
                    break;
                case 1: //fr
                    coinIcon = loadImage("score_en.png");
                    TileRenderer.gameOverImage = loadImage("gameover_fr.png");
                    break;
                case 2: //it
                    coinIcon = loadImage("score_it.png");
                    TileRenderer.gameOverImage = loadImage("gameover_en.png");
                    break;
                case 3: //de
                    coinIcon = loadImage("score_de.png");
                    TileRenderer.gameOverImage = loadImage("gameover_en.png");
                    break;
                case 4: //es
                    coinIcon = loadImage("score_it.png");
                    TileRenderer.gameOverImage = loadImage("gameover_es.png");
                    break;
                case 5: //pt
                    coinIcon = loadImage("score_pt.png");
                    TileRenderer.gameOverImage = loadImage("gameover_pt.png");
                    break;

            }
        } catch (Exception ex) {
        }
    }

    public static final void exitApp() {
        shutdown();
        midlet.notifyDestroyed();
    }

    public static final void shutdown() {
        try {
            saveRecords();

            if (music != null) {
                MidiPlayer.stopPlayer();
            }

            if (canvas != null) {
                canvas.stopLoop();
            }

            collectGarbage();
        } catch (Exception e) {
        }
    }

    public static final void saveRecords() {
        RecordStore store = null;
        try {
            //delete the old record store
            try {
                RecordStore.deleteRecordStore("");
            } catch (RecordStoreNotFoundException exRNS) {
            }

            //create a fresh one
            store = RecordStore.openRecordStore("", true);

            //write values to a byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream oos = new DataOutputStream(bos);

            oos.writeByte(language);
            for (int i = 0; i < GameScene.levelStats.length; i++) {
                oos.writeInt(GameScene.levelStats[i]);
            }

            for (int i = 0; i < MenuScreen.defaultInitials.length; i++) {
                oos.write(MenuScreen.defaultInitials[i]);
                oos.writeInt(MenuScreen.defaultScores[i]);
            }

            oos.flush();

            //save the byte array into the record store
            byte[] data = bos.toByteArray();
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                //NO RECORD FOUND CREATE ONE
                store.addRecord(data, 0, data.length);
            }

            //close streams
            oos.close();
            bos.close();

        } catch (Exception ex) {

        } finally {
            //close the record store
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }

    }

    public static final void repaintScreen() {
        try {
            Graphics g = canvas.g;
            if (pausePromptShown) {
                MidiPlayer.stopPlayer();
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.setFont(Font.getFont(64, 0, 0));

                switch (language) {
                    case 0:
                        g.drawString("Resume", 120, 140, 17);
                        g.drawString("", 5, 300, 0);
                        break;
                    case 1:
                        g.drawString("Reprendre", 120, 140, 17);
                        g.drawString("", 5, 300, 0);
                        break;
                    case 2:
                        g.drawString("Riprendi", 120, 140, 17);
                        g.drawString("", 5, 300, 0);
                        break;
                    case 3:
                        g.drawString("Fortsetzen", 120, 140, 17);
                        g.drawString("", 5, 300, 0);
                        break;
                    case 4:
                        g.drawString("Reanudar", 120, 140, 17);
                        g.drawString("Aceptar", 5, 300, 0);
                        break;
                    case 5:
                        g.drawString("Continuar", 120, 140, 17);
                        g.drawString("", 5, 300, 0);
                        break;

                }

            } else if (currentScene != null) {
                try {
                    if (layerDepth > 0) {
                        int width = (loadDone * 100) / (loadTotal) * 144 / 100;
                        setClip(g, 0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(9703448);
                        g.fillRect(46, 160, 148, 9);
                        g.setColor(0x0);
                        g.fillRect(48, 162, 144, 5);
                        g.setColor(0xffffff);
                        g.fillRect(48, 162, width, 5);
                        if (font != null) {
                            if (MenuScreen.needsLoad) {
                                font.drawText(g, "Loading ...", 120, 140, 1);
                            } else {
                                font.drawText(g, loadingTexts[language], 120, 140, 1);
                            }
                        }
                    } else {
                        currentScene.render(g);
                    }
                } catch (Exception ex) {
                    System.out.println("Error ->" + ex);
                }

            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }

            canvas.flushGraphics();
        } catch (Exception ex) {
            System.out.println("" + ex);
        }

    }

    public static final void endNameEntry() {
        nameBytes = null;
    }

    public static final void updateNameEntry() {
        int key = -1;
        if (isKeyPressed(512)) {
            key = 2;
        }

        if (isKeyPressed(1024)) {
            key = 3;
        }

        if (isKeyPressed(2048)) {
            key = 4;
        }

        if (isKeyPressed(4096)) {
            key = 5;

        }

        if (isKeyPressed(8192)) {
            key = 6;
        }

        if (isKeyPressed(16384)) {
            key = 7;
        }

        if (isKeyPressed(32768)) {
            key = 8;
        }

        if (isKeyPressed(65536)) {
            key = 9;
        }

        if (key > 0) {
            holdTimer = 0;
            key -= 2;
            if (nameBytes[caretIndex] != 0) {
                byte currentChar = nameBytes[caretIndex];

                for (int n = 0; n < letters[key].length; ++n) {
                    if (letters[key][n] == currentChar) {
                        int next = n + 1;
                        if (next >= letters[key].length) {
                            next = 0;
                        }

                        nameBytes[caretIndex] = letters[key][next];
                        return;
                    }
                }

                if (caretIndex < nameBytes.length - 1) {
                    ++caretIndex;
                }
            }

            nameBytes[caretIndex] = letters[key][0];
        } else if (isKeyPressed(8) || isKeyPressed(8388608)) {
            holdTimer = 0;
            if (nameBytes[caretIndex] != 0 || caretIndex <= 0) {
                nameBytes[caretIndex] = 0;
            } else {
                nameBytes[--caretIndex] = 0;
            }
        } else if (nameBytes[caretIndex] != 0 && ++holdTimer >= 30) {
            holdTimer = 0;
            if (caretIndex < nameBytes.length - 1) {
                ++caretIndex;
            }
        }

    }

    public static final void clearPngBuffer() {
        pngBuffer = null;
        collectGarbage();
    }

    public static final void collectGarbage() {
        Thread.yield();
        System.gc();
        Thread.yield();
    }

    public static final void playMusic() {
        music.startPlayback(-1);
    }

    public static final void stopMusic() {
        MidiPlayer.stopPlayer();
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
