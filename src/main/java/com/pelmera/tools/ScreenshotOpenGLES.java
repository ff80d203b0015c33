/*
 * Reads a rectangle of the current GL framebuffer and turns it into an ARGB bitmap. It then
 * streams the bitmap, compressed as PNG or JPEG, over TCP to the host named by the capture.host
 * system property on port 16001. saveScreenshot chains captureBitmap and saveBitmap and must run
 * where gl has a current context.
 */
package com.pelmera.tools;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ScreenshotOpenGLES {

	private static final String host = System.getProperty("capture.host");

	private static Bitmap captureBitmap(int x, int y, int width, int height, GL10 gl) {
		
			// A zero width or height throws before any GL read.
			if (width==0 || height==0) {
				throw (new RuntimeException("ScreenshotOpenGLES::SavePixels uncorrect paramters given. width:"+width+" height:"+height));
			}
			
			int[] pixels = new int[width * height];
			IntBuffer pixelBuffer = IntBuffer.wrap(pixels);
			((Buffer) pixelBuffer).position(0);
			gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
					pixelBuffer);
			// GL gives RGBA bytes, bottom row first; a bitmap wants ARGB ints (little-endian: red and
			// blue swap places), top row first.
			int[] argb = new int[width * height];
			for (int row = 0; row < height; row++)
				for (int col = 0; col < width; col++) {
					int p = pixels[row * width + col];
					// For example, opaque red read as the int 0xFF0000FF becomes 0xFFFF0000, and
					// GL row 0 lands in bitmap row height-1.
					argb[(height - row - 1) * width + col] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
				}
			Bitmap bitmap; bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
			
			return bitmap;
	}
	
	// Sends the bitmap over a TCP connection; jpegQuality == -1 sends a lossless PNG.
	public static void saveBitmap(LogOutput logger, Bitmap bitmap, int jpegQuality) throws IOException, InterruptedException {

		logger.log(0, "SaveScreenshot_ForVideo ... 2 connecting client");
		TcpClient tc = new TcpClient(logger, 1);
		OutputStream output = tc.connect(host, 16001);
		BufferedOutputStream bufferedOutput = new BufferedOutputStream(output, 1024);

		logger.log(0, "SaveScreenshot_ForVideo ... 3 compressing bitmap onto stream");
		if (jpegQuality==-1) {	// lossless
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutput);
		} else {
			bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bufferedOutput);
		}

		// The buffered stream is flushed and closed before the client disconnects, so all
		// compressed bytes are written first.
		bufferedOutput.flush();
		bufferedOutput.close();
		
		logger.log(0, "SaveScreenshot_ForVideo ... 4 done (disconnectng)");
		tc.disconnect();

	}

	public static void saveScreenshot(LogOutput logger, GL10 gl, int x, int y, int width, int height, int jpegQuality) throws IOException, InterruptedException {
			logger.log(0, "SaveScreenshot_ForVideo ... 1 saving pixels");
			Bitmap bitmap = captureBitmap(x, y, width, height, gl);
			saveBitmap(logger, bitmap, jpegQuality);
	}
}
