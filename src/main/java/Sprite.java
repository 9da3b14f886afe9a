// The game's sprite class (one pooled actor: player, enemy, boss part, shot, effect or pickup).

import javax.microedition.lcdui.Graphics;

/**
 * A type's frames lie side by side in one strip image: GameScreen.frameWidths is the frame
 * width, frameHeights the height, stripWidths the strip width and hitboxBytes four hitbox bytes
 * (x, y, w, h) for the types below effectTypeBase. Boss parts take the same from loadBossImages'
 * tables: bossFrameWidths, bossFrameHeights, bossStripWidths, bossHitboxes. Where flashStrips is
 * set, the second half of the strip is the hit-flash copy.
 */
public class Sprite {

	// 256 * sin(k * 11.25 degrees); 32-way index k runs clockwise on screen from right (8 is down)
	private static final int[] SIN = {
		0, 50, 98, 142, 181, 213, 237, 251, 256, 251, 237, 213, 181, 142, 98, 50,
		0, -50, -98, -142, -181, -213, -237, -251, -256, -251, -237, -213, -181, -142, -98, -50
	};

	/**
	 * Top-left corner in screen pixels. init and moveTo take a centre and subtract half the frame
	 * size, and centerX/centerY add it back.
	 */
	public int x;
	public int y;
	/**
	 * Added to x and y by move() each call; moveScripted ignores it.
	 */
	public int vx;
	public int vy;
	public int width;
	public int height;
	/**
	 * Indexes GameScreen's per-type tables, or loadBossImages' tables when bossImages is set and
	 * the type is below effectTypeBase.
	 */
	public int type;
	/**
	 * Hit points; reset() also uses it as an effect's remaining lifetime.
	 */
	public int health;
	/**
	 * Index into frames, the x offset in the strip that draw and drawBoss read from.
	 */
	public int frame;
	public int[] frames;	// x of each frame in the strip
	/**
	 * Index into GameScreen.transformTable; init sets it back to 0, which gives the first entry.
	 */
	public int transform;
	public int direction;	// 16-way: 0 up, 4 right, 8 down, 12 left
	// 0 after init; 1 looping, set by callers on the player and the boss aura. animate() wraps
	// either way: a one-pass effect ends when reset()'s lifetime in health runs out.
	public int mode;

	/**
	 * The caller's array is held, not copied, so setVar and the caller see the same slots;
	 * moveScripted reads slots 0 to 5.
	 */
	private final int[] vars;
	/**
	 * Hitbox offset from the top-left corner (hitX, hitY) and its size (hitW, hitH), used by
	 * collidesWith and intersects.
	 */
	private int hitX;
	private int hitY;
	private int hitW;
	private int hitH;

	public Sprite(int[] vars) {
		this.vars = vars;
	}

	public int getVar(int i) {
		return vars[i];
	}

	public void setVar(int i, int v) {
		vars[i] = v;
	}

	public void incVar(int i) {
		vars[i]++;
	}

	public void decVar(int i) {
		vars[i]--;
	}

	/** (Re)starts the sprite as the given type, centred on (x, y). */
	public void init(int type, int x, int y, int vx, int vy, int health) {
		this.type = type;
		int strip;
		// Boss parts (loadPhase) are the only sprites started with a type below effectTypeBase
		// while a boss set is loaded: their type indexes loadBossImages' tables.
		if (GameScreen.bossImages != null && type < GameScreen.effectTypeBase) {
			width = GameScreen.bossFrameWidths[type];
			height = GameScreen.bossFrameHeights[type];
			strip = GameScreen.bossStripWidths[type];
			setHitbox(GameScreen.bossHitboxes[type * 4], GameScreen.bossHitboxes[type * 4 + 1],
					GameScreen.bossHitboxes[type * 4 + 2], GameScreen.bossHitboxes[type * 4 + 3]);
		} else {
			width = GameScreen.frameWidths[type];
			height = GameScreen.frameHeights[type];
			strip = GameScreen.stripWidths[type];
			// loadSprites keeps hitbox bytes only for the animated types; effects, shots and
			// pickups are hit on their whole frame (the shot spawners set their own).
			if (type < GameScreen.effectTypeBase) {
				setHitbox(GameScreen.hitboxBytes[type * 4], GameScreen.hitboxBytes[type * 4 + 1],
						GameScreen.hitboxBytes[type * 4 + 2], GameScreen.hitboxBytes[type * 4 + 3]);
			} else {
				setHitbox(0, 0, width, height);
			}
		}
		// One frame per frame width in the strip: a 96-pixel strip of 16-pixel frames gives 6
		// frames at x 0, 16, 32, 48, 64 and 80.
		int count = strip / width;
		// A pooled sprite keeps its offsets array when the new type has the same frame count.
		if (frames == null || frames.length != count) {
			frames = new int[count];
		}
		for (int i = 0; i < count; i++) {
			frames[i] = i * width;
		}
		frame = 0;
		transform = 0;
		mode = 0;
		// The given point is the centre, so the stored corner is moved up and left by half the
		// frame size.
		this.x = x - (width >> 1);
		this.y = y - (height >> 1);
		this.vx = vx;
		this.vy = vy;
		this.health = health;
	}

	/** Restarts an effect: one pass through its frames, timed by health. */
	public void reset() {
		frame = 0;
		// A 6-frame effect gets a lifetime of 6 in health.
		health = frames.length;
	}

	/** Readies a homing missile: its heading follows the velocity it was started with. */
	public void prepare() {
		direction = velocityDirection();
	}

	public void move() {
		x += vx;
		y += vy;
	}

	public void animate() {
		// A flash-flagged type cycles inside the half of the strip it is in.
		int n = GameScreen.flashStrips[type] ? frames.length >> 1 : frames.length;
		// With 8 frames and flashStrips set, n is 4: frame 3 steps to 4, 4 % 4 is 0, so it goes
		// back to 0; frame 7 steps to 8 and goes back to 4. The cycle stays in the half it started
		// in.
		if (++frame % n == 0) {
			frame -= n;
		}
	}

	/**
	 * Scripted bullet (var 4 = 1): centred at the spawn point (vars 2, 3) plus age (var 5) times
	 * speed (var 1, pixels a tick) along 32-way direction var 0 (0 right, 8 down).
	 */
	public void moveScripted() {
		// The position is recomputed from the spawn point each tick, so rounding does not build
		// up. Example: direction 8, speed 2, age 10 gives r = 20, cos SIN[16] = 0 and sin SIN[8] =
		// 256, so the centre is 20 pixels below the spawn point.
		int k = vars[0] & 31;
		int r = vars[1] * vars[5];
		moveTo(vars[2] + scale(SIN[(k + 8) & 31], r), vars[3] + scale(SIN[k], r));
	}

	/** Sets the velocity for a 16-way heading (d wraps) at the given speed. */
	public void setDirection(int d, int speed) {
		direction = d & 15;
		// Maps the 16-way heading (0 up) onto the 32-way table (0 right). d = 0 gives k = 24,
		// SIN[24] = -256, so vy = -speed and vx = 0. d = 4 gives k = 0, so vx = speed.
		int k = (direction * 2 + 24) & 31;
		vx = scale(SIN[(k + 8) & 31], speed);
		vy = scale(SIN[k], speed);
	}

	public int velocityDirection() {
		return heading(vx, vy);
	}

	public int directionTo(Sprite s) {
		return heading(s.centerX() - centerX(), s.centerY() - centerY());
	}

	/** Squared distance between centres: only for comparisons. */
	public int distanceTo(Sprite s) {
		int dx = s.centerX() - centerX();
		int dy = s.centerY() - centerY();
		return dx * dx + dy * dy;
	}

	public void aimAt(Sprite s, int speed) {
		int dx = s.centerX() - centerX();
		int dy = s.centerY() - centerY();
		// Example: dx 3, dy 4, speed 5 gives d 5, vx 3, vy 4. The division truncates toward zero,
		// so the speed can come out slightly low.
		int d = sqrt(dx * dx + dy * dy);
		if (d == 0) {
			d = 1;	// already on the target: the velocity comes out 0
		}
		vx = dx * speed / d;
		vy = dy * speed / d;
	}

	public int centerX() {
		return x + (width >> 1);
	}

	public int centerY() {
		return y + (height >> 1);
	}

	public void moveTo(int cx, int cy) {
		x = cx - (width >> 1);
		y = cy - (height >> 1);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setHitbox(int ox, int oy, int w, int h) {
		hitX = ox;
		hitY = oy;
		hitW = w;
		hitH = h;
	}

	public boolean collidesWith(Sprite s) {
		// Passes this sprite's hitbox in screen coordinates to the other sprite's test. The strict
		// comparisons mean boxes that only touch at an edge do not collide.
		return s.intersects(x + hitX, y + hitY, hitW, hitH);
	}

	public boolean intersects(int rx, int ry, int rw, int rh) {
		int hx = x + hitX;
		int hy = y + hitY;
		return hx < rx + rw && rx < hx + hitW && hy < ry + rh && ry < hy + hitH;
	}

	public boolean isOffScreen() {
		// True only when the frame lies wholly outside the 128 by 160 screen.
		return x + width <= 0 || x >= 128 || y + height <= 0 || y >= 160;
	}

	public void draw(Graphics g) {
		// Anchor 0 is treated as top-left by MIDP, so the frame is drawn with its corner at (x,
		// y).
		g.drawRegion(GameScreen.images[type], frames[frame], 0, width, height,
				GameScreen.transformTable[transform], x, y, 0);
	}

	public void drawBoss(Graphics g) {
		g.drawRegion(GameScreen.bossImages[type], frames[frame], 0, width, height,
				GameScreen.transformTable[transform], x, y, 0);
	}

	// The 16-way heading whose unit vector lies closest to (dx, dy); 0 (up) for no motion.
	private static int heading(int dx, int dy) {
		int best = 0;
		// The strict > keeps the lowest d on a tie. For (0, 0) every dot is 0, so d = 0 wins.
		int bestDot = Integer.MIN_VALUE;
		for (int d = 0; d < 16; d++) {
			int k = (d * 2 + 24) & 31;
			int dot = dx * SIN[(k + 8) & 31] + dy * SIN[k];
			if (dot > bestDot) {
				bestDot = dot;
				best = d;
			}
		}
		return best;
	}

	// unit * n / 256, rounded to the nearest
	private static int scale(int unit, int n) {
		int v = unit * n;
		// Rounds half away from zero, because Java division truncates toward zero: 181 * 3 = 543
		// gives 671 / 256 = 2, and -543 gives -671 / 256 = -2.
		return (v < 0 ? v - 128 : v + 128) / 256;
	}

	/**
	 * Floor square root found two bits at a time. For n = 50: bit drops to 16, then root becomes
	 * 16, then 12 (at bit 4), then 7 (at bit 1), giving 7.
	 */
	private static int sqrt(int n) {
		int root = 0;
		int bit = 1 << 30;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}
}
