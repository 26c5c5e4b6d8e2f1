package Game;

import javax.microedition.lcdui.Graphics;

abstract class Entity {

	static Level level;

	/**
	 * Only y has the explicit = 0; x and kind are zeroed in the constructor.
	 */
	public int x, y = 0;
	public int kind;
	public int flags;
	public int extra;

	Entity() { x = kind = 0; }

	abstract void update ();
	abstract void draw (Graphics g);
}
