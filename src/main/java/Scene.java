/*
 * Base for screens driven by the game loop: each update calls advance, which runs tick, and render
 * paints the scene. suspend and resume pair up through the suspended flag to stop and restart
 * music, and runUpdate wraps update between pushLayer and popLayer, which change layerDepth and
 * stop, then restart, the music.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene
  extends CanvasUtil
{
	/**
	 * When false, leaving the pause screen skips resume().
	 */
	protected boolean resumable = true;
	protected boolean suspended = false;
	public int    	  musicTrack = -1;

	protected abstract void update();
	//*****************************************************
	public abstract void render(Graphics g);
	//*****************************************************
	public abstract void release();
	//*****************************************************
	public void onHide()
	{
	}
	//*****************************************************
	protected abstract void tick();
	//*****************************************************
	protected void onSuspend()
	{
	}
	//*****************************************************
	public final void advance()
	{
		tick();
            }
	//*****************************************************
	public final void suspend()
	{
		// The flag makes repeated suspend calls harmless, so stopMusic and onSuspend run once per
		// suspension.
		if (!suspended)
		{
			suspended = true;
			stopMusic();
			onSuspend();
                    }
	}
	//*****************************************************
	public final void resume()
	{
            if (suspended)
            {
                suspended = false;
                waitingForResume = false;
                // playMusic runs only when musicTrack is not the default -1, although suspend always
                // calls stopMusic.
                if (musicTrack != -1)
                    playMusic();
            }
	}
        //*****************************************************
        public static void tickFrame()
        {
            // This counts a request that the game loop compares with loadTotal before counting
            // lag.
            loadDone++;
            repaintScreen();
    	}
	//*******************************************************
        protected static void pushLayer()
        {
            layerDepth++;
            stopMusic();
    	}
	//********************************************************
        protected static void popLayer()
        {
            layerDepth--;
            playMusic();
    	}
	//******************************************************
        public final void runUpdate()
        {
            // Music is stopped and layerDepth raised for the length of update, then both are
            // reversed; an exception thrown by update would skip popLayer.
            pushLayer ();
            update ();
            popLayer ();
        }
	//********************************************************
    	    	
}
