import static org.junit.Assert.*;

import org.junit.Test;

/** The tile queries every move rests on: what each tile type is, cell edges, out-of-map points. */
public class TileRulesTest {

    private static int cx(int col) {
        return col * 20 + 10;
    }

    @Test
    public void eachTileTypeAnswersPassableSupportAirAndSurface() throws Exception {
        GameScreen s = WorldKit.load(1);
        // ground (2,12), ladder (5,10), hang (12,3), water surface (12,12), water (12,13), bench (21,11), air (3,10)
        int[][] cells = {{2, 12}, {5, 10}, {12, 3}, {12, 12}, {12, 13}, {21, 11}, {3, 10}};
        boolean[] passable = {false, true, true, true, true, true, true};
        int[] support = {1, 1, 0, 0, 0, 6, 0};
        int[] surface = {0, 1, 2, 3, 3, 0, 0};
        int[] special = {0, 0, 0, 10, 0, 0, 0};
        for (int i = 0; i < cells.length; ++i) {
            int x = cx(cells[i][0]), y = cx(cells[i][1]);
            String at = "cell " + cells[i][0] + "," + cells[i][1];
            assertEquals(at, passable[i], s.isPassable(x, y, 0));
            assertEquals(at, support[i], s.supportAt(x, y, 0));
            assertEquals(at, support[i] == 0, s.isAir(x, y, 0));
            assertEquals(at, surface[i], s.tileAt(x, y));
            assertEquals(at, special[i], s.tileFlag(x, y, (short) 9, (byte) -1));
        }
        s = WorldKit.load(2);
        // closed door (5,15): solid, flag 9 = 5; lift call (10,21): open, flag 9 = 1
        assertFalse(s.isPassable(cx(5), cx(15), 0));
        assertEquals(5, s.tileFlag(cx(5), cx(15), (short) 9, (byte) -1));
        assertTrue(s.isPassable(cx(10), cx(21), 0));
        assertEquals(1, s.tileFlag(cx(10), cx(21), (short) 9, (byte) -1));
    }

    @Test
    public void pixelsMapToCellsUpToTheLastColumnAndRow() throws Exception {
        GameScreen s = WorldKit.load(1);
        // ladder starts at column 5 (x 100), lower floor at row 12 (y 240)
        assertEquals(0, s.tileAt(99, 210));
        assertEquals(1, s.tileAt(100, 210));
        assertTrue(s.isPassable(110, 239, 0));
        assertFalse(s.isPassable(110, 240, 0));
        // the right wall is column 31 (x 620): the rounded-up 1/20 must not slip a column there
        assertTrue(s.isPassable(619, 210, 0));
        assertFalse(s.isPassable(620, 210, 0));
        assertEquals(s.levelWidth, 640);
        assertEquals(s.levelHeight, 320);
    }

    @Test
    public void pointsOutsideTheMapReadTheNearestEdgeCell() throws Exception {
        GameScreen s = WorldKit.load(1);
        int[] xs = {-1, -1000, 640, 5000};
        for (int x : xs) {
            int edge = x < 0 ? 0 : 639;
            assertEquals("x " + x, s.isPassable(edge, 210, 0), s.isPassable(x, 210, 0));
            assertEquals("x " + x, s.supportAt(edge, 210, 0), s.supportAt(x, 210, 0));
        }
        // above the map over the hang bar's column: row 0 (ground), below: the last row (ground)
        assertEquals(1, s.supportAt(cx(12), -50, 0));
        assertFalse(s.isPassable(cx(12), -1, 0));
        assertEquals(0, s.tileAt(cx(12), -1));
        assertEquals(1, s.supportAt(cx(12), 320, 0));
        assertEquals(1, s.supportAt(cx(12), 9999, 0));
        assertFalse(s.isAir(-20, -20, 0));
    }
}
