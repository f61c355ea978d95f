import javax.microedition.lcdui.Graphics;

/**
 * advance() runs only tick(); update() runs only through runUpdate(), wrapped in pushLayer and
 * popLayer.
 */
public abstract class Scene
  extends CanvasUtil
{
	protected boolean resumable = true;
	protected boolean running = false;
	public int    	  taskId = -1;

	protected abstract void update();
	//*****************************************************
	public abstract void render(Graphics s);
	//*****************************************************
	public abstract void release();
	//*****************************************************
	public void onHide()
	{
	}
	//*****************************************************
	protected abstract void tick();
	//*****************************************************
	protected void onStart()
	{
	}
	//*****************************************************
	public final void advance()
	{
		tick();
            }
	//*****************************************************
	public final void start()
	{
		// The flag makes repeated start calls harmless, so enterLayer and onStart run once per
		// start.
		if (!running)
		{
			running = true;
			stopEngine();
			onStart();
                    }
	}
	//*****************************************************
	public final void stop()
	{
            if (running)
            {
                running = false;
                waitingForResume = false;
                // exitLayer runs only when taskId is not the default -1, although start always
                // calls enterLayer.
                if (taskId != -1)
                    resetEngine();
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
            stopEngine();
    	}
	//********************************************************
        protected static void popLayer()
        {
            layerDepth--;
            resetEngine();
    	}
	//******************************************************
        public final void runUpdate()
        {
            // If update throws, popLayer does not run and layerDepth stays raised.
            pushLayer ();
            update ();
            popLayer ();
        }
	//********************************************************
    	    	
}
