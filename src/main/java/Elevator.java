import javax.microedition.lcdui.Graphics;

public final class Elevator
{

    //<editor-fold defaultstate="collapsed" desc="Variables">
    short extent;
    public short x;
    public short y;

    /**
     * Remaining travel in pixels. Positive moves the car up, negative moves it down, and zero
     * means it is stopped.
     */
    short topY;
    /**
     * The floor y the car keeps hopping toward, or -1 when there is none.
     */
    private short targetY = -1;
    short cooldown = 2000;
    byte tileY;
    /**
     * Zero means no tile index has been saved yet, so only the first lock after a release records
     * one.
     */
    private short savedTile = 0;
    private byte frame = 116;
    private byte maxSpeed;
    long lastTime = 0;
    byte[] riders;
    byte riderCount = 0;
    private GameScreen screen;
    //</editor-fold>

    public Elevator(short x, short y, short id, GameScreen _gs)
    {
        this.screen = _gs;
        tileY = screen.tileSize;
        // The car is five tiles tall, for example 100 pixels with 20-pixel tiles.
        extent = (short) (tileY * 5);
        lastTime = screen.now;
        this.x = x;
        this.y = y;
        // The speed is 15 pixels per frame at 20-pixel tiles and is scaled for other tile sizes.
        if (tileY != 20)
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
        // x and y are mapped to tile cells with 16.16 fixed-point scale factors, then clamped into
        // the map.
        int tY;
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
        // row equal to mapRows also refuses the hop.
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
            // Riders are heroes inside the car's box: two tiles wide and five tiles tall above y.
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
        // Locking covers five rows in two columns. The tile index is zeroed and the grid gets 115
        // on the left and 114 on the right.
        for (byte i = 0; i < 5; i++)
        {
            if (lock)
            {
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
                    // The last pass also clears the row below the car.
                    case 4:
                        screen.tileIndex[tX][tY + 1] = 0;
                        screen.tileIndex[tX + 1][tY + 1] = 0;
                        screen.tileIndex[tX][tY - i + 1] = 0;
                        screen.tileIndex[tX + 1][tY - i + 1] = 0;
                        break;
                }
            } else
            {
                // Releasing writes the one saved index back into every row and clears the grid
                // marks.
                screen.tileIndex[tX][tY - i] = savedTile;
                screen.tileIndex[tX + 1][tY - i] = savedTile;
                screen.tileGrid[tX][tY - i] = 0;
                screen.tileGrid[tX + 1][tY - i] = 0;
            }
        }

        if (!lock)
        {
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
            // A rider that does not contain the car's anchor point, or more than one rider, undoes
            // the lock and clears riding.
            if (empty || riderCount > 1)
            {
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
        // A new riders array is zero-filled, so this also clears pending when a lock records no
        // rider.
        if (riders != null && riders[0] == 0) //Hero 0 is aboard, drop the queued request
        {
            pending = null;
        }
        return true;
    }
    //</editor-fold>
    byte lastMode = -1;

    public final void paint(Graphics g)
    {
        //If not moving return
        if (topY == 0)
        {
            // Because of this return, the release block below only runs on the frame a move
            // finishes.
            return;
        } else if (!screen.scrolling && screen.state == 1)
        {
            //Perform movement
            if (topY < 0)
            {
                // The overshoot is clamped so the total move matches topY exactly. With topY -120
                // and speed 15, the car arrives in 8 frames.
                y += maxSpeed;
                topY += maxSpeed;
                if (topY > 0)
                {
                    y -= topY;
                    topY = 0;
                }
                lastTime = screen.now;
            }
            if (topY > 0)
            {
                y -= maxSpeed;
                topY -= maxSpeed;
                if (topY < 0)
                {
                    y += -topY;
                    topY = 0;
                }
                lastTime = screen.now;
            }
        }

        //Draw only when close to the camera
        if (Math.abs(y - (5 * tileY >> 1) - (screen.cameraY + screen.viewCenterY)) < 640 && Math.abs(x - (screen.cameraX + screen.viewCenterX)) < 240)
        {
            // The car is drawn only when its vertical middle, 2.5 tiles above y, is within 640
            // pixels of the view center and x is within 240.
            GameScreen.drawSprite(g, frame, x - tileY - screen.cameraX, y - (5 * tileY) - screen.cameraY, 
                    screen.tileAttrs, screen.tileImages, -1);
        }
        for (byte i = 0; i < riderCount; i++)
        {
            // Riders are pinned to the car's y every frame so they move with it.
            screen.actors[riders[i]].y = y;
            screen.actors[riders[i]].paintUnhidden(g, (short) 0);
        }

        //Once stopped, release the tiles and the riders
        if (topY == 0)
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
        if (targetY != -1 && topY == 0)
        {
            // Another six-row hop starts only if the target is more than half the car's height
            // away.
            if (targetY + (extent >> 1) < y || targetY - (extent >> 1) > y) //If we have room to move, keep moving
            {
                if (targetY < y)
                {
                    if (!claimTiles(true, (byte) 1))
                    {
                        targetY = -1;
                        return;
                    }
                    topY = (short) (6 * screen.tileHeight);
                    lastTime = screen.now;
                } else
                {
                    if (claimTiles(true, (byte) -1))
                    {
                        topY = (short) (-6 * screen.tileHeight);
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
     * other than hero 0 first. A mode change must also wait out the cooldown.
     */
    public final boolean canAttach(short hX, byte type)
    {
        if (riders != null && riders[0] != 0)
        {
            return false;
        }
        if (lastMode != type)
        {
            if (cooldown + lastTime > screen.now)
            {
                return false;
            }
        }
        if (Math.abs(x - hX) < screen.tileSize * 3)
        {
            if (topY == 0)
            {
                return false;
            }
            return true;
        }
        return false;
    }
    short[] pending;

    /**
     * The request is retried as passive, so a failed retry never queues itself again.
     */
    public final void applyPending()
    {
        if (pending == null)
        {
            return;
        }
        if (tryLaunch(pending[0], pending[1], (byte) (pending[2]), true))
        {
            pending = null;
        }
    }

    /**
     * The camera follows the car at its speed, but only while hero 0 is a rider.
     */
    public final void scrollWorld()
    {
        if (topY == 0 || screen.state != 1 || screen.scrolling)
        {
            return;
        } else if (screen.state != 1)
        {
            return;
        }
        //Scroll the camera along while hero 0 rides the elevator
        if (topY < 0 && riders != null)
        {
            for (byte i = 0; i < riderCount; i++)
            {
                if (riders[i] == 0)
                {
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
        if (topY > 0 && riders != null)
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
     * Only mode 0 requests within two tiles either side of the car are queued. Any other request
     * leaves pending as it was.
     */
    private void setPending(short x, short y, byte mode)
    {
        if (mode == 0)
        {
            if (x > this.x - (tileY * 2) && x < this.x + (tileY * 2))
            {
                pending = null;
                pending = new short[3];
                pending[0] = x;
                pending[1] = y;
                pending[2] = (short) (mode);
            }
        }
        return;
    }

    /**
     * Starts a single hop. The sign of type picks the direction: 1 moves up and -1 moves down.
     */
    public final boolean tryAttach(short hX, short step, byte type, byte direction)
    {
        if (!screen.canPlace(x, y, direction))
        {
            return false;
        }
        if (topY != 0)
        {
            return false;
        }
        // hX must be within three quarters of a tile of the car, and step must lie between one
        // tile above y and two pixels below it.
        if (Math.abs(x - hX) < (screen.tileSize >> 2) * 3 && y - step < screen.tileHeight && step < y + 2)
        {
            if (!claimTiles(true, type))
            {
                return false;
            }
            if (Math.abs(y - (5 * tileY >> 1) - (screen.cameraY + screen.viewCenterY)) < 640 && Math.abs(x - (screen.cameraX + screen.viewCenterX)) < 240)
            {
                // The counter only counts hops that start close to the camera.
                screen.stats[3]++;
            }
            topY = (short) (type * screen.tileHeight * 6);
            lastTime = screen.now;
            return true;
        }
        return false;
    }

    public final boolean tryLaunch(short hX, short step, byte type, boolean passive)
    {

        if (screen.canPlace(x, y, type))
        {
            if (topY == 0)
            {
                // Switching modes before cooldown has passed since lastTime is refused.
                // Non-passive calls queue the request instead.
                if (type != lastMode && lastTime + cooldown > screen.now)
                {
                    if (!passive)
                    {
                        setPending(hX, step, type);
                    }
                    return false;
                }
                if (x > hX - (tileY >> 1) && x < hX + (tileY >> 1))
                {
                    if (type == 0)
                    {
                        pending = null; //Clear the queued request
                    }
                    lastTime = screen.now;
                    lastMode = type;
                    targetY = step;
                    if (targetY < y)
                    {
                        if (claimTiles(true, (byte) 1))
                        {
                            if (Math.abs(y - (5 * tileY >> 1) - (screen.cameraY + screen.viewCenterY)) < 640 && Math.abs(x - (screen.cameraX + screen.viewCenterX)) < 240)
                            {
                                screen.stats[3]++;
                            }
                            topY = (short) (6 * screen.tileHeight);
                            lastTime = screen.now;
                        }
                    } else
                    {
                        if (claimTiles(true, (byte) -1))
                        {
                            if (Math.abs(y - (5 * tileY >> 1) - (screen.cameraY + screen.viewCenterY)) < 640 && Math.abs(x - (screen.cameraX + screen.viewCenterX)) < 240)
                            {
                                screen.stats[3]++;
                            }
                            topY = (short) (-6 * screen.tileHeight);
                            lastTime = screen.now;
                        }
                    }
                    // This returns true once the target is set, even when claimTiles refuses the
                    // first hop.
                    return true;
                } else
                {
                    if (!passive)
                    {
                        setPending(hX, step, type);
                    }
                }
            } else if (!passive && type != lastMode && lastTime + cooldown > screen.now)
            {
                setPending(hX, step, type);
            }
        } else if (!passive && type != lastMode && lastTime + cooldown > screen.now)
        {
            setPending(hX, step, type);
        }
        return false;
    }
}
