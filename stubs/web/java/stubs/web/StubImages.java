// Stand-in for the library's outside web services, used by the tests and the example only.
package stubs.web;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Draws the PNGs of the stand-in server: tiles with their z/x/y written in a 3x5 pixel font, and
 * one-shape placeholder icons.
 */
final class StubImages {
	private static final String CHARS = "0123456789/";
	// Rows of three pixels, top to bottom.
	private static final String[] GLYPHS = {
		"111101101101111", "010110010010111", "111001111100111", "111001111001111",
		"101101111001001", "111100111001111", "111100111101111", "111001010010010",
		"111101111101111", "111101111001111", "001001010100100"};

	static {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
	}

	private StubImages() {
	}

	/** A tile of one colour picked from the layer name, with "z/x/y" in the middle. */
	static byte[] tile(String layer, int z, long x, long y, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// Every tile is one flat colour with its z/x/y drawn in a pixel font, not map imagery, and
		// only the layer name picks the colour, so all styles and formats of one layer look alike.
		g.setColor(Color.getHSBColor((layer.hashCode() & 0xffff) / 65536f, 0.35f, 0.95f));
		g.fillRect(0, 0, size, size);
		g.setColor(new Color(0x202020));
		g.drawRect(0, 0, size - 1, size - 1);
		String text = z + "/" + x + "/" + y;
		int scale = Math.max(1, Math.min(size / 64, (size - 16) / (text.length() * 4)));
		int left = (size - (text.length() * 4 - 1) * scale) / 2;
		int top = (size - 5 * scale) / 2;
		for (int i = 0; i < text.length(); i++) {
			String glyph = GLYPHS[CHARS.indexOf(text.charAt(i))];
			for (int p = 0; p < 15; p++) {
				if (glyph.charAt(p) == '1') {
					g.fillRect(left + (i * 4 + p % 3) * scale, top + p / 3 * scale, scale, scale);
				}
			}
		}
		g.dispose();
		return png(img);
	}

	/**
	 * A placeholder of one shape on a clear background: "tag" a blue circle, "camera-motion" a red
	 * square, other "camera-..." a green square, "event" an orange triangle, anything else a
	 * purple rectangle filling the image.
	 */
	static byte[] icon(String kind, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		int m = size / 8, s = size - 2 * m;
		if (kind.equals("tag")) {
			g.setColor(new Color(0x1E5AD2));
			g.fillOval(m, m, s, s);
		} else if (kind.startsWith("camera")) {
			g.setColor(new Color(kind.equals("camera-motion") ? 0xD22828 : 0x1E9B3C));
			g.fillRect(m, m, s, s);
		} else if (kind.equals("event")) {
			g.setColor(new Color(0xF08C00));
			g.fillPolygon(new int[]{size / 2, size - m, m}, new int[]{m, size - m, size - m}, 3);
		} else {
			g.setColor(new Color(0x7846B4));
			g.fillRect(0, 0, size, size);
		}
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
