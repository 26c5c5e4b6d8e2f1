package Game;

final class Particle {

	Particle next, prev;
	int life;
	/**
	 * x is in world 16.16 pixels and y is relative to the ground line; dx, dy is the streak drawn
	 * from x, y.
	 */
	int x, y;
	int dx, dy;

	// A streak drifts a quarter of its length per update and lives until life reaches 0.
	final void update () {
		// A dx of -(8 << 16) moves the streak 2 pixels left per update.
		x += (dx >> 2);
		y += (dy >> 2);

		if (life > 0)
			-- life;
	}
}
