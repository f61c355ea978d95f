/*
 * Shows a run of full-screen logo images, one every 60 ticks, then an image taken from GmgMenu
 * with an OK label. A missing image, or a key press while OK shows, ends the splash through
 * changeState(0).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

	public final class SplashScreen
  extends Scene
{
	private Image    image;
	private boolean  showOk;
	private int      step;
	private int      bgColor = 0;

	SplashScreen()
	{
	}
	//********************************************************
	public final void update()
	{
	}
	//*******************************************************
	public final void render(Graphics g)
	{
		if (image != null)
		{
			g.setColor(bgColor);
			g.fillRect(0, 0, 240, 320);
			// Anchor 3 is HCENTER | VCENTER, centring the image on the 240 by 320 area.
			g.drawImage(image, 120, 160, 3);
		}
		if (showOk)
			font.drawText(g, "OK", 0, 320 - font.getLineHeight(), 0);
        }
	//*******************************************************
	public final void release()
	{
		image = null;
	}
	//*******************************************************
	protected final void tick()
	{
		if (step == 0)
		{
			bgColor = 0;
			image = loadImage("cl.png");
		}
		else if (step == 60)
		{
			bgColor = 0;
			image = loadImage("tt.png");
		}
		else if (step == 120)
		{
			bgColor = 13414;
			image = loadImage("dc.png");
		}
		else if (step == 180)
		{
			bgColor = 0;
			image = loadImage("sx.png");
		}
		else if (step == 240)
		{
			bgColor = 0;
			image = loadImage("cs.png");
			// A missing last logo jumps straight to the step-300 block within this same tick.
			if (image == null)
			{
				step = 300;
			}
		}
		if (step == 300)
		{
			image = null;
			bgColor = 0;
			image = GmgMenu.takeImage();
			if (image != null)
			{
				showOk = true;
			}
		}
		if (image == null)
			changeState((byte) 0);
		if (showOk)
			if (isKeyPressed(0x200001))
			{
				changeState((byte) 0);
		}
		step++;
	}
}
