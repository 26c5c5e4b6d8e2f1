/*
 * Ground effect that, while the player is near, drains energy and sets the player's boost to 1 <<
 * 16 on each update. It deactivates by clearing bit 0 of flags once 48 pixels left of the scroll
 * position, and goes idle while its own 0x10000 bit is set.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.jalvirel.mad.ImageUtil;

final class Freezer extends Entity {

	Freezer () { flags &= ~1; }

	final void update () {

		if ((x >> 16) < (level.scrollX - 48))
		{
			flags &= ~1;
			return;
		}

		if ((flags & 0x10000) != 0) return;	// stopped

		if (Math.abs ((level.player.x - x) >> 16) < (20 << 1) && Math.abs ((level.player.y - y) >> 16) < 8) {

			int energy = - (1 << 12);

			level.player.boost = (1 << 16);	// set bonus (boost)

			// For kind 1 only, when the player lacks bit 0x10000 and nextInt() % 30 is zero, the
			// drain becomes -(1<<12) - 8*(1<<12), nine times the usual amount.
			if (kind == 1 && ((level.player.flags & 0x10000) == 0) && (GameCanvas.random.nextInt () % 30) == 0) {

				level.player.flags |= 0x10000;
				energy -= (1 << 12) * 8;
				flags |= 0x10000;
			}

			Level.addEnergy (energy);
		}
	}

	final void draw (Graphics g) {

		int _x = (x >> 16) - level.scrollX;
		int _y = level.groundY + level.groundOffset (x >> 16) + (y >> 16);

		Image i = level.effectFrames [kind];

		int h = i.getHeight (), w = i.getWidth ();

		ImageUtil.drawRegion (g, i, 0, 0, w, h,
				Sprite.TRANS_NONE, _x - (w >> 1), _y - h, Graphics.TOP | Graphics.LEFT);
	}
}
