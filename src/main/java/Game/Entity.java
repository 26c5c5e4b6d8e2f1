/*
 * Base level object: shared static level, 16.16 fixed-point position, update and draw hooks.
 */
package Game;

import javax.microedition.lcdui.Graphics;

abstract class Entity {

	static Level level;

	public int x, y;
	public int kind;
	public int flags;
	public int extra;

	abstract void update ();
	abstract void draw (Graphics g);
}
