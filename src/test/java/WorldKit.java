import javax.microedition.lcdui.Image;

/** Shared steps for the world tests: start a level as the menus do, run the loop, read pixels. */
final class WorldKit {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static GameScreen load(int level) throws InterruptedException {
        GameScreen s = EmuHarness.screen();
        s.levelNo = (byte) level;
        s.carryOut("start_game");
        s.gameState = 0;
        return s;
    }

    /** n game-loop frames: tick, then paint (lifts move in paint). Returns the last frame. */
    static Image run(GameScreen s, int n) {
        Image frame = null;
        for (int i = 0; i < n; ++i) {
            s.tick();
            frame = EmuHarness.paint(s);
        }
        return frame;
    }

    static Image hold(GameScreen s, int key, int n) {
        s.keyPressed(key);
        Image frame = run(s, n);
        s.keyReleased(key);
        return frame;
    }

    static void place(Actor a, int x, int y) {
        a.x = (short) x;
        a.y = (short) y;
    }

    static int rgb(Image im, int x, int y) {
        int[] p = new int[1];
        im.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    /** True when some pixel of the box (screen coordinates, clipped) has that colour. */
    static boolean shows(Image im, int x0, int y0, int x1, int y1, int colour) {
        for (int x = Math.max(0, x0); x <= Math.min(239, x1); ++x) {
            for (int y = Math.max(0, y0); y <= Math.min(319, y1); ++y) {
                if (rgb(im, x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
