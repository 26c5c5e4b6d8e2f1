package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.jalvirel.mad.ImageUtil;

final class Trap extends Entity {

	int state = 0;
	int stateStart;

	final void update () {

		switch (state) {

			case 0: {

				// Positions are 16.16 fixed point, so 1 << 16 is one pixel; the trap arms once the
				// player is less than a pixel ahead of it.
				if (level.player.x - x < (1 << 16)) {
					stateStart = (int) System.currentTimeMillis ();
					state++;

				} else {
					// Until armed, the trap steps 8 pixels right per update.
					x += (8 << 16);
				}

				break;
			}
			case 1: {

				// Both times are cut to int before subtracting, so the difference stays right when
				// the millisecond count wraps.
				if (((int) System.currentTimeMillis () - stateStart) > 1500)	// 1.5s delay
					state++;

				break;
			}
			case 2: {

				// Once the trap is 32 pixels left of the scrolled view, it clears bit 1 of
				// ghost.flags and goes back to waiting.
				if (x < ((level.scrollX - 32) << 16)) {

					level.ghost.flags &= ~1;
					state = 0;
				}

				break;
			}
		}
	}

	final void draw (Graphics g) {

		// Trap is positioned on top of ground using same screen X logic
		int _x = (x >> 16) - level.scrollX;
		// Screen Y is the level base plus the ground height at this X plus the entity's own
		// offset.
		int _y = level.groundY + level.groundOffset (x >> 16) + (y >> 16);

		// Draw trap image anchored bottom
		Image i = level.groundDetail;

		int w = i.getWidth (),
			h = i.getHeight ();

		// Centred on X and anchored by its bottom edge on the ground line.
		ImageUtil.drawRegion (g, i,
				0, 0, w, h,
				Sprite.TRANS_NONE, _x - (w >> 1), _y - h, Graphics.TOP | Graphics.LEFT);
	}
}
