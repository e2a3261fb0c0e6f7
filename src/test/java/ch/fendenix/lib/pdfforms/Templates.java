/*
 * Writes a one-page PDF into the given directory, named after the requested kind, and returns its
 * file URL; both kinds carry a "Form" paragraph so the page has content. The AcroForm kind adds
 * three text widgets, one of them multiline and one set in a TrueType font that is not embedded,
 * which the font tests rely on. The hybrid kind nests two indexed widgets under a form1[0] parent
 * and attaches an XDP stream whose datasets give customer the value "old".
 */
package ch.fendenix.lib.pdfforms;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Makes the tests' templates with iText: an AcroForm page, or a hybrid XFA form whose AcroForm carries an XFA stream.
 */
final class Templates {
	/**
	 * PdfFormFillerTest appends font file names to this directory prefix, so it has to end with a
	 * separator.
	 */
	static final String FONTS = "/usr/share/fonts/truetype/dejavu/";

	/**
	 * The template defines form1 with customer and city, and the datasets fill customer with "old"
	 * and leave city empty, matching the widgets form1[0].customer[0] and city[0].
	 */
	private static final String XDP = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">"
		+ "<template xmlns=\"http://www.xfa.org/schema/xfa-template/2.5/\">"
		+ "<subform name=\"form1\"><field name=\"customer\"/><field name=\"city\"/></subform></template>"
		+ "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data>"
		+ "<form1><customer>old</customer><city/></form1></xfa:data></xfa:datasets></xdp:xdp>";

	static URL template(Path dir, boolean xfa) throws Exception {
		Path file = dir.resolve(xfa ? "xfa.pdf" : "acro.pdf");
		Document document = new Document();
		// document.close runs inside the block, so the PDF is complete before try-with-resources
		// closes the stream.
		try (OutputStream out = Files.newOutputStream(file)) {
			PdfWriter writer = PdfWriter.getInstance(document, out);
			document.open();
			document.add(new Paragraph("Form"));
			if (xfa) {
				PdfFormField form = PdfFormField.createEmpty(writer);
				form.setFieldName("form1[0]");
				form.addKid(field(writer, "customer[0]", 700, 0, null));
				form.addKid(field(writer, "city[0]", 650, 0, null));
				writer.addAnnotation(form);
				PdfStream xdp = new PdfStream(XDP.getBytes(StandardCharsets.UTF_8));
				// The AcroForm's XFA entry points to the XDP stream as an indirect object, and
				// that entry is what makes this a hybrid form.
				writer.getAcroForm().put(PdfName.XFA, writer.addToBody(xdp).getIndirectReference());
			} else {
				writer.addAnnotation(field(writer, "name", 700, 0, null));
				writer.addAnnotation(field(writer, "notes", 600, TextField.MULTILINE, null));
				// With CP1252 encoding and NOT_EMBEDDED the font program stays out of the
				// template, so any embedded font program in the output has to come from the
				// filler.
				writer.addAnnotation(field(writer, "amount", 500, 0,
					BaseFont.createFont(FONTS + "DejaVuSans.ttf", BaseFont.CP1252, BaseFont.NOT_EMBEDDED)));
			}
			document.close();
		}
		return file.toUri().toURL();
	}

	/**
	 * Each widget is 350 by 40 points, starting at x 50 and the given y; options 0 gives a plain
	 * single-line field, and a null font leaves TextField's default in place.
	 */
	private static PdfFormField field(PdfWriter writer, String name, float y, int options, BaseFont font)
		throws Exception {
		TextField field = new TextField(writer, new Rectangle(50, y, 400, y + 40), name);
		field.setOptions(options);
		if (font != null) {
			field.setFont(font);
		}
		return field.getTextField();
	}
}
