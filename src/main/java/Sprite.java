/*
 * Base sprite with a fixed-point position, where the pixel is posX >> 9, drawn bottom-centred at x
 * minus halfWidth and y minus height. reset must follow any change of frames, because it caches
 * those sizes.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite
{

	public int posX, posY, speedX, velocity;
	public int frame;
	public int state;
	public SpriteSheet[] frames;
	public int halfWidth, height;

	public Sprite(final SpriteSheet[] frames_)
	{
		frames = frames_;
		reset();
	}

	public final void reset()
	{
		if (frames != null)
		{
			halfWidth = frames[0].width >> 1;
			height = frames[0].height;
		}
		speedX = velocity = 0;

	}

	public final void draw(final Graphics g)
	{
		frames[frame].drawClipped(g, (posX >> 9) - halfWidth, (posY >> 9)
				- height);
	}

	public final int getLeft()
	{
		return (posX >> 9) - halfWidth;
	}

	public final int getCenterX()
	{
		// Because halfWidth is frames[0].width >> 1, this equals posX >> 9.
		return (posX >> 9) - halfWidth + (frames[0].width >> 1);
	}

	public final int getRight()
	{
		return (posX >> 9) - halfWidth + frames[0].width;
	}

}
