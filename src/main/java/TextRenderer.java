import javax.microedition.lcdui.Font;

public final class TextRenderer {

	private Font font;

	public TextRenderer(short lineHeight, byte[] glyphWidths,
			byte spacing, char[] glyphChars) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.lineHeight = lineHeight;
		this.glyphWidths = glyphWidths;
		this.spacing = spacing;
		this.glyphChars = glyphChars;
		this.glyphOffsets = new short[glyphWidths.length];
		// glyphOffsets[i] is the sum of all widths before glyph i, so widths {8, 7, 6} give
		// offsets {0, 8, 15}. The array starts zeroed, so += acts as plain assignment.
		for (int i = 1; i < glyphWidths.length; i++) {
			glyphOffsets[i] += glyphOffsets[i - 1] + glyphWidths[i - 1];
		}
	}

	public final void drawCentered(SpriteRenderer spriteRenderer, int cx, int cy, String string) {
		drawCenteredOutlined(spriteRenderer, cx, cy, string.toCharArray(),
				0, string.length());
	}

	// Draws the text in black over a white outline made of four shifted copies.
	public final void drawCenteredOutlined(SpriteRenderer spriteRenderer, int cx, int cy,
			char[] chars, int offset, int count) {
		String outputString = new String(chars, offset, count);
		int x = cx;
		int y = cy;
		// Drawing is clipped to the 176x208 game area, and the same clip is set again on the
		// renderer afterwards.
		SpriteRenderer.graphics.setClip(0, 0, 176, 208);
		// Four white copies, one pixel left, right, up and down of the black copy, form the
		// outline. The black text sits one pixel right of the centered position. Anchor 0 puts y
		// at the top of the text.
		SpriteRenderer.graphics.setColor(0xffffff);
		SpriteRenderer.graphics.drawString(outputString, x-font.stringWidth(outputString)/2, y, 0);
		SpriteRenderer.graphics.drawString(outputString, x-font.stringWidth(outputString)/2+2, y, 0);
		SpriteRenderer.graphics.drawString(outputString, x-font.stringWidth(outputString)/2+1, y-1, 0);
		SpriteRenderer.graphics.drawString(outputString, x-font.stringWidth(outputString)/2+1, y+1, 0);
		SpriteRenderer.graphics.setColor(0x000000);
		SpriteRenderer.graphics.drawString(outputString, x-font.stringWidth(outputString)/2+1, y, 0);
		spriteRenderer.setClip(0, 0, 176, 208);
	}

	public final void drawAligned(SpriteRenderer spriteRenderer, int cx, int cy, String string,
			byte alignment) {
		drawAlignedOutlined(spriteRenderer, cx, cy, string.toCharArray(),
				0, string.length(), alignment);
	}

	public final void drawAlignedOutlined(SpriteRenderer spriteRenderer, int cx, int cy,
			char[] chars, int offset, int count, byte alignment) {
		int x = cx;
		int y = cy;
		switch (alignment) {
		default:
			break;
		// Alignment 1 shifts x left by half the measured width and 2 by the whole width. Any other
		// value leaves x unchanged.
		case 1:
			x -= measureRange(chars, offset, count) / 2;
			break;
		case 2:
			x -= measureRange(chars, offset, count);
			break;
		}
		// x is now the left edge; the text is drawn centred on it plus half the width.
		drawCenteredOutlined(spriteRenderer, x + measureRange(chars, offset, count) / 2, y, chars,
				offset, count);
	}

	private int indexOf(char c) {
		// If a character is listed twice, the first match wins. Returns -1 when the character is
		// absent.
		for (int i = 0; i < glyphChars.length; i++) {
			if (glyphChars[i] == c) {
				return i;
			}
		}
		return -1;
	}

	public final int charWidth(char c) {
		int index = indexOf(c);
		if (index != -1) {
			return glyphWidths[index];
		}
		return -1;
	}

	public final int measureChars(char[] chars) {
		return measureRange(chars, 0, chars.length);
	}

	public final int measureRange(char[] chars, int offset, int count) {
		int width = 0;
		// Characters missing from glyphChars add nothing to the width.
		for (int i = offset; i < offset + count; i++) {
			int charWidth = charWidth(chars[i]);
			if (charWidth != -1) {
				width += charWidth;
			}
		}
		// Kerning is removed once per gap in the range. Widths 8, 7, 6 with kerning 1 measure
		// 21 - 2 = 19. An empty range measures 0.
		if (count > 0) {
			width -= (count - 1) * kerning;
		}
		return width;
	}

	public final int measureString(String string) {
		return measureChars(string.toCharArray());
	}

	public final int getSpacing() {
		return spacing;
	}

	// Splits the text into lines no wider than maxWidth, breaking after the last space
	// where possible; '\n' forces a break and is replaced by a space.
	public final String[] wrapText(char[] chars,
			int maxWidth) {
		int segment = 0;
		int segmentWidth = 0;
		int lastBreak = 0;
		int[] segmentEnds = new int[chars.length];
		int i = 0;
		while (lastBreak < chars.length) {
			segmentWidth = 0;
			int lastSpace = 0;
			for (segment = lastBreak; segment < chars.length; segment++) {
				if (chars[segment] == '\n') {
					// The caller's array is changed here: each newline becomes a space and ends a
					// line.
					chars[segment] = ' ';
					segmentEnds[i++] = segment + 1;
					lastBreak = segment + 1;
					break;
				}
				segmentWidth += charWidth(chars[segment]) - kerning;
				if (segmentWidth > maxWidth) {
					// Breaking after the last space keeps that space at the end of the line. With
					// no space since the line start, the overflowing character begins the next
					// line, unless it is the first one: then it stands alone on its line.
					if (lastSpace > lastBreak) {
						segmentEnds[i++] = lastSpace + 1;
						lastBreak = lastSpace + 1;
					} else {
						if (segment == lastBreak) {
							segment++;
						}
						segmentEnds[i++] = segment;
						lastBreak = segment;
					}
					break;
				}
				if (chars[segment] == ' ') {
					lastSpace = segment;
				}
			}
			if (segment == chars.length) {
				break;
			}
		}
		// The remaining text becomes the last line. Empty input gives no lines, and a trailing
		// newline adds no empty line.
		if (lastBreak != chars.length) {
			segmentEnds[i++] = chars.length;
		}
		String[] wrappedLines = new String[i];
		segment = 0;
		for (int line = 0; line < i; line++) {
			int end = segmentEnds[line];
			wrappedLines[line] = new String(chars, segment, end - segment);
			segment = end;
		}
		return wrappedLines;
	}

	public final void setKerning(int kerning) {
		this.kerning = kerning;
	}

	private byte[] glyphWidths;
	private short[] glyphOffsets;
	private byte spacing;
	private char[] glyphChars;
	private short lineHeight;
	private int kerning;
}
