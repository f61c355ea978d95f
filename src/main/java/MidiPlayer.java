import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * Plays the single bundled MIDI track. The Player is static, so all instances share it.
 */
public final class MidiPlayer
  extends CanvasUtil
  implements Runnable, PlayerListener
{

	private static int loopCount;
	private static Player player = null;
	private static String[] midiPaths  = { "/0.mid" };
	/**
	 * Buffer sizes in the same order as midiPaths; each resource is read into a buffer of exactly
	 * this size.
	 */
	private static int[]    midiSizes  = { 29667 };
	private ByteArrayInputStream stream  = null;
	private int                  level   = 0;
	private String[]             paths   = midiPaths;
	private byte[][]             midiData = new byte[paths.length][];

	MidiPlayer() throws IOException
	{
		for (byte byte0 = 0; byte0 < midiData.length; byte0++)
			midiData[byte0] = readResource(paths[byte0], midiSizes[byte0]);
	}
	//*******************************************************
	private byte[] readResource(String s, int i) throws IOException
	{
		byte[] mymidi = new byte [i];
		InputStream instream = MIDletBridge.getResourceAsStream(getClass(), s);
		try
		{
			new DataInputStream(instream).readFully(mymidi);
		}
		finally
		{
			instream.close();
		}
		return mymidi;
	}
	//*******************************************************
	public static void stopPlayer ()
	{
            // A failing stop() is ignored so that close() and clearing still happen. Afterwards
            // run() builds a fresh player.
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
		level = 0;
	}
	//********************************************************
	public final void setLevel2 (int i)
	{
            // Only level 0 acts here (stopping playback). A non-zero level just lets the next
            // run() play.
            level = i;
            if (level == 0)
                stopPlayer ();
	}
	//******************************************************
	public final void startPlayback (int loop)
	{
		try
		{
			// Playback runs on a new thread each call; loopCount is static, so the last caller's
			// value applies.
			loopCount = loop;
			Thread mythread = new Thread (this);
                        mythread.start ();
		}
		catch (Exception exception) {}
	}
	//*****************************************************
	public final void playerUpdate(Player player1, String s, Object obj)
	{
		if (s == "deviceAvailable")
			startPlayback(1);
            }
	//*****************************************************
	public final synchronized void run()
	{
		if (midiData.length > 0)
		{
			if (level != 0)
			{
				try
				{
					if (player != null)
					{
						// 400 is Player.STARTED. An existing player is resumed in place rather
						// than rebuilt, and a running one is left alone.
						if (player.getState() != 400)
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
				// Reached only when there is no player or resuming threw. A new player is built
				// from midiData[0].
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
					player.start();
					// The volume is set after start(). A failure here is swallowed, but playback
					// continues.
					VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
					volumecontrol.setLevel(40);
					stream = null;
				}
				catch (Exception exception1) {}
			}
		}
            }
}   // end of MidiPlayer
