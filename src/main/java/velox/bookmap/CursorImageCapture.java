/*
 * Renders a Windows system cursor into an ARGB image through native user and GDI calls. The cursor
 * is drawn twice into a memory device context, each time with different draw flags: once for its
 * colors and once for its mask. The mask pass then sets full opacity on the color image wherever
 * the mask is black.
 */
package velox.bookmap;

import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;

/**
 * Renders a system cursor into a {@link BufferedImage} through native Windows
 * calls.
 */
class CursorImageCapture {
	private static void drawCursor(BufferedImage bufferedImage, int cursorID, int flags) {
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();

		NativeUser user = NativeUser.INSTANCE;

		NativeGdi gdi = NativeGdi.INSTANCE;

		Pointer cursor = user.LoadCursorW(Pointer.NULL, cursorID);
		
		Pointer hdc = gdi.CreateCompatibleDC(Pointer.NULL);
		
		Pointer bitmap = gdi.CreateCompatibleBitmap(hdc, width, height);
		
		gdi.SelectObject(hdc, bitmap);
		
		user.DrawIconEx(hdc, 0, 0, cursor, 0, 0, 0, Pointer.NULL, flags);
		
		for(int x = 0; x < width; ++x) {
			for(int y = 0; y < height; ++y) {
				int color = gdi.GetPixel(hdc, x, y);
				// GetPixel returns a COLORREF laid out as 0x00BBGGRR. This swaps the lowest and
				// third bytes so setRGB receives 0xRRGGBB; for example 0x000000FF becomes
				// 0x00FF0000.
				color = (color & 0xFF00FF00) | ((color & 0xFF) << 16) | ((color >> 16) & 0xFF);
				bufferedImage.setRGB(x, y, color);
			}
		}
		
		gdi.DeleteObject(bitmap);
		gdi.DeleteDC(hdc);
	}
	
	public static BufferedImage captureCursorImage(int cursorID) {
		int width = NativeUser.INSTANCE.GetSystemMetrics(13);
		int height = NativeUser.INSTANCE.GetSystemMetrics(14);
		BufferedImage withMask = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		drawCursor(withMask, cursorID, 3);
		
		BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		drawCursor(mask, cursorID, 1);
		
		overlayMask(withMask, mask);
		
		return withMask;
	}
	
	// makes pixels opaque wherever the mask is black
	private static void overlayMask(BufferedImage withMask, BufferedImage mask) {
		int width = withMask.getWidth();
		int height = withMask.getHeight();
		for(int x = 0; x < width; ++x) {
			for(int y = 0; y < height; ++y) {
				int maskRgb = mask.getRGB(x, y) & 0x00FFFFFF;
				if(maskRgb == 0x000000) {
					// OR-ing 0xFF into the top byte sets alpha to opaque and keeps the existing
					// RGB.
					int argb = 0xFF << 24 | withMask.getRGB(x, y);
					withMask.setRGB(x, y, argb);
				}
			}
		}
	}
}
