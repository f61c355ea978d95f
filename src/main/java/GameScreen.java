/*
 * Full-screen canvas that runs the game loop on its own thread and keeps the pressed keys as bits
 * in keyState. Each frame the loop runs one update of CanvasUtil.currentScene, repaints, then
 * sleeps out the rest of a 31 ms frame; while CanvasUtil.paused is set it instead polls every 100
 * ms for the resume key. hideNotify and showNotify switch that pause flag as the canvas leaves and
 * returns to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas implements Runnable
{
        private volatile boolean        running;
        private static int          frameTime  = 31;
        /**
         * Reset to 0 at the start of each frame that has a scene, so it holds at most the latest
         * frame's overrun.
         */
        private static int          lagMs = 0 - frameTime;
        public Graphics         g;
        /**
         * Code of the most recent press, whichever key it was; releases leave it unchanged.
         */
        public int         lastKey    = 0;
        public int              keyState;

	public GameScreen()
	{
		// False keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
		try
		{
			// The unlock flag becomes true only when this application property equals "true"
			// ignoring case; a missing property or any exception leaves it false.
			String cheat = CanvasUtil.midlet.getAppProperty("Cheat");
			if (cheat != null)
			{
				if (cheat.toLowerCase().compareTo("true") == 0)
					MenuScreen.allLevelsUnlocked = true;
				else
					MenuScreen.allLevelsUnlocked = false;
			}
			else
				MenuScreen.allLevelsUnlocked = false;
		}
		catch (Exception exception)
		{
			MenuScreen.allLevelsUnlocked = false;
		}
	}
	//*************************************************
	public final void initGraphics()
	{
		g = getGraphics();
            }
	//******************************************************
	public final void startLoop()
	{
            running = true;
            new Thread (this).start ();
        }
	//******************************************************
	public final void stopLoop()
	{
            running = false;
	}
	//********************************************************
	protected final void hideNotify()
	{
		CanvasUtil.setPaused(true);
	}
	//*******************************************************
        protected final void keyPressed(int i)
        {
            lastKey = i;
            super.keyPressed(i);
		// Key codes -6 and -7 set bits 0x200000 and 0x400000; digit n sets 0x80 shifted left by n,
		// star sets 0x20 and pound 0x40. Bits stay set until keyReleased clears them, and other
		// keys set nothing.
		if(i == -6)
			keyState|= 0x200000;
		else if(i == -7)
			keyState|= 0x400000;
		else if(i == Canvas.KEY_NUM0)
			keyState|= 0x80;
		else if(i == Canvas.KEY_NUM1)
			keyState|= 0x100;
		else if(i == Canvas.KEY_NUM2)
			keyState|= 0x200;
		else
        		if(i == Canvas.KEY_NUM3)
        			keyState|= 0x400;
        		else if(i == Canvas.KEY_NUM4)
        			keyState|= 0x800;
        		else if(i == Canvas.KEY_NUM5)
        			keyState|= 0x1000;
        		else if(i == Canvas.KEY_NUM6)
        			keyState|= 0x2000;
        		else if(i == Canvas.KEY_NUM7)
        			keyState|= 0x4000;
        		else if(i == Canvas.KEY_NUM8)
        			keyState|= 0x8000;
        		else if(i == Canvas.KEY_NUM9)
        			keyState|= 0x10000;
        		else if(i == Canvas.KEY_STAR)
        			keyState|= 0x20;
        		else if(i == Canvas.KEY_POUND)
        			keyState|= 0x40;
            }
	//**************************************************
	public final void keyReleased(int i)
	{
		super.keyReleased(i);
		// Clears the same bit that keyPressed set for each key.
		if(i == -6)
			keyState&= ~0x200000;
		else if(i == -7)
			keyState&= ~0x400000;
		else if(i == Canvas.KEY_NUM0)
			keyState&= ~0x80;
		else if(i == Canvas.KEY_NUM1)
			keyState&= ~0x100;
		else if(i == Canvas.KEY_NUM2)
			keyState&= ~0x200;
		else if(i == Canvas.KEY_NUM3)
			keyState&= ~0x400;
		else if(i == Canvas.KEY_NUM4)
			keyState&= ~0x800;
		else if(i == Canvas.KEY_NUM5)
			keyState&= ~0x1000;
		else if(i == Canvas.KEY_NUM6)
			keyState&= ~0x2000;
		else if(i == Canvas.KEY_NUM7)
			keyState&= ~0x4000;
		else if(i == Canvas.KEY_NUM8)
			keyState&= ~0x8000;
		else if(i == Canvas.KEY_NUM9)
			keyState&= ~0x10000;
		else
			if(i == Canvas.KEY_STAR)
				keyState&= ~0x20;
			else
				if(i == Canvas.KEY_POUND)
					keyState&= ~0x40;
	}
	//*****************************************************************
	public final void keyRepeated(int i)
	{
	    	super.keyRepeated(i);
        }
	//******************************************************************
	public final void run()
	{
		// Setup runs on the loop thread before the first frame: a repaint, loading the
		// configuration, then the splash scene.
		CanvasUtil.repaintScreen();
                GmgMenu.loadConfig();
		CanvasUtil.setScene(new SplashScreen());
		while (running)
		{
			// No scene updates run while paused; the prompt flag is raised only when
			// CanvasUtil.wasPaused is set.
			while (CanvasUtil.paused)
			{
				CanvasUtil.sleep(100L);
				if (CanvasUtil.waitingForResume)
				{
					if (CanvasUtil.wasPaused)
					{
						CanvasUtil.pausePromptShown = true;
						CanvasUtil.repaintScreen();
					}
					CanvasUtil.pollKeys();
					// 0x200000 is the bit for key code -6. Resuming calls onHide and, for
					// resumable scenes, resume().
					if (CanvasUtil.isKeyPressed(0x200000))
					{
						CanvasUtil.waitingForResume = false;
						CanvasUtil.paused = false;
						CanvasUtil.pausePromptShown = false;
						if (CanvasUtil.currentScene != null)
						{
							CanvasUtil.currentScene.onHide();
							if (CanvasUtil.currentScene.resumable)
								CanvasUtil.currentScene.resume();
						}
					}
				}
			}

			long          ms = System.currentTimeMillis ();
			if (CanvasUtil.currentScene != null)
			{
				lagMs = 0;
				int i = 1;
				do
				{
				     // The counter starts at 1, so exactly one update runs per frame; it sleeps 1
				     // ms, polls keys and advances the scene, and a cleared running flag stops it
				     // before any of that.
				     if (--i < 0)
					break;
                                     if (!running)
                                         break;
                                     CanvasUtil.sleep(1L);
                                     CanvasUtil.totalUpdates++;
                                     CanvasUtil.pollKeys();
                                     CanvasUtil.currentScene.advance();
				}
				while (true);
				CanvasUtil.timestamp++;
                                // Checked again so that a stopped loop returns without a final
                                // repaint.
                                if (!running)
                                    return;
                                CanvasUtil.repaintScreen();
			}
                        ms = System.currentTimeMillis() - ms;
			// For example 20 ms of work sleeps 11 ms more, while 40 ms sleeps not at all and, once
			// loadDone equals loadTotal, records 9 ms of lag.
			if (ms < frameTime)
				CanvasUtil.sleep(frameTime - ms);
			else
                            if (CanvasUtil.loadDone == CanvasUtil.loadTotal)
                                lagMs += ms - frameTime;
		}
	}
	//***********************************************************
	protected final void showNotify()
	{
		try
		{
			// Waits half a second on the calling thread before unpausing the loop.
			Thread.sleep(500L);
		}
		catch (Exception exception) {}
		CanvasUtil.setPaused(false);
	}
}
