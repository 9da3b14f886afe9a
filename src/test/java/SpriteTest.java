/*
 * Checks that Sprite hitboxes collide only when they share area, and that a sprite is off screen
 * only once none of it remains inside.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sprite's hit tests and off-screen test, which collisions and pool clean-up rest on. */
public class SpriteTest {

	@Test
	public void hitboxesMeetOnlyWhenTheyOverlap() {
		Sprite a = new Sprite(null);
		Sprite b = new Sprite(null);
		a.setPosition(10, 10);
		a.setHitbox(2, 2, 8, 8);
		b.setPosition(20, 10);
		b.setHitbox(0, 0, 8, 8);
		// Both axes of a's box span 12 to 20, and b's box starts at x 20, so edges that merely
		// touch don't collide.
		assertFalse(a.collidesWith(b));
		b.setPosition(19, 17);
		assertTrue(a.collidesWith(b));
		assertTrue(b.collidesWith(a));
		assertTrue(a.intersects(0, 0, 13, 13));
		// Reaching 13 overlaps a's box by one pixel; reaching 12 only meets its edge.
		assertFalse(a.intersects(0, 0, 12, 12));
	}

	@Test
	public void offScreenOnlyWhenWhollyOutside() {
		Sprite s = new Sprite(null);
		s.width = 16;
		s.height = 16;
		// At -15 one pixel of the 16-pixel sprite still shows; at 112 and 144 its far edges sit at
		// 128 and 160, still on screen.
		s.setPosition(-15, -15);
		assertFalse(s.isOffScreen());
		s.setPosition(112, 144);
		assertFalse(s.isOffScreen());
		s.setPosition(-16, 0);
		assertTrue(s.isOffScreen());
		s.setPosition(128, 0);
		assertTrue(s.isOffScreen());
		s.setPosition(0, 160);
		assertTrue(s.isOffScreen());
	}
}
