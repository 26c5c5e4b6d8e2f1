package Game;

import javax.microedition.lcdui.Graphics;

abstract class Entity {

	static Level level;

	/**
	 * Only posY has the explicit = 0; posX and kind are zeroed in the constructor.
	 */
	public int posX, posY = 0;
	public int kind;
	public int flags;
	public int extra;

	Entity() { posX = kind = 0; }

	abstract void update ();
	abstract void draw (Graphics g);
}
