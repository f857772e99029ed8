import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/** Drives the headless game as a player would and records what a frame draws. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void press(GameScreen s, int... keys) {
        for (int key : keys) {
            s.keyPressed(key);
            s.keyReleased(key);
        }
    }

    /** Ticks and paints n frames. */
    static void run(GameScreen s, int n) {
        for (int i = 0; i < n; ++i) {
            s.tick();
            EmuHarness.paint(s);
        }
    }

    /** A restart of the MIDlet's canvas as startApp builds it, reading the saved settings. */
    static GameScreen restart() throws InterruptedException {
        EmuHarness.screen();
        return new GameScreen();
    }

    /** A first start: no saved record, settings at their defaults, on the sound question. */
    static GameScreen fresh() throws Exception {
        EmuHarness.screen();
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
        GameScreen.soundEnabled = false;
        GameScreen.vibrateEnabled = true;
        return new GameScreen();
    }

    /** A first start answered "without sound": the main list. */
    static GameScreen atList() throws Exception {
        GameScreen s = fresh();
        press(s, FIRE);
        return s;
    }

    /** From a first start's list: new game, "yes", and a key to leave the goal screen. */
    static Actor newGame(GameScreen s) {
        press(s, FIRE, FIRE, DOWN);
        run(s, 2);
        return s.actors[0];
    }

    static boolean started(int track) {
        try {
            return Music.players[track].getState() == Player.STARTED;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** Starts level n as "start_game" does, running at once. */
    static Actor level(GameScreen s, int n) {
        s.levelNo = (byte) n;
        s.carryOut("start_game");
        s.setPaused(false);
        run(s, 2);
        return s.actors[0];
    }

    /** Stands the player on girl i's floor, 8 pixels to her left, and lets a few frames pass. */
    static Actor besideGirl(GameScreen s, int i) {
        Actor p = s.actors[0];
        p.x = (short) (s.enemies[i].x - 8);
        p.y = s.enemies[i].y;
        run(s, 3);
        return p;
    }

    /** One fire press in play: press, tick, paint. */
    static void fire(GameScreen s) {
        press(s, FIRE);
        run(s, 1);
    }

    static Frame frame(GameScreen s) {
        Frame f = new Frame();
        s.paint(f);
        return f;
    }

    /** A Graphics that keeps the strings (from Font's drawChar calls) and filled rectangles. */
    static final class Frame extends Graphics {
        final List<String> texts = new ArrayList<String>();
        final List<int[]> rects = new ArrayList<int[]>();
        private int color;
        private int lastX = Integer.MAX_VALUE, lastY = Integer.MIN_VALUE;

        public void drawChar(char c, int x, int y, int anchor) {
            if (y == lastY && x > lastX) {
                texts.set(texts.size() - 1, texts.get(texts.size() - 1) + c);
            } else {
                texts.add(String.valueOf(c));
            }
            lastX = x;
            lastY = y;
        }

        public void fillRect(int x, int y, int w, int h) {
            rects.add(new int[] {x, y, w, h, color});
        }

        boolean shows(String text) {
            for (String t : texts) {
                if (t.contains(text)) {
                    return true;
                }
            }
            return false;
        }

        /** Rectangles of that colour and height. */
        List<int[]> rects(int rgb, int h) {
            List<int[]> found = new ArrayList<int[]>();
            for (int[] r : rects) {
                if (r[4] == rgb && r[3] == h) {
                    found.add(r);
                }
            }
            return found;
        }

        public void setColor(int rgb) {
            color = rgb & 0xffffff;
        }

        public void setColor(int r, int g, int b) {
            setColor(r << 16 | g << 8 | b);
        }

        public int getColor() {
            return color;
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void clipRect(int x, int y, int w, int h) {
        }

        public int getClipX() {
            return 0;
        }

        public int getClipY() {
            return 0;
        }

        public int getClipWidth() {
            return 240;
        }

        public int getClipHeight() {
            return 320;
        }

        public void setFont(Font font) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
        }

        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        }

        public void drawString(String str, int x, int y, int anchor) {
            texts.add(str);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void translate(int x, int y) {
        }
    }
}
