/*
 * Keeps MIDI resources in memory and plays the first one through a single static media Player.
 * startPlayback records a loop count and starts a thread whose run either restarts the existing
 * player or builds a new one from the stored bytes; level 0 blocks playback, and setLevel(0) also
 * stops it. As the player's listener, it starts playback again with one loop when the device
 * becomes available.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

public final class MidiPlayer
  extends CanvasUtil
  implements Runnable, PlayerListener
{

	private static int loopCount;
	private static Player player = null;
	private static String[] midiPaths  = { "/0.mid" };
	/**
	 * Byte sizes matching midiPaths entry by entry; each resource is read as exactly this many
	 * bytes.
	 */
	private static int[]    midiSizes  = { 29667 };
	private ByteArrayInputStream stream  = null;
	private int                  level   = 0;
	private String[]             paths   = midiPaths;
	private byte[][]             midiData = new byte[paths.length][];

	MidiPlayer() throws IOException
	{
		for (int i = 0; i < midiData.length; i++)
			midiData[i] = readResource(paths[i], midiSizes[i]);
	}
	//*******************************************************
	private byte[] readResource(String path, int size) throws IOException
	{
		// readFully fails if the resource is shorter than size; the stream is closed either way.
		byte[] data = new byte [size];
		InputStream stream = MIDletBridge.getResourceAsStream(getClass(), path);
		try
		{
			new DataInputStream(stream).readFully(data);
		}
		finally
		{
			stream.close();
		}
		return data;
	}
	//*******************************************************
	public static void stopPlayer ()
	{
            // Errors from stop are ignored so that the player is still closed and cleared, letting
            // the next run build a new one.
            if (player != null)
            {
                try
                {
                    player.stop ();
                }
                catch (Exception e)
                {
                }
                player.close ();
                player = null;
            }
	}
	//********************************************************
	public final int getLevel()
	{
		return level;
	}
	//********************************************************
	public final void init()
	{
		// Clears the level without stopping a player that is already running.
		level = 0;
	}
	//********************************************************
	public final void setLevel (int level)
	{
            this.level = level;
            if (level == 0)
                stopPlayer ();
	}
	//******************************************************
	public final void startPlayback (int loop)
	{
		try
		{
			// Kept in the static field because the new thread reads it only when it builds a
			// player.
			loopCount = loop;
			new Thread (this).start ();
		}
		catch (Exception exception) {}
	}
	//*****************************************************
	public final void playerUpdate(Player player, String event, Object data)
	{
		if (event == DEVICE_AVAILABLE)
			startPlayback(1);
            }
	//*****************************************************
	public final synchronized void run()
	{
		// run is synchronized on this instance, so threads from repeated startPlayback calls run
		// one after another.
		if (midiData.length > 0)
		{
			if (level != 0)
			{
				try
				{
					if (player != null)
					{
						// An existing player is resumed in place rather
						// than rebuilt, and a running one is left alone.
						if (player.getState() != Player.STARTED)
						{
							System.out.println("Plasound player started");
							player.start();
						}
						return;
					}
				}
				catch (Exception e)
				{
					System.out.println("Plasound.." + e);
				}
				// Reached when there is no player or restarting it threw; any old player is
				// stopped and closed before a new one is built from midiData[0].
				try
				{
					if (player != null)
					{
						player.stop();
						player.close();
						player = null;
					}
					stream = new ByteArrayInputStream(midiData [0]);
					player = Manager.createPlayer(stream, "audio/midi");
					player.setLoopCount(loopCount);
					player.addPlayerListener(this);
					// The volume control is looked up after start, so a failure there is swallowed
					// while the player keeps going.
					player.start();
					((VolumeControl) player.getControl("VolumeControl")).setLevel(40);
					stream = null;
				}
				catch (Exception e) {}
			}
		}
            }
}   // end of MidiPlayer
