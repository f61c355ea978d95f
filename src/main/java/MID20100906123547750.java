/*
 * MIDlet lifecycle hooks: the first startApp initializes CanvasUtil with this MIDlet and later
 * ones only unpause; pauseApp pauses, stops music and reports the pause, and destroyApp shuts
 * CanvasUtil down.
 */
import javax.microedition.midlet.MIDlet;

public class MID20100906123547750
  extends MIDlet
{
	private boolean   started;

	public MID20100906123547750()
	{
		super();
	}
	//************************************************************
	protected void destroyApp(boolean bUnconditional)
	{
	  CanvasUtil.shutdown();
	}
	//************************************************************
	protected void pauseApp()
	{
		CanvasUtil.setPaused(true);
	        MidiPlayer.stopPlayer();
		notifyPaused();
		System.gc();
		Thread.yield();
	}
	//*******************************************************
	protected void startApp()
	{
		if (!started)
		{
			started = true;
			CanvasUtil.initialize(this);
		}
		CanvasUtil.setPaused(false);
	}
}   // end of MID20100906123547750
