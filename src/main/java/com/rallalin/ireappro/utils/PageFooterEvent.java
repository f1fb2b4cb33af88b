/*
 * Places a page-number footer through the PDF writer's end-of-page callback, which the PDF library
 * calls once each time a page is finished.
 */
package com.rallalin.ireappro.utils;

import android.content.Context;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes the page number centred under the bottom margin of every page of a shared PDF.
 */
public class PageFooterEvent extends PdfPageEventHelper {

    private static final Font footerFont = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL);

    public PageFooterEvent(Context context) {
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Centres the number midway between the left and right margins and 16 points below the
        // bottom margin, unrotated; for example, margins at x 36 and 576 put it at x 306.
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                new Phrase(String.valueOf(writer.getPageNumber()), footerFont),
                (document.left() + document.right()) / 2, document.bottom() - 16, 0);
    }
}
