/*
 * Stand-in for a device: the phone's camera, which a JVM run (Robolectric, tests) does not have.
 * It "takes" the picture stored in the file named by the system property app.camera.picture
 * (a PNG or JPEG, read with javax.imageio) and hands over its pixels. No property, or no such
 * file, is a camera that cannot be opened. Used by com.app.zxing.CaptureActivity.
 */
package camera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class StubCamera {

	/** System property naming the picture file the camera hands over. */
	public static final String PROPERTY = "app.camera.picture";

	private final File file;
	private boolean released;

	private StubCamera(File file) {
		this.file = file;
	}

	/**
	 * Opens the camera, or returns null when there is none (property unset or file missing).
	 */
	public static StubCamera open() {
		String path = System.getProperty(PROPERTY);
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		File f = new File(path.trim());
		if (!f.isFile()) {
			return null;
		}
		return new StubCamera(f);
	}

	/**
	 * Takes a picture: the file's pixels as ARGB ints, row by row.
	 *
	 * @throws IOException when the camera was released or the file is not a readable image
	 */
	public Picture takePicture() throws IOException {
		if (released) {
			throw new IOException("camera released");
		}
		BufferedImage image = ImageIO.read(file);
		if (image == null) {
			throw new IOException("not an image: " + file);
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		return new Picture(w, h, pixels);
	}

	public void release() {
		released = true;
	}

	/** One picture: width, height and ARGB pixels (width * height, row-major). */
	public static class Picture {
		public final int width;
		public final int height;
		public final int[] pixels;

		public Picture(int width, int height, int[] pixels) {
			this.width = width;
			this.height = height;
			this.pixels = pixels;
		}
	}
}
