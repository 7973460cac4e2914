/*
 * Wraps one decoded image and cuts it into frames. split builds row-major sub-sheets that share
 * the source image and record their cell offset. drawClipped clips to the cell and shifts the
 * whole image so that only that cell shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	private Image image;

	public short width, height;
	private int frameX, frameY;

	public SpriteSheet(final String path)
	{
		final byte[] data = GameScreen.readResource(path);

		// If decoding fails, image stays null and width and height stay 0.
		try
		{
			image = Image.createImage(data, 0, data.length);

			width = (short) image.getWidth();
			height = (short) image.getHeight();
		} catch (final Exception e)
		{}
	}

	/**
	 * Internal constructor for creating rectangle chunks from existing sheet
	 */
	private SpriteSheet(final SpriteSheet source, final int col, final int row,
			final int w, final int h)
	{
		width = (short) w;
		height = (short) h;
		image = source.image;

		frameX = w * col;
		frameY = h * row;
	}

	/**
	 * Divide sheet to vertical columns
	 */
	public final SpriteSheet[] splitIntoColumns(final int columns)
	{
		return split(width / columns, height);
	}

	public final SpriteSheet[] split(final int w, final int h)
	{
		// Pixels beyond whole cells are dropped, so a 100 by 32 sheet split 32 by 32 gives 3
		// frames.
		final int columns = width / w;
		final int rows = height / h;

		int index = 0;

		final SpriteSheet[] frames = new SpriteSheet[columns * rows];

		for ( int y = 0; y < rows; y++ )
			for ( int x = 0; x < columns; x++ )
				frames[index++] = new SpriteSheet(this, x, y, w, h);

		return frames;
	}

	public final void drawClipped(final Graphics g, final int x, final int y)
	{
		// The clip remains set on g after this call.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - frameX, y - frameY, Graphics.LEFT | Graphics.TOP);
	}

	public final void draw(final Graphics g, final int x, final int y)
	{
		g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
