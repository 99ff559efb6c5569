/*
 * Simulates two kinds of moving objects in 14-bit fixed point. Shots are started by aimAt from the
 * bottom centre toward a chosen point, then moved and detonated by update. Falling objects are
 * started by launch and driven by drawStep and drawTrace through states 1 to 4 and back to 0. init
 * must fill the shared sprites, radius table and two-row heightMap before any instance draws, and
 * releaseSprites clears them so init can load again. A detonating shot calls ignite on each
 * falling object inside its blast radius, and update returns the score this earns.
 */
import javax.microedition.lcdui.Graphics;

public final class Bubble {

	public static final int screenWidth = BubbleGame.screenWidth;
	public static final int screenHeight = BubbleGame.screenHeight;
	public static final int centerX = screenWidth >> 1;
	/**
	 * Shot speed in pixels per 16384 units of delta, scaled from 60 at a screen height of 176; a
	 * 208-pixel screen gives 60 * 208 / 176 = 70.
	 */
	public static final int pixelScale = (60 * screenHeight) / 176;
	/**
	 * Points per target hit, indexed by the shot's level; levels above 6 use the last entry.
	 */
	public static final int scoreTable[] = new int[] {100, 125, 150, 175, 200, 225, 250};
	public static Font bodySprite, spotSprite, explosionSprite;
	/**
	 * Squared blast radius for each frame in the first half of bodySprite, half the frame width
	 * squared, so update can test squared distances without a root.
	 */
	public static int radiusSq[];
	public static byte heightMap[];
	public static int horizon, groundLimit, targetY;
	/**
	 * All of these have 14 fraction bits, except spotX and spotY after spread, which stores them
	 * as whole pixels for drawing.
	 */
	private long fixedX, fixedY, spotX, spotY, dxPerTick, dyPerTick;
	/**
	 * Shots use state 1 (flying) and 2 (blast); falling objects use 1 (waiting), 2 (falling), 3
	 * (hit, counting down) and 4 (explosion sprite); 0 means finished for both.
	 */
	public int x, y, startX, lineStep, spotFrame, bodyFrame, state, timer, level, spreadOffset;
	public boolean hostile;

	// Integer square root, digit by digit
	public static final long isqrt(long n) {
		long c = 0;
		long s = 0;
		// Inputs above 2^32 are divided by 4 until they fit, counting the steps in s, and the root
		// is shifted left by s at the end. For 10,000,000,000, s becomes 1, n becomes
		// 2,500,000,000, its root is 50000 and the result is 100000.
		while(n > 0x100000000L) {
			s++;
			n >>= 2;
		}
		// Sixteen unrolled steps, with d a quarter of the previous value each time starting from
		// 4^15; a step subtracts c + d when it fits and sets that bit in c. Zero or negative n
		// never passes a test and yields 0.
		long d = 0x40000000;

		long dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x10000000;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x4000000;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x1000000;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x400000;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x100000;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x40000;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x10000;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x4000;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x1000;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x400;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x100;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x40;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 0x10;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 4;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		d = 1;

		dx = c + d;
		c >>= 1;
		if(dx <= n) {
			n -= dx;
			c |= d;
		}
		return (c << s);
	}

	/**
	 * Does nothing once radiusSq is set, so only the first horizon passed takes effect until
	 * releaseSprites clears it.
	 */
	public static final void init(int h) {

		if(radiusSq != null) {
			return;
		}

		bodySprite = Font.load("/k21.hex");
		spotSprite = Font.load("/k22.hex");
		explosionSprite = Font.load("/k23.hex");
		radiusSq = new int[bodySprite.frames.length >> 1];
		for(int idx = 0; idx < radiusSq.length; idx++) {
			int radius = bodySprite.getFrameWidth(idx) >> 1;
			radiusSq[idx] = radius * radius;
		}

		heightMap = GameUtil.readResource("/k30.hex", false);
		horizon = h;
		groundLimit = screenHeight - horizon;
		// heightMap holds two rows of screenWidth signed entries, and this reads the second row
		// at its centre.
		targetY = (screenHeight - h) + heightMap[screenWidth + (screenWidth >> 1)] - 1;
	}

	/**
	 * Starts a falling object at a random top x and aims it at another random x, covering
	 * screenHeight in duration ticks, so duration must be non-zero. timer holds a random wait in
	 * 14-bit units that drawStep counts down.
	 */
	public final void launch(int delay, int spread, int speedRand) {
		int targetX = GameUtil.randomInt(screenWidth);
		int duration = delay;

		state = 1;
		// hostile still holds the value left from this object's previous use here.
		if(!hostile) {
			duration += GameUtil.randomInt(spread);
		}
		startX = GameUtil.randomInt(screenWidth);
		timer = GameUtil.randomInt(speedRand) << 14;
		y = 0;
		x = startX;
		fixedX = x << 14;
		fixedY = 0;
		dxPerTick = ((targetX - startX) << 14) / duration;
		dyPerTick = (screenHeight << 14) / duration;
		// Picks the offset of drawStep's two trail lines: 1 when the sideways step exceeds half
		// the vertical step, else 2. With dy 8 and dx 3, 4 is not below 3, so lineStep is 2.
		if(Math.abs(dyPerTick >> 1) < Math.abs(dxPerTick)) {
			lineStep = 1;
		} else {
			lineStep = 2;
		}
	}

	/**
	 * Sends a shot from the bottom centre (centerX, targetY) toward (tx, ty), keeping the target
	 * in x and y as the point where update detonates it.
	 */
	public final void aimAt(int tx, int ty, int type) {
		state = 1;
		x = tx;
		y = ty;
		fixedX = centerX << 14;
		fixedY = targetY << 14;
		long dx = fixedX - (tx << 14);
		long dy = fixedY - (ty << 14);
		// dx and dy carry 14 fraction bits, so their squares carry 28; shifting by 14 before the
		// root and by 7 after returns the distance with 14 fraction bits. Dividing each scaled
		// component by it gives a velocity of pixelScale along the aim, negated so it points from
		// start to target.
		long dist = isqrt((dx * dx + dy * dy) >> 14) << 7;
		dx *= pixelScale;
		dy *= pixelScale;
		dxPerTick = 0 - (int)((dx << 14) / dist);
		dyPerTick = 0 - (int)((dy << 14) / dist);
		level = type;
		resetTimer(false);
	}

	/**
	 * Moves the trailing spot to the shot's current position and picks a new random countdown in
	 * steps of 4096; hostile countdowns draw from a wider range.
	 */
	public final void resetTimer(boolean mode) {
		spotX = fixedX;
		spotY = fixedY;
		hostile = mode;
		if(hostile) {
			timer = GameUtil.randomInt(6) << 12;
		} else {
			timer = GameUtil.randomInt(2) << 12;
		}
	}

	/**
	 * Puts the spot within about 10 pixels of the given point, in whole pixels; the centerX
	 * parameter hides the static field. An immediate spread starts spreadOffset at -4096, which
	 * keeps the spot hidden for one 4096-unit cycle.
	 */
	public final void spread(int centerX, int centerY, boolean immediate) {
		bodyFrame = 0;
		spreadOffset = 0;
		if(immediate) {
			spreadOffset -= 4096;
		}
		spotX = centerX + GameUtil.randomInt(20) - 10;
		spotY = centerY + GameUtil.randomInt(20) - 10;
	}

	/**
	 * Draws the second-half bodySprite frame matching bodyFrame, and the spot when it is visible,
	 * only for a shot in state 2.
	 */
	public final boolean drawBlast(Graphics g) {
		if(state != 2) {
			return false;
		}
		bodySprite.draw(g, (bodySprite.frames.length>>1) + bodyFrame, x - (bodySprite.getWidth()>>1), y - (bodySprite.getHeight()>>1));
		if(spreadOffset >= 0) {
			spotSprite.draw(g, (spotSprite.frames.length >> 1) + spotFrame, (int)(spotX - (spotSprite.getWidth() >> 1)), (int)(spotY - (spotSprite.getHeight() >> 1)));
		}
		return true;
	}

	public final int update(Graphics g, Bubble targets[], int delta) {
		int score = 0;
		switch(state) {
			case 1:
				if(hostile) {
					g.setColor(0x808080);
					g.fillRect((int)(spotX >> 14), (int)(spotY >> 14), 1, 1);
				}
				g.setColor(0xffffff);
				g.fillRect((int)(fixedX >> 14), (int)(fixedY >> 14), 2, 2);
				// The spot moves at half the shot's speed and falls behind until the countdown
				// expires and resetTimer moves it up and marks the shot hostile.
				fixedX += (dxPerTick * delta) >> 14;
				fixedY += (dyPerTick * delta) >> 14;
				spotX += (dxPerTick * delta) >> 15;
				spotY += (dyPerTick * delta) >> 15;
				timer -= delta;
				if(timer < 0) {
					resetTimer(true);
				}
				// The shot moves upward, so it detonates once its row rises above the target row
				// stored by aimAt.
				if((fixedY>>14) < y) {
					bodyFrame = 0;
					timer = 0;
					state = 2;
					spread(x, y, true);
				}
				break;
			case 2:
				timer += delta;
				spreadOffset += delta;
				if(spreadOffset >= 4096) {
					spread(x, y, false);
				}
				// Both indices scale elapsed time to half the frame count: with 8 body frames,
				// timer 8192 gives frame 2, and 16384 ends the blast.
				bodyFrame = (timer * (bodySprite.frames.length >> 1)) / 16384;
				spotFrame = (spreadOffset * (spotSprite.frames.length >> 1)) / 4096;
				if(timer < 16384) {
					bodySprite.draw(g, bodyFrame, x - (bodySprite.getWidth()>>1), y - (bodySprite.getHeight()>>1));
					if(spreadOffset >= 0) {
						spotSprite.draw(g, spotFrame, (int)(spotX - (spotSprite.getWidth() >> 1)), (int)(spotY - (spotSprite.getHeight() >> 1)));
					}
					for(int idx = 0; idx < targets.length; idx++) {
						int dx = x - targets[idx].x;
						int dy = y - targets[idx].y;
						// ignite succeeds only on a target in state 2 and moves it to state 3, so
						// a target already hit scores nothing more.
						if(dx * dx + dy * dy < radiusSq[bodyFrame]) {
							if(targets[idx].ignite(1310, level)) {
								score += scoreTable[Math.min(scoreTable.length - 1, level)];
							}
						}
					}
				} else {
					state = 0;
				}
				break;
		}
		return score;
	}

	/**
	 * Moves and draws a falling object; returns true only when it has finished.
	 */
	public final boolean drawStep(Graphics g, int delta) {
		switch(state) {
			case 0:
				return true;
			case 1:
				timer -= delta;
				break;
			case 2:
			case 3:
				if(state == 3) {
					timer -= delta;
				}
				// In state 3 ignite has zeroed the velocity, so the position holds still while the
				// timer runs down.
				fixedX += (dxPerTick * delta) >> 14;
				fixedY += (dyPerTick * delta) >> 14;
				x = (int)(fixedX >> 14);
				y = (int)(fixedY >> 14);
				// x must lie within 0 to screenWidth - 1 to index heightMap.
				if(y < groundLimit + heightMap[x]) {
					g.setColor(state == 3 ? 0x808080 : (hostile ? 0x800000 : 0x808000));
					// Two lines, lineStep above and below the path from startX at the top, give
					// the trail its thickness.
					g.drawLine(startX, -lineStep, x, y - lineStep);
					g.drawLine(startX, lineStep, x, y + lineStep);
				} else {
					state = 0;
				}
				break;
			case 4:
				timer += delta;
				if(timer > 8192) {
					state = 0;
				}
				// The frame is the level given to ignite, and the sprite rises (timer * 10) >> 14
				// pixels, 5 at the 8192 cutoff.
				explosionSprite.draw(g, level, x - (explosionSprite.getWidth() >> 1), y - ((timer * 10) >> 14));
				break;
		}
		return false;
	}

	/**
	 * Ends drawStep's countdowns: state 1 goes to 2 once the timer is negative, and state 3 goes
	 * to 4, or to 0 for level -1. Returns true while the object is still active.
	 */
	public final boolean drawTrace(Graphics g, int cols[]) {
		switch(state) {
			case 1:
				if(timer < 0) {
					state = 2;
				}
				break;
			case 2:
				if(y > groundLimit + heightMap[x + screenWidth] && heightMap[x + screenWidth] < horizon) {
					// x 71 gives column 2; by truncation toward zero, x 0 to 6 also give column 0.
					// Each column is lit at most once while its cols entry stays set.
					int grid = (x - 7) / 32;
					if(cols[grid] == 0) {
						// Fuse 3276 with type -1 makes state 3 end in state 0 without an explosion
						// sprite.
						ignite(3276, -1);
						cols[grid] = 1;
					}
				}
				g.setColor(hostile ? 0xff0000 : 0xffff00);
				g.drawLine(startX, 0, x, y);
				return true;
			case 3:
				if(timer < 0) {
					state = (level == -1) ? 0 : 4;
					timer = 0;
				}
				g.setColor(0xe0e0e0);
				g.drawLine(startX, 0, x, y);
				return true;
		}
		return (state != 0);
	}

	public static final void releaseSprites() {
		bodySprite = spotSprite = explosionSprite = null;
		radiusSq = null;
		heightMap = null;
	}

	/**
	 * Stops a falling object where it is and starts a countdown of fuse units; in any state but 2
	 * it changes nothing and returns false.
	 */
	public final boolean ignite(int fuse, int type) {
		if(state != 2) {
			return false;
		}
		state = 3;
		dxPerTick = dyPerTick = 0;
		timer = fuse;
		// A negative type passes unchanged. -1 marks a shot that ends without an explosion.
		level = Math.min(scoreTable.length - 1, type);
		return true;
	}
}
