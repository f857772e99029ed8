/*
 * Simulates one character on the tile map, either the type 0 actor or an AI-driven actor of a
 * nonzero type. It keeps position, animation, emote and decision state, and reads and writes the
 * shared GameScreen tables, lifts and enemies directly. update applies gravity and then spends
 * queued horizontal input. think runs hazard checks for type 0 and a mode and phase state machine
 * for the other types. paint draws the current frame and also advances animation frames, resolves
 * catches, drains the catch meter and expires emotes. The move methods mostly record input or set
 * velocityY, and the slide helpers later turn that input into pixel steps checked against the
 * screen's passability probes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are pixels with x at the horizontal centre and y on the feet line; probes reach
 * width/2 to each side and height upward from y.
 */
public final class Actor {
    /**
     * Odd row index into actorData, read in the column type + 1: row anim gives the first-frame
     * offset of this animation and row anim + 1 gives its frame count.
     */
    short anim;
    /**
     * Snapshot of frame from the previous paint, compared to detect a surface 2 animation that did
     * not advance while the actor moved.
     */
    short lastFrame;
    short lastSurface;
    /**
     * Decision phase: 0 chooses a target, 1 walks toward targetX, and 2 waits for animation 19 to
     * end. Mode 0 treats 10 and 11 like 0 and 1.
     */
    byte aiPhase;
    /**
     * Extra paints per frame for animations 7 and 25. It is 4 by default, 1 for type 1 and 2 for
     * type 2.
     */
    byte frameDelay;
    /**
     * Negative inset, -7 for 20-pixel tiles and -9 otherwise. Added to the half width, it pulls
     * side probes toward the centre so narrow ledges still count.
     */
    byte edgeOffset;
    /**
     * Consecutive think calls with a high downward velocity; more than 12 kills the type 0 actor.
     */
    byte fallTicks;
    /**
     * Count of calls in which the actor moved less than step pixels, used by isStuck and by the
     * route logic.
     */
    short stuckTicks;
    /**
     * Counter used by nextRoutePoint: 0 to 25 counts failed searches, and 100 plus an index walks
     * the route points in order.
     */
    short routeStep;
    private byte patrolCount;
    private byte patrolLimit;
    private byte waitCount;
    private byte waitLimit;
    private byte randomRange;
    /**
     * Catch meter. It starts at 1, presses add to it, and each paint drains 1. The catch succeeds
     * when it reaches catchTarget.
     */
    private short catchProgress;
    private short catchTarget;
    /**
     * Set by die so that walking, falling and surface code do not replace the death animation.
     */
    private boolean animLocked;
    boolean chasing;
    boolean splashing;
    private boolean canFollowRoute;
    byte mode;
    byte savedMode;
    byte returnMode;
    boolean canSpot;
    boolean catching;
    boolean canUsePlatforms;
    boolean distracted;
    // Tile type the actor is currently in (0 for none)
    byte surface;
    /**
     * Number of applyGravity calls that skip surface detection after moveUp or moveDown leaves a
     * type 3 tile, so the actor does not snap straight back in.
     */
    short climbDelay;
    /**
     * Both intervals are multiplied by 100 before being compared with screen.now.
     */
    long turnInterval;
    long thinkInterval;
    private GameScreen screen;
    short chaseSteps;
    byte height;
    Image emote;
    short frame;
    boolean alive;
    private byte animTicks;
    private byte animDelay;
    private short[][] actorData;
    short[][] route;
    /**
     * Horizontal jitter of the emote image. It swings between about minus and plus width/2 in
     * steps of emoteShakeStep.
     */
    byte emoteShake;
    byte emoteShakeStep;
    byte splashTicks;
    /**
     * Index into screen.enemies of the enemy being caught, or -1 when none.
     */
    byte caughtEnemy;
    byte emoteId = -1;
    byte id;
    byte behavior;
    short targetX;
    short lastX;
    short lastY;
    private byte sightRange;
    short previousX;
    boolean hidden;
    private short baseSpeed;
    private byte speedPenalty;
    long lastThinkTime;
    long emoteEndTime;
    private byte waitSeconds;
    public byte type;
    byte width;
    public short x;
    /**
     * Signed pending horizontal input. moveLeft and moveRight add -1 or +1, and each slide spends
     * speed pixels per unit and then moves it one unit back toward zero.
     */
    private short moveInput;
    public boolean facingRight;
    short tileSize;
    short speed;
    short lastDrawX;
    public short y;
    public short velocityY;
    /**
     * Pixel granularity of probes and movement loops. It is set to 1 in the constructor and in
     * reset.
     */
    private short step;
    private short climbSpeed;
    short lastDrawY;
    /**
     * True once x has been aligned inside a tile for surface 2, so the alignment happens only once
     * per stay on that surface.
     */
    boolean snapped;

    /**
     * Reads size, speed and animation data from the screen's actorTable column type + 1, and
     * places the actor with its feet one tile below startY.
     */
    public Actor(short startX, short startY, short actorType, byte actorId, GameScreen screen) {
        this.emoteShake = 0;
        this.emoteShakeStep = 3;
        this.catching = false;
        this.chasing = false;
        this.distracted = false;
        this.previousX = 0;
        this.fallTicks = 0;
        this.snapped = false;
        this.chaseSteps = 0;
        this.frameDelay = 0;
        this.caughtEnemy = -1;
        this.splashing = false;
        this.splashTicks = 0;
        this.climbDelay = 0;
        this.waitSeconds = 0;
        this.waitCount = 0;
        this.waitLimit = 0;
        this.patrolCount = 0;
        this.patrolLimit = 0;
        this.baseSpeed = 0;
        this.speedPenalty = 0;
        this.randomRange = 1;
        this.sightRange = 4;
        this.returnMode = -1;
        this.canUsePlatforms = true;
        this.canSpot = true;
        this.mode = 1;
        this.savedMode = -1;
        this.thinkInterval = 10L;
        this.turnInterval = 30L;
        this.aiPhase = 0;
        this.lastThinkTime = 0L;
        this.lastX = 0;
        this.lastY = 0;
        this.targetX = 0;
        this.stuckTicks = 0;
        this.routeStep = 0;
        this.behavior = 0;
        this.canFollowRoute = true;
        this.lastSurface = -1;
        this.lastFrame = -1;
        this.lastDrawX = 0;
        this.lastDrawY = 0;
        this.id = actorId;
        this.hidden = false;
        this.facingRight = false;
        this.alive = true;
        this.animTicks = 0;
        this.animDelay = 0;
        this.screen = screen;
        this.actorData = this.screen.actorTable;
        this.type = (byte) actorType;
        if (this.type != 0) {
            this.edgeOffset = 0;
        }
        this.frameDelay = 4;
        if (this.type == 1) {
            this.frameDelay = 1;
        }
        if (this.type == 2) {
            this.frameDelay = 2;
        }
        // Rows 3 and 4 hold horizontal and climbing speed per type. Only the horizontal speed is
        // passed through screen.scale.
        this.speed = this.actorData[3][this.type + 1];
        this.climbSpeed = this.actorData[4][this.type + 1];
        this.speed = this.screen.scale(this.speed);
        this.step = this.screen.scale(this.step);
        this.width = (byte) this.actorData[1][this.type + 1];
        this.height = (byte) this.actorData[2][this.type + 1];
        this.step = 1;
        this.velocityY = 1;
        this.moveInput = 0;
        this.frame = 0;
        if (this.type == 0) {
            this.canUsePlatforms = true;
        }
        this.catchProgress = 1;
        this.catchTarget = 20;
        this.x = startX;
        // y is the feet line, so the actor stands at the bottom of the tile whose top is startY.
        this.y = (short) (startY + this.screen.tileSize);
        this.anim = 7;
        this.animLocked = false;
        this.previousX = this.x;
        this.tileSize = (short) this.screen.tileSize;
        if (this.tileSize == 20) {
            this.edgeOffset = -7;
        } else {
            this.edgeOffset = -9;
        }
        // Actor 0 starts facing the middle of the level: it faces right when placed in the left
        // half.
        if (this.id == 0) {
            if (this.x < this.screen.levelWidth >> 1) {
                this.facingRight = true;
                return;
            }
            this.facingRight = false;
        }
    }

    /**
     * Uses a horizontal reach of 3/8 width, or 1/4 for actor 0. The test passes when |x - px| <
     * tileSize - reach and |y - py| < tileSize. Example: width 24 gives reach 6 + 3 = 9, so with
     * 20-pixel tiles px must be within 10 pixels.
     */
    public final boolean overlaps(final short px, final short py) {
        byte reach = (byte) ((this.width >> 2) + (this.width >> 3));
        if (this.id == 0) {
            reach = (byte) (this.width >> 2);
        }
        return this.x + reach < px + this.screen.tileSize && this.x - reach > px - this.screen.tileSize
                && this.y < py + this.screen.tileSize && this.y > py - this.screen.tileSize;
    }

    /**
     * Handles down input. It leaves a type 3 tile, lets a lift take the actor, or, for type 0,
     * descends up to climbSpeed pixels through climbable tiles. The actorId is passed to the
     * lifts.
     */
    public final void moveDown(final byte actorId) {
        if (!this.hidden && this.alive) {
            if (this.splashTicks == 0) {
                this.splashing = false;
            }
            // Steps out of type 3 by one pixel, clears the surface and blocks surface detection
            // for 3 gravity calls, so the actor drops instead of being caught again.
            if (this.surface == 3 && this.type == 0) {
                this.y += this.step;
                this.surface = 0;
                this.climbDelay = 3;
                return;
            }
            // The first lift whose tryAttach accepts the actor (direction -1) consumes the input.
            if (this.canUsePlatforms) {
                for (byte i = 0; i < this.screen.liftCount; i++) {
                    if (this.screen.lifts[i].tryAttach(this.x, this.y, (byte) -1, actorId)) {
                        return;
                    }
                }
            }
            if (this.type != 0) {
                return;
            }
            if ((this.surface == 0 || this.surface == 1) && this.screen.particleCount > 0) {
                this.screen.spawnParticle(this.x, this.y + (this.tileSize >> 1));
            }
            // A positive offset makes updateSurface read the tile one step below the feet.
            if (this.climbDelay == 0) {
                this.updateSurface((byte) this.step, false, false);
            }
            this.advanceClimbFrame();
            // When standing idle with no surface, down input only moves the screen's scroll target
            // four tiles down.
            if (this.anim == 7 && this.surface == 0) {
                if (this.type == 0) {
                    this.screen.scrollTarget = (short) (this.screen.tileSize * 4);
                }
                return;
            }
            // The tile before the descent is recorded so that entering a type 3 tile from an empty
            // one can be detected afterwards.
            final byte tileBefore = this.screen.tileAt(this.x, this.y);
            // Moves down one pixel at a time, at most climbSpeed times. It stops when any of the
            // three foot probes is blocked or no nonzero tile lies under the feet or at mid-body.
            for (byte i = 0; i < this.climbSpeed && (this.screen.isPassable((short) (this.x - (this.width >> 1)), (short) (this.y + 1), this.type)
                    && this.screen.isPassable(this.x, (short) (this.y + 1), this.type)
                    && this.screen.isPassable((short) (this.x + (this.width >> 1)), (short) (this.y + 1), this.type)
                    && (this.screen.tileAt(this.x, (short) (this.y + this.step)) != 0
                    || this.screen.tileAt(this.x, (short) (this.y - (this.height >> 1) + this.step)) != 0)); i++) {
                if (this.type == 0) {
                    this.screen.scrollTarget = 320;
                }
                this.y++;
            }
            // Starts a splash. splashing blocks left, right and up input, and splashTicks makes
            // the next 3 applyGravity calls run moveDown instead of falling.
            if (tileBefore == 0 && this.screen.tileAt(this.x, this.y) == 3) {
                this.splashing = true;
                this.splashTicks = 3;
                this.anim = 25;
                this.frame = 0;
            }
        }
    }

    /**
     * Action input for type 0 when it has no surface, is not dying or locked, and half a player
     * height below its feet is not air. It starts or strengthens a catch, or otherwise probes
     * tiles on both sides to launch lifts or fire tile triggers.
     */
    public final void act() {
        if (!this.hidden && this.alive && this.surface == 0) {
            if (this.anim != 19 && !this.animLocked && this.type == 0
                    && !this.screen.isAir(this.x, (short) (this.y + (this.screen.playerHeight >> 1)), (byte) 0)) {
                byte enemyIndex;
                if ((enemyIndex = this.screen.findEnemyAt(this.x, this.y, (short) (this.tileSize >> 1))) >= 0) {
                    final Enemy enemy = this.screen.enemies[enemyIndex];
                    if (enemyIndex >= 0 && !enemy.caught && this.screen.canCatch(enemyIndex)) {
                        // Starting a catch holds the enemy, takes its catchTime as the target and
                        // starts animation 23. The first press adds 3 when the meter is still at
                        // its base of 1, and 5 otherwise.
                        if (!enemy.held && !enemy.caught && this.anim != 23) {
                            this.screen.catchState = 2;
                            this.caughtEnemy = enemyIndex;
                            enemy.held = true;
                            this.catchTarget = enemy.catchTime;
                            this.frame = 0;
                            this.catching = true;
                            this.anim = 23;
                            this.animTicks = 0;
                            this.screen.play(enemyIndex);
                            this.screen.vibrateEnabled = true;
                            this.screen.stats[0]++;
                            if (this.catchProgress < 2) {
                                this.catchProgress += 3;
                                return;
                            }
                            this.catchProgress += 5;
                            return;
                        }
                        // Each further press on the held enemy adds 5, and paint drains 1 per
                        // frame. Example: with target 20, a press roughly every fifth paint keeps
                        // the meter climbing.
                        if (enemy.held && !enemy.caught) {
                            if (this.catchProgress < 5) {
                                this.screen.stats[0]++;
                            }
                            this.screen.bonusCount++;
                            this.catchProgress += 5;
                            this.screen.vibrateEnabled = true;
                            return;
                        }
                    }
                }
                // Right-hand probe, one tile plus a quarter width from x and one step above the
                // feet, reading flag row 9 of the tile there.
                short aheadX = (short) (this.x + (this.screen.tileSize + (this.width >> 2)));
                byte ahead = this.screen.tileFlag(aheadX, (short) (this.y - this.step), (short) 9, this.type);
                // Flag 1 on the right while facing right lets the first accepting lift be launched
                // from the near side.
                if (this.facingRight && ahead == 1) {
                    for (byte i = 0; i < this.screen.liftCount; i++) {
                        if (this.screen.lifts[i].tryLaunch((short) (this.x + ((this.width >> 1) + this.screen.tileSize)), this.y, this.id, false)) {
                            return;
                        }
                    }
                }
                // If nothing is flagged, the probe moves half a tile further out before the
                // trigger checks.
                if (ahead == 0) {
                    aheadX = (short) (this.x + (this.screen.tileSize + (this.width >> 2) + (this.screen.tileSize >> 1)));
                    ahead = this.screen.tileFlag(aheadX, (short) (this.y - this.step), (short) 9, this.type);
                }
                // Flags 7 and 5 fire the screen's forward tile trigger, and flags 6 and 4 fire the
                // reverse one.
                if (ahead == 7 || ahead == 5) {
                    this.screen.triggerTile(aheadX, this.y, ahead);
                }
                if (ahead == 6 || ahead == 4) {
                    this.screen.triggerTileReverse(aheadX, this.y, ahead);
                }
                // Mirror of the right-hand probe on the left side, used when facing left.
                short behindX = (short) (this.x - (this.screen.tileSize + (this.width >> 2)));
                byte behind = this.screen.tileFlag(behindX, (short) (this.y - this.step), (short) 9, this.type);
                if (!this.facingRight && behind == 1) {
                    final short pushX = (short) (this.x - ((this.width >> 1) + this.screen.tileSize));
                    for (byte i = 0; i < this.screen.liftCount && !this.screen.lifts[i].tryLaunch(pushX, this.y, this.id, false); i++) {}
                }
                if (behind == 0) {
                    behindX = (short) (this.x - (this.screen.tileSize + (this.width >> 2) + (this.screen.tileSize >> 1)));
                    behind = this.screen.tileFlag(behindX, (short) (this.y - this.step), (short) 9, this.type);
                }
                if (behind == 7 || behind == 5) {
                    this.screen.triggerTile(behindX, this.y, behind);
                    return;
                }
                if (behind == 6 || behind == 4) {
                    this.screen.triggerTileReverse(behindX, this.y, behind);
                }
            }
        }
    }

    /**
     * Queues one unit of leftward input. On surface 2 it moves at once, and nonzero types may push
     * a lift flagged just to their left.
     */
    public final void moveLeft() {
        if (this.hidden) {
            return;
        }
        if (this.alive && !this.splashing) {
            this.moveInput--;
            // Turning around on surface 1 advances the climb frame so the turn is visible.
            if (this.facingRight) {
                this.facingRight = false;
                if (this.surface == 1) {
                    this.advanceClimbFrame();
                }
            }
            // On surface 2, movement is applied twice right away. If the actor did not cover the
            // full 2 × speed pixels, x goes back to where it was, so the move is all or nothing.
            // Example: speed 2 from 100 keeps the result only if x reached 96.
            if (this.surface == 2) {
                final short startX = this.x;
                this.applyMovement();
                this.moveInput--;
                this.applyMovement();
                if (startX - this.speed * 2 < this.x) {
                    this.x = startX;
                }
            }
            // Only nonzero types that can use platforms try this, with a probe one tile plus half
            // a width to the left in flag row 9.
            if (this.type != 0 && this.canUsePlatforms
                    && this.screen.tileFlag((short) (this.x - (this.screen.tileSize + (this.width >> 1))), (short) (this.y - this.step), (short) 9, this.type) == 1) {
                final short pushX = (short) (this.x - ((this.width >> 1) + this.screen.tileSize));
                for (byte i = 0; i < this.screen.liftCount; i++) {
                    if (this.screen.lifts[i].tryLaunch(pushX, this.y, this.id, false)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Mirror of moveLeft: queues rightward input, moves on surface 2 all or nothing, and lets
     * nonzero types push a lift to the right.
     */
    public final void moveRight() {
        if (this.hidden) {
            return;
        }
        if (this.alive && !this.splashing) {
            this.moveInput++;
            if (!this.facingRight) {
                this.facingRight = true;
                if (this.surface == 1) {
                    this.advanceClimbFrame();
                }
            }
            if (this.surface == 2) {
                final short startX = this.x;
                this.applyMovement();
                this.moveInput++;
                this.applyMovement();
                // Reverts unless x advanced at least 2 × speed pixels.
                if (startX + this.speed * 2 > this.x) {
                    this.x = startX;
                }
            }
            if (this.type != 0 && this.canUsePlatforms
                    && this.screen.tileFlag((short) (this.x + (this.screen.tileSize + (this.width >> 1))), (short) (this.y - this.step), (short) 9, this.type) == 1) {
                final short pushX = (short) (this.x + ((this.width >> 1) + this.screen.tileSize));
                for (byte i = 0; i < this.screen.liftCount; i++) {
                    if (this.screen.lifts[i].tryLaunch(pushX, this.y, this.id, false)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handles up input. It jumps out of a type 3 tile, attaches to a lift going up, climbs on a
     * climbable surface, or starts a jump when resting on support.
     */
    public final void moveUp(final byte actorId) {
        if (this.hidden) {
            return;
        }
        if (this.alive && !this.splashing) {
            if (this.type == 0 && (this.velocityY <= 0 || this.surface == 1) && this.screen.particleCount > 0) {
                this.screen.spawnParticle(this.x, this.y - this.screen.footOffset - this.height);
            }
            // Leaves type 3 with an upward velocity of scale(-17) and blocks surface detection for
            // 4 gravity calls.
            if (this.surface == 3 && this.type == 0) {
                this.y -= this.step;
                this.velocityY = this.screen.scale(-17);
                this.climbDelay = 4;
                this.surface = 0;
                return;
            }
            if (this.canUsePlatforms) {
                for (byte i = 0; i < this.screen.liftCount; i++) {
                    if (this.screen.lifts[i].tryAttach(this.x, this.y, (byte) 1, actorId)) {
                        return;
                    }
                }
            }
            if (this.type > 0) {
                return;
            }
            // With climbing set and a surface of 0 or 1, updateSurface reads the tile at the feet
            // instead of half a height up. The second call re-reads after the first has dropped
            // the surface to 0.
            if (this.climbDelay == 0) {
                this.updateSurface((byte) -(this.height >> 1), false, true);
                if (this.surface == 0) {
                    this.updateSurface((byte) -(this.height >> 1), false, true);
                }
            }
            if (this.surface != 0) {
                // Climbs up to climbSpeed pixels while all three head probes are passable and
                // something climbable is at the head, at supported feet or at mid-body.
                for (byte i = 0; i < this.climbSpeed && (this.screen.isPassable((short) (this.x - (this.width >> 1)), (short) (this.y - this.height - 1), this.type)
                        && this.screen.isPassable(this.x, (short) (this.y - this.height - 1), this.type)
                        && this.screen.isPassable((short) (this.x + (this.width >> 1)), (short) (this.y - this.height - 1), this.type)
                        && (this.screen.tileAt(this.x, (short) (this.y - this.height - 1)) != 0
                        || this.screen.tileAt(this.x, this.y) != 0 && this.screen.supportAt(this.x, this.y, this.type) != 0
                        || this.screen.tileAt(this.x, (short) (this.y - (this.height >> 1))) != 0)); i++) {
                    this.y--;
                    // Only the first pixel advances the frame, so each up call steps the climb
                    // animation once.
                    if (i == 0) {
                        this.advanceClimbFrame();
                    }
                }
                return;
            }
            // velocityY of 1 is the resting value set on landing. A jump needs that value, support
            // under the left, centre or right foot, and flag row 8 clear at the body.
            if (this.velocityY == 1 && (0 != this.screen.supportAt(this.x - (this.width >> 1) - this.edgeOffset, this.y + this.step, this.type)
                    || 0 != this.screen.supportAt(this.x, this.y + this.step, this.type)
                    || 0 != this.screen.supportAt(this.x + (this.width >> 1) + this.edgeOffset, this.y + this.step, this.type))
                    && this.screen.tileFlag(this.x, (short) (this.y - this.step), (short) 8, this.type) == 0) {
                this.velocityY = this.screen.scale(-15);
            }
        }
    }

    /**
     * Chooses between idle (7) and walk (9) while the actor has no surface or is in animation 19.
     * It never overrides a locked animation.
     */
    private void updateWalkAnim() {
        if (!this.alive) {
            return;
        }
        if (this.surface != 0 && this.anim != 19) {
            return;
        }
        // Stopping input while resting returns walking to idle.
        if (this.moveInput == 0 && this.velocityY == 1 && this.anim == 9) {
            this.anim = 7;
        }
        if (!this.animLocked && (this.velocityY == 1 || this.velocityY == 0) && this.moveInput != 0) {
            if (this.moveInput == 0) {
                this.frame = 0;
                this.anim = 7;
                this.animTicks = 0;
            }
            // Restarts from frame 0 only when switching into the walk animation, so ongoing
            // walking is not reset each call.
            if (this.anim != 9) {
                this.frame = 0;
                this.anim = 9;
                this.animTicks = 0;
            }
        }
    }

    /**
     * Returns true and clears the counter once more than limit stationary calls have been seen.
     * Otherwise it updates the counter and the last position. Example: with limit 3, after four
     * calls with no movement the fifth returns true.
     */
    private boolean isStuck(final short limit) {
        if (this.stuckTicks > limit) {
            this.stuckTicks = 0;
            return true;
        }
        // Manhattan movement below step, which is one pixel, counts as not moving.
        if (Math.abs(this.x - this.lastX) + Math.abs(this.y - this.lastY) < this.step) {
            ++this.stuckTicks;
        }
        else {
            this.stuckTicks = 0;
        }
        this.lastX = this.x;
        this.lastY = this.y;
        return false;
    }

    /**
     * Draws the actor and, as a side effect, drives frame timing, resolves finished catches,
     * drains the catch meter and drops expired emotes. It must run once per frame for animations
     * and catches to progress.
     */
    public final void paint(final Graphics graphics) {
        if (this.type == 0) {
            if (this.surface != 0) {
                // On surface 2, if the frame did not change since the last paint but the position
                // did, the climb frame is advanced so the animation follows movement.
                if (this.surface == this.lastSurface && this.surface == 2 && this.lastFrame == this.frame
                        && (this.lastDrawX != this.x || this.lastDrawY != this.y)) {
                    this.advanceClimbFrame();
                }
            }
            else {
                this.lastSurface = -1;
            }
            this.lastSurface = this.surface;
            this.lastFrame = this.frame;
            this.lastDrawX = this.x;
            this.lastDrawY = this.y;
        }
        // Catch resolution for actor 0, skipped while dying. A full meter forces idle, and leaving
        // animation 23 with an enemy held decides success or failure.
        if (this.id == 0 && this.anim != 21) {
            if (this.catchProgress >= this.catchTarget) {
                this.frame = 0;
                this.anim = 7;
            }
            if (this.catching && this.anim != 23 && this.caughtEnemy != -1) {
                if (this.screen.catchState == 2) {
                    this.screen.catchState = 1;
                }
                // Success marks the enemy caught, multiplies its points by 5 and resets the meter.
                // Catching the enemy in targets[0] while goalInfo is set also loads a face image
                // and switches the screen to dialog 5 and game state 3.
                if (this.catchProgress >= this.catchTarget) {
                    this.screen.enemies[this.caughtEnemy].setImage(7);
                    if (this.caughtEnemy == this.screen.targets[0] && this.screen.goalInfo != null) {
                        this.showEmote(4);
                        // The image name is built from the enemy's column minus 7. If loading
                        // throws, the previous faceImage stays.
                        try {
                            this.screen.faceImage = Image.createImage(new StringBuffer().append("/im_fase_girl_")
                                    .append(this.screen.enemies[this.screen.targets[0]].column - 7).append(".png").toString());
                        }
                        catch (Exception ex) {}
                        this.screen.dialogId = 5;
                        this.screen.catchState = 1;
                        this.screen.gameState = 3;
                        this.screen.stateTicks = 0;
                    }
                    else {
                        this.showEmote(1);
                    }
                    this.screen.enemies[this.caughtEnemy].held = false;
                    this.screen.enemies[this.caughtEnemy].points *= 5;
                    this.screen.enemies[this.caughtEnemy].caught = true;
                    this.catchProgress = 1;
                    this.catching = false;
                    this.caughtEnemy = -1;
                }
                else {
                    // A failed catch is graded: reaching 3/4 of the target gets emote 11 and enemy
                    // image 3, and less gets emote 10 and image 9. Example: target 20 gives a
                    // threshold of 20 - 5 = 15.
                    if (this.catchProgress >= this.catchTarget - (this.catchTarget >> 2)) {
                        this.showEmote(11);
                        this.screen.enemies[this.caughtEnemy].setImage(3);
                    }
                    else {
                        this.showEmote(10);
                        this.screen.enemies[this.caughtEnemy].setImage(9);
                    }
                    this.screen.enemies[this.caughtEnemy].held = false;
                    this.catchProgress = 1;
                    this.catching = false;
                    this.caughtEnemy = -1;
                }
            }
        }
        // A hidden actor is not drawn while it is the first rider of a moving lift. Other hidden
        // actors still draw, which paintUnhidden relies on.
        if (this.hidden) {
            for (byte i = 0; i < this.screen.liftCount; ++i) {
                if (this.screen.lifts[i].riders != null && this.screen.lifts[i].travel > 0 && this.screen.lifts[i].riders[0] == this.id) {
                    return;
                }
            }
        }
        final short[][] rects = this.screen.spriteRects;
        final short[][] frames = this.screen.frames;
        final Image[] sprites = this.screen.sprites;
        final Image[] flippedSprites = this.screen.flippedSprites;
        // The first paint on surface 2 aligns x to 3 pixels inside the nearer edge of its tile.
        // Example with 20-pixel tiles: x 105 becomes 103, and x 117 becomes 117, which is 120 - 3.
        if (this.surface == 2) {
            if (!this.snapped) {
                byte offset;
                if ((offset = (byte) (this.x % this.tileSize)) < this.tileSize >> 1) {
                    this.x -= offset - 3;
                }
                else {
                    this.x += this.tileSize - 3 - offset;
                }
                this.snapped = true;
            }
        }
        else if (this.snapped) {
            this.snapped = false;
        }
        // Clamps the frame into the current animation's frame count, because the animation may
        // have changed after frame was set.
        if (this.frame >= this.actorData[this.anim + 1][this.type + 1]) {
            this.frame = (short) (this.actorData[this.anim + 1][this.type + 1] - 1);
        }
        if (this.anim == 21 && this.type == 0) {
            // deathTicks grows while the actor rests on support under the centre and at least one
            // side, and resets to 0 otherwise.
            if (this.velocityY == 1 && this.screen.supportAt(this.x, this.y + this.screen.footOffset, this.id) != 0
                    && (this.screen.supportAt(this.x - (this.width >> 1) - this.edgeOffset, this.y + this.screen.footOffset, this.id) != 0
                    || this.screen.supportAt(this.x + (this.width >> 1) + this.edgeOffset, this.y + this.screen.footOffset, this.id) != 0)) {
                this.screen.deathTicks++;
            }
            else {
                this.screen.deathTicks = 0;
            }
            this.frame = 1;
            // During the first 10 death ticks with bonusActive, a death cause of 1 (fall) or 2
            // (crush, after 2 ticks) is cleared and counted as a bonus.
            if (this.screen.deathTicks < 10 && this.screen.deathCause == 1 && GameScreen.bonusActive) {
                this.screen.deathCause = 0;
                this.screen.bonusCount++;
            }
            if (this.screen.deathTicks > 2) {
                if (this.screen.deathTicks < 10 && this.screen.deathCause == 2 && GameScreen.bonusActive) {
                    this.screen.deathCause = 0;
                    this.screen.bonusCount++;
                }
                // After 2 death ticks every enemy is released and the two death sprite pieces are
                // drawn instead of the normal frame.
                for (byte i = 0; i < this.screen.enemyCount; ++i) {
                    this.screen.enemies[i].held = false;
                }
                // The clip is cut to the 240 x 320 screen, but the image is drawn at the unclipped
                // origin minus the sprite's sheet offset (rows 0 and 1), so only that sheet rect
                // shows.
                final int baseHeight = Math.min(this.screen.deathTicks, rects[3][140]);
                int baseX = this.x - this.screen.cameraX - (rects[2][140] >> 1);
                int baseY = this.y - this.screen.cameraY - baseHeight;
                final int baseDrawX = baseX;
                final int baseDrawY = baseY;
                int baseW = rects[2][140];
                int baseH = baseHeight;
                if (baseX + baseW >= 0) {
                    if (baseX <= 240 && baseY + baseH >= 0) {
                        if (baseY <= 320) {
                            if (baseX < 0) {
                                baseW += baseX;
                                baseX = 0;
                            }
                            if (baseY < 0) {
                                baseH += baseY;
                                baseY = 0;
                            }
                            if (baseX + baseW > 240) {
                                baseW -= baseX + baseW - 240;
                            }
                            if (baseY + baseH > 320) {
                                baseH -= baseY + baseH - 320;
                            }
                            graphics.setClip(baseX, baseY, baseW, baseH);
                            if (sprites[9] != null) {
                                graphics.drawImage(sprites[9], baseDrawX - rects[0][140], baseDrawY - rects[1][140], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                // The top piece rises 3 pixels per death tick, while the base piece grows upward
                // one pixel per tick until it reaches its full height.
                final int rise = this.screen.deathTicks * 3;
                int topX = this.x - this.screen.cameraX - (rects[2][139] >> 1);
                int topY = this.y - this.screen.cameraY - rise - rects[3][139] + (rects[3][139] >> 2);
                final int topDrawX = topX;
                final int topDrawY = topY;
                int topW = rects[2][139];
                int topH = rects[3][139];
                if (topX + topW >= 0) {
                    if (topX <= 240 && topY + topH >= 0) {
                        // A top piece lying wholly below the screen ends the paint here.
                        if (topY > 320) {
                            return;
                        }
                        if (topX < 0) {
                            topW += topX;
                            topX = 0;
                        }
                        if (topY < 0) {
                            topH += topY;
                            topY = 0;
                        }
                        if (topX + topW > 240) {
                            topW -= topX + topW - 240;
                        }
                        if (topY + topH > 320) {
                            topH -= topY + topH - 320;
                        }
                        graphics.setClip(topX, topY, topW, topH);
                        if (sprites[9] != null) {
                            graphics.drawImage(sprites[9], topDrawX - rects[0][139], topDrawY - rects[1][139], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                return;
            }
        }
        // Global frame index: the type's first frame, plus the animation's offset, plus the
        // current frame. Indexes past the frame table draw nothing for the body.
        final int frameIndex = this.actorData[0][this.type + 1] + this.actorData[this.anim][this.type + 1] + this.frame;
        if (frameIndex < frames[0].length) {
            if (this.emote != null) {
                // The shake moves by emoteShakeStep until it reaches half the width, then
                // reverses, so the emote wobbles side to side.
                if (Math.abs(this.emoteShake) < this.width >> 1) {
                    this.emoteShake -= this.emoteShakeStep;
                }
                else {
                    this.emoteShakeStep = (byte) -this.emoteShakeStep;
                    this.emoteShake -= this.emoteShakeStep;
                }
                graphics.setClip(0, 0, 240, 320);
                GameScreen.drawImageAt(graphics, this.x - this.screen.cameraX - (this.emote.getWidth() >> 1) + this.emoteShake,
                        this.y - this.height - this.screen.cameraY - this.emote.getHeight() + (-(this.width >> 1) + Math.abs(this.emoteShake) >> 1), this.emote);
                // The emote is cleared once its end time has passed; showEmote sets that time.
                if (this.emoteEndTime < this.screen.now) {
                    this.emote = null;
                }
            }
            // drawOffsetY shifts type 0 down only for drawing, and it is subtracted again after
            // the parts are drawn.
            if (this.type == 0 && this.screen.drawOffsetY > 0) {
                this.y += this.screen.drawOffsetY;
            }
            // Each frame holds up to six parts of (x, y, sprite + 1)
            for (int part = 0; part < 18 && (frames[part + 0][frameIndex] != 0 || frames[part + 1][frameIndex] != 0 || frames[part + 2][frameIndex] != 0); part += 3) {
                int sprite = frames[part + 2][frameIndex] - 1;
                // Animation 11 draws each part with the next sprite index.
                if (this.anim == 11) {
                    sprite++;
                }
                // Off surface 2 the unflipped sheet is used when facing left. On surface 2 the
                // choice is inverted.
                if (this.surface == 2 ? this.facingRight : !this.facingRight) {
                    GameScreen.drawSprite(graphics, sprite, this.x - this.screen.cameraX + frames[part + 0][frameIndex],
                            this.y - this.screen.cameraY - frames[part + 1][frameIndex], rects, sprites, -2);
                }
                else {
                    // Flipped parts mirror the x offset around x and subtract the sprite width so
                    // they line up.
                    GameScreen.drawSpriteFlipped(graphics, sprite, this.x - this.screen.cameraX - frames[part + 0][frameIndex] - rects[2][sprite],
                            this.y - this.screen.cameraY - frames[part + 1][frameIndex], rects, flippedSprites, -2);
                }
            }
            if (this.type == 0 && this.screen.drawOffsetY > 0) {
                this.y -= this.screen.drawOffsetY;
            }
        }
        // The meter loses 1 per paint, so presses in act must outpace this drain to fill it.
        if (this.catchProgress > 1) {
            --this.catchProgress;
        }
        if (this.caughtEnemy >= 0 || this.catchProgress > 1) {
            this.screen.drawCatchBar(graphics, this.actorData[2][this.type + 1], this.x, this.y, (short) Math.min(this.catchProgress, this.catchTarget), this.catchTarget);
        }
        if (!this.alive) {
            return;
        }
        if (this.surface == 0 || this.anim == 19) {
            // Frames advance after animDelay plus extra paints: frameDelay for animations 7 and
            // 25, 2 for 23 and 0 otherwise. Example: frameDelay 4 changes the idle frame every
            // fifth paint.
            if (this.animTicks >= this.animDelay + (this.anim != 7 && this.anim != 25 ? this.anim == 23 ? (byte) 2 : (byte) 0 : this.frameDelay)) {
                if (this.frame + 1 < this.actorData[this.anim + 1][this.type + 1]) {
                    if (this.surface == 0 || this.anim == 19) {
                        ++this.frame;
                    }
                }
                else {
                    this.frame = 0;
                    // plainBelow is 1 when the tile half a player height below the feet is empty.
                    final int plainBelow = this.screen.tileAt(this.x, (short) (this.y + (this.screen.playerHeight >> 1))) == 0 ? 1 : 0;
                    // At the end of the falling animation (13), the last frame is held while the
                    // three probes below are passable over empty tiles, and the animation restarts
                    // otherwise.
                    if (this.anim == 13) {
                        if (this.screen.isPassable((short) (this.x - (this.width >> 1) - (plainBelow == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y + (this.screen.playerHeight >> 1)), this.type)
                                && this.screen.isPassable(this.x, (short) (this.y + (this.screen.playerHeight >> 1)), this.type)
                                && this.screen.isPassable((short) (this.x + (this.width >> 1) + (plainBelow == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y + (this.screen.playerHeight >> 1)), this.type)
                                && plainBelow != 0) {
                            this.frame = (short) (this.actorData[this.anim + 1][this.type + 1] - 1);
                        }
                        else {
                            this.frame = 0;
                        }
                    }
                    else {
                        this.frame = 0;
                    }
                }
                if (this.frame == 0) {
                    // A finished death animation holds its last frame and clears alive, unless
                    // debugMode is set.
                    if (this.anim == 21 && !this.screen.debugMode) {
                        this.frame = (short) (this.actorData[this.anim + 1][this.type + 1] - 1);
                        this.alive = false;
                        return;
                    }
                    // Other finished animations except 23 fall back to the animation for the
                    // current surface (7, 15, 17 or 11) and unlock.
                    if (this.anim != 23) {
                        if (this.surface == 0) {
                            this.anim = 7;
                        }
                        else {
                            if (this.surface == 1) {
                                this.anim = 15;
                            }
                            if (this.surface == 2) {
                                this.anim = 17;
                            }
                            if (this.surface == 3) {
                                this.anim = 11;
                            }
                        }
                        this.animLocked = false;
                    }
                }
                this.animTicks = 0;
                return;
            }
            ++this.animTicks;
        }
    }

    /**
     * Paints even while hidden by clearing the flag around the paint call and restoring it
     * afterwards.
     */
    public final void paintUnhidden(final Graphics graphics, final short layer) {
        final boolean wasHidden = this.hidden;
        this.hidden = false;
        this.paint(graphics);
        this.hidden = wasHidden;
    }

    /**
     * When the alarm is off or the game is already over, a call restarts the alarm timer and flips
     * alarmOn. While the alarm is on, once alarmSeconds × 1000 has passed since alarmStart, the
     * call ends the game. Dying or dead actors do nothing.
     */
    private void raiseAlarm() {
        if (this.anim != 21 && this.alive) {
            if (this.screen.alarmOn && !this.screen.gameOver) {
                if (this.screen.alarmStart + this.screen.alarmSeconds * 1000 < this.screen.now) {
                    this.screen.shakeOffset = -5;
                    this.screen.gameOver = true;
                    this.screen.statusText = "!!!!!!!!!!!!";
                }
                return;
            }
            this.screen.alarmStart = this.screen.now;
            this.screen.alarmOn = !this.screen.alarmOn;
            this.screen.shakeOffset = -5;
        }
    }

    /**
     * Spends speed × |moveInput| leftward pixel steps, each checked by probes one pixel past the
     * left edge. Each call then moves moveInput one unit toward zero. Example: speed 3 and one
     * moveLeft give 3 pixels at the next update.
     */
    private void slideLeft() {
        final short startX = this.x;
        for (int i = 0; i < -this.speed * this.moveInput; ++i) {
            boolean free;
            if (this.type == 0) {
                // The probes are pulled inward by edgeOffset only when the column at x is empty at
                // the feet, one tile up and two tiles up.
                final byte edge = this.screen.tileAt(this.x, (short) (this.y - this.step)) == 0 && this.screen.tileAt(this.x, (short) (this.y - this.screen.tileSize)) == 0
                        && this.screen.tileAt(this.x, (short) (this.y - this.screen.tileSize * 2)) == 0 ? this.edgeOffset : (byte) 0;
                // Type 0 checks four heights: the feet, about one and two tiles up, and the head.
                free = this.screen.isPassable((short) (this.x - (this.width >> 1) - 1 - edge), (short) (this.y - (this.tileSize == 20 ? 0 : 1)), this.type)
                        && this.screen.isPassable((short) (this.x - (this.width >> 1) - 1 - edge), (short) (this.y - (this.tileSize - 2)), this.type)
                        && this.screen.isPassable((short) (this.x - (this.width >> 1) - 1 - edge), (short) (this.y - (this.tileSize - 2) * 2), this.type)
                        && this.screen.isPassable((short) (this.x - (this.width >> 1) - 1 - edge), (short) (this.y - this.height), this.type);
            }
            else {
                // Other types check one probe and also need support half a tile below, so they
                // never walk off a ledge.
                free = this.screen.isPassable((short) (this.x - (this.width >> 1) - 1), (short) (this.y - (this.tileSize - 2)), this.type)
                        && this.screen.supportAt(this.x - (this.width >> 1) - 1, (short) (this.y + (this.screen.tileSize >> 1)), this.type) > 0;
            }
            if (this.x + 1 > 0 && free) {
                // AI actors stop at targetX instead of overshooting it.
                if (this.type != 0 && this.x <= this.targetX) {
                    break;
                }
                this.facingRight = false;
                // Moving on a surface advances the climb frame once per call, on the first pixel
                // only.
                if (this.surface != 0 && startX == this.x) {
                    this.advanceClimbFrame();
                }
                --this.x;
            }
            if (this.type == 0 && free && this.x < this.screen.levelWidth - this.screen.viewSize + this.screen.viewMargin && this.facingRight) {
                this.facingRight = !this.facingRight;
            }
        }
        if (this.moveInput < 0) {
            ++this.moveInput;
        }
    }

    /**
     * Spends queued horizontal input and updates the walk animation. It does nothing while hidden
     * or dying.
     */
    private void applyMovement() {
        if (!this.hidden && this.anim != 21) {
            if (this.type == 0 && this.anim == 17 && this.moveInput != 0) {
                this.screen.slideTimer = 10L;
            }
            this.updateWalkAnim();
            if (this.moveInput < 0) {
                this.slideLeft();
            }
            else if (this.moveInput > 0) {
                this.slideRight();
            }
            // The type 3 surface is kept only while flag row 8 near the head still reads 3.
            if (this.surface == 3 && this.screen.tileFlag(this.x, (short) (this.y - this.height + 1), (short) 8, this.type) != 3) {
                this.surface = 0;
            }
        }
    }

    /**
     * Mirror of slideLeft toward the right, bounded by levelWidth and, for AI actors, by targetX.
     */
    private void slideRight() {
        final short startX = this.x;
        for (int i = 0; i < this.speed * this.moveInput; ++i) {
            boolean free;
            if (this.type == 0) {
                final byte edge = this.screen.tileAt(this.x, (short) (this.y - this.step)) == 0 && this.screen.tileAt(this.x, (short) (this.y - this.screen.tileSize)) == 0
                        && this.screen.tileAt(this.x, (short) (this.y - this.screen.tileSize * 2)) == 0 ? this.edgeOffset : (byte) 0;
                free = this.screen.isPassable((short) (this.x + (this.width >> 1) + 1 + edge), (short) (this.y - (this.tileSize == 20 ? 0 : 1)), this.type)
                        && this.screen.isPassable((short) (this.x + (this.width >> 1) + 1 + edge), (short) (this.y - (this.tileSize - 2)), this.type)
                        && this.screen.isPassable((short) (this.x + (this.width >> 1) + 1 + edge), (short) (this.y - (this.tileSize - 2) * 2), this.type)
                        && this.screen.isPassable((short) (this.x + (this.width >> 1) + 1 + edge), (short) (this.y - this.height), this.type);
            }
            else {
                free = this.screen.isPassable((short) (this.x + (this.width >> 1) + 1), (short) (this.y - (this.tileSize - 2)), this.type)
                        && this.screen.supportAt(this.x + (this.width >> 1) + 1, (short) (this.y + (this.screen.tileSize >> 1)), this.type) > 0;
            }
            if (this.x + 1 < this.screen.levelWidth && free) {
                if (this.type != 0 && this.x >= this.targetX) {
                    break;
                }
                this.facingRight = true;
                if (this.surface != 0 && startX == this.x) {
                    this.advanceClimbFrame();
                }
                ++this.x;
            }
            if (this.type == 0 && this.x > this.screen.viewSize - this.screen.viewMargin && free && !this.facingRight) {
                this.facingRight = !this.facingRight;
            }
        }
        if (this.moveInput > 0) {
            --this.moveInput;
        }
    }

    /**
     * Walks in half-tile steps in the facing direction of actors[actorIndex] and returns the last
     * passable x before a wall, or the x where the level edge was crossed. Example: 20-pixel tiles
     * step 10 pixels at a time.
     */
    private short findEdge(short fromX, final short atY, final byte actorIndex) {
        final byte stepX = (byte) ((this.screen.tileSize >> 1) * (this.screen.actors[actorIndex].facingRight ? 1 : -1));
        while (fromX > 0 && fromX < this.screen.levelWidth) {
            fromX += stepX;
            if (!this.screen.isPassable(fromX, atY, actorIndex)) {
                return (short) (fromX - stepX);
            }
        }
        return fromX;
    }

    /**
     * For a nonzero type, the test is delegated to actor 0 with this actor's position, and a
     * sighting sets emote 2 here and 5 on actor 0. Actor 0 itself requires a vertical gap within
     * half its height and a horizontal gap within 480. It then scans from the given point in half
     * tiles in that actor's facing direction until a wall or a drop.
     */
    private boolean canSee(short fromX, final short fromY, final byte actorIndex) {
        if (this.type != 0) {
            if (this.screen.actors[0].canSee(fromX, fromY, actorIndex)) {
                this.showEmote(2);
                this.screen.actors[0].showEmote(5);
                return true;
            }
            return false;
        }
        if (Math.abs(fromY - this.y) > this.height >> 1) {
            return false;
        }
        final int distance = Math.abs(fromX - this.x);
        if (distance > 480) {
            return false;
        }
        final byte stepX = (byte) ((this.screen.tileSize >> 1) * (this.screen.actors[actorIndex].facingRight ? 1 : -1));
        while (fromX > 0 && fromX < this.screen.levelWidth) {
            fromX += stepX;
            // Each scan step probes just past the looker's half width (actorTable row 1) for
            // passability and for support half a tile below.
            if (!this.screen.isPassable((short) (fromX + ((this.screen.actorTable[1][actorIndex + 1] >> 1) + 1) * (this.screen.actors[actorIndex].facingRight ? 1 : -1)), fromY, this.type)
                    || this.screen.supportAt(fromX + ((this.screen.actorTable[1][actorIndex + 1] >> 1) + 1) * (this.screen.actors[actorIndex].facingRight ? 1 : -1), fromY + (this.screen.tileSize >> 1), -1) == 0) {
                break;
            }
            // The sight box is (width/8) × (4 + sightRange) wide and (height/8) × (4 + sightRange)
            // tall, scaled, using actor 0's own fields. Example: width 24 and sightRange 4 give 24
            // before scaling.
            if (Math.abs(fromX - this.x) < this.screen.scale((this.width >> 3) * (4 + this.sightRange))
                    && Math.abs(fromY - this.y) < this.screen.scale((this.height >> 3) * (4 + this.sightRange))) {
                return true;
            }
        }
        return false;
    }

    // On the player itself, true means the point is out of the player's reach
    private boolean reachesPlayer(final short fromX, final short fromY, final short actorId) {
        // A nonzero type gets true, plus emote 1, only while actor 0 is alive, not dying and the
        // point is inside actor 0's unscaled reach box.
        if (this.type != 0) {
            if (this.screen.actors[0].anim == 21 || !this.screen.actors[0].alive || this.screen.actors[0].reachesPlayer(fromX, fromY, actorId)) {
                return false;
            }
            this.showEmote(1);
        }
        else if (Math.abs(fromX - this.x) < (this.width >> 3) * (4 + this.sightRange) && Math.abs(fromY - this.y) < (this.height >> 3) * (4 + this.sightRange)) {
            return false;
        }
        return true;
    }

    /**
     * Box test against a rectangle with half-width width/2, or width/4 for actor 0. Only the feet
     * line y is compared vertically, strictly inside the rectangle.
     */
    public final boolean intersects(final short left, final short top, final short areaWidth, final short areaHeight) {
        short halfWidth = (short) (this.width >> 1);
        if (this.id == 0) {
            halfWidth = (short) (this.width >> 2);
        }
        return this.x + halfWidth > left && this.x - halfWidth < left + areaWidth && this.y > top && this.y < top + areaHeight;
    }

    /**
     * Starts the death sequence unless debugMode or invincible is set or the actor is already
     * dying. The emote comes first because showEmote rejects most emotes once animation 21 is set.
     */
    public final void die() {
        if (!this.screen.debugMode && !this.screen.invincible && this.anim != 21) {
            this.showEmote(8);
            this.screen.lives--;
            this.screen.deathTime = this.screen.now;
            this.animLocked = true;
            this.frame = 0;
            this.anim = 21;
            this.animTicks = 0;
            this.alive = false;
        }
    }

    /**
     * Reads one actor record starting at offset and returns the offset just past it. The layout is
     * seven single bytes (platforms, spot, mode, think interval, turn interval, behavior, speed),
     * a route count n, then n pairs of x and y in tiles. Example: n = 2 spans 8 + 4 = 12 bytes.
     */
    public final short readState(final byte[] data, final short offset) {
        this.canUsePlatforms = data[offset] != 0;
        short pos = (short) (offset + 1);
        this.canSpot = data[pos] != 0;
        pos = (short) (pos + 1);
        this.mode = data[pos];
        pos = (short) (pos + 1);
        this.thinkInterval = data[pos];
        pos = (short) (pos + 1);
        this.turnInterval = data[pos];
        pos = (short) (pos + 1);
        this.behavior = data[pos];
        pos = (short) (pos + 1);
        this.speed = data[pos];
        pos = (short) (pos + 1);
        short end;
        // Route points are stored in pixels as route[0] for x and route[1] for y. A zero count
        // leaves route unchanged, and modes from 10 up index it.
        if (data[pos] != 0) {
            this.route = new short[2][data[pos]];
            end = (short) (pos + 1);
            final byte tile = this.screen.tileSize;
            for (byte point = 0; point < this.route[0].length; point++) {
                for (byte axis = 0; axis < this.route.length; axis++) {
                    this.route[axis][point] = (short) (data[end] * tile);
                    end++;
                }
            }
        }
        else {
            end = (short) (pos + 1);
        }
        // baseSpeed keeps the byte as read, before the scaling applied below.
        this.baseSpeed = this.speed;
        // Per-type tuning: how many extra decisions are spent before returning to a saved mode,
        // waits, the patrol slowdown, the spread of random targets, sight bonus and distraction
        // wait. Unlisted types keep their defaults.
        switch (this.type) {
            case 1:
                this.patrolLimit = 1;
                this.waitLimit = 4;
                this.speedPenalty = 1;
                this.randomRange = 0;
                this.sightRange = 1;
                this.waitSeconds = 0;
                break;
            case 2:
                this.patrolLimit = 2;
                this.waitLimit = 3;
                this.speedPenalty = 2;
                this.randomRange = 2;
                this.sightRange = 0;
                this.waitSeconds = 3;
                break;
            case 3:
                this.patrolLimit = 5;
                this.waitLimit = 0;
                this.speedPenalty = 0;
                this.randomRange = 4;
                this.sightRange = -1;
                this.waitSeconds = 1;
                break;
            case 4:
                this.speedPenalty = 3;
                this.randomRange = 1;
                this.sightRange = 1;
                this.waitSeconds = 3;
                this.waitLimit = 2;
                this.patrolLimit = 5;
                break;
            case 5:
                this.canFollowRoute = false;
                this.patrolLimit = 3;
                this.waitLimit = 2;
                this.speedPenalty = 2;
                this.randomRange = 2;
                this.sightRange = 0;
                this.waitSeconds = 5;
                break;
            case 6:
                this.waitLimit = 2;
                this.speedPenalty = 2;
                this.randomRange = 1;
                this.sightRange = 3;
                this.waitSeconds = 2;
                break;
            default:
                break;
        }
        if (this.type != 0) {
            this.speed = this.screen.scale(this.speed);
            this.speedPenalty = (byte) this.screen.scale(this.speedPenalty);
        }
        return end;
    }

    /**
     * Shows emote image emoteIndex - 1 above the actor and sets its end time. A different emote
     * replaces the current one, and the same one only gets its timer refreshed. Type 1 always
     * shows emote 2.
     */
    public final void showEmote(int emoteIndex) {
        if (this.type == 0 && emoteIndex == 5 && this.emote == null) {
            this.screen.stats[1]++;
        }
        if (this.type == 1) {
            emoteIndex = 2;
        }
        // Emote 8 is final. Once shown, nothing replaces it until reset clears emoteId, and a
        // dying actor accepts only 8.
        if (this.anim == 21 && emoteIndex != 8 || this.emoteId == 8) {
            return;
        }
        if (this.emoteId == 4 && emoteIndex == 9) {
            emoteIndex = 4;
        }
        if (this.emote != null && this.emoteId != emoteIndex) {
            this.emote = null;
            this.emoteShake = 0;
        }
        // An out-of-range index is swallowed, leaving emote null while emoteId is already updated.
        if (this.emote == null) {
            try {
                this.emoteId = (byte) emoteIndex;
                this.emote = this.screen.emoteImages[emoteIndex - 1];
            }
            catch (Exception ex) {}
        }
        // Durations: 5000 by default, 1500 for emote 5, 7000 for emote 9, and 14000 for 4 and 2,
        // which also extends the image of the enemy in targets[0].
        short duration = 5000;
        if (emoteIndex == 5) {
            duration = 1500;
        }
        if (emoteIndex == 9) {
            duration = 7000;
        }
        if (emoteIndex == 4 || emoteIndex == 2) {
            duration += 9000;
            if (this.screen.targets[0] >= 0 && this.screen.targets[0] < this.screen.enemyCount && this.screen.enemies[this.screen.targets[0]].image != null) {
                this.screen.enemies[this.screen.targets[0]].imageExpireTime = this.screen.now + duration;
            }
        }
        this.emoteEndTime = this.screen.now + duration;
    }

    /**
     * Applies vertical physics and surface detection for one update. Type 3 tiles and hidden
     * actors are exempt, splashes sink via moveDown, and actors with no surface either rest, slide
     * off a ledge edge or integrate velocityY.
     */
    private void applyGravity() {
        // A dead actor that has come to rest ends the game, unless debugMode is set.
        if (!this.alive && this.velocityY == 1 && !this.screen.debugMode) {
            this.screen.gameOver = true;
        }
        if (this.hidden) {
            return;
        }
        if (this.surface == 3) {
            return;
        }
        if (this.splashTicks > 0) {
            this.moveDown(this.id);
            --this.splashTicks;
            return;
        }
        if (this.surface == 0) {
            boolean grounded = false;
            final int plainBelow = this.screen.tileAt(this.x, (short) (this.y + this.step)) == 0 ? 1 : 0;
            // Resting branch. The actor is grounded when the centre probe below is not air. If
            // only one side has ground under it, x may be set to a fixed offset inside the
            // centre's column (tileLeft + shift or tileRight + shift). It then falls through with
            // grounded false, so the integration below still runs this tick.
            if (this.velocityY == 1) {
                if (!this.screen.isAir(this.x, (short) (this.y + this.step), this.type)) {
                    grounded = true;
                }
                if (!grounded) {
                    final boolean leftAir = this.screen.isAir((short) (this.x - (this.width >> 1) - (plainBelow == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y + this.step), this.type);
                    final boolean rightAir = this.screen.isAir((short) (this.x + (this.width >> 1) + (plainBelow == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y + this.step), this.type);
                    // Sliding off a ledge is attempted only when the side above the feet is
                    // passable, both sides have empty tiles there, and x lies inside the level.
                    if (!leftAir && rightAir) {
                        if (this.screen.isPassable((short) (this.x - (this.width >> 1) - (plainBelow == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y - this.step), this.type)
                                && this.x > 0 && this.x < this.screen.levelWidth
                                && this.screen.tileAt((short) (this.x + (this.width >> 1) + (plainBelow == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y - this.step)) == 0
                                && this.screen.tileAt((short) (this.x - (this.width >> 1) - (plainBelow == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y - this.step)) == 0) {
                            int column;
                            // Column from x using the screen's 16.16 reciprocal of the tile width,
                            // clamped to the map.
                            if ((column = this.x * this.screen.invTileWidth >> 16) >= this.screen.columns) {
                                column = this.screen.columns - 1;
                            }
                            if (column < 0) {
                                column = 0;
                            }
                            final int tileLeft = column * this.screen.tileSize;
                            // Example: width 24, edgeOffset -7 and footOffset 2 give shift 12 - 7
                            // + 4 = 9, so x would become tileLeft + 9.
                            final int shift = (this.width >> 1) + this.edgeOffset + this.screen.footOffset * 2;
                            final byte edge = this.screen.tileAt(this.x, (short) (this.y - this.step)) == 0 && this.screen.tileAt(this.x, (short) (this.y - this.screen.tileSize)) == 0
                                    && this.screen.tileAt(this.x, (short) (this.y - this.screen.tileSize * 2)) == 0 ? this.edgeOffset : (byte) 0;
                            // The new x is used only if all four side probes at the target
                            // position are passable.
                            if (this.screen.isPassable((short) (this.x + (this.width >> 1) + shift + edge), (short) (this.y - (this.tileSize == 20 ? 0 : 1)), this.type)
                                    && this.screen.isPassable((short) (this.x + (this.width >> 1) + shift + edge), (short) (this.y - (this.tileSize - 2)), this.type)
                                    && this.screen.isPassable((short) (this.x + (this.width >> 1) + shift + edge), (short) (this.y - (this.tileSize - 2) * 2), this.type)
                                    && this.screen.isPassable((short) (this.x + (this.width >> 1) + shift + edge), (short) (this.y - this.height), this.type)) {
                                this.x = (short) (tileLeft + shift);
                            }
                            grounded = false;
                        }
                    }
                    else if (leftAir && !rightAir
                            && this.screen.isPassable((short) (this.x + (this.width >> 1) + (plainBelow == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y - this.step), this.type)
                            && this.x > 0 && this.x < this.screen.levelWidth
                            && this.screen.tileAt((short) (this.x - (this.width >> 1) - (plainBelow == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y - this.step)) == 0
                            && this.screen.tileAt((short) (this.x + (this.width >> 1) + (plainBelow == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y - this.step)) == 0) {
                        int column;
                        if ((column = this.x * this.screen.invTileWidth >> 16) >= this.screen.columns) {
                            column = this.screen.columns - 1;
                        }
                        if (column < 0) {
                            column = 0;
                        }
                        final int tileRight = (column + 1) * this.screen.tileSize;
                        final int shift = -(this.width >> 1) - this.edgeOffset - this.screen.footOffset * 2;
                        final byte edge = this.screen.tileAt(this.x, (short) (this.y - this.step)) == 0 && this.screen.tileAt(this.x, (short) (this.y - this.screen.tileSize)) == 0
                                && this.screen.tileAt(this.x, (short) (this.y - this.screen.tileSize * 2)) == 0 ? this.edgeOffset : (byte) 0;
                        if (this.screen.isPassable((short) (this.x - (this.width >> 1) + shift - edge), (short) (this.y - (this.tileSize == 20 ? 0 : 1)), this.type)
                                && this.screen.isPassable((short) (this.x - (this.width >> 1) + shift - edge), (short) (this.y - (this.tileSize - 2)), this.type)
                                && this.screen.isPassable((short) (this.x - (this.width >> 1) + shift - edge), (short) (this.y - (this.tileSize - 2) * 2), this.type)
                                && this.screen.isPassable((short) (this.x - (this.width >> 1) + shift - edge), (short) (this.y - this.height), this.type)) {
                            this.x = (short) (tileRight + shift);
                        }
                        grounded = false;
                    }
                }
                // A grounded actor re-detects its surface one step above the feet when flag row 6
                // below is 0 or flag row 8 is set, and it skips integration.
                if (grounded) {
                    if (this.screen.tileFlag(this.x, (short) (this.y + this.step), (short) 6, this.type) == 0
                            || this.screen.tileFlag(this.x, (short) (this.y + this.step), (short) 8, this.type) != 0) {
                        this.updateSurface((byte) -this.step, false, false);
                    }
                    return;
                }
            }
            final short fallStep = this.step;
            // The actor moves from y toward y + step × velocityY one step at a time, checking
            // collisions at each step. Example: y 100 and velocityY 5 end at 105 when the path is
            // clear.
            final int targetY = fallStep * this.velocityY + this.y;
            final boolean goingDown = this.velocityY > 0;
            boolean keepFalling = true;
            int nextY = this.y;
            while (nextY <= targetY && goingDown || nextY >= targetY && !goingDown) {
                // Rising into a blocked head probe ends the jump: velocityY returns to the resting
                // 1.
                if (this.velocityY < 0) {
                    final byte edge = this.screen.tileAt(this.x, (short) (this.y - this.screen.tileSize)) != 0 ? (byte) 0 : this.edgeOffset;
                    if (!this.screen.isPassable((short) (this.x + (this.width >> 1) + edge), (short) (this.y - this.height - fallStep), this.type)
                            || !this.screen.isPassable(this.x, (short) (this.y - this.height - fallStep), this.type)
                            || !this.screen.isPassable((short) (this.x - (this.width >> 1) - edge), (short) (this.y - this.height - fallStep), this.type)) {
                        this.velocityY = 1;
                        keepFalling = false;
                        break;
                    }
                }
                // plainAhead is 0 when the tile just below is nonzero and gives support, which
                // lands the actor on it.
                final int plainAhead = this.screen.tileAt(this.x, (short) (this.y + fallStep)) != 0
                        && this.screen.supportAt(this.x, this.y + fallStep, this.type) != 0 ? 0 : 1;
                if (this.velocityY > 0 && (!this.screen.isPassable((short) (this.x - (this.width >> 1) - (plainAhead == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y + fallStep), this.type)
                        || !this.screen.isPassable(this.x, (short) (this.y + fallStep), this.type)
                        || !this.screen.isPassable((short) (this.x + (this.width >> 1) + (plainAhead == 0 ? (byte) 0 : this.edgeOffset)), (short) (this.y + fallStep), this.type)
                        || plainAhead == 0)) {
                    this.velocityY = 1;
                    keepFalling = false;
                    break;
                }
                // Speeds of 2 or more switch to the falling animation at its last frame.
                if (!this.animLocked && this.anim != 13 && Math.abs(this.velocityY) >= 2) {
                    this.anim = 13;
                    this.frame = (short) (this.actorData[this.anim + 1][this.type + 1] - 1);
                }
                if (nextY >= this.screen.levelHeight) {
                    break;
                }
                this.y = (short) nextY;
                // A fast fall with the actor far below the camera top (1.5 view sizes) drags
                // cameraY along by one step per pixel.
                if (this.type == 0 && this.velocityY > 7 && this.y - this.screen.cameraY > (this.screen.viewSize >> 1) * 3) {
                    this.screen.cameraY += fallStep;
                }
                if (goingDown) {
                    nextY += fallStep;
                    continue;
                }
                nextY -= fallStep;
            }
            // Gravity adds 2 per update until velocityY reaches 20 or more. Landing or bumping
            // leaves it at 1.
            if (keepFalling && this.velocityY < 20) {
                this.velocityY += 2;
            }
        }
        if (this.climbDelay == 0) {
            // A type 3 tile three quarters of the height up makes updateSurface snap the actor to
            // the water line. Otherwise the surface is read at the feet.
            if (this.surface != 3 && this.screen.tileAt(this.x, (short) (this.y - (this.height >> 2) * 3)) == 3) {
                this.updateSurface((byte) (-(this.height >> 2) * 3), true, false);
            }
            else {
                this.updateSurface((byte) 0, false, false);
            }
            // Losing support on surface 1 or 2, with an empty tile above, drops the actor a whole
            // tile and re-detects the surface. If none is found, the actor shows the falling
            // animation at frame 3.
            if ((this.surface == 2 || this.surface == 1) && this.screen.supportAt(this.x, this.y, this.type) == 0
                    && this.screen.tileAt(this.x, (short) (this.y - this.screen.tileSize)) == 0) {
                this.y += this.screen.tileSize;
                if (this.surface != 3 && this.screen.tileAt(this.x, (short) (this.y - (this.height >> 2) * 3)) == 3) {
                    this.updateSurface((byte) (-(this.height >> 2) * 3), true, false);
                }
                else {
                    this.updateSurface((byte) 0, false, false);
                }
                if (this.surface == 0) {
                    this.anim = 13;
                    this.frame = 3;
                }
            }
            return;
        }
        --this.climbDelay;
    }

    /**
     * Type 0 gets water width tracking, the fall-damage count and the crush check. Other types run
     * a state machine on mode: 0 stands and turns, 1 wanders or chases, 2 waits, and 10 up follows
     * route point mode - 10. aiPhase selects the step within a mode.
     */
    public final void think() {
        if (this.hidden) {
            return;
        }
        int waterReach = 7;
        if (this.tileSize == 26) {
            waterReach = 9;
        }
        if (this.type == 0) {
            // A dead actor in type 3 sinks up to half a tile while the pixel below is air.
            if (!this.alive && this.surface == 3) {
                for (byte i = 0; i < this.tileSize >> 1 && this.screen.isAir(this.x, (short) (this.y + 1), (byte) 0); i++) {
                    this.y++;
                }
            }
            if (this.surface == 3 && this.anim == 11) {
                this.screen.waterWidth = (short) waterReach;
            }
            else if (this.anim != 7 && this.anim != 9 || this.screen.tileAt(this.x, (short) (this.y + this.screen.footOffset)) != 3) {
                this.screen.waterColumn = 0;
                this.screen.waterRow = 0;
                this.screen.waterWidth = 0;
            }
            else {
                this.screen.waterWidth = (short) waterReach;
            }
            if (this.screen.waterWidth > 0) {
                int column = this.x * this.screen.invTileWidth >> 16;
                int row;
                if (this.anim != 7 && this.anim != 9) {
                    // The row is taken at the head when not standing, and at the feet when
                    // standing or walking.
                    row = (this.y + this.screen.footOffset - this.height) * this.screen.invTileHeight >> 16;
                }
                else {
                    row = (this.y + this.screen.footOffset) * this.screen.invTileHeight >> 16;
                }
                if (row >= this.screen.rows) {
                    row = this.screen.rows - 1;
                }
                if (column >= this.screen.columns) {
                    column = this.screen.columns - 1;
                }
                if (row < 0) {
                    row = 0;
                }
                if (column < 0) {
                    column = 0;
                }
                this.screen.waterColumn = (short) column;
                this.screen.waterRow = (short) row;
                short reach;
                // reach counts outward while the tiles at column ± reach on both sides have
                // property 10 in row 9, capped at waterReach + 1. Example: if offsets 0 to 3 match
                // and 4 does not, waterWidth becomes 4.
                for (reach = 0; reach < waterReach + 1 && (column - reach >= 0 && this.screen.tileProps[9][this.screen.tileMap[column - reach][row]] == 10
                        && column + reach < this.screen.columns && this.screen.tileProps[9][this.screen.tileMap[column + reach][row]] == 10); reach++) {}
                if (reach < this.screen.waterWidth) {
                    this.screen.waterWidth = reach;
                }
            }
            if (this.splashTicks == 0) {
                this.splashing = false;
            }
            // The fall threshold is 10 for 20-pixel tiles and 13 otherwise. More than 12
            // consecutive fast calls set deathCause 1 and clear alive.
            if (this.tileSize == 20) {
                if (this.velocityY > 10) {
                    this.fallTicks++;
                }
                else {
                    this.fallTicks = 0;
                }
            }
            else if (this.velocityY > 13) {
                this.fallTicks++;
            }
            else {
                this.fallTicks = 0;
            }
            if (this.fallTicks > 12 && this.anim != 21 && this.alive && !this.screen.debugMode) {
                this.screen.deathCause = 1;
                this.alive = false;
                return;
            }
            // All three flag row 9 probes (left, right and half a tile below) reading 1 means the
            // actor is pinned. It snaps to a lift within a tile, loses its input and dies with
            // cause 2.
            if (this.screen.tileFlag((short) (this.x - (this.width >> 1) - (this.edgeOffset >> 1)), this.y, (short) 9, this.id) == 1
                    && this.screen.tileFlag((short) (this.x + (this.width >> 1) + (this.edgeOffset >> 1)), this.y, (short) 9, this.id) == 1
                    && this.screen.tileFlag(this.x, (short) (this.y + (this.tileSize >> 1)), (short) 9, this.id) == 1) {
                if (this.anim != 21) {
                    for (byte i = 0; i < this.screen.liftCount; i++) {
                        if (Math.abs(this.x - this.screen.lifts[i].x) < this.tileSize) {
                            this.x = this.screen.lifts[i].x;
                            this.moveInput = 0;
                        }
                    }
                    this.die();
                }
                this.screen.deathCause = 2;
            }
            return;
        }
        switch (this.mode) {
            case 0:
                // Standing: every turnInterval × 100 the actor turns. Between turns it counts down
                // a pending return to returnMode and switches to chase mode 1 when it sees actor
                // 0, saving its mode once.
                if (this.aiPhase == 0 || this.aiPhase == 10) {
                    if (this.lastThinkTime + this.turnInterval * 100L < this.screen.now) {
                        this.facingRight = !this.facingRight;
                        this.lastThinkTime = this.screen.now;
                    }
                    else {
                        if (this.returnMode >= 0) {
                            if (this.waitCount < this.waitLimit) {
                                this.waitCount++;
                            }
                            else {
                                this.waitCount = 0;
                                this.mode = this.returnMode;
                                this.returnMode = -1;
                            }
                        }
                        if (this.canSpot && this.canSee(this.x, this.y, this.id)) {
                            this.speed = this.baseSpeed;
                            this.chaseSteps = 1;
                            this.aiPhase = 0;
                            if (this.savedMode == -1) {
                                this.savedMode = this.mode;
                            }
                            this.mode = 1;
                        }
                    }
                }
                // Walking toward targetX, the actor may raise the alarm when it reaches actor 0.
                // On arrival type 1 enters phase 2 with animation 19, and others go back to phase
                // 0.
                if (this.aiPhase == 1 || this.aiPhase == 11) {
                    if (this.reachesPlayer(this.x, this.y, this.id) && !this.screen.debugMode) {
                        this.raiseAlarm();
                    }
                    // The movement check comes after the stuck test, so stuckTicks is cleared only
                    // elsewhere; more than 3 keeps forcing phase 0.
                    if (this.stuckTicks > 3) {
                        this.aiPhase = 0;
                    }
                    if (Math.abs(this.x - this.lastX) + Math.abs(this.y - this.lastY) < this.step) {
                        this.stuckTicks++;
                    }
                    this.lastX = this.x;
                    this.lastY = this.y;
                    if (!this.facingRight && this.x > this.targetX) {
                        if (this.chaseSteps > 0) {
                            this.chaseSteps++;
                        }
                        this.moveLeft();
                    }
                    else if (this.facingRight && this.x < this.targetX) {
                        if (this.chaseSteps > 0) {
                            this.chaseSteps++;
                        }
                        this.moveRight();
                    }
                    else {
                        this.aiPhase = 0;
                        if (this.type == 1 && this.chaseSteps != 0) {
                            this.aiPhase = 2;
                            this.anim = 19;
                        }
                        this.chaseSteps = 0;
                    }
                }
                // Phase 2 ends when animation 19 has been replaced.
                if (this.aiPhase == 2) {
                    if (this.anim != 19) {
                        this.aiPhase = 1;
                    }
                    return;
                }
                break;
            case 1:
                // A decision is made once thinkInterval × 100 has passed. A distracted actor first
                // waits in mode 2 for waitSeconds × 1000, with lastThinkTime set into the future.
                if (this.aiPhase == 0 && this.lastThinkTime + this.thinkInterval * 100L < this.screen.now) {
                    if (this.distracted) {
                        this.distracted = false;
                        if (this.returnMode == -1) {
                            this.returnMode = this.mode;
                        }
                        this.mode = 2;
                        this.lastThinkTime = this.screen.now + this.waitSeconds * 1000;
                        return;
                    }
                    if (this.canSpot) {
                        // At most two looks. After the first, an 80 percent roll turns the actor
                        // for a second look. A chasing actor may instead be distracted with a 20
                        // percent chance if an enemy lies ahead.
                        for (byte look = 0; look < 2; look++) {
                            if (this.canSee(this.x, this.y, this.id)) {
                                this.distracted = false;
                                this.chasing = true;
                                this.speed = this.baseSpeed;
                                this.aiPhase = 1;
                                // The chase target stops short of actor 0 by a quarter width for
                                // type 1 and half a width otherwise, on the side the actor comes
                                // from.
                                this.targetX = (short) (this.screen.actors[0].x + (this.width >> (this.type == 1 ? 2 : 1)) * (this.facingRight ? -1 : 1));
                                this.lastThinkTime = this.screen.now;
                                return;
                            }
                            if (this.chasing && !this.distracted) {
                                final short enemyX = this.findNearestEnemy(this.x, this.y, this.type);
                                if (this.screen.random((byte) 100) < 20 && enemyX != -1) {
                                    this.distracted = true;
                                    this.chasing = false;
                                    this.targetX = enemyX;
                                    this.aiPhase = 1;
                                    return;
                                }
                            }
                            if (look == 0) {
                                if (this.screen.random((byte) 100) >= 80) {
                                    break;
                                }
                                this.facingRight = !this.facingRight;
                            }
                        }
                    }
                    // With a saved mode, the actor spends patrolLimit extra decisions before
                    // restoring it, then stands in mode 0 with returnMode set. Restoring to mode 0
                    // also requires platforms or no player within 60 of x.
                    if (this.savedMode >= 0 && (this.savedMode != 0 || this.canUsePlatforms || this.screen.findPlayerNear(this.x, (short) 60) == -1)) {
                        if (this.patrolCount < this.patrolLimit) {
                            this.patrolCount++;
                        }
                        else {
                            this.patrolCount = 0;
                            this.mode = this.savedMode;
                            this.savedMode = -1;
                        }
                        this.chaseSteps = 0;
                        this.aiPhase = 0;
                        if (this.returnMode == -1) {
                            this.returnMode = this.mode;
                        }
                        this.mode = 0;
                        return;
                    }
                    // Wandering is slowed by speedPenalty. The target lies a random fraction of
                    // the way back from the wall found ahead, minus half a width. Example: edge
                    // 200, x 100, fraction 32768 facing right: 200 - 50 - 12 = 138.
                    this.speed = this.baseSpeed;
                    this.speed -= this.speedPenalty;
                    this.aiPhase = 1;
                    final byte fraction = this.screen.random((byte) (3 + this.randomRange * 2));
                    short edgeX;
                    this.targetX = (short) ((short) ((edgeX = this.findEdge(this.x, this.y, this.id)) + (Math.abs(edgeX - this.x) * this.screen.fractions[fraction] >> 16) * (this.facingRight ? -1 : 1))
                            - (this.width >> 1) * (this.facingRight ? 1 : -1));
                    this.lastThinkTime = this.screen.now;
                    if (this.x > this.targetX) {
                        this.facingRight = false;
                    }
                    else {
                        this.facingRight = true;
                    }
                }
                if (this.aiPhase == 1) {
                    if (this.reachesPlayer(this.x, this.y, this.id) && !this.screen.debugMode) {
                        this.raiseAlarm();
                    }
                    // Five stationary calls in a row end the walk, through isStuck with limit 3.
                    if (this.isStuck((short) 3)) {
                        this.aiPhase = 0;
                    }
                    // Type 1 does not retarget while already chasing; the others keep following
                    // actor 0's latest x.
                    if ((this.chaseSteps == 0 || this.type != 1) && this.canSee(this.x, this.y, this.id)) {
                        this.chasing = true;
                        this.speed = this.baseSpeed;
                        this.aiPhase = 1;
                        this.targetX = (short) (this.screen.actors[0].x + (this.width >> (this.type == 1 ? 2 : 1)) * (this.facingRight ? -1 : 1));
                        this.chaseSteps = 1;
                    }
                    if (!this.facingRight && this.x > this.targetX) {
                        if (this.chaseSteps > 0) {
                            this.chaseSteps++;
                        }
                        this.moveLeft();
                    }
                    else if (this.facingRight && this.x < this.targetX) {
                        if (this.chaseSteps > 0) {
                            this.chaseSteps++;
                        }
                        this.moveRight();
                    }
                    else {
                        this.aiPhase = 0;
                        this.lastThinkTime = this.screen.now;
                        if (this.type == 1 && this.chaseSteps != 0) {
                            this.aiPhase = 2;
                            this.anim = 19;
                        }
                        this.chaseSteps = 0;
                    }
                }
                if (this.aiPhase == 2) {
                    if (this.anim != 19) {
                        this.aiPhase = 1;
                    }
                    return;
                }
                break;
            case 2:
                // Waits until lastThinkTime has passed, then resumes returnMode.
                if (this.lastThinkTime < this.screen.now) {
                    this.waitCount = 0;
                    this.mode = this.returnMode;
                    this.returnMode = -1;
                    return;
                }
                break;
            default:
                // Modes from 10 up follow the route points
                if (this.mode >= 10) {
                    // Route decisions run when the think interval has passed or the player is
                    // within 60. The actor first walks to the point's x, then climbs toward its y,
                    // and finally advances to the next point.
                    if (this.aiPhase == 0 && (this.lastThinkTime + this.thinkInterval * 100L < this.screen.now || this.screen.findPlayerNear(this.x, (short) 60) != -1)) {
                        if (Math.abs(this.route[0][this.mode - 10] - this.x) > this.screen.tileSize >> 1) {
                            this.aiPhase = 1;
                            this.targetX = this.route[0][this.mode - 10];
                            if (this.x < this.targetX) {
                                this.facingRight = true;
                                return;
                            }
                            this.facingRight = false;
                            return;
                        }
                        // More than two tiles vertically from the point, it climbs toward it, and
                        // after more than 9 such calls it gives up for another point.
                        if (Math.abs(this.route[1][this.mode - 10] - this.y) > this.screen.tileSize * 2) {
                            if (this.route[1][this.mode - 10] < this.y) {
                                this.moveUp(this.id);
                            }
                            else {
                                this.moveDown(this.id);
                            }
                            this.stuckTicks++;
                            if (this.stuckTicks > 9) {
                                this.nextRoutePoint();
                            }
                        }
                        else {
                            // behavior 50 to 99 at route point 0 leaves the route for wandering
                            // mode 1. Actors that cannot follow a route instead stop spotting and
                            // stand in mode 0.
                            if (this.behavior >= 50 && this.behavior < 100 && this.mode - 10 == 0) {
                                this.aiPhase = 0;
                                this.mode = 1;
                                if (!this.canFollowRoute) {
                                    this.canSpot = false;
                                    this.mode = 0;
                                    return;
                                }
                                break;
                            }
                            // Next point with wraparound. Example with 3 points: mode goes 10, 11,
                            // 12 and back to 10.
                            this.mode = (byte) (this.mode - 9 < this.route[0].length ? this.mode + 1 : 10);
                        }
                    }
                    if (this.aiPhase == 1) {
                        if (this.reachesPlayer(this.x, this.y, this.id) && !this.screen.debugMode) {
                            this.raiseAlarm();
                        }
                        boolean riding = false;
                        // While any lift reports it can take the actor, the walk is paused at
                        // frame 0.
                        for (byte i = 0; i < this.screen.liftCount; i++) {
                            if (this.screen.lifts[i].canAttach(this.x, this.id)) {
                                this.frame = 0;
                                riding = true;
                            }
                        }
                        if (riding) {
                            return;
                        }
                        if (this.isStuck((short) 3)) {
                            this.nextRoutePoint();
                        }
                        if (this.chaseSteps != 0 && this.type == 1 || !this.canSee(this.x, this.y, this.id)) {
                            if (!this.facingRight && this.x > this.targetX) {
                                if (this.chaseSteps > 0) {
                                    this.chaseSteps++;
                                }
                                this.moveLeft();
                            }
                            else if (this.facingRight && this.x < this.targetX) {
                                if (this.chaseSteps > 0) {
                                    this.chaseSteps++;
                                }
                                this.moveRight();
                            }
                            else {
                                this.lastThinkTime = this.screen.now;
                                this.speed = this.baseSpeed;
                                this.speed -= this.speedPenalty;
                                this.aiPhase = 0;
                                if (this.type == 1 && this.chaseSteps != 0) {
                                    this.aiPhase = 2;
                                    this.anim = 19;
                                }
                                this.chaseSteps = 0;
                            }
                            // If x did not change since the last check, idle frame 0 is shown.
                            if (this.previousX == this.x) {
                                this.anim = 7;
                                this.frame = 0;
                            }
                            else {
                                this.previousX = this.x;
                            }
                        }
                        else {
                            // Seeing actor 0 switches to chase mode 1 and saves the route mode, so
                            // patrol logic returns here later.
                            this.chasing = true;
                            this.speed = this.baseSpeed;
                            this.chaseSteps = 1;
                            this.aiPhase = 0;
                            this.savedMode = this.mode;
                            this.mode = 1;
                        }
                    }
                    if (this.aiPhase == 2 && this.anim != 19) {
                        this.aiPhase = 1;
                    }
                }
                break;
        }
    }

    /**
     * First looks, in cyclic order after the current point, for one within three tiles vertically
     * and switches to it. After 25 fruitless calls, the 26th starts walking the points in order
     * from index 0, using routeStep as 100 plus the index. Past the last point mode becomes 1, and
     * the line below leaves routeStep at 1.
     */
    private void nextRoutePoint() {
        this.aiPhase = 0;
        for (byte point = (byte) (this.mode - 10 + 1); point != this.mode - 10; point++) {
            if (point >= this.route[1].length) {
                // Setting point to -1 makes the loop's increment resume the scan at index 0.
                point = -1;
            }
            else if (Math.abs(this.route[1][point] - this.y) < this.screen.tileSize * 3) {
                this.routeStep = 0;
                this.stuckTicks = 0;
                this.mode = (byte) (10 + point);
                return;
            }
        }
        if (this.routeStep < 25) {
            this.routeStep++;
            return;
        }
        if (this.routeStep < 50) {
            this.routeStep = 100;
        }
        this.targetX = this.route[0][this.routeStep - 100];
        this.aiPhase = 1;
        if (this.routeStep - 100 + 1 >= this.route[0].length) {
            this.mode = 1;
            this.routeStep = 0;
        }
        this.routeStep = (short) (byte) (this.routeStep - 100 + 1 < this.route[0].length ? this.routeStep + 1 : 0);
    }

    /**
     * Sets surface to the tile at y + offsetY, or at the feet when climbing from surface 0 or 1,
     * but only when all three foot probes are passable, and to 0 otherwise. A change picks the
     * matching animation unless locked. Surface 3 can only be left through other methods.
     */
    private void updateSurface(final byte offsetY, final boolean snapToWater, final boolean climbing) {
        if (this.surface == 3) {
            return;
        }
        byte newSurface = 0;
        if (this.screen.isPassable((short) (this.x - (this.width >> 1)), this.y, this.type) && this.screen.isPassable(this.x, this.y, this.type)
                && this.screen.isPassable((short) (this.x + (this.width >> 1)), this.y, this.type)) {
            if (climbing && this.surface <= 1) {
                newSurface = this.screen.tileAt(this.x, this.y);
            }
            else {
                newSurface = this.screen.tileAt(this.x, (short) (this.y + offsetY));
            }
        }
        if (this.surface != newSurface) {
            this.surface = newSurface;
            if (this.surface != 0) {
                // Gaining any surface stops vertical motion by setting velocityY to the resting
                // value 1.
                this.velocityY = 1;
                if (!this.animLocked) {
                    this.frame = 0;
                    if (this.surface == 1) {
                        this.anim = 15;
                    }
                    if (this.surface == 2) {
                        this.anim = 17;
                    }
                    if (this.surface == 3 && snapToWater) {
                        this.anim = 11;
                        // With snapToWater, it scans upward to the first tile that is not type 3
                        // and hangs the actor a full height below it, so the head sits at the
                        // surface.
                        for (short scanY = (short) (this.y + offsetY); scanY > 0; scanY--) {
                            if (this.screen.tileAt(this.x, scanY) != 3) {
                                this.splashing = false;
                                this.y = (short) (scanY + this.height);
                                break;
                            }
                        }
                    }
                    this.animTicks = 0;
                }
            }
            if (this.surface == 0) {
                // Losing the surface over a tile whose flag row 6 is 0 starts the falling
                // animation at frame 1. Otherwise the actor goes idle.
                if (this.screen.tileFlag(this.x, (short) (this.y + (this.screen.playerHeight >> 1)), (short) 6, this.type) == 0 && !this.animLocked && this.anim != 13) {
                    this.anim = 13;
                    this.frame = 1;
                    return;
                }
                this.anim = 7;
                this.frame = 0;
            }
        }
    }

    /**
     * Restores per-life state, such as emote, animation, physics, catch meter and flags, and
     * releases every enemy. Position, type, speed and AI settings are kept.
     */
    public final void reset() {
        for (byte i = 0; i < this.screen.enemyCount; ++i) {
            this.screen.enemies[i].held = false;
        }
        this.emote = null;
        this.emoteId = -1;
        this.previousX = 0;
        this.fallTicks = 0;
        this.snapped = false;
        this.caughtEnemy = -1;
        this.splashing = false;
        this.splashTicks = 0;
        this.climbDelay = 0;
        this.hidden = false;
        this.facingRight = false;
        this.alive = true;
        this.animTicks = 0;
        this.animDelay = 0;
        this.actorData = this.screen.actorTable;
        this.frameDelay = 4;
        this.step = 1;
        this.velocityY = 1;
        this.moveInput = 0;
        this.frame = 0;
        if (this.type == 0) {
            this.canUsePlatforms = true;
        }
        this.catchProgress = 1;
        this.catchTarget = 20;
        this.anim = 7;
        this.animLocked = false;
        this.previousX = this.x;
    }

    /**
     * Scans enemies from the last index down for ones within two tiles vertically and ahead in the
     * facing direction. It walks half-tile steps from fromX, abandoning an enemy at a wall, a drop
     * or the level bounds. It returns the scan x closest to this actor, or -1. A match sets the
     * enemy image 5 and emote 12, and no match shows emote 10.
     */
    private short findNearestEnemy(final short fromX, final short fromY, final byte actorType) {
        short bestX = -1;
        byte bestIndex = -1;
        final byte stepX = (byte) ((this.screen.tileSize >> 1) * (this.facingRight ? 1 : -1));
        final Enemy[] enemies = this.screen.enemies;
        enemyLoop: for (byte i = (byte) (this.screen.enemyCount - 1); i >= 0; i--) {
            if (enemies[i] != null && Math.abs(enemies[i].y - this.y) < this.tileSize * 2 && (this.facingRight ? 1 : -1) * (enemies[i].x - this.x) > 0) {
                short scanX = fromX;
                do {
                    if (scanX <= 0 || scanX >= this.screen.levelWidth) {
                        continue enemyLoop;
                    }
                    scanX += stepX;
                    if (!this.screen.isPassable(scanX, fromY, actorType) || this.screen.supportAt(scanX, fromY + (this.tileSize >> 1), -1) == 0) {
                        continue enemyLoop;
                    }
                } while (Math.abs(scanX - enemies[i].x) >= this.screen.tileSize);
                if (bestX == -1) {
                    bestIndex = i;
                    bestX = scanX;
                    continue;
                }
                // Ties keep the earlier candidate, which has the higher index.
                if (Math.abs(scanX - this.x) < Math.abs(bestX - this.x)) {
                    bestIndex = i;
                    bestX = scanX;
                }
            }
        }
        if (bestIndex != -1) {
            this.screen.enemies[bestIndex].setImage(5);
            this.showEmote(12);
        }
        else {
            this.showEmote(10);
        }
        return bestX;
    }

    /**
     * Gravity runs before horizontal movement, so surface changes from the fall are seen by the
     * slide probes. The result is always true.
     */
    public final boolean update(final boolean active) {
        if (active) {
            this.applyGravity();
            this.applyMovement();
        }
        return true;
    }

    /**
     * Cycles the frame on a surface, wrapping to 0 after the animation's last frame. With no
     * surface it does nothing.
     */
    private void advanceClimbFrame() {
        if (this.surface != 0) {
            if (this.frame + 1 < this.actorData[this.anim + 1][this.type + 1]) {
                this.frame++;
                return;
            }
            this.frame = 0;
        }
    }
}
