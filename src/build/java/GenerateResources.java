import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

// Build-time generator of every resource the game opens (run by Maven in generate-resources):
// the string tables /l201.dat../l206.dat from src/main/strings, the bitmap fonts drawn from a JDK font,
// blank one-colour placeholder art and an empty MIDI file.
// Usage: java GenerateResources.java <strings dir> <output dir>
public class GenerateResources {
	// In the order of BaristaCanvas.languageNames: l201.dat is English ... l206.dat Portuguese.
	static final String[] LANGUAGES = { "en", "de", "es", "fr", "it", "pt" };

	// Placeholder art. Each entry is [count*]WIDTHxHEIGHT#RRGGBB, in the order CoffeeShop.loadImages reads them.
	static final String[][] ART = {
		{ "shop.res", "3*20x20#a0a0a0 240x16#8b5a2b 200x30#7a4a20 40x30#6a3a10 40x40#5e4636 3*20x20#e0a040 20x20#e06080"
			+ " 40x44#9a6a3a 2*40x36#9a6a3a 8*40x50#707880 15*36x40#707880 12*38x40#707880 12*16x16#f0d090 4*14x14#e0a040"
			+ " 4*30x44#604830 2*30x20#806040 24x24#505050 7*20x16#f8f0e0 8x36#40c040 8x36#204020" },
		{ "particles_alpha.res", "5*6x6#ffffff 4*12x12#ff4040 64x24#ffffff 30x8#302820 64x4#c0c0c0 2*10x10#ffd700"
			+ " 5*10x10#ff3030 3*8x8#d0d0ff 72*8x8#ffe080 30x10#302820" },
		{ "decorations.res", "60x40#a07050 80x50#b08060 120x30#303030 40x40#5080c0 40x40#f09050 120x30#404050 2*60x30#404050" },
		{ "abstract.res", "24x24#ffcc00 2*240x80#2a1a10 16x16#40c040 6*8x8#d0a060 24x24#5a3a28 200x24#3a2418 10x10#ffd700"
			+ " 10x10#606060 10x10#40c040 4*32x32#8090a0 240x18#b0602d 16x16#402a1e 60x30#909090 24x22#202028 4x22#505060"
			+ " 16x22#ffd700 16x22#80c0ff 20x6#808080 12x12#505050 12x12#ff3030 4x22#505060" },
		{ "customers.res", "6*30x40#3070c0 3*24x24#f0f0f0 20*16x16#f0c090" },
		{ "barista.res", "14*8x12#f0c090 20*24x36#c04040 4*18x18#f0c090 4*18x18#e0b080" },
		{ "icons.res", "12*24x24#e0e0e0 12*24x24#ffff80" },
		{ "intro_cup.png", "40x40#ffffff" }, { "intro_bg.png", "40x40#6a4a30" }, { "intro_gf.png", "120x80#c08040" },
		{ "intro_mi.png", "120x80#c08040" }, { "intro_text.png", "200x40#ffcc00" }, { "intro_shop.png", "200x40#ffcc00" },
		{ "intro_boy.png", "80x100#4080ff" }, { "intro_girl.png", "80x100#ff60a0" },
		{ "intro_boy_pose.png", "60x100#4080ff" }, { "intro_girl_pose.png", "60x100#ff60a0" },
		{ "a_spark_1.png", "6x6#ffff80" }, { "a_spark_2.png", "6x6#ffff80" }, { "a_spark_3.png", "6x6#ffff80" },
		{ "a_spark_4.png", "6x6#ffff80" }, { "a_spark_5.png", "6x6#ffff80" } };

	public static void main(String[] args) throws IOException {
		Path strings = Paths.get(args[0]), out = Paths.get(args[1]);
		Files.createDirectories(out);
		for (int i = 0; i < LANGUAGES.length; i++) {
			writeStrings(Files.readAllLines(strings.resolve(LANGUAGES[i] + ".txt"), StandardCharsets.UTF_8),
			             out.resolve("l20" + (i + 1) + ".dat"));
		}
		writeFont(out.resolve("font_main.fnt"), 13);
		writeFont(out.resolve("font_hud.fnt"), 12);
		for (String[] art : ART) {
			writeArt(out.resolve(art[0]), art[1]);
		}
		// A MIDI file with one track that holds only its end
		Files.write(out.resolve("music.mid"), new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0 });
	}

	// The format BaristaCanvas.readStrings reads: a short count, then each string as writeUTF.
	static void writeStrings(List<String> lines, Path file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
			out.writeShort(lines.size());
			for (String line : lines) {
				out.writeUTF(line);
			}
		}
	}

	// The format BaristaCanvas.loadFont reads; one glyph a character for printable ASCII and Latin-1,
	// white with a dark outline, each glyph as tall as a line; no accent map.
	static void writeFont(Path file, int size) throws IOException {
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, size);
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
		int height = metrics.getAscent() + metrics.getDescent() + 2;
		byte[] charMap = new byte[256];
		ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
		DataOutputStream glyphOut = new DataOutputStream(glyphs);
		int count = 0;
		for (int c = 0; c < 256; c++) {
			if (c < 32 || (c > 126 && c < 160)) {
				charMap[c] = (byte) 255;
				continue;
			}
			charMap[c] = (byte) count++;
			BufferedImage glyph = new BufferedImage(metrics.charWidth(c) + 2, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = glyph.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(font);
			String s = String.valueOf((char) c);
			g.setColor(new Color(0x201008));
			for (int dx = 0; dx <= 2; dx++) {
				for (int dy = 0; dy <= 2; dy++) {
					g.drawString(s, dx, metrics.getAscent() + dy);
				}
			}
			g.setColor(Color.WHITE);
			g.drawString(s, 1, metrics.getAscent() + 1);
			writeImage(glyphOut, glyph);
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
			out.writeInt(0);
			out.write(charMap);
			out.writeByte(count); // glyphs
			out.writeByte(height); // line height
			out.writeByte(metrics.getAscent() + 1); // baseline
			out.writeByte(metrics.charWidth(' ')); // width after the last glyph
			out.writeByte(-1); // spacing: outlines overlap by a pixel
			out.write(new byte[count]); // glyph offsets from the top of the line
			out.writeByte(0); // accent lift
			out.writeByte(255); // accent map start: none
			out.writeBoolean(false);
			glyphs.writeTo(out);
		}
	}

	static void writeArt(Path file, String spec) throws IOException {
		if (file.toString().endsWith(".png")) {
			// a lone picture, opened with Image.createImage(path)
			ImageIO.write(placeholder(spec), "png", file.toFile());
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String entry : spec.split(" ")) {
			int star = entry.indexOf('*');
			BufferedImage image = placeholder(entry.substring(star + 1));
			for (int i = star < 0 ? 1 : Integer.parseInt(entry.substring(0, star)); i > 0; i--) {
				writeImage(out, image);
			}
		}
		Files.write(file, bytes.toByteArray());
	}

	// WIDTHxHEIGHT#RRGGBB: a rectangle of one colour
	static BufferedImage placeholder(String size) {
		int x = size.indexOf('x'), hash = size.indexOf('#');
		BufferedImage image = new BufferedImage(Integer.parseInt(size.substring(0, x)),
		                                        Integer.parseInt(size.substring(x + 1, hash)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Integer.parseInt(size.substring(hash + 1), 16)));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		return image;
	}

	// As BaristaCanvas.readImage reads it: an int length, then a PNG.
	static void writeImage(DataOutputStream out, BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		out.writeInt(png.size());
		png.writeTo(out);
	}
}
