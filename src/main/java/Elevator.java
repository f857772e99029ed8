/*
 * Moves a lift car five tiles tall up and down in hops of six tile rows, carrying at most one
 * hero. While it travels it marks the tiles it covers in the screen's tile arrays. A request comes
 * in through tryAttach, which starts one hop, or tryLaunch, which hops toward a target height that
 * paint keeps chasing. A request refused during the actor-change cooldown can be queued in pending
 * and retried later by applyPending. Each frame, paint advances y, draws the car and its riders,
 * and on arrival releases the tiles and riders, while scrollWorld moves the camera along with hero
 * 0.
 */
import javax.microedition.lcdui.Graphics;

public final class Elevator
{

    //<editor-fold defaultstate="collapsed" desc="Variables">
    short extent;
    public short x;
    public short y;

    /**
     * Pixels still to move: positive moves up (y shrinks), negative moves down, and zero means
     * stopped.
     */
    short travel;
    /**
     * Target height for repeated hops; -1 means there is none.
     */
    private short targetY = -1;
    /**
     * Time after lastTime during which a request from a different actor than lastActorId is
     * refused.
     */
    short cooldown = 2000;
    byte tileSize;
    /**
     * tileIndex value found under the car when tiles are locked; it is written back on release and
     * used as the objectState column.
     */
    private short savedTile = 0;
    private byte frame = 116;
    /**
     * Pixels moved per frame by paint and by the camera in scrollWorld.
     */
    private byte maxSpeed;
    long lastTime = 0;
    /**
     * Actor indices picked up when tiles are locked; only the first riderCount entries are valid.
     */
    byte[] riders;
    byte riderCount = 0;
    private GameScreen screen;
    //</editor-fold>

    public Elevator(short x, short y, short id, GameScreen screen)
    {
        this.screen = screen;
        tileSize = screen.tileSize;
        extent = (short) (tileSize * 5);
        lastTime = screen.now;
        this.x = x;
        this.y = y;
        // At the base tile size of 20 the speed is 15 as given; other tile sizes scale it through
        // the screen.
        if (tileSize != 20)
        {
            maxSpeed = (byte) screen.scale(15);
        } else
        {
            maxSpeed = 15;
        }
    }
    //<editor-fold defaultstate="collapsed" desc="Collision Methods">

    private boolean claimTiles(boolean lock, byte ride)
    {

        //Lock down the tiles as much as possible
        int tX = (x - 3) * screen.invTileWidth >> 16;
        int tY;
        // Row and column are clamped into the grid so the indexing below starts from a valid cell.
        if ((tY = (y - 3) * screen.invTileHeight >> 16) >= screen.rows)
        {
            tY = screen.rows - 1;
        }
        if (tX >= screen.columns)
        {
            tX = screen.columns - 1;
        }
        if (tY < 0)
        {
            tY = 0;
        }
        if (tX < 0)
        {
            tX = 0;
        }
        // A hop is allowed only if the cell six rows up (ride 1) or down (ride -1) holds 115. A
        // row equal to rows also refuses the hop.
        if (ride != 0)
        {
            if (tY - (ride * 6) > screen.rows || tY - (ride * 6) < 0)
            {
                return false;
            }
            //Check above and below
            if (tY - (ride * 6) < screen.rows)
            {
                if (screen.tileGrid[tX][tY - (ride * 6)] != 115)
                {
                    return false;
                }
            } else
            {
                return false;
            }
        }
        if (lock)
        {
            // The box begins one tile left of x and five tiles above y, is two tiles wide and five
            // tile heights plus 3 pixels tall. Each hero inside it is hidden so that paint draws
            // it with the car instead.
            riders = new byte[screen.heroCount];
            for (byte i = 0; i < screen.heroCount; i++)
            {
                if (screen.actors[i] != null && screen.actors[i].intersects((short) (x - screen.tileSize), (short) (y - (5 * screen.tileSize)), (short) (screen.tileSize * 2), (short) (5 * screen.tileHeight + 3)))
                {
                    riders[riderCount] = i;
                    riderCount++;
                    screen.actors[i].hidden = true;
                }
            }
        }
        // Walks five rows upward from tY over two columns. Locking clears tileIndex and writes 115
        // on the left and 114 on the right in tileGrid; unlocking restores savedTile and zeroes
        // tileGrid.
        for (byte i = 0; i < 5; i++)
        {
            if (lock)
            {
                // The first nonzero tileIndex met is kept and is not replaced by later rows.
                if (savedTile == 0)
                {
                    savedTile = screen.tileIndex[tX][tY - i];
                }
                screen.tileIndex[tX][tY - i] = 0;
                screen.tileIndex[tX + 1][tY - i] = 0;
                screen.tileGrid[tX][tY - i] = 115;
                screen.tileGrid[tX + 1][tY - i] = 114;
                switch (i)
                {
                    case 4:
                        // On the last row it also clears the row just below the car and row tY-3.
                        screen.tileIndex[tX][tY + 1] = 0;
                        screen.tileIndex[tX + 1][tY + 1] = 0;
                        screen.tileIndex[tX][tY - i + 1] = 0;
                        screen.tileIndex[tX + 1][tY - i + 1] = 0;
                        break;
                }
            } else
            {
                screen.tileIndex[tX][tY - i] = savedTile;
                screen.tileIndex[tX + 1][tY - i] = savedTile;
                screen.tileGrid[tX][tY - i] = 0;
                screen.tileGrid[tX + 1][tY - i] = 0;
            }
        }

        if (!lock)
        {
            // After release, the car's top edge is recorded in objectState row 1 under savedTile.
            screen.objectState[1][savedTile] = (short) (y - (5 * screen.tileSize));
        }
        if (lock)
        {
            //Abort if a rider is off the platform or more than one rider is aboard
            boolean empty = false;
            for (byte i = 0; i < riderCount; i++)
            {
                if (!screen.actors[riders[i]].overlaps(x, y))
                {
                    empty = true;
                }
            }
            if (empty || riderCount > 1)
            {
                // Both releasing calls rewrite the same rows; the call with ride 0 skips the hop
                // test, so the release goes through even when the other call returns early.
                claimTiles(false, ride);
                claimTiles(false, (byte) 0);
                for (int i = 0; i < riderCount; i++)
                {
                    screen.actors[riders[i]].hidden = false;
                }
                riders = null;
                riderCount = 0;
                return false;
            }
        }
        if (riders != null && riders[0] == 0) //Hero 0 is aboard, drop the queued request
        {
            pending = null;
        }
        return true;
    }
    //</editor-fold>
    byte lastActorId = -1;

    public final void paint(Graphics g)
    {
        //If not moving return
        if (travel == 0)
        {
            return;
        } else if (!screen.scrolling && screen.state == 1)
        {
            //Perform movement
            if (travel < 0)
            {
                // The overshoot is clamped so the total move matches travel exactly. With travel
                // -120 and speed 15, the car arrives in 8 frames.
                y += maxSpeed;
                travel += maxSpeed;
                if (travel > 0)
                {
                    y -= travel;
                    travel = 0;
                }
                lastTime = screen.now;
            }
            if (travel > 0)
            {
                y -= maxSpeed;
                travel -= maxSpeed;
                if (travel < 0)
                {
                    y += -travel;
                    travel = 0;
                }
                lastTime = screen.now;
            }
        }

        //Draw only when close to the camera
        if (Math.abs(y - (5 * tileSize >> 1) - (screen.cameraY + screen.viewCenterY)) < 640 && Math.abs(x - (screen.cameraX + screen.viewCenterX)) < 240)
        {
            GameScreen.drawSprite(g, frame, x - tileSize - screen.cameraX, y - (5 * tileSize) - screen.cameraY, 
                    screen.tileAttrs, screen.tileImages, -1);
        }
        for (byte i = 0; i < riderCount; i++)
        {
            // Riders are pinned to the car's y and drawn through paintUnhidden, since claimTiles
            // hid them.
            screen.actors[riders[i]].y = y;
            screen.actors[riders[i]].paintUnhidden(g, (short) 0);
        }

        //Once stopped, release the tiles and the riders
        if (travel == 0)
        {
            claimTiles(false, (byte) 0);
            for (byte i = 0; i < riderCount; i++)
            {
                screen.actors[riders[i]].hidden = false;
            }
            riders = null;
            riderCount = 0;
        }

        //Keep moving towards the target, or drop it once reached
        if (targetY != -1 && travel == 0)
        {
            // With extent 100 the tolerance is 50: for targetY 300 and y 400, 350 < 400, so
            // another hop up starts; at y 340 neither test holds and the target is dropped.
            if (targetY + (extent >> 1) < y || targetY - (extent >> 1) > y) //If we have room to move, keep moving
            {
                if (targetY < y)
                {
                    // Each further hop re-locks tiles and re-collects riders; a refused hop
                    // abandons the target.
                    if (!claimTiles(true, (byte) 1))
                    {
                        targetY = -1;
                        return;
                    }
                    travel = (short) (6 * screen.tileHeight);
                    lastTime = screen.now;
                } else
                {
                    if (claimTiles(true, (byte) -1))
                    {
                        travel = (short) (-6 * screen.tileHeight);
                        lastTime = screen.now;
                    } else
                    {
                        targetY = -1;
                    }
                    return;
                }
            } else //Disable
            {
                targetY = -1;
            }
        }
    }

    /**
     * Returns true only while the car is moving, within three tiles of hX, and not carrying a hero
     * other than hero 0 first. A change of actor must also wait out the cooldown.
     */
    public final boolean canAttach(short hX, byte actorId)
    {
        // A car whose first rider is not hero 0 cannot be joined.
        if (riders != null && riders[0] != 0)
        {
            return false;
        }
        if (lastActorId != actorId)
        {
            if (cooldown + lastTime > screen.now)
            {
                return false;
            }
        }
        if (Math.abs(x - hX) < screen.tileSize * 3)
        {
            if (travel == 0)
            {
                return false;
            }
            return true;
        }
        return false;
    }
    short[] pending;

    /**
     * Retries with passive true so a failed retry does not queue again; the request stays queued
     * until tryLaunch accepts it.
     */
    public final void applyPending()
    {
        if (pending == null)
        {
            return;
        }
        if (tryLaunch(pending[0], pending[1], (byte) pending[2], true))
        {
            pending = null;
        }
    }

    public final void scrollWorld()
    {
        // Camera follows only while moving in state 1 and not scrolling.
        if (travel == 0 || screen.state != 1 || screen.scrolling)
        {
            return;
        } else if (screen.state != 1)
        {
            return;
        }
        //Scroll the camera along while hero 0 rides the elevator
        if (travel < 0 && riders != null)
        {
            // Each actor index is added to riders at most once, so hero 0 moves the camera at most
            // once per frame.
            for (byte i = 0; i < riderCount; i++)
            {
                if (riders[i] == 0)
                {
                    // levelHeight - 240 is the lowest camera position allowed; moving up stops the
                    // camera at 0 instead.
                    if (screen.cameraY < screen.levelHeight - 240)
                    {
                        screen.cameraY += maxSpeed;
                        if (screen.cameraY > screen.levelHeight - 240)
                        {
                            screen.cameraY = (short) (screen.levelHeight - 240);
                        }
                    }
                }
            }
        }
        if (travel > 0 && riders != null)
        {
            for (byte i = 0; i < riderCount; i++)
            {
                if (riders[i] == 0)
                {
                    if (screen.cameraY > 0)
                    {
                        screen.cameraY -= maxSpeed;
                        if (screen.cameraY < 0)
                        {
                            screen.cameraY = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only requests of actor 0 within two tiles either side of the car are queued. Any other
     * request leaves pending as it was.
     */
    private void setPending(short x, short y, byte actorId)
    {
        if (actorId == 0)
        {
            if (x > this.x - (tileSize * 2) && x < this.x + (tileSize * 2))
            {
                pending = new short[3];
                pending[0] = x;
                pending[1] = y;
                pending[2] = actorId;
            }
        }
    }

    /**
     * Starts a single hop. The sign of direction picks it: 1 moves up and -1 moves down.
     */
    public final boolean tryAttach(short hX, short hY, byte direction, byte actorId)
    {
        // Refused when the screen will not let this actor be placed at the car, or while a hop is
        // in progress.
        if (!screen.canPlace(x, y, actorId))
        {
            return false;
        }
        if (travel != 0)
        {
            return false;
        }
        // hX must be within three quarters of a tile of the car, and hY must lie between one
        // tile above y and two pixels below it.
        if (Math.abs(x - hX) < (screen.tileSize >> 2) * 3 && y - hY < screen.tileHeight && hY < y + 2)
        {
            if (!claimTiles(true, direction))
            {
                return false;
            }
            // stats[3] is counted only when the car is near the view, using the same test as
            // paint.
            if (Math.abs(y - (5 * tileSize >> 1) - (screen.cameraY + screen.viewCenterY)) < 640 && Math.abs(x - (screen.cameraX + screen.viewCenterX)) < 240)
            {
                screen.stats[3]++;
            }
            // With direction -1 and a tile height of 20, travel becomes -120, a hop of six rows
            // down.
            travel = (short) (direction * screen.tileHeight * 6);
            lastTime = screen.now;
            return true;
        }
        return false;
    }

    /**
     * Starts a hop toward hY when the stopped car is within half a tile of hX, leaving paint to
     * repeat hops until the target is close. With passive false, a refused request may be queued
     * through setPending.
     */
    public final boolean tryLaunch(short hX, short hY, byte actorId, boolean passive)
    {

        if (screen.canPlace(x, y, actorId))
        {
            if (travel == 0)
            {
                // Switching actors before cooldown has passed since lastTime is refused.
                // Non-passive calls queue the request instead.
                if (actorId != lastActorId && lastTime + cooldown > screen.now)
                {
                    if (!passive)
                    {
                        setPending(hX, hY, actorId);
                    }
                    return false;
                }
                // hX must lie strictly within half a tile on either side of the car.
                if (x > hX - (tileSize >> 1) && x < hX + (tileSize >> 1))
                {
                    if (actorId == 0)
                    {
                        pending = null; //Clear the queued request
                    }
                    lastTime = screen.now;
                    lastActorId = actorId;
                    targetY = hY;
                    // A smaller y is higher on screen, so the car hops up (ride 1, positive
                    // travel).
                    if (targetY < y)
                    {
                        if (claimTiles(true, (byte) 1))
                        {
                            if (Math.abs(y - (5 * tileSize >> 1) - (screen.cameraY + screen.viewCenterY)) < 640 && Math.abs(x - (screen.cameraX + screen.viewCenterX)) < 240)
                            {
                                screen.stats[3]++;
                            }
                            travel = (short) (6 * screen.tileHeight);
                            lastTime = screen.now;
                        }
                    } else
                    {
                        if (claimTiles(true, (byte) -1))
                        {
                            if (Math.abs(y - (5 * tileSize >> 1) - (screen.cameraY + screen.viewCenterY)) < 640 && Math.abs(x - (screen.cameraX + screen.viewCenterX)) < 240)
                            {
                                screen.stats[3]++;
                            }
                            travel = (short) (-6 * screen.tileHeight);
                            lastTime = screen.now;
                        }
                    }
                    // True means the request was accepted and targetY was set, whether or not the
                    // hop itself started.
                    return true;
                } else
                {
                    if (!passive)
                    {
                        setPending(hX, hY, actorId);
                    }
                }
            } else if (!passive && actorId != lastActorId && lastTime + cooldown > screen.now)
            {
                setPending(hX, hY, actorId);
            }
        } else if (!passive && actorId != lastActorId && lastTime + cooldown > screen.now)
        {
            setPending(hX, hY, actorId);
        }
        return false;
    }
}
