package com.cyrarex.pws.decorator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.displaytag.export.PdfView;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

/**
 * displaytag's PDF export with a font that has Cyrillic letters: displaytag's own view writes
 * every cell in Helvetica, which has none, so Russian texts came out blank. Registered as
 * export.pdf.class in displaytag.properties. The font is Liberation Sans, as PDFBox ships it.
 */
public class CyrillicPdfView extends PdfView {

    private static final String FONT = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

    /** Read once and shared by every export. */
    private static BaseFont baseFont;

    @Override
    protected void initTable() throws BadElementException {
        super.initTable();
        try {
            Field smallFont = PdfView.class.getDeclaredField("smallFont");
            smallFont.setAccessible(true);
            smallFont.set(this, new Font(baseFont(), 7));
        } catch (Exception e) {
            throw new BadElementException(e);
        }
    }

    private static synchronized BaseFont baseFont() throws Exception {
        if (baseFont == null) {
            baseFont = BaseFont.createFont("LiberationSans-Regular.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED,
                    true, read(FONT), null);
        }
        return baseFont;
    }

    private static byte[] read(String resource) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = CyrillicPdfView.class.getResourceAsStream(resource)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        return bytes.toByteArray();
    }
}
