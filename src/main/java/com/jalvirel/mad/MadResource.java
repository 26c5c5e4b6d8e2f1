/*
 * Reads images, strings and raw byte blocks out of packed resource files under /res, each
 * addressed by a resource id and a file number. Each lookup constructs a MadResource, whose
 * constructor leaves the shared static stream positioned at the entry, and the static getter then
 * reads the entry's payload from that stream. Mode 1 reopens the file from the jar for every
 * lookup. Mode 0 reads each file into memory once and serves later lookups from the cached bytes.
 * Strings can hold several languages separated by '|', and languageIndex picks one.
 */
package com.jalvirel.mad;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MadResource {

    private static int			sourceMode = 1;
    /**
     * Shared by the constructor and the getters; because it is one static field, a lookup and the
     * read that follows it must not interleave with another lookup.
     */
    private static DataInputStream	stream     = null;
    private static int			languageIndex   = 0;
    /**
     * In-memory copies of each file's bytes after its leading length int, indexed by file number;
     * the cache is allocated with 11 slots, so mode 0 serves only file numbers 0 to 10.
     */
    private static byte                 loadedArray[][] = null;
    private static boolean		loaded     = false;

    MadResource(int resourceId, int fileId) {
        try {
            if (sourceMode == 0 && loadedArray[fileId] == null) {
                DataInputStream inputStream;
                if (fileId == 0) {
                    inputStream = new DataInputStream(getClass().getResourceAsStream("/res/data.res"));
                } else {
                    inputStream = new DataInputStream(getClass().getResourceAsStream("/res/data"+ fileId + ".res"));
                }
                // The first int of a file is the byte count of the rest; in mode 1 the same int is
                // read and discarded instead.
                loadedArray[fileId] = new byte[inputStream.readInt()];
                inputStream.readFully(loadedArray[fileId]);
                inputStream.close();
            }
            if (sourceMode == 0) {
                stream = new DataInputStream(new ByteArrayInputStream(loadedArray[fileId]));
            }
            else
            if (sourceMode == 1) {
                if (stream != null)
                    stream.close();
                if (fileId == 0) {
                    stream = new DataInputStream(getClass().getResourceAsStream("/res/data.res"));
                } else {
                    	stream = new DataInputStream(getClass().getResourceAsStream("/res/data"+ fileId + ".res"));
                }
                stream.readInt();
            }
            // After the length int, a file holds its first resource id and then a table of int
            // offsets, one per resource; index is the entry's position in that table.
            int index = resourceId - stream.readInt();
            int size = 0;
            stream.skipBytes(index * 4);
            size = stream.readInt();
            // Moves the stream to the entry's offset, counted from the start of the file, which is
            // 4 bytes earlier in the data after the length int. For base 100 and resourceId 103,
            // index is 3 and the stream sits at byte 20 after reading the offset; an offset of 500
            // then skips 476 bytes to data byte 496, which is file byte 500.
            stream.skipBytes(size - (index + 2) * 4 - 4);
            return;
        } catch (Exception e) {
            // Failures are only printed, and the calling getter still goes on to read from the
            // stream.
            System.out.println("UMAD -->> " + e.toString());
        }
    }

    public static final void setSourceMode(int mode) {
        sourceMode = mode;
        // Drops the current stream so the next lookup opens a fresh one; the cache is allocated
        // only the first time mode 0 is chosen and is kept across later switches.
        stream = null;
        if (mode == 0 && loaded == false) {
            loadedArray = new byte[11][];
            for (int i = 0; i < 11; i++)
                loadedArray[i] = null;

            loaded = true;
        }
    }

    public static final Image getImage(int resourceId) {
        return getImage(resourceId, 0);
    }

    public static final Image getImage(int resourceId, int fileId) {
        try
        {
            new MadResource(resourceId, fileId);
            // Images and raw data are stored as an int byte count followed by that many bytes.
            int size = stream.readInt();
            byte data[] = new byte[size];
            stream.readFully(data);
            return Image.createImage(data, 0, data.length);
        }
        catch(Exception ex)
        {
            System.out.println("UMAD -->> MADResource.getImage error: " + ex.toString());
            return null;
        }
    }

    public static final String getString(int resourceId) {
        return getString(resourceId, 0);
    }

    public static final String getString(int resourceId, int fileId) {
        try
        {
            new MadResource(resourceId, fileId);
            String str = stream.readUTF();
            // Each '|' ends one language's text. For "en|fr|de", index 0 gives "en" and 1 gives
            // "fr", 2 takes substring(j) after the last bar to give "de", and 3 runs out of bars
            // and yields "Bad Language". A string with no bar is returned whole for any language.
            if (str.indexOf("|") != -1)
            {
                int i = 0;
                int j = 0;
                int l = str.indexOf("|");
                while(i != languageIndex && l != -1)
                {
                    j = l + 1;
                    i++;
                    l = str.indexOf("|", l + 1);
                }
                if(i == languageIndex)
                {
                    if(l != -1)
						str = str.substring(j, l);
					else
						str = str.substring(j);
                } 
                else
                { str = "Bad Language"; }
            }
            return str;
        }
        catch(Exception ex)
        {
            System.out.println("UMAD -->> MADResource.getString error: " + ex.toString());
        }
        return null;
    }

    public static final byte[] getRawData(int resourceId) {
        return getRawData(resourceId, 0);
    }

    public static final byte[] getRawData(int resourceId, int fileId) {
        try {
            new MadResource(resourceId, fileId);
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            return data;
        } catch (Exception ex) {
            System.out.println("UMAD -->> MADResource.getRawData error: " + ex.toString());
            return null;
        }
    }

    public static final void setLanguage(int i)
    {
        languageIndex = i;
    }

}
