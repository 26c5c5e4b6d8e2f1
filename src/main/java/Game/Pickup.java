/*
 * Collectible drawn from the 16-pixel column of effectImage chosen by kind. Within 20 pixels
 * horizontally and 10 vertically of the player, it adds energy, deactivates by clearing bit 0, and
 * applies its kind's effect. It also deactivates 16 pixels left of the scroll position.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.jalvirel.mad.ImageUtil;

final class Pickup extends Entity {

	Pickup() { flags &= ~1; }

	final void update () {

		if ((x >> 16) < (level.scrollX - 16) ) {
			flags &= ~1;
			return;
		}

		if (Math.abs ((level.player.x - x) >> 16) < 20 && Math.abs ((level.player.y - y) >> 16) < (20 >> 1)) {

			Level.addEnergy (1 << 12 );
			flags &= ~1;

			switch (kind) {
				case 0: {						// speed

					level.player.speed = (50 << 16);

					break;
				}
				// Boost adds 8 << 16 to the current value rather than replacing it, and sets
				// Level.counter to 30.
				case 1:							// boost
					level.player.boost += (8 << 16);
					Level.counter = 30; break;

				case 2:							// extra life

					// collected stops at 3; later extra-life pickups still give energy.
					if (level.collected < 3)
						++ level.collected;

					break;
			}
		}
	}

	final void draw (Graphics g) {

		// Pickup drawn relative to ground
		int _x = (x >> 16) - level.scrollX;
		int _y = level.groundY + level.groundOffset (x >> 16) + (y >> 16);

		Image i = level.effectImage;

		int h = i.getHeight ();

		ImageUtil.drawRegion (g, i,
				(16 * kind), 0, 16, h,
				Sprite.TRANS_NONE, _x - 8, _y - (h >> 1), Graphics.TOP | Graphics.LEFT);
	}
}
