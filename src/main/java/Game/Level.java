/*
 * Runs one race stage. load(index) reads a track and a spawn list from resources, builds a fixed
 * table of 21 racers, a ghost, pickup and freezer pools and a trap, and pre-renders the progress
 * bar. update() then advances every active entity, re-sorts them for drawing and ranking, awards
 * checkpoint points, scrolls the view and activates spawns just ahead of it. draw() paints
 * parallax layers, sloped ground tiles, entities, particles and the HUD from the same state. The
 * constructor publishes itself through Entity.level and sets static HUD sizes, so one Level is
 * live at a time and dispose() clears that link; reset() zeroes scroll, spawn cursor and clock
 * before a race.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.jalvirel.mad.ImageUtil;

public final class Level {

	/**
	 * HUD metrics are static and rewritten by every constructor call, chosen from the view height.
	 */
	private static int hudHeight;
	private static int hudTop;
	private static int hudRowOffset;
	private static int energySrcX;
	private static int energyWidth;
	private static int energyHeight;

	Image farLayer;
	Image midLayer;
	Image nearLayer;
	Image groundTiles;
	Image hazardTiles;
	Image decoration;
	Image finishTile;
	Image energyBar;
	Image moodIcons;
	Image markerIcons;
	Image digits;
	Image arrows;
	Image[] frames;
	Image effectImage;
	Image[] effectFrames;
	Image progressBar;
	Image groundEdge;
	Image distanceMarker;
	Image groundDetail;
	Trap trap;
	/**
	 * Fixed layout set by load: 0..20 racers, 21 ghost, 22..25 pickups, 26..29 freezers, 30 trap.
	 */
	Entity[] entities;
	/**
	 * The same entities, re-sorted by y each tick so nearer ones are painted later.
	 */
	Entity[] drawOrder;
	/**
	 * Racers sorted by x descending each tick; the index is the race rank, 0 being the leader.
	 */
	Racer[] ranking;
	Racer[] racers;
	/**
	 * Progress-bar markers; the slot index also picks the icon column (index * 8) in markerIcons.
	 */
	Entity[] tracked;
	/**
	 * Views onto entities 22..25 and 26..29, filled at the end of load and used as spawn pools.
	 */
	Entity[] pickups = new Entity[4];
	Entity[] freezers = new Entity[4];
	Racer player;
	Racer ghost;
	/**
	 * Pixel x of each checkpoint-flagged tile in track order, with finishX as the last entry.
	 */
	int[] checkpoints;
	public int groundY;
	int[] spawns;
	/**
	 * Counts ints, not spawns: it steps by 4 through spawns and only moves forward until reset().
	 */
	int spawnIndex;
	/**
	 * Milliseconds; update() adds 100 per tick.
	 */
	int raceTime;
	/**
	 * Per-racer-id totals, the table chosen in load; points holds the bonus for each rank.
	 */
	int[] scores;
	byte[] points;
	int startX;
	private int finishX;
	/**
	 * Zero-based rank of the player, written by update() and shown as rank + 1.
	 */
	static int playerRank;
	static int counter;
	static int mood;
	int collected;
	// Two bytes per 32-pixel tile: ground height, then flags (1 = hazard, 2 = checkpoint)
	byte[] track;
	public int trackLength;
	private int backgroundHeight;
	int viewWidth;
	int viewHeight;
	/**
	 * Vertical shift that centres a view capped at 220 pixels on a taller screen.
	 */
	private int offsetY = 0;
	/**
	 * World x of the view's left edge, set by update() to keep the player 24 pixels in.
	 */
	public int scrollX;
	/**
	 * Doubly linked particle list with the newest particle at the head; positions and deltas are
	 * 16.16 fixed point.
	 */
	ParticleList particles = new ParticleList() {
		private Particle head;

		final void add(Particle particle) {
			particle.next = this.head;
			if (this.head != null) {
				this.head.prev = particle;
			}
			this.head = particle;
		}

		final void draw(Graphics g) {
			for (Particle particle = this.head; particle != null; particle = particle.next) {
				particle.update();
				if (particle.life == 0) {
					// Equal links can only both be null here, so the expired particle was the only
					// node.
					if (particle.next == particle.prev) {
						this.head = null;
					} else {
						// The removed particle keeps its own next link, so the loop still walks
						// on, and it is drawn once more this frame.
						if (particle.next != null) {
							particle.next.prev = particle.prev;
						}
						if (particle.prev != null) {
							particle.prev.next = particle.next;
						} else {
							this.head = particle.next;
						}
					}
				}
				g.setColor(16777215);
				int x = (particle.x >> 16) - scrollX;
				// Particle y is relative to the ground line, shifted by the ground height at its
				// own x.
				int y = groundY + groundOffset(particle.x >> 16) + (particle.y >> 16);
				g.drawLine(x, y, x + (particle.dx >> 16), y + (particle.dy >> 16));
			}
		}
	};
	private int farGap;
	private int midGap;
	private int groundColor;
	// Per theme: far, middle and near layer images, two layer gaps, ground colour
	static int[] themes = {
		175, 176, 177,
		0, -6, 4866560,
		178, 179, 180,
		-4, -9, 10844977,
		181, 182, 183,
		-52, -30, 3236657,
		184, 185, 186,
		-6, -4, 1600322,
		175, 187, 188,
		-30, -48, 4344353
	};
	// Per level: track resource, spawn resource, level kind
	static int[] levels = {
		130, 131, 0,
		132, 133, 0,
		134, 135, 0,
		136, 137, 2,
		138, 139, 0,
		140, 141, 0,
		142, 143, 0,
		144, 145, 0,
		146, 147, 0,
		148, 149, 0,
		150, 151, 2,
		152, 153, 1,
		154, 155, 2,
		156, 157, 0,
		158, 159, 2,
		160, 161, 1,
		162, 163, 1,
		164, 165, 1,
		166, 167, 2,
		168, 169, 0,
		170, 171, 0
	};
	/**
	 * 21 levels, three ints each.
	 */
	static final int levelCount = levels.length / 3;
	/**
	 * The kind-0 colour both tints checkpoint lines and selects the sprint scoring in load.
	 */
	private int markerColor;
	/**
	 * Indexed by rank at each checkpoint; ranks past the end score nothing (19 and 15 paid
	 * places).
	 */
	private static byte[] normalPoints = {35, 30, 26, 24, 22, 20, 18, 16, 14, 12, 10, 8, 7, 6, 5, 4, 3, 2, 1};
	private static byte[] specialPoints = {40, 35, 30, 26, 22, 18, 16, 14, 12, 10, 8, 6, 4, 2, 1};

	/**
	 * Mood is kept in 0..3<<16 - 1, so mood >> 16 always picks one of the three 10-pixel mood
	 * icons. A delta of 1 << 16 moves it by exactly one icon.
	 */
	static final void adjustMood(int delta) {
		mood += delta;
		if (mood < 0) {
			mood = 0;
		} else if (mood >= (3 << 16)) {
			mood = (3 << 16) - 1;
		}
	}

	/**
	 * One energy unit (1 << 12) moves the player's energy by one point of the HUD bar, and energy
	 * is kept in 0..50<<16.
	 */
	static final void addEnergy(int delta) {
		Racer player = Entity.level.player;
		// Shifting by 4 turns one unit of 1 << 12 into 1 << 16, one whole point of the 50-point
		// bar.
		player.energy += delta << 4;
		if (player.energy < 0) {
			player.energy = 0;
		} else if (player.energy > (50 << 16)) {
			player.energy = (50 << 16);
		}
	}

	Level() {
		if (viewWidth == 0) {
			viewWidth = GameCanvas.screenWidth;
			viewHeight = GameCanvas.screenHeight;
			// A 320-pixel-high screen, for example, gives offsetY (320 - 220) / 2 = 50 and a
			// 220-pixel view.
			if (viewHeight > 220) {
				offsetY = (viewHeight - 220) / 2;
				viewHeight = 220;
			}
		}
		// Below 110 pixels a compact 15-pixel HUD is used, with a half-size energy bar taken from
		// x 14 of the bar image.
		if (viewHeight >= 110) {
			hudHeight = 40;
			hudTop = 8;
			hudRowOffset = 12;
			energySrcX = 0;
			energyWidth = 42;
			energyHeight = 4;
		} else {
			hudHeight = 15;
			hudTop = 4;
			hudRowOffset = 6;
			energySrcX = 14;
			energyWidth = 21;
			energyHeight = 2;
		}
		// Entities and static helpers such as addEnergy reach the current level through this
		// field.
		Entity.level = this;
	}

	final void dispose() {
		Entity.level = null;
	}

	private final void loadImages(int theme) {
		// Six ints per theme row in themes.
		int offset = theme * 6;
		frames = new Image[10];
		frames[0] = GameCanvas.loadImage(199);
		frames[1] = GameCanvas.loadImage(200);
		frames[2] = GameCanvas.loadImage(201);
		frames[3] = GameCanvas.loadImage(202);
		frames[4] = GameCanvas.loadImage(203);
		frames[5] = GameCanvas.loadImage(204);
		frames[6] = GameCanvas.loadImage(205);
		frames[7] = GameCanvas.loadImage(208);
		frames[8] = GameCanvas.loadImage(207);
		frames[9] = GameCanvas.loadImage(206);
		effectImage = GameCanvas.loadImage(209);
		arrows = GameCanvas.loadImage(210);
		effectFrames = new Image[3];
		effectFrames[0] = GameCanvas.loadImage(211);
		effectFrames[1] = GameCanvas.loadImage(212);
		effectFrames[2] = GameCanvas.loadImage(213);
		finishTile = GameCanvas.loadImage(189);
		farLayer = GameCanvas.loadImage(themes[offset + 0]);
		midLayer = GameCanvas.loadImage(themes[offset + 1]);
		nearLayer = GameCanvas.loadImage(themes[offset + 2]);
		farGap = themes[offset + 3];
		midGap = themes[offset + 4];
		groundColor = themes[offset + 5];
		// Total stacked height of the three layers and their gaps; draw uses it to place the far
		// layer so the stack ends at the ground.
		backgroundHeight = farLayer.getHeight() + farGap + midLayer.getHeight() + midGap
			+ nearLayer.getHeight();
		groundEdge = GameCanvas.loadImage(196);
		distanceMarker = GameCanvas.loadImage(197);
		groundDetail = GameCanvas.loadImage(198);
		groundTiles = GameCanvas.loadImage(190);
		hazardTiles = GameCanvas.loadImage(191);
		decoration = GameCanvas.loadImage(192);
		energyBar = GameCanvas.loadImage(193);
		moodIcons = GameCanvas.loadImage(194);
		markerIcons = GameCanvas.loadImage(195);
		digits = GameCanvas.loadImage(217);
	}

	public final void load(int index) {
		int offset = index * 3;
		int theme = 0;
		markerColor = 16711680;
		// Kind 0 alternates themes 0 and 1 by index parity, except the last level uses theme 4;
		// kind 1 uses theme 2 and kind 2 theme 3. Index 4 is kind 0 and gets theme 0; index 20 is
		// the last and gets theme 4.
		switch (levels[offset + 2]) {
			case 0:
				if (index != levelCount - 1) {
					theme = index & 1;
				} else {
					theme = 4;
				}
				markerColor = 65280;
				break;
			case 1:
				theme = 2;
				break;
			case 2:
				theme = 3;
				break;
			default:
				theme = 0;
				break;
		}
		// Kind-0 levels score into sprintPoints with the longer table, the rest into
		// mountainPoints with the other one.
		if (markerColor == 65280) {
			points = normalPoints;
			scores = GameCanvas.sprintPoints;
		} else {
			points = specialPoints;
			scores = GameCanvas.mountainPoints;
		}
		loadImages(theme);
		try {
			DataInputStream trackInput = new DataInputStream(
				new ByteArrayInputStream(GameCanvas.loadBytes(levels[offset + 0])));
			// The leading short is the tile count, two bytes per tile.
			track = new byte[trackInput.readShort() * 2];
			trackInput.read(track);
			trackLength = (track.length >> 1) * 32;
			// The start line is one tile in and the finish one tile before the end.
			startX = 32;
			finishX = trackLength - 32;
			DataInputStream spawnInput = new DataInputStream(
				new ByteArrayInputStream(GameCanvas.loadBytes(levels[offset + 1])));
			short spawnCount = spawnInput.readShort();
			// Four ints per spawn: kind, x, y, variant
			spawns = new int[spawnCount * 4];
			for (int spawn = 0; spawn < spawnCount; spawn++) {
				int kind = spawnInput.readUnsignedByte();
				short spawnX = spawnInput.readShort();
				short spawnY = spawnInput.readShort();
				byte variant = spawnInput.readByte();
				int base = spawn * 4;
				spawns[base + 0] = kind;
				spawns[base + 1] = spawnX;
				spawns[base + 2] = spawnY;
				spawns[base + 3] = variant;
			}
		} catch (Exception e) {
			// Any read failure, including a short or missing resource, becomes an unchecked
			// exception.
			throw new RuntimeException("Unable to load: " + e);
		}
		// Room for at most 16 checkpoint-flagged tiles.
		int[] marks = new int[16];
		int markCount = 0;
		progressBar = Image.createImage(viewWidth - 16, 5);
		Graphics graphics = progressBar.getGraphics();
		graphics.setColor(10526904);
		graphics.fillRect(
			0, 0, progressBar.getWidth(), progressBar.getHeight());
		graphics.setColor(14139196);
		graphics.drawLine(0, 2, progressBar.getWidth(), 2);
		// Distance between the left edges of the first and last tiles, mapped onto the bar width
		// minus 5.
		int span = ((track.length >> 1) - 1) * 32;
		int barWidth = progressBar.getWidth() - 5;
		graphics.setColor(markerColor);
		for (int pos = 0; pos < track.length; pos += 2) {
			if ((track[pos + 1] & 2) != 0) {
				int markX = ((pos >> 1) * 32) << 16;
				// markX / span is a 16.16 fraction of the track. With 100 tiles (span 3168), a
				// checkpoint at tile 50 (x 1600) and barWidth 299: 1600 << 16 / 3168 = 33098, and
				// 299 * 33098 >> 16 = 151.
				int barX = barWidth * (markX / span) >> 16;
				graphics.drawLine(barX, 0, barX, 4);
				marks[markCount] = markX >> 16;
				markCount++;
			}
		}
		int finishBarX = barWidth * ((finishX << 16) / span) >> 16;
		// A 2-pixel sliver at x 56 of markerIcons marks the finish on the bar.
		ImageUtil.drawRegion(graphics, markerIcons, 56, 0, 2, 5, Sprite.TRANS_NONE,
			finishBarX - 1, 0, Graphics.TOP | Graphics.LEFT);
		checkpoints = new int[markCount + 1];
		int mark = 0;
		while (mark < markCount) {
			checkpoints[mark] = marks[mark];
			mark++;
		}
		checkpoints[mark] = finishX;
		entities = new Entity[31];
		racers = new Racer[21];
		int sprintLeader = 0;
		int mountainLeader = 0;
		int overallLeader = 0;
		int slot = 0;
		// Every racer starts behind the line, each 40 pixels further back than the one before:
		// -40, -80, ... -840.
		int startPos = -(40 << 16);
		for (int row = 0; row < 7; row++) {
			for (int column = 0; column < 3; column++) {
				Racer racer = new Racer();
				entities[slot] = racer;
				racers[slot] = racer;
				racer.id = slot;
				racer.x = startPos;
				// nextInt() % 64 is in -63..63, so the starting lane offset can be on either side
				// of zero.
				racer.y = (GameCanvas.random.nextInt() % 64) << 16;
				racer.speed = (6 << 16);
				racer.energy = (50 << 16);
				racer.skin = row;
				racer.flags |= 1;
				GameCanvas.stageTimes[slot] = 0;
				// Strict comparisons let the lowest slot win ties: most points for the jerseys,
				// lowest total time overall.
				if (GameCanvas.mountainPoints[slot] > GameCanvas.mountainPoints[mountainLeader]) {
					mountainLeader = slot;
				}
				if (GameCanvas.sprintPoints[slot] > GameCanvas.sprintPoints[sprintLeader]) {
					sprintLeader = slot;
				}
				if (GameCanvas.overallTimes[slot] < GameCanvas.overallTimes[overallLeader]) {
					overallLeader = slot;
				}
				slot++;
				startPos -= (40 << 16);
			}
		}
		// If nobody has points yet, the overall leader stands in.
		if (GameCanvas.sprintPoints[sprintLeader] == 0) {
			// When a jersey table is still all zero, its leader falls back to the overall leader.
			sprintLeader = overallLeader;
		}
		if (GameCanvas.mountainPoints[mountainLeader] == 0) {
			mountainLeader = overallLeader;
		}
		tracked = new Entity[4];
		// Once racer 0 has an overall time, leaders get skins 9, 8 and 7; if one racer leads
		// several, the overall skin, set last, wins.
		if (GameCanvas.overallTimes[0] != 0) {
			racers[sprintLeader].skin = 9;
			racers[mountainLeader].skin = 8;
			racers[overallLeader].skin = 7;
			tracked[3] = entities[sprintLeader];
			tracked[2] = entities[mountainLeader];
			tracked[0] = entities[overallLeader];
		} else {
			tracked[0] = null;
			tracked[2] = null;
			tracked[3] = null;
		}
		// Slot 5 always gets progress bar marker 1. The other markers exist only once
		// overallTimes[0] is non-zero.
		tracked[1] = entities[5];
		// GameCanvas.playerRacer must be a racer slot, 0..20.
		player = racers[GameCanvas.playerRacer];
		player.control = 0;
		// The player starts at a fixed lane offset of 32 pixels instead of the random one.
		player.y = (32 << 16);
		// 3 << 15 is 1.5 icons, so the mood starts on the middle icon.
		mood = (3 << 15);
		collected = 0;
		// The ghost shares the player's id and uses the player's row as skin; flags 0 leaves it
		// out of update and draw until bit 1 is set.
		ghost = new Racer();
		entities[21] = ghost;
		ghost.id = GameCanvas.playerRacer;
		ghost.control = 1;
		ghost.flags = 0;
		ghost.skin = player.id / 3;
		for (int pickup = 22; pickup < 26; pickup++) {
			entities[pickup] = new Pickup();
		}
		for (int freezer = 26; freezer < 30; freezer++) {
			entities[freezer] = new Freezer();
		}
		// The trap starts at the player's position and is active from the start.
		trap = new Trap();
		entities[30] = trap;
		trap.x = player.x;
		trap.y = player.y;
		trap.flags |= 1;
		drawOrder = new Entity[entities.length];
		for (int entity = 0; entity < drawOrder.length; entity++) {
			drawOrder[entity] = entities[entity];
		}
		ranking = new Racer[21];
		for (int racer = 0; racer < 21; racer++) {
			ranking[racer] = racers[racer];
		}
		for (int pickup = 0; pickup < pickups.length; pickup++) {
			pickups[pickup] = entities[22 + pickup];
		}
		for (int freezer = 0; freezer < freezers.length; freezer++) {
			freezers[freezer] = entities[26 + freezer];
		}
	}

	final void reset() {
		scrollX = 0;
		spawnIndex = 0;
		raceTime = 0;
	}

	private final void sortByDepth() {
		for (int i = 1; i < drawOrder.length; i++) {
			for (int j = i; j > 0
				&& drawOrder[j].y < drawOrder[j - 1].y; j--) {
				Entity entity = drawOrder[j];
				drawOrder[j] = drawOrder[j - 1];
				drawOrder[j - 1] = entity;
			}
		}
	}

	private final void sortByPosition() {
		for (int i = 1; i < ranking.length; i++) {
			for (int j = i; j > 0
				&& ranking[j].x > ranking[j - 1].x; j--) {
				Racer racer = ranking[j];
				ranking[j] = ranking[j - 1];
				ranking[j - 1] = racer;
			}
		}
	}

	public final void update() {
		// Each call is one 100-millisecond tick of race time.
		raceTime += 100;
		for (int index = 0; index < entities.length; index++) {
			Entity entity;
			// Flag bit 1 marks an entity as active; inactive ones are neither updated nor drawn.
			if (((entity = entities[index]).flags & 1) != 0) {
				entity.update();
			}
		}
		// Insertion sorts with strict compares keep equal entries in order and are cheap on the
		// nearly sorted arrays left by the previous tick.
		sortByDepth();
		sortByPosition();
		for (int rank = 0; rank < ranking.length; rank++) {
			Racer racer;
			if ((racer = ranking[rank]) == player) {
				playerRank = rank;
			}
			int id = racer.id;
			// Racers still behind the start line are forced to speed 15 to reach it.
			if (racer.x >> 16 < startX) {
				racer.speed = (15 << 16);
			} else if (racer.checkpoint < checkpoints.length
				&& racer.x >> 16 >= checkpoints[racer.checkpoint]) {
				byte bonus = 0;
				if (rank < points.length) {
					bonus = points[rank];
				}
				scores[id] += bonus;
				racer.checkpoint++;
				if (racer.checkpoint == checkpoints.length) {
					// Take back the time spent running past the finish line
					// The overshoot over (speed >> 8) counts ticks in 8.8. For example, 3 pixels
					// past the line at speed 6 << 16 gives 128 (half a tick), so 50 ms is taken
					// off.
					int ticks = (racer.x - (finishX << 16)) / (racer.speed >> 8);
					GameCanvas.stageTimes[id] =
						raceTime
							- ((100 * ticks) >> 8);
				}
			}
		}
		// At the track end the view is held at trackLength - viewWidth; once the player has a
		// stage time there, the stage is closed for everyone.
		scrollX = (player.x >> 16) - 24;
		int maxScroll = trackLength - viewWidth;
		if (scrollX > maxScroll) {
			scrollX = maxScroll;
			if (GameCanvas.stageTimes[player.id] != 0) {
				int time = GameCanvas.stageTimes[player.id];
				for (int rank = playerRank + 1; rank < ranking.length; rank++) {
					Racer follower = ranking[rank];
					// Each follower's time is the one ahead plus 1 millisecond per pixel of gap:
					// 60000 for the player and a racer 48 pixels behind gives 60048.
					time += (ranking[rank - 1].x - follower.x) >> 16;
					int id = follower.id;
					GameCanvas.stageTimes[id] = time;
					// Checkpoints the follower has not reached are paid at its final rank.
					while (follower.checkpoint < checkpoints.length) {
						if (rank < points.length) {
							scores[id] += points[rank];
						}
						follower.checkpoint++;
					}
				}
				for (int racer = 0; racer < 21; racer++) {
					GameCanvas.overallTimes[racer] +=
						GameCanvas.stageTimes[racer];
				}
				// Finishing in the top five moves mood down one icon, finishing below rank 17
				// moves it up one.
				if (playerRank < 5) {
					adjustMood(-(1 << 16));
				} else if (playerRank > 16) {
					adjustMood(1 << 16);
				}
				GameCanvas.nextState = GameCanvas.STATE_MENU;
				GameCanvas.delay = 26;
			}
		} else if (scrollX < 0) {
			scrollX = 0;
		}
		// Spawns are taken in file order while their x is within 256 pixels past the right edge,
		// so the spawn list must be sorted by x.
		int spawnLimit = scrollX + viewWidth + 256;
		while (spawnIndex < spawns.length
			&& spawns[spawnIndex + 1] < spawnLimit) {
			Entity[] pool = null;
			switch (spawns[spawnIndex + 0]) {
				case 0:
					pool = pickups;
					break;
				case 1:
					pool = freezers;
					break;
			}
			int slot = 0;
			// The first inactive pool member is reused; if all are active the spawn is dropped and
			// the cursor still advances.
			while (slot < pool.length) {
				Entity entity;
				if (((entity = pool[slot]).flags & 1) != 0) {
					slot++;
				} else {
					entity.x = spawns[spawnIndex + 1] << 16;
					entity.y = spawns[spawnIndex + 2] << 16;
					entity.kind = spawns[spawnIndex + 3];
					entity.flags = 1;
					break;
				}
			}
			spawnIndex += 4;
		}
	}

	final int tileAt(int x) {
		// Integer division rounds toward zero, so x in -31..-1 maps to tile 0; results are clamped
		// to the last tile.
		int tile = x / 32;
		if (tile < 0) {
			tile = 0;
		}
		if (tile >= track.length >> 1) {
			tile = (track.length >> 1) - 1;
		}
		return tile;
	}

	final int slopeAt(int tile) {
		byte previous;
		if (tile == 0) {
			previous = track[0];
		} else {
			previous = track[(tile - 1) << 1];
		}
		// Heights are read as unsigned bytes; tile 0 has no predecessor and always has slope 0.
		return (track[tile << 1] & 255) - (previous & 255);
	}

	/**
	 * Only slopes of exactly -1 or 1 shift the surface, by up to 7 pixels across the tile: x 70 on
	 * a rising tile gives 70 % 32 / 4 = 1.
	 */
	final int slopeOffset(int x) {
		int slope = slopeAt(tileAt(x));
		int offset = 0;
		switch (slope) {
			case -1:
				offset = -(x % 32) / 4;
				break;
			case 1:
				offset = (x % 32) / 4;
				break;
		}
		return offset;
	}

	/**
	 * Ramps from the previous tile's height to this tile's, 8 pixels per height step. Previous 3,
	 * this 4: tile start gives 32 - 8 = 24, and x % 32 = 28 gives 32 - 1 = 31.
	 */
	final int heightAt(int x) {
		if (x < 0) {
			x = 0;
		} else if (x >= (track.length >> 1) * 32) {
			x = ((track.length >> 1) * 32) - 1;
		}
		int tile = tileAt(x);
		return ((track[tile << 1] & 255) * 8)
			- (slopeAt(tile) * (8 - ((x % 32) / 4)));
	}

	final int groundOffset(int x) {
		// Zero at the view's left edge; higher ground gives a negative offset so it is drawn
		// further up.
		return -(heightAt(x) - heightAt(scrollX));
	}

	/**
	 * Divisor 0 starts at the largest power of ten not above value, capped at 1000000, so 347
	 * draws 3, 4, 7 and returns 3; a value of 0 then draws nothing and returns 0. Otherwise
	 * divisor fixes the width, 10 giving two digits with a leading zero.
	 */
	private final int drawNumber(Graphics graphics, int value, int divisor, int x, int y) {
		int place = divisor;
		if (divisor == 0) {
			place = 1000000;
			while (place > value) {
				place /= 10;
			}
		}
		int count = 0;
		while (place != 0) {
			int digit = value / place;
			value %= place;
			ImageUtil.drawRegion(graphics, digits, digit * 4, 0, 4, 5, Sprite.TRANS_NONE, x, y,
				Graphics.TOP | Graphics.LEFT);
			count++;
			place /= 10;
			x += 5;
		}
		return count;
	}

	/**
	 * Draws minutes, seconds and tenths, using the glyph at x 40 of the digit strip as both
	 * separators: 83450 ms gives 01, 23 and 4.
	 */
	public final void drawTime(Graphics graphics, int time, int x, int y) {
		drawNumber(graphics, time / 60000, 10, x, y);
		int colonX = x + 9;
		ImageUtil.drawRegion(
			graphics, digits, 40, 0, 4, 5, Sprite.TRANS_NONE, colonX, y,
			Graphics.TOP | Graphics.LEFT);
		int secondsX = colonX + 5;
		drawNumber(graphics, time % 60000 / 1000, 10, secondsX, y);
		int pointX = secondsX + 9;
		ImageUtil.drawRegion(
			graphics, digits, 40, 0, 4, 5, Sprite.TRANS_NONE, pointX, y,
			Graphics.TOP | Graphics.LEFT);
		int tenthsX = pointX + 5;
		drawNumber(graphics, time % 1000 / 100, 1, tenthsX, y);
	}

	/**
	 * Picks the tile column by slope (-1, 0, 1 to x 0, 32, 64) and returns how far the next tile's
	 * surface moves, 8 pixels up per height step.
	 */
	private final int drawTile(Graphics graphics, int tile, int x, int y) {
		int slope = slopeAt(tile);
		int srcX = 32 * (1 + slope);
		int lift = slope == -1 ? 0 : 7;
		int left = x;
		int top = y - lift;
		int edgeY = top + (slope == 0 ? 17 : 10);
		graphics.drawImage(groundEdge, left, edgeY, Graphics.TOP | Graphics.LEFT);
		int fillY = edgeY + groundEdge.getHeight();
		graphics.setColor(8355711);
		graphics.fillRect(
			left, fillY, 32,
			viewHeight - hudHeight - fillY);
		// The last 20 tiles before the finish tile use the finish artwork instead.
		if (tile < (finishX / 32) - 20) {
			ImageUtil.drawRegion(graphics, groundTiles, srcX, 0, 32, 17, Sprite.TRANS_NONE, left,
				top, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawImage(finishTile, left, top - 9, Graphics.TOP | Graphics.LEFT);
		}
		int flagsIndex = (tile << 1) + 1;
		// A hazard run uses a left-end piece where the previous tile is safe, a right-end piece
		// where the next is safe, and a middle piece otherwise.
		if ((track[flagsIndex] & 1) != 0) {
			int hazardSrcX = 16;
			if ((track[flagsIndex - 2] & 1) == 0) {
				hazardSrcX = 0;
			} else if ((track[flagsIndex + 2] & 1) == 0) {
				hazardSrcX = 32;
			}
			ImageUtil.drawRegion(graphics, hazardTiles, hazardSrcX, 0, 32, 10, Sprite.TRANS_NONE,
				left, y + 42 - 7, Graphics.TOP | Graphics.LEFT);
		} else if ((tile & 1) != 0) {
			ImageUtil.drawRegion(graphics, groundTiles, srcX, 17, 32, 9, Sprite.TRANS_NONE, left,
				top + 42 - 1, Graphics.TOP | Graphics.LEFT);
		}
		ImageUtil.drawRegion(graphics, groundTiles, srcX, 17, 32, 9, Sprite.TRANS_NONE, left,
			top + 74, Graphics.TOP | Graphics.LEFT);
		if (tile == startX / 32 || tile == finishX / 32) {
			graphics.setColor(16777215);
			graphics.fillRect(left, top + 17, 3, 64);
		}
		if ((track[flagsIndex] & 2) != 0) {
			graphics.setColor(markerColor);
			graphics.drawLine(
				left, top + 17, left, top + 17 + 64);
		}
		// A distance marker is drawn on every 32nd tile, only where it is flat.
		if ((tile & 31) == 0 && slope == 0) {
			graphics.drawImage(distanceMarker, left, top + 17, Graphics.BOTTOM | Graphics.HCENTER);
		}
		return -(slope * 8);
	}

	// Arrows at the right edge for active objects just ahead of the view
	final void drawOffscreenMarkers(Graphics graphics, Entity[] entityArr, int srcX) {
		int height = arrows.getHeight();
		for (int index = 0; index < entityArr.length; index++) {
			Entity entity;
			if (((entity = entityArr[index]).flags & 1) != 0) {
				int screenX;
				if ((screenX = (entity.x >> 16) - scrollX) > viewWidth
					&& screenX < viewWidth + 256) {
					int arrowX = viewWidth - 20;
					int arrowY = groundY
						+ groundOffset(scrollX
						+ arrowX)
						+ (entity.y >> 16);
					ImageUtil.drawRegion(graphics, arrows, srcX, 0, 16, height, Sprite.TRANS_NONE,
						arrowX - 8, arrowY - (height >> 1), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	final void draw(Graphics graphics) {
		// Everything below is drawn in view coordinates; the HUD later shifts the origin again.
		graphics.translate(0, offsetY);
		graphics.setClip(0, 0, viewWidth, viewHeight);
		int right = viewWidth;
		graphics.setColor(8707839);
		graphics.fillRect(0, 0, viewWidth, viewHeight - hudHeight);
		Image image = farLayer;
		int width = image.getWidth();
		int height = image.getHeight();
		int farY =
			((viewHeight - hudHeight) >> 1) - backgroundHeight - (player.y >> 16);
		// Far, middle and near layers scroll at 1/8, 1/4 and 1/2 of scrollX, each tiled from a
		// negative start to cover the width; a larger player y moves them all up.
		int farX = -((scrollX >> 3) % width);
		while (farX < right) {
			graphics.drawImage(image, farX, farY, Graphics.TOP | Graphics.LEFT);
			farX += width;
		}
		int midY = farY + height + farGap;
		int midWidth = midLayer.getWidth();
		int midX = -((scrollX >> 2) % midWidth);
		while (midX < right) {
			graphics.drawImage(midLayer, midX, midY, Graphics.TOP | Graphics.LEFT);
			midX += midWidth;
		}
		int nearY = midY + midLayer.getHeight() + midGap;
		int nearWidth = nearLayer.getWidth();
		int nearX = -((scrollX >> 1) % nearWidth);
		while (nearX < right) {
			graphics.drawImage(nearLayer, nearX, nearY, Graphics.TOP | Graphics.LEFT);
			nearX += nearWidth;
		}
		int groundTop = nearY + nearLayer.getHeight();
		int fillTop = groundTop;
		// Entity and particle y values are measured from this baseline.
		groundY = groundTop + 10 + 1;
		int tile = scrollX / 32;
		int tileX = -(scrollX % 32);
		// The first tile may be partly scrolled, so the surface starts at that tile's slope offset
		// and then follows drawTile's returned deltas.
		int surfaceY = groundTop + slopeOffset(scrollX);
		while (tileX < right) {
			graphics.setColor(groundColor);
			graphics.fillRect(
				tileX, fillTop, 32, (surfaceY - fillTop) + 10);
			surfaceY += drawTile(graphics, tile, tileX, surfaceY);
			tileX += 32;
			tile++;
		}
		for (int index = 0; index < drawOrder.length; index++) {
			Entity entity;
			if (((entity = drawOrder[index]).flags & 1) != 0) {
				drawOrder[index].draw(graphics);
			}
		}
		particles.draw(graphics);
		drawOffscreenMarkers(graphics, pickups, 16);
		drawOffscreenMarkers(graphics, freezers, 0);
		// Decorations every 100 pixels move at 1.5 times scrollX, faster than the ground.
		int decorX = -((scrollX + (scrollX >> 1)) % 100);
		while (decorX < right) {
			graphics.drawImage(
				decoration, decorX, groundY + groundOffset(scrollX + decorX) + 64 + 1,
				Graphics.BOTTOM | Graphics.HCENTER);
			decorX += 100;
		}
		graphics.setClip(0, viewHeight - hudHeight, viewWidth, hudHeight);
		// The HUD is clipped to the bottom hudHeight rows with its own origin there.
		graphics.translate(0, viewHeight - hudHeight);
		graphics.setColor(6908286);
		graphics.drawRect(0, 0, viewWidth - 1, hudHeight - 1);
		graphics.setColor(10526904);
		graphics.fillRect(1, 1, viewWidth - 2, hudHeight - 2);
		int barY = hudTop;
		int barWidth = viewWidth - 16;
		graphics.drawImage(progressBar, 8, hudTop, Graphics.VCENTER | Graphics.LEFT);
		int barSpan = barWidth - 5;
		// Markers are drawn from the last slot down so slot 0 ends on top; the player's marker is
		// drawn after all of them.
		int marker = tracked.length - 1;
		while (marker >= 0) {
			Entity entity;
			if ((entity = tracked[marker]) != null) {
				// entity.x is 16.16, so dividing by the race length in pixels gives a 16.16
				// fraction of the bar.
				int markerX = 8 + ((barSpan * (entity.x / (finishX - startX))) >> 16);
				ImageUtil.drawRegion(graphics, markerIcons, marker * 8,
					0, 8, 7, Sprite.TRANS_NONE, markerX - 4, barY - 3,
					Graphics.TOP | Graphics.LEFT);
			}
			marker--;
		}
		int playerX = 8 + ((barSpan * (player.x / (finishX - startX))) >> 16);
		ImageUtil.drawRegion(graphics, markerIcons, 48, 0, 8, 7,
			Sprite.TRANS_NONE, playerX - 4, barY - 3, Graphics.TOP | Graphics.LEFT);
		int energyX = 8;
		int rowY = hudTop + hudRowOffset;
		// Only the full-size HUD shows the mood icon; mood >> 16 picks one of three 10-pixel
		// frames.
		if (hudHeight >= 40) {
			ImageUtil.drawRegion(graphics, moodIcons, 10 * (mood >> 16),
				0, 10, 11, Sprite.TRANS_NONE, 8, rowY - 5, Graphics.TOP | Graphics.LEFT);
			energyX += 13;
		} else {
			energyX += 3;
		}
		int barHeight = energyHeight;
		int barLength = energyWidth;
		graphics.setColor(0);
		graphics.drawRect(energyX - 1, rowY - 1, barLength + 1, barHeight + 1);
		// Each energy point is (width + 1) / 50 pixels in 16.16: width 42 gives 56360 per point,
		// so 25 points fill 21 pixels.
		int fill = (((energyWidth + 1) << 16) / 50) * (player.energy >> 16)
			>> 16;
		if (fill != 0) {
			ImageUtil.drawRegion(graphics, energyBar, energySrcX, 0, fill, barHeight,
				Sprite.TRANS_NONE, energyX, rowY, Graphics.TOP | Graphics.LEFT);
		}
		int rankX = energyX + energyWidth;
		drawNumber(graphics, 1 + playerRank, 0, rankX + 2, rowY - 1);
		int timeX;
		int timeY;
		if (hudHeight >= 40) {
			int iconY = rowY + 7;
			int iconX = rankX - 21;
			// Three slots filled from the right: icon 2 is drawn leftmost, so one collected lights
			// the rightmost.
			for (int icon = 2; icon >= 0; icon--) {
				ImageUtil.drawRegion(graphics, markerIcons,
					icon < collected ? 32 : 40, 0, 8, 7, Sprite.TRANS_NONE, iconX, iconY,
					Graphics.TOP | Graphics.LEFT);
				iconX += 7;
			}
			timeX = viewWidth - 44;
			timeY = hudTop + 7;
			graphics.setColor(5197658);
			graphics.fillRect(timeX, timeY, 36, 18);
			timeX += 2;
			timeY += 2;
		} else {
			timeX = rankX + 26;
			timeY = hudTop + 4;
		}
		drawTime(graphics, raceTime, timeX, timeY);
		if (hudHeight >= 40) {
			// player.speed >> 14 shows four times the pixel speed: 6 << 16 shows 24, followed by a
			// 17-pixel label glyph.
			int speed = player.speed >> 14;
			int digitCount = drawNumber(graphics, speed, 0, timeX,
				(timeY = timeY + 8));
			ImageUtil.drawRegion(
				graphics, digits, 44, 0, 17, 5, Sprite.TRANS_NONE,
				timeX + ((digitCount * 5) + 4), timeY, Graphics.TOP | Graphics.LEFT);
		}
		// Undoes every translation and restores a full-screen clip so later drawing is unaffected.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
}
