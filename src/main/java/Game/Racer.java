package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.jalvirel.mad.ImageUtil;

final class Racer extends Entity {

	int id;
	int skin;						// 0-6 team, 7-9 jersey holders
	int control = 2;				// 0 player, 1 ghost, 2 computer
	int speed;
	int energy;
	int boost;
	int checkpoint;
	int hop;						// updates left in the air

	/**
	 * One update is 100 ms of race time. Speed moves a quarter of the way to the target each
	 * update, so the speed pickup's 50 << 16 wears off in a few updates.
	 */
	final void update () {

		// A racer's pace on the flat: 6 pixels plus up to one from its speed stat.
		int pace = (6 << 16) + GameCanvas.speedStats [id] * 655;
		// A speed stat of 100 adds 65500, just under one pixel (65536).
		int target = pace;

		if (control == 0) {

			byte keys = GameCanvas.keyState;

			if ((keys & GameCanvas.ACTION_UP) != 0)
				y -= (2 << 16);
			if ((keys & GameCanvas.ACTION_DOWN) != 0)
				y += (2 << 16);

			// Pedalling costs less energy with a higher stamina stat; easing off wins it back
			// (1 << 12 is one energy unit).
			if ((keys & GameCanvas.ACTION_RIGHT) != 0 && (flags & 0x10000) == 0) {
				target += (3 << 15);
				// With stamina 50 this spends (150 - 50) << 3 = 800 per update.
				Level.addEnergy (- (150 - GameCanvas.staminaStats [id]) << 3);
			} else if ((keys & GameCanvas.ACTION_LEFT) != 0) {
				target -= (2 << 16);
				Level.addEnergy (1 << 11);
			} else {
				target -= (3 << 15);
				Level.addEnergy (1 << 9);
			}

			// Only a fresh press of fire hops; holding it down does not.
			if (hop == 0 && GameCanvas.lastKey == GameCanvas.ACTION_JUMP)
				hop = 8;

			// A freeze wears off after 2 seconds.
			if ((flags & 0x10000) != 0 && ++ extra >= 20) {
				flags &= ~0x10000;
				extra = 0;
			}

		} else {

			// nextInt () may be negative, so the jitter runs from -7 << 13 to 7 << 13, under a
			// pixel either way.
			target += (GameCanvas.random.nextInt () % 8) << 13;
			y += (GameCanvas.random.nextInt () % 3) << 15;

			// Past half way the stamina stat tells.
			if (x > (level.trackLength << 15))
				target += (GameCanvas.staminaStats [id] - 50) * 327;
		}

		// The racer stays within 63 pixels of the ground line, the same range DataPacker allows
		// for spawns.
		if (y < -(63 << 16))
			y = -(63 << 16);
		else if (y > (63 << 16))
			y = (63 << 16);

		int tile = level.tileAt (x >> 16);

		// Climbing costs less with a higher climbing stat.
		switch (level.slopeAt (tile)) {
			// A climbing stat of 100 takes back 131100, about 2 of the 3 pixels.
			case 1: target -= (3 << 16) - GameCanvas.climbingStats [id] * 1311; break;
			case -1: target += (2 << 16); break;
		}

		if (hop > 0)
			-- hop;
		else if ((level.track [(tile << 1) + 1] & 1) != 0)
			target -= (3 << 16);		// hazard

		if (energy == 0 && target > (3 << 16))
			target = (3 << 16);

		// A gap of 4 pixels to the target closes by 1 pixel this update.
		speed += ((target - speed) >> 2);
		x += speed;

		if (control == 0 && Level.counter > 0) {

			x += boost;
			boost -= (boost >> 3);
			// Level.counter is static and is counted down only here, for the player.
			if (-- Level.counter == 0)
				boost = 0;

			Particle p = new Particle ();
			p.x = x - (15 << 16);
			p.y = y - ((Math.abs (GameCanvas.random.nextInt ()) % 20) << 16);
			p.dx = - (8 << 16);
			p.life = 6;
			level.particles.add (p);
		}
	}

	final void draw (Graphics g) {

		int _x = (x >> 16) - level.scrollX;
		// A hop lifts the racer on an arc of up to 16 pixels.
		int _y = level.groundY + level.groundOffset (x >> 16) + (y >> 16) - hop * (8 - hop);

		// Pedalling frames from the first row of the sheet, one every 4 pixels ridden.
		ImageUtil.drawRegion (g, level.frames [skin],
				30 * (((x >> 18) & 0x7FFF) % 3), 0, 30, 26,
				Sprite.TRANS_NONE, _x - 15, _y - 26, Graphics.TOP | Graphics.LEFT);
	}
}
