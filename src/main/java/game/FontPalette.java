/*
 * Builds shared fonts and six menu labels once, in a static initializer that runs when the class
 * is first used; menuLabels copies the first six entries of GameTexts.packageDescriptions, so that
 * array must hold at least six.
 */
package game;

import javax.microedition.lcdui.Font;

public final class FontPalette {
	public static final Font smallFont;
	public static final Font boldFont;
	public static final Font largeFont;
	public static final short[] flags;
	private static final int fontBaseline;
	public static final String[] menuLabels;

	static {
		// getFont takes face, style and size constants: (0, 1, 8) is a small bold system font, (0,
		// 1, 0) a medium bold one, and (64, 1, 16) a large bold proportional font.
		smallFont = Font.getFont(0, 1, 8);
		Font.getFont(0, 0, 8);
		boldFont = Font.getFont(0, 1, 0);
		largeFont = Font.getFont(64, 1, 16);
		flags = new short[] { 0, 1, };
		// smallFont must already be assigned here, as its baseline is read.
		fontBaseline = FontPalette.smallFont.getBaselinePosition();
		final int[] metrics = new int[] { 20, 33, 17, };
		final int[] colors = new int[] { 65535, 0, 255,
				16711935, 8421504, 32768, 65280, 8388608, 128, 8421376,
				8388736, 16711680, 12632256, 32896, 16777215, 16776960, };
		menuLabels = new String[] {
				GameTexts.packageDescriptions[0],
				GameTexts.packageDescriptions[1],
				GameTexts.packageDescriptions[2],
				GameTexts.packageDescriptions[3],
				GameTexts.packageDescriptions[4],
				GameTexts.packageDescriptions[5], };
	}
}
