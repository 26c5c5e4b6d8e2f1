/*
 * Abstract store for particles, filled by add and painted by draw.
 */
package Game;

import javax.microedition.lcdui.Graphics;

abstract class ParticleList {

	abstract void add (Particle particle);
	abstract void draw (Graphics g);
}
