/*
 * Models one wandering actor. The constructor reads its size and animation rows from its column of
 * the shared actorTable. paint draws it, its emote icon and its marker each frame, then advances
 * the animation. move picks a new x within speed of the spawn point, and fall then settles it onto
 * support. States 11, 13 and 15 each name a pair of actorTable rows, the first frame and the frame
 * count; move and findLedge switch between them through chooseAnimation. paint arms the moving
 * flag that move needs and clears, and move sets needsPathCheck so the next fall re-runs
 * findLedge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {

	public Enemy(short posX, short posY, short baseCatchTime, short moveSpeed, short sheetColumn, byte enemyId, GameScreen screen) {
		frameIndex = 0;
		caught = false;
		removed = false;
		footHeight = 40;
		moving = false;
		nextActionTime = 0L;
		speed = 100;
		startX = 0;
		catchTime = 0;
		facingLeft = false;
		frameDelay = 8;
		frameTicks = 0;
		needsPathCheck = true;		
		id = enemyId;
		speed = moveSpeed;		
		x = posX;
		startX = x;
		y = posY;
		world = screen;
		// stepSize is the world's tile size, and every movement probe below is scaled from it.
		stepSize = world.tileSize;
		catchTime = baseCatchTime;
		// Catch time jitter: with a non-negative random value, base 40 ends between 35 and 47.
		catchTime += world.randomInt() % ((catchTime >> 2) + 3) - (catchTime >> 3);
		frameData = world.frames;
		actorData = world.actorTable;
		column = sheetColumn;		
		// Sheet rows are indexed by column + 1. Row 1 feeds width, and row 2 feeds the height,
		// the icon's y offset outside state 13.
		width = (byte) actorData[1][column + 1];
		height = (byte) actorData[2][column + 1];
		frame = 0;
		facingLeft = world.randomInt() < 50;		
		// State 11 reads rows 11 and 12; when both are zero the column has no such animation, so
		// state 15 is used.
		animState = 11;
		if (
			(actorData[animState][column + 1] == 0) &&
			(actorData[animState + 1][column + 1] == 0)
		) {
			animState = 15;
		}
		// This random(100) result is the facing that is kept.
		facingLeft = world.random((byte)100) < 50;
	}
		
	/**
	 * fall only works while needsPathCheck is set, and its findLedge may switch the state, so
	 * state 15 is written again afterwards to override that.
	 */
	public final void reset() {
		animState = 15;
		frame = 0;
		needsPathCheck = true;
		fall();
		animState = 15;
	}
		
	public final void paint(Graphics g) {
		if (removed) {
			return;
		}
		
		long now = world.now;		
		// Once the action timer is less than 1000 ms away or already past, it moves to 5500 ms
		// from now; e.g. a timer of 10000 at now 9200 becomes 14700.
		if (nextActionTime - 1000 < now) {			
			nextActionTime = now + 5500L;
		}
		// move clears this only after a full pass, so at most one move completes between paints.
		moving = true;
		// Clamps frame to the last frame of the current state, since a state change can leave it
		// past the new count; a count of 0 yields -1.
		if (frame >= actorData[animState + 1][column + 1]) {
			frame = (short)(actorData[animState + 1][column + 1] - 1);
		}		
		// Row 0 gives the column's base and the state row gives its first frame; e.g. base 30,
		// start 4, frame 2 gives column 36.
		int frameCol = (
			actorData[0][column + 1] +
			actorData[animState][column + 1] +
			frame
		);
		// A column past the end of frameData skips the body and icon, but the marker below is
		// still drawn.
		if (frameCol < frameData[0].length) {
			if (image != null) {
				// bobOffset swings about ±width/2, reversing bobStep at the edge. Width 20
				// with step 2 runs 0, -2 … -10, then back up.
				if (Math.abs(bobOffset) < width >> 1) {
					bobOffset -= bobStep;
				} else {
					bobOffset -= (bobStep = (byte)-bobStep);
				}
				g.setClip(0, 0, 240, 320);
				// Centres the icon on x plus bobOffset and stands it above the actor's top, which
				// is width in state 13 and height otherwise; the last term lifts it by up to
				// width/4 as bobOffset nears zero.
				GameScreen.drawImageAt(
					g,
					x - world.cameraX - (image.getWidth() >> 1) + bobOffset,
					y -	(
							(animState == 13) ? width : height
						) - 
						world.cameraY - 
						image.getHeight() +
						(
							(-(width >> 1) + Math.abs(bobOffset)) >> 1
						),					
					image
				);				
				// The icon lasts until the expiry time stored by setImage.
				if (imageExpireTime < world.now) {
					image = null;
				}
			}
			// Each column holds up to six sprite parts as triples of rows: x offset, y offset, and
			// sprite id plus 2. Drawing stops at the first all-zero triple.
			for (int index = 0;	index < 6 * 3;) {
				if (
					(frameData[index + 0][frameCol] != 0) ||
					(frameData[index + 1][frameCol] != 0) ||
					(frameData[index + 2][frameCol] != 0)
				) {
					if (!facingLeft) {						
						int sx = 
							x - world.cameraX +
							frameData[index + 0][frameCol];
						int sy =
							y - world.cameraY - 
							frameData[index + 1][frameCol];						
						GameScreen.drawSprite(
							g,
							frameData[index + 2][frameCol] - 2,
							sx,
							sy,
							world.spriteRects,
							world.sprites,
							-2
						);
					} else {
						// Mirrored: the x offset is negated and the sprite's spriteRects[2] entry
						// is subtracted, so the flipped part lands on the other side of x.
						int sx =
							x - world.cameraX -
							frameData[index + 0][frameCol] -
							world.spriteRects[2][
								frameData[index + 2][frameCol] - 2
							];
						int sy =
							y - world.cameraY - 
							frameData[index + 1][frameCol];
						GameScreen.drawSpriteFlipped(
							g,
							frameData[index + 2][frameCol] - 2,
							sx,
							sy,
							world.spriteRects,
							world.flippedSprites,
							-2
						);
					}
					index += 3;
				} else {
					break;
				}
			}
		}		
		
		// Uncaught actors carry a marker: a bouncing 141/142 sprite when this id is targets[0],
		// otherwise a 136, 137, 138, 137, 138 cycle.
		if (!caught) {
			if (world.targets[0] == id) {
				// Cycles frameIndex 0 to 3, one step per paint, giving y bounces of 0, 2, 3 and 1.
				if (frameIndex >= 3) {
					frameIndex = 0;
				} else {
					frameIndex++;
				}				
				int frame = 141;
				int yOffset = 0;
				if (frameIndex == 0) {
					frame = 141;
				}				
				if (frameIndex == 1) {
					frame = 142;
					yOffset = 2;
				}				
				if (frameIndex == 2) {
					frame = 142;
					yOffset = 3;
				}				
				if (frameIndex == 3) {
					frame = 142;
					yOffset = 1;
				}				
				// In state 13 the marker is raised by the spriteRects[3] entry of sprite 142 plus
				// the world margin.
				if (animState == 13) {
					yOffset -= world.spriteRects[3][142] + world.margin;
				}				
				int sx =
					x - world.cameraX + (
						(
							(animState == 13 && facingLeft) ? -world.actorTable[25][column + 1] : 0
						)
					) - world.spriteRects[4][frame] * 2;				
				// State 13 uses about half of row 26 as the height, e.g. row 26 of 40 gives (40 >>
				// 3) * 4 = 20; other states use the row as it is.
				int sy = 
					y - world.cameraY -	
					(
						(animState == 13) ? (int)((world.actorTable[26][column + 1] >> 3) * 4) : (int)world.actorTable[26][column + 1]
					) + yOffset;				
				GameScreen.drawSprite(
					g,
					frame,
					sx,
					sy,
					world.spriteRects,
					world.sprites,
					-2
				);
			} else {
				// frameIndex cycles 0 to 4, and index 4 keeps the default 138.
				if (frameIndex >= 4) {
					frameIndex = 0;
				} else {
					frameIndex++;
				}				
				int frameId = 138;
				short offset = 0;
				if (frameIndex == 0) {
					frameId = 136;
				}				
				if (frameIndex == 1) {
					frameId = 137;
				}				
				if (frameIndex == 2) {
					frameId = 138;
				}				
				if (frameIndex == 3) {
					frameId = 137;
				}				
				// Sprites 136 and 137 shift both x and y by a spriteRects entry of sprite 134; 138
				// gets no shift.
				if (frameId == 136) {
					offset = world.spriteRects[0][136 - 2];
				}				
				if (frameId == 137) {
					offset = world.spriteRects[1][136 - 2];
				}				
				int sx =
					x - world.cameraX + offset + (
						(
							(animState == 13 && facingLeft) ? -world.actorTable[25][column + 1] : 0
						)
					) - world.spriteRects[4][frameId] * 2;
				int sy =
					y - world.cameraY - (
						(animState == 13) ? (int)((world.actorTable[26][column + 1] >> 3) * 4) : (int)world.actorTable[26][column + 1]
					) + offset;				
				GameScreen.drawSprite(
					g,
					frameId,
					sx,
					sy,
					world.spriteRects,
					world.sprites,
					-2
				);
			}
		}
		
		// Advances one frame every frameDelay + 1 paints (9 at the default 8), and wraps to 0
		// after the state's last frame.
		if (frame + 1 < actorData[animState + 1][column + 1]) {
			if (frameTicks >= frameDelay) {
				frameTicks = 0;				
				frame++;
			} else {
				frameTicks++;
			}
		} else {
			frame = 0;
		}
	}
		
	/**
	 * A different icon drops the current one and restarts the bob. The same icon keeps its image
	 * but still gets a new expiry. Icons are 1-based into emoteImages, and an index outside the
	 * array throws inside the try, leaving image null.
	 */
	public final void setImage(int iconIndex) {
		if (image != null && imageIndex != iconIndex) {
			image = null;
			bobOffset = 0;
		}
		if (image == null) {
			try {
				imageIndex = (byte) iconIndex;
				image = world.emoteImages[iconIndex - 1];
			} catch (Exception e) {}
		}		
		int duration = 5000;
		// Icon 8 lasts 20000 ms and also extends actors[0]'s emote end time when that actor has an
		// emote.
		if (iconIndex == 8) {
			duration = 20000;			
			if (world.actors[0].emote != null) {
				world.actors[0].emoteEndTime = world.now + 20000;
			}
		}		
		imageExpireTime = world.now + duration;
	}
		
	public final void move() {
		if (removed) {
			return;
		}

		// Proceeds only after paint has armed moving, once the action timer has passed, and while
		// isInView is false for the area above the actor.
		if (!moving ||
			(nextActionTime > world.now) ||
			world.isInView(
				x,
				(short)(y - stepSize),
				(short)(byte)(
					footHeight + (stepSize >> 1)
				)
			)
		) {
			return;
		}
			
		short[] groundSpots;
		byte stepX;
		short[] platformSpots;
		byte validCount, platformCount;
		short offsetY, rightBound, leftBound;
		short scanX;
		int foundCount;
				
		// Half a tile per step, left or right with equal chance; e.g. stepSize 40 gives ±20.
		stepX = (byte)(
			(
				(world.random((byte) 100) < 50) ?
					-(stepSize >> 1) : (stepSize >> 1)
			)
		);
		// Ground-spot capacity in 16.16 fixed point: a scaleTable entry of 32768 with speed 100
		// gives (200·32768 >> 16) + 7 = 107.
		int validPositions = (int)(
			((speed * 2 * world.scaleTable[Math.abs(stepX)]) >> 16) + 7
		);
		groundSpots = new short[validPositions];		
		validCount = 0;
		platformSpots = new short[20];		
		platformCount = 0;
		offsetY = (short) -(stepSize >> 3);
		offsetY += y;		
		// The patrol range is startX ± speed, clipped to the level; e.g. startX 50 and speed 100
		// give 0 to 150.
		rightBound = (short)Math.min(startX + speed, world.levelWidth);		
		leftBound = (short)Math.max(startX - speed, 0);
		// An actor outside the range is pulled back to its edge, unless isInView is true there,
		// which cancels the whole move.
		if (x > rightBound) {
			if (world.isInView(rightBound, offsetY, (short)footHeight)) {
				return;
			}
			x = rightBound;
		}
		if (x < leftBound) {
			if (world.isInView(leftBound, offsetY, (short)footHeight)) {
				return;
			}
			x = leftBound;
		}		
		foundCount = 0;
		// walk in the chosen direction while the way is free and there is ground ahead
		for (scanX = x; scanX <= rightBound && scanX >= leftBound; scanX = (short)(
			scanX + stepX)
		) {
			// Every test probes 4 × stepX, two steps, ahead.
			if (world.isInView(
					(short)(scanX + 4 * stepX),
					(short)(offsetY - (stepSize >> 1) * 3),
					(short)footHeight
				)
			) {
				break;
			}
			// Stops where the probe finds no free way at foot level y, or free ways at both
			// y + stepSize/2 and y + 5·stepSize/4 (no ground ahead).
			if ((world.isPassable(
						(short)(scanX + 4 * stepX),
						(short)(y + (stepSize >> 2) * 5),
						(byte) 101
					) &&
					(world.isPassable(
							(short)(scanX + 4 * stepX),
							(short)(y + (stepSize >> 1)),
							(byte) 101
						)
					)
				) ||
				!world.isPassable(
					(short)(scanX + 4 * stepX),
					y,
					(byte) 101
				)
			) {
				break;
			}
			// A spot counts only when findEnemyAt and findPlatformAt return -1 and tile flag 9 is
			// 0 at scanX and at two points on each side, tileSize - 2 and tileSize - 2 +
			// tileSize/2 away. The byte cast wraps, so stepSize 48 gives 144, read as -112.
			if (
				(world.findEnemyAt(
					scanX, 
					offsetY, 
					(short)(byte)(stepSize * 3)
				) == -1) &&
				(world.findPlatformAt(
					scanX,
					(short)(byte)
					(stepSize * 3)) == -1) &&
				(world.tileFlag(
					scanX,
					(short)(y - (stepSize >> 3)),
					(short)9,
					(byte)-1
				) == 0
				) &&
				(world.tileFlag(
					(short)(scanX - (world.tileSize - 2)),
					(short)(y - (stepSize >> 3)),
					(short)9,
					(byte)-1
				) == 0
				) &&
				(world.tileFlag(
					(short)
					(scanX - (
						world.tileSize - 2 +
						(world.tileSize >> 1)
					)), 
					(short)(y - (stepSize >> 3)),
					(short)9,
					(byte)-1
				) == 0
				) &&
				(world.tileFlag(
					(short)(scanX + (world.tileSize - 2)), 
					(short)(y - (stepSize >> 3)),
					(short)9,
					(byte)-1
				) == 0
				) &&
				(world.tileFlag(
					(short)
					(scanX + (
						world.tileSize - 2 +
						(world.tileSize >> 1)
					)),
					(short)(y - (stepSize >> 3)),
					(short)9,
					(byte)-1
				) == 0
				)
			) {
				short platformAtCurrentTile;
				// A nonzero flag 6 that matches the one two tiles ahead marks a platform spot; the
				// scan then jumps ahead by a scaled amount, spacing platform spots apart.
				if ((((platformAtCurrentTile = 
					world.tileFlag(scanX, offsetY, (short) 6, (byte) -1)) != 0) && 
				(world.tileFlag(
						(short)(scanX + (world.tileSize * 2)), 
						offsetY, 
						(short) 6,
						(byte) -1
					) == platformAtCurrentTile))) {
					platformSpots[platformCount] = scanX;
					++platformCount;
					scanX += (short)((stepSize * 3 * world.scaleTable[Math.abs(stepX)] >> 16) * stepX);
				} else {
					groundSpots[validCount] = scanX;
					++validCount;
				}
				++foundCount;
			}
		}

		// With both kinds found, a coin flip picks one and the state is kept. With only ground,
		// chooseAnimation(1) runs. With only platforms, chooseAnimation(0) runs and may pick state
		// 13. With none found, x stays put.
		if (foundCount > 0) {
			for (byte index = 0; index < 3; ++index) {
				if (index == 0 && validCount != 0 && platformCount != 0) {
					if (world.random((byte) 100) < 50) {
						if (validCount == 1) {
							x = groundSpots[0];
						} else {
							x = groundSpots[
								world.random(validCount) - 1
							];
						}
					} else if (platformCount == 1) {
						x = platformSpots[0];
					} else {
						x = platformSpots[
							world.random(platformCount) - 1
						];
					}
					break;
				}
				if (index == 1 && validCount != 0) {
					if (validCount == 1) {
						x = groundSpots[0];
					} else {
						x = groundSpots[
							world.random(validCount) - 1
						];
					}
					chooseAnimation(1);
					break;
				}
				if (index == 2 && platformCount != 0) {
					if (platformCount == 1) {
						x = platformSpots[0];
					} else {
						x = platformSpots[
							world.random(platformCount) - 1
						];
					}
					chooseAnimation(0);
					break;
				}
			}
		}

		// State 13 raises the actor by 5·(stepSize >> 4), e.g. 10 for stepSize 40.
		if (animState == 13) {
			y -= (stepSize >> 4) * 5;
		}

		needsPathCheck = true;
		moving = false;
	}
		
	/**
	 * Runs once for each setting of needsPathCheck, because findLedge clears the flag.
	 */
	public final void fall() {
		if (removed) {
			return;
		}		
		if (!needsPathCheck) {
			return;
		}		
		int offsetY = findLedge();
		// Descends while isPassable is true at both feet (x ± width/2) just below and
		// supportAt is 0, never past levelHeight.
		for (int i = y; i <= world.levelHeight; ++i) {
			if (
				!world.isPassable(
					(short)(
						x - (width >> 1)
					),
					(short)(y + 1),
					(byte) 101
				) ||
				!world.isPassable(
					(short)(
						x + (width >> 1)
					),
					(short)(y + 1),
					(byte) 101
				) ||
				(
					world.supportAt(
						x,
						(short)(y + 1),
						-1
					) != 0
				)
			) {
				break;
			}
			y = (short)i;
		}
		// In state 13, y is raised by the flag value that findLedge returned.
		if (animState == 13) {
			y -= offsetY;
		}
	}
		
	/**
	 * One random(100) roll both flips the facing (below 25) and picks the state, so a flip with
	 * both states available always gives 11. Mode 0 tries state 13 (row 14 nonzero and roll below
	 * 92) and returns true. Otherwise it picks 11 or 15 by rows 12 and 16, and leaves the state
	 * unchanged when both are zero.
	 */
	private boolean chooseAnimation(int mode) {
		byte random;
		if ((random = world.random((byte) 100)) < 25) {
			facingLeft = !facingLeft;
		}
		if (mode == 0) { 
			if (world.actorTable[14][column + 1] != 0 && random < 92) {
				animState = 13;
				return true;
			}
			mode = 1;
		}
		if (mode == 1) { 
			if (world.actorTable[12][column + 1] != 0 &&	
				world.actorTable[16][column + 1] != 0
			) {
				if (random < 50) {
					animState = 11;
				} else {
					animState = 15;
				}
			} else if (world.actorTable[12][column + 1] != 0) {
				animState = 11;
			} else if (world.actorTable[16][column + 1] != 0) {
				animState = 15;
			}
		}
		return false;
	}
		
	/**
	 * Returns tile flag 6 read just above the feet. When the flag is nonzero and state 13 is
	 * chosen, it measures the run of that flag in stepSize/8 steps, up to 5·stepSize each way. A
	 * run of at least 3·stepSize recentres x on its midpoint if isInView is false there; otherwise
	 * chooseAnimation(1) replaces the state. E.g. stepSize 40 gives steps of 5, a limit of 200 and
	 * a minimum run of 120.
	 */
	private short findLedge() {
		short n;
		n = world.tileFlag(
			x,
			(short)(y - (stepSize >> 3)),
			(short) 6,
			(byte) -1
		);
		needsPathCheck = false;		
		if (n != 0 && chooseAnimation(0)) {
			short halfTile = (short)(stepSize * 5);
			short start = x;			
			while (start > x - halfTile && 
				world.tileFlag(start, y, (short) 6, (byte) -1) == n) {					
				start -= (stepSize >> 3);
			}
			short end = x;
			while (end < x + halfTile &&	
				world.tileFlag(end, y, (short) 6, (byte) -1) == n) {					
				end += (stepSize >> 3);
			}				
			int runWidth = Math.abs(end - start);
			if (runWidth >= stepSize * 3 &&
				!world.isInView(
					(short)(start + end >> 1),
					(short)(y - stepSize),
					(short)footHeight
				)
			) {
				x = (short)(start + end >> 1);
				return n;
			}		
			chooseAnimation(1);		
			return n;
		}		
		chooseAnimation(1);		
		return n;
	}
		
	/**
	 * Asks isInView about the spot footHeight - stepSize/2 above the feet, with footHeight as its
	 * size.
	 */
	public final boolean isBlocked() {
		return world.isInView(
			x,
			(short)(
				y - footHeight +
				(stepSize >> 1)
			),
			(short)footHeight
		);
	}

	/**
	 * True when this actor is strictly within (w >> 1)·3 horizontally and (h >> 1)·3 vertically of
	 * (x, y); e.g. w 20 at x 100 accepts 71 through 129. The boolean is not read.
	 */
	public final boolean isInRect(int x, int y, int w, int h, boolean unusedFlag) {
		int rangeX = (w >> 1) * 3;
		int rangeY = (h >> 1) * 3;		
		if (
			this.x > x - rangeX &&
			this.x < x + rangeX &&
			this.y > y - rangeY &&
			this.y < y + rangeY
		) {
			return true;
		}		
		return false;
	}

	public short x;
	/**
	 * This is the foot line: fall probes y + 1, and paint draws upward from y.
	 */
	public short y;
	byte id;
	public boolean removed;
	short catchTime;
	private short speed;
	public short column;
	private GameScreen world;
	private short[][] frameData;
	private short[][] actorData;
	/**
	 * 11, 13 or 15: the actorTable row holding the first frame, with the next row holding the
	 * frame count.
	 */
	short animState;
	private short frame;
	private byte width;
	private byte height;
	byte bobStep = 2;
	byte bobOffset = 0;
	private byte frameIndex;
	boolean caught;
	/**
	 * The box height that move and isBlocked pass to isInView; it stays at 40.
	 */
	private byte footHeight;
	private boolean moving;
	private long nextActionTime;
	Image image;
	byte imageIndex;
	long imageExpireTime;
	/**
	 * The spawn x; move keeps travel within startX ± speed.
	 */
	private short startX;
	private byte stepSize;
	private boolean facingLeft;
	byte frameDelay;
	private byte frameTicks;
	private boolean needsPathCheck;
	boolean held;
	short points;
}
