package document;

import android.graphics.Bitmap;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A text document laid out line by line on pages of the given size (in points), built as a PDF.
 * addLine and addRow start a new page when the next line would pass the bottom margin; drawText
 * writes on the page chosen with selectPage, from its bottom left corner. build returns the PDF
 * bytes as an ISO-8859-1 string.
 */
public class PrintDocument {

	private interface Drawing {
		void draw(PdfContentByte canvas, BaseFont font) throws Exception;
	}

	private final float width, height;
	private final List<List<Drawing>> pages = new ArrayList<>();
	private String fontName = BaseFont.TIMES_ROMAN;
	private float lineSpacing, topMargin, leftMargin, bottomMargin;
	private float y;
	private int page;

	public PrintDocument(float width, float height) {
		this.width = width;
		this.height = height;
		pages.add(new ArrayList<Drawing>());
		y = height;
	}

	/** The font type is always Type 1 here; name is a standard Type 1 font such as "Times-Roman". */
	public void setFont(String type, String name) {
		fontName = name;
	}

	public void setLineSpacing(float lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public void setTopMargin(float topMargin) {
		this.topMargin = topMargin;
		if (pages.size() == 1 && pages.get(0).isEmpty()) {
			y = height - topMargin;
		}
	}

	public void setLeftMargin(float leftMargin) {
		this.leftMargin = leftMargin;
	}

	public void setBottomMargin(float bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public void addLine(final float size, final String text) {
		final float baseline = nextLine(size);
		pages.get(pages.size() - 1).add(new Drawing() {
			public void draw(PdfContentByte canvas, BaseFont font) {
				showText(canvas, font, size, PdfContentByte.ALIGN_LEFT, text, leftMargin, baseline);
			}
		});
	}

	/** left at the left margin and right ending at the right margin, on one line. */
	public void addRow(final float size, final String left, final String right) {
		final float baseline = nextLine(size);
		pages.get(pages.size() - 1).add(new Drawing() {
			public void draw(PdfContentByte canvas, BaseFont font) {
				showText(canvas, font, size, PdfContentByte.ALIGN_LEFT, left, leftMargin, baseline);
				showText(canvas, font, size, PdfContentByte.ALIGN_RIGHT, right, width - leftMargin, baseline);
			}
		});
	}

	public void addBlankLine(float size) {
		nextLine(size);
	}

	/** The bitmap at the current line, scaled down to the page width between the margins. */
	public void addImage(Bitmap bitmap) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] data = png.toByteArray();
		float scale = Math.min(1f, (width - 2 * leftMargin) / bitmap.getWidth());
		final float imageWidth = bitmap.getWidth() * scale, imageHeight = bitmap.getHeight() * scale;
		if (y - imageHeight < bottomMargin) {
			newPage();
		}
		y -= imageHeight;
		final float bottom = y;
		pages.get(pages.size() - 1).add(new Drawing() {
			public void draw(PdfContentByte canvas, BaseFont font) throws Exception {
				Image image = Image.getInstance(data);
				image.scaleAbsolute(imageWidth, imageHeight);
				image.setAbsolutePosition(leftMargin, bottom);
				canvas.addImage(image);
			}
		});
	}

	public int getPageCount() {
		return pages.size();
	}

	public void selectPage(int page) {
		this.page = page;
	}

	public void drawText(final float x, final float yFromBottom, final float size, final String text) {
		pages.get(page).add(new Drawing() {
			public void draw(PdfContentByte canvas, BaseFont font) {
				showText(canvas, font, size, PdfContentByte.ALIGN_LEFT, text, x, yFromBottom);
			}
		});
	}

	public String build() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Document document = new Document(new Rectangle(width, height));
			PdfWriter writer = PdfWriter.getInstance(document, out);
			document.open();
			BaseFont font = BaseFont.createFont(fontName, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
			for (int i = 0; i < pages.size(); i++) {
				if (i > 0) {
					document.newPage();
				}
				writer.setPageEmpty(false);
				for (Drawing drawing : pages.get(i)) {
					drawing.draw(writer.getDirectContent(), font);
				}
			}
			document.close();
		} catch (Exception e) {
			throw new IllegalStateException("cannot build the document", e);
		}
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private float nextLine(final float size) {
		if (y - size < bottomMargin) {
			newPage();
		}
		y -= size;
		final float baseline = y;
		y -= lineSpacing;
		return baseline;
	}

	private static void showText(PdfContentByte canvas, BaseFont font, float size, int align, String text, float x, float y) {
		canvas.beginText();
		canvas.setFontAndSize(font, size);
		canvas.showTextAligned(align, text, x, y, 0);
		canvas.endText();
	}

	private void newPage() {
		pages.add(new ArrayList<Drawing>());
		y = height - topMargin;
	}
}
