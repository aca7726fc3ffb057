/*
 * Holds one overlay image, scaled to its configured size, as a native frame of 4 bytes per pixel
 * whose alpha is scaled by the opacity. loadImage builds each new frame apart from the current one
 * and then swaps it in. Because loadImage and getVideoFrame are synchronized, a caller of
 * getVideoFrame gets either the old frame or the finished new one. A key of path, size and opacity
 * decides whether the file is read again, so a change of position only moves the current frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An overlay image for a source or destination video: where it is (index, x, y, align), its size
 * (-1 keeps the image's own), its opacity in percent and the image file. loadImage reads the file
 * into a native BGRA frame.
 */
public class TranscoderVideoOverlayFrame
{
	private int index = 0;
	private boolean enabled = true;
	private String imagePath = null;
	private int opacity = 100;
	private int x = 0;
	private int y = 0;
	/**
	 * Any value of 0 or less keeps the image's own size, since the test below is width > 0.
	 */
	private int width = -1;
	private int height = -1;
	private int align = 0;

	/**
	 * Starts empty, with no bytes, and is replaced as a whole by each load that reads the file.
	 */
	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	/**
	 * Null until the first load, so the first call always reads the file.
	 */
	private String loadedKey = null;

	/**
	 * Reads the image file (a relative path is taken from the application's content folder) and
	 * turns it into the native frame; the file is read again only when the path, size or opacity
	 * has changed.
	 */
	public synchronized void loadImage(IApplicationInstance appInstance)
	{
		if (imagePath == null)
			return;

		File file = new File(imagePath);
		// With no application instance or no storage path, a relative path stays relative to the
		// process's working directory.
		if (!file.isAbsolute() && appInstance != null && appInstance.getStreamStoragePath() != null)
			file = new File(appInstance.getStreamStoragePath(), imagePath);

		String path = file.getPath();
		// For example, "logo.png" under /content with width -1, height -1 and opacity 80 gives
		// "/content/logo.png|-1|-1|80". Position and align are not part of the key.
		String loadKey = path + "|" + width + "|" + height + "|" + opacity;
		if (loadKey.equals(loadedKey))
		{
			// Only the position or align can differ here, so the current frame is moved in place.
			videoFrame.x = x;
			videoFrame.y = y;
			videoFrame.align = align;
			return;
		}
		// The key is stored before the read, so a file that fails is not tried again until the
		// path, size or opacity changes.
		loadedKey = loadKey;

		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		try
		{
			BufferedImage image = ImageIO.read(file);
			// ImageIO.read returns null when no reader knows the format; the frame then keeps no
			// bytes but still gets its position.
			if (image != null)
			{
				// Each side is chosen separately. Width 200 with height -1 on a 400x100 image
				// gives 200x100, so the aspect ratio is not kept.
				int frameWidth = width > 0 ? width : image.getWidth();
				int frameHeight = height > 0 ? height : image.getHeight();
				if (frameWidth != image.getWidth() || frameHeight != image.getHeight())
				{
					BufferedImage scaled = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
					Graphics2D graphics = scaled.createGraphics();
					graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					graphics.drawImage(image, 0, 0, frameWidth, frameHeight, null);
					graphics.dispose();
					image = scaled;
				}

				int level = Math.max(0, Math.min(100, opacity));
				// Shifting left by 2 multiplies by 4: a 200x100 frame takes 80000 bytes.
				byte[] bytes = new byte[(frameWidth * frameHeight) << 2];
				int pos = 0;
				for (int row = 0; row < frameHeight; row++)
				{
					for (int col = 0; col < frameWidth; col++)
					{
						int argb = image.getRGB(col, row);
						// getRGB packs alpha, red, green, blue from the high byte down; the bytes
						// are written as blue, green, red, alpha.
						bytes[pos++] = (byte)(argb & 0xff);
						bytes[pos++] = (byte)((argb >> 8) & 0xff);
						bytes[pos++] = (byte)((argb >> 16) & 0xff);
						// Alpha 255 at opacity 50 gives 12750 / 100 = 127, because integer
						// division truncates.
						bytes[pos++] = (byte)((((argb >>> 24) & 0xff) * level) / 100);
					}
				}

				frame.width = frameWidth;
				frame.height = frameHeight;
				frame.bytes = bytes;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error("TranscoderVideoOverlayFrame.loadImage[" + path + "]: " + e.toString());
		}

		// Position and align are set even when the read failed, so the empty frame still carries
		// the current placement.
		frame.x = x;
		frame.y = y;
		frame.align = align;
		videoFrame = frame;
	}

	public synchronized TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setAlign(int align)
	{
		this.align = align;
	}
}
