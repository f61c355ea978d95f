/*
 * Plays frame sequences from a SpriteSheet: playRepeated picks a sequence, direction and loop
 * count, each advance call counts ticks and steps the frame once the current frame's interval runs
 * out, and draw paints whichever frame is current. A sheet must be set before any play or draw
 * call, because playRepeated reads frame counts and intervals from it. Playback stops by itself
 * after the last pass and leaves the end frame showing, which isFinished reports.
 */
import javax.microedition.lcdui.Graphics;

public final class Animator
{
	SpriteSheet  frames;
	private short             frameInterval;
	private short             frameCount;
	private short             frameIndex;
	private short             sequenceId;
	private short             repeatsLeft;
	private boolean           playing;
	private short             tickCounter;
	private byte              direction;

	  /**
	   * Leaves frames null, so setFrames must run before any play, advance or draw call.
	   */
	  Animator()
	{
	}
	//**********************************************************
	public Animator(SpriteSheet sheet)
	{
		setFrames(sheet);
	}
	//**********************************************************
	public final void advance()
	{
		if (playing)
		{
			tickCounter++;
			// With an interval of 3 the frame changes on every third advance call, since the
			// counter reaches 3 and restarts from 0.
			if (tickCounter >= frameInterval)
			{
				tickCounter = 0;
				if (direction > 0)
				{
					frameIndex++;
					if (frameIndex >= frameCount)
					{
						// A negative count loops forever and is never decremented; otherwise 2
						// wraps once and stops at the second end, while 1 or 0 stops at the first
						// end.
						if (repeatsLeft < 0 || --repeatsLeft > 0)
							frameIndex = 0;
						else
						{
							playing = false;
							frameIndex = (short) (frameCount - 1);
		                                }
                                	}
				}
				else
				{
					frameIndex--;
					if (frameIndex < 0)
					{
						if (repeatsLeft < 0 || --repeatsLeft > 0)
							frameIndex = (short) (frameCount - 1);
						else
						{
							playing = false;
							frameIndex = 0;
						}
					}
				}
                                // Each frame shows for its own interval.
                                frameInterval = (short) (frames.getFrameMeta(sequenceId, frameIndex));
			}
		}
	}
	//************************************************************
	public final void playSequence(int id)
	{
		playRepeated(id, 1, 1);
           }
	//***********************************************************
	public final void playRepeated(int id, int loops, int direction)
	{
		// A looping call for the sequence that is already playing returns early, so it can be
		// issued every tick without restarting; one-shot calls always restart.
		if (loops != 1 && id == sequenceId && playing)
			return;
		this.direction = (byte) direction;
		playing = true;
		repeatsLeft = (short) loops;
		tickCounter = 0;
		sequenceId = (short) id;
		frameCount = (short) (frames.getFrameOpCount(id));
		frameIndex = (short) ((direction > 0) ? 0 : frameCount - 1);
		frameInterval = (short) frames.getFrameMeta(id, frameIndex);
        }
	//**************************************************************
        public final void setFrames(SpriteSheet sheet)
        {
            frames = sheet;
            playing = false;
        }
	//***************************************************************
	public final void playNamed(String s)
	{
		playRepeated(frames.findFrame(s), 1, 1);
            }
	//***************************************************************
	public final void draw(Graphics g, int x, int y)
	{
		frames.paintFrame(g, sequenceId, frameIndex, x, y);
           }
	//*****************************************************************
        public final boolean isFinished()                           { return !playing; }

	public final void playLoop(int id)
	{
		playRepeated(id, -1, 1);
            }
	//*******************************************************************
        public final void playLoopNamed(String s)
        {
		playRepeated(frames.findFrame(s), -1, 1);
	}
	//*******************************************************************
	public final void setFrame(int i)
	{
		// Shows frame 0 of sequence i without playing; frameCount is left over from the last play.
		playing = false;
		sequenceId = (short) i;
		frameIndex = 0;
	}
}
