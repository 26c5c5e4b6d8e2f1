/*
 * Keeps a growable static table of MIDI players indexed by slot number: loadSound fills the first
 * free slot and returns its index, which playSound, stopSound and releaseSound then take. The slot
 * methods report through int codes instead of exceptions: 1 for success, 0 for an empty slot and
 * negative values for failures. As a PlayerListener it closes a player when its media ends unless
 * looping was requested. The canvas calls tick once per frame, and tick runs a simple countdown.
 */
package com.jalvirel.mad;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private static boolean available = true;
    private static long countdown = 0;
    private static boolean countingDown = false;
    /**
     * One flag for all players, set by the latest playSound and read by playerUpdate to decide
     * whether a finished player is closed.
     */
    private static boolean looping = false;
    private static int	playerCount =0;
    private static Player players[] = null;

    private static final void tickCountdown() {
        if (countingDown) {
            // With countdown at 2, two ticks take it to 1 and then 0, and the third tick clears
            // countingDown; a negative value is reset to 0 in a single tick.
            if (countdown <= 0) {
                countdown = 0;
                countingDown = false;
            }
            else {
                countdown--;
            }
        }
    }

    public static final void tick() {
        tickCountdown();
    }

    public final void playerUpdate(Player p, String event, Object eventData) {
        try {
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                if (p.getState() != Player.CLOSED) {
                    System.out.println("UMAD -->> MADMedia::playerUpdate -- stop player");

                    if (looping == true)
						return;
					else {
						p.stop();
						p.deallocate();
						p.close();
					}
                }
            }
        } catch (Exception ex) {
            System.out.println("UMAD -->> MADMedia::playerUpdate -- Exception : " + ex.toString());
        }
    }

    public static final int initPlayers(int i) {
        // Allocates only when no table exists and otherwise returns 0 without resizing; after
        // releaseAll the table is null, so it can allocate again.
        if (players != null && players.length > 0)
			return 0;
		else {
			playerCount = i;
			players = new Player[playerCount];
			for (int j = 0; j < playerCount; j++)
				players[j] = null;
			return 1;
		}
    }

    public static final void growPlayers() {
        playerCount ++;
        Player[] tempPlayers = new Player[playerCount];
        int i;
        for (i = 0; i < playerCount - 1; i++)
            tempPlayers[i] = players[i];
        tempPlayers[i] = null;
        if (players != null && players.length > 0)
            players = null;
        players = tempPlayers;
    }

    public static final int loadSound(byte soundData[]) {
        int i;
        // Finds the first null slot. When all playerCount slots are taken, i equals playerCount,
        // and growing by one makes that index valid. With no table and a count of 0, this grows a
        // one-slot table.
        for (i = 0; i < playerCount && players[i] != null; i++);
        if (i == playerCount)
			growPlayers();
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(soundData);
            players[i] = Manager.createPlayer(is, "audio/midi");
        } catch (Exception ex) {
            System.out.println("UMAD -->> MADMedia::loadSound ()-- Exception : " + ex.toString());
            // -2 signals failure; the chosen slot stays empty and the next load can reuse it.
            i = -2;
        }
        return i;
    }

    public static final int releaseSound(int i) {
        int j = 1;
        // The index must lie within the table: the bounds check happens outside the try, so an
        // out-of-range index throws to the caller, here and in playSound and stopSound.
        if (players == null || players[i] == null)
			j = 0;
		else
        try {
            players[i].stop();
            players[i].deallocate();
            players[i].close();
            players[i] = null;
        } catch (Exception ex) {
            System.out.println("UMAD -->> MADMedia::releaseSound (" + i + ")-- Exception : " + ex.toString());
            j = -1;
        }
        return j;
    }

    public static final int releaseAll() {
        int i = 0;
        for (int j = 0; j < playerCount; j++)
            if (releaseSound(j) == 1)
				i++;

        // The table is dropped even when some releases failed, so the returned count can be lower
        // than the number of loaded sounds.
        playerCount = 0;
        players = null;
        return i;
    }

    public static final int playLoadedSound(int i) {
        return playSound(i, false);
    }

    public static final int playSound(int i, boolean flag) {
        if (!available)
			return -3;
        if (players == null || players[i] == null)
			return 0;
        int j = 1;
        looping = flag;
        try {
            // MMAPI rejects setLoopCount on a started or closed player, so the count is changed
            // only in other states; -1 loops without end.
            if (players[i].getState() != Player.STARTED && players[i].getState() != Player.CLOSED) {
                if (flag)
					players[i].setLoopCount(-1);
				else
					players[i].setLoopCount(1);
            }
            // A player closed by playerUpdate at end of media keeps its slot, so playing that slot
            // again throws here and returns -2.
            players[i].start();
        } catch (Exception ex) {
            System.out.println("UMAD -->> MADMedia::playLoadedSound (" + i + ")-- Exception : " + ex.toString());
            j = -2;
        }
        return j;
    }

    public static final int stopSound(int i) {
        int j = 1;
        if (players == null || players[i] == null)
			j = 0;
		else
        try {
            players[i].stop();
            // setMediaTime is not allowed in the UNREALIZED state; in other states the rewind
            // makes the next start play from the beginning.
            if (players[i].getState() != Player.UNREALIZED)
				players[i].setMediaTime(0L);
        } catch (Exception ex) {
            System.out.println("UMAD -->> MADMedia::stopLoadedSound (" + i + ")-- Exception : " + ex.toString());
            j = -1;
        }
        return j;
    }

}
