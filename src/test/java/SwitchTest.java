/*
 * Checks the switch tiles on level 2. A fire press beside the closed door swaps its four cells to
 * open ones and back again, and a fire press away from any switch changes no cell. Each check
 * compares tileMap with a deep copy taken before the press. Cells are 20 pixels square, so column
 * c has its centre at c*20+10, and screen pixels are found by subtracting the camera position.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 4, switch tiles: l2's closed door (cols 5-6, rows 14-15, flag 9 = 5). */
public class SwitchTest {

    /**
     * The map is indexed [column][row], and each cell whose value differs from the snapshot is
     * counted.
     */
    private static int changedCells(GameScreen s, short[][] before) {
        int n = 0;
        for (int c = 0; c < s.columns; ++c) {
            for (int r = 0; r < s.rows; ++r) {
                n += s.tileMap[c][r] != before[c][r] ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Each column array is cloned, so later switch changes to tileMap do not show up in the
     * snapshot.
     */
    private static short[][] copy(short[][] map) {
        short[][] c = new short[map.length][];
        for (int i = 0; i < map.length; ++i) {
            c[i] = map[i].clone();
        }
        return c;
    }

    @Test
    public void fireBesideTheDoorOpensItThenClosesIt() throws Exception {
        GameScreen s = WorldKit.load(2);
        Actor p = s.actors[0];
        // x 150 and y 319 fall in column 7, row 15, just right of the door's columns 5 and 6.
        WorldKit.place(p, 150, 319);
        Image im = WorldKit.run(s, 1);
        // This is the centre of door cell (5,15), at map pixel (110,310), in screen coordinates.
        int doorX = 5 * 20 + 10 - s.cameraX, doorY = 15 * 20 + 10 - s.cameraY;
        assertEquals("closed door drawn", 0x781414, WorldKit.rgb(im, doorX, doorY));
        short[][] closed = copy(s.tileMap);

        im = WorldKit.hold(s, WorldKit.FIRE, 1);
        assertEquals("all four door cells and nothing else", 4, changedCells(s, closed));
        for (int c = 5; c <= 6; ++c) {
            for (int r = 14; r <= 15; ++r) {
                // Every door cell now has flag 9 set to 4 and can be walked through.
                assertEquals(4, s.tileFlag(c * 20 + 10, r * 20 + 10, (short) 9, (byte) -1));
                assertTrue(s.isPassable(c * 20 + 10, r * 20 + 10, 0));
            }
        }
        // The camera is read again after the frame, before the pixel is sampled.
        doorX = 5 * 20 + 10 - s.cameraX;
        doorY = 15 * 20 + 10 - s.cameraY;
        assertEquals("open door drawn", 0xe6c8aa, WorldKit.rgb(im, doorX, doorY));

        // Walking left for 25 frames from x 150 takes the player through the door's columns and
        // below x 100, on the same floor.
        WorldKit.hold(s, WorldKit.LEFT, 25);
        assertTrue("walks through", p.x < 100);
        assertEquals(319, p.y);

        // The player now stands left of the door, and the press still finds the switch and
        // restores the exact original cells.
        WorldKit.hold(s, WorldKit.FIRE, 1);
        assertEquals("fire again closes it", 0, changedCells(s, closed));
        assertFalse(s.isPassable(5 * 20 + 10, 15 * 20 + 10, 0));
    }

    @Test
    public void fireAwayFromASwitchChangesNoTile() throws Exception {
        GameScreen s = WorldKit.load(2);
        // x 250 and y 439 fall in column 12, row 21, away from the door.
        WorldKit.place(s.actors[0], 250, 439);
        WorldKit.run(s, 1);
        short[][] before = copy(s.tileMap);
        WorldKit.hold(s, WorldKit.FIRE, 1);
        assertEquals(0, changedCells(s, before));
    }
}
