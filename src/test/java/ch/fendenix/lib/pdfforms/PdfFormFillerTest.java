/*
 * Runs PdfFormFiller end to end against the AcroForm and hybrid XFA templates, which are created
 * once per class in a shared temporary directory. Each test builds Pages through small helpers,
 * calls createPDF with a boolean that controls flattening, and inspects the bytes it returns.
 * PDFBox extracts page text, while the iText reader counts image XObjects, widget annotations and
 * embedded font files. The tests cover merging pages, the page-numbering callback, image
 * post-processors and their errors, font embedding, flattening, XFA filling, reading values back
 * and the field log written to standard error.
 */
package ch.fendenix.lib.pdfforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.pdfforms.processing.AddImageOperation;
import ch.fendenix.lib.pdfforms.processing.ImageProvider;
import ch.fendenix.lib.pdfforms.processing.ProcessorException;
import ch.fendenix.lib.pdfforms.processing.RawImageProvider;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfFormFillerTest {

	@TempDir
	static Path dir;
	static URL acroForm;
	static URL xfaForm;

	private final PdfFormFiller filler = new PdfFormFiller();

	@BeforeAll
	static void templates() throws Exception {
		acroForm = Templates.template(dir, false);
		xfaForm = Templates.template(dir, true);
	}

	/**
	 * Builds a fresh FormattingParams on every call, so pages made from one shared builder still
	 * get separate params objects; only "name" is filled.
	 */
	private static Page page(FormattingParams.Builder params, String name) {
		Page page = new Page(params.build());
		page.putField("name", name);
		return page;
	}

	private static FormattingParams.Builder german(URL template) {
		return FormattingParams.newBuilder(template, Locale.GERMANY);
	}

	/**
	 * Page numbers start at 1, and setting the start and end page to the same number limits
	 * extraction to that one page.
	 */
	private static String text(byte[] pdf, int pageNumber) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setStartPage(pageNumber);
			stripper.setEndPage(pageNumber);
			return stripper.getText(document);
		}
	}

	/**
	 * Counts only page one's XObjects whose Subtype is Image; a page with no XObject dictionary
	 * counts as zero.
	 */
	private static int images(byte[] pdf) throws Exception {
		PdfDictionary resources = new PdfReader(pdf).getPageN(1).getAsDict(PdfName.RESOURCES);
		PdfDictionary xObjects = resources.getAsDict(PdfName.XOBJECT);
		int count = 0;
		for (Object key : xObjects == null ? Collections.emptySet() : xObjects.getKeys()) {
			count += PdfName.IMAGE.equals(xObjects.getAsStream((PdfName) key).get(PdfName.SUBTYPE)) ? 1 : 0;
		}
		return count;
	}

	/**
	 * The widget count is the size of page one's Annots array, or zero when that array is absent.
	 */
	private static int widgets(byte[] pdf) throws Exception {
		PdfArray annotations = new PdfReader(pdf).getPageN(1).getAsArray(PdfName.ANNOTS);
		return annotations == null ? 0 : annotations.size();
	}

	@Test
	void fillsAndMergesPages() throws Exception {
		Page first = page(german(acroForm), "Anna");
		first.putField("amount", new BigDecimal("1234.5"));
		Page second = page(german(acroForm), "Bert");
		second.putField("notes", "line one\nline two");
		// Two fills of the same template are merged into one two-page document.
		byte[] pdf = filler.createPDF(Arrays.asList(first, second), true);

		assertEquals(2, new PdfReader(pdf).getNumberOfPages());
		String firstText = text(pdf, 1);
		String secondText = text(pdf, 2);
		assertTrue(firstText.contains("Anna") && firstText.contains("1.234,5"));
		assertTrue(secondText.contains("Bert") && secondText.contains("line two"));
		// An empty page list yields null rather than an empty document.
		assertNull(filler.createPDF(Collections.emptyList(), true));
	}

	@Test
	void numbersPagesBeforeFilling() throws Exception {
		List<String> calls = new ArrayList<>();
		// The callback gets each page with its position, counted from 1, and the total; it writes
		// into "name" before filling, which is why the text shows "1/2" and "2/2".
		FormattingParams.Builder params = german(acroForm).withPageNumberingAlgo((page, current, total) -> {
			calls.add(current + "/" + total);
			page.putField("name", current + "/" + total);
		});
		byte[] pdf = filler.createPDF(Arrays.asList(page(params, "x"), page(params, "y")), true);

		// The callback runs once per page, in page order.
		assertEquals(Arrays.asList("1/2", "2/2"), calls);
		assertTrue(text(pdf, 1).contains("1/2"));
		assertTrue(text(pdf, 2).contains("2/2"));
	}

	@Test
	void postProcessorsAddImages() throws Exception {
		Rectangle2D.Float box = new Rectangle2D.Float(50, 5, 40, 40);
		ImageProvider image = new RawImageProvider(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		byte[] pdf = filler.createPDF(Collections.singletonList(
			page(german(acroForm).withPostProcessor(new AddImageOperation("logo", box, image)), "x")), false);
		assertEquals(1, images(pdf));

		// A provider that returns null leaves the page without image XObjects instead of failing.
		pdf = filler.createPDF(Collections.singletonList(
			page(german(acroForm).withPostProcessor(new AddImageOperation("none", box, () -> null)), "x")), false);
		assertEquals(0, images(pdf));

		// A provider that throws is expected to surface as a ProcessorException whose message
		// names the operation, here "broken".
		ImageProvider failing = () -> {
			throw new IllegalStateException("no image");
		};
		Page page = page(german(acroForm).withPostProcessor(new AddImageOperation("broken", box, failing)), "x");
		ProcessorException error = assertThrows(ProcessorException.class,
			() -> filler.createPDF(Collections.singletonList(page), false));
		assertTrue(error.getMessage().contains("broken"));
	}

	@Test
	void embedsTheTemplatesFont() throws Exception {
		Page page = page(german(acroForm), "x");
		page.putField("amount", "12");
		// The font file matches the non-embedded font that the template's "amount" field uses, so
		// the filler has a program to embed.
		page.embedFontFile(new File(Templates.FONTS + "DejaVuSans.ttf").toURI());
		PdfReader reader = new PdfReader(filler.createPDF(Collections.singletonList(page), true));
		boolean embedded = false;
		// Walks every indirect object, looking for a font descriptor with a FontFile2 entry, which
		// holds an embedded TrueType program.
		for (int i = 0; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			if (object instanceof PdfDictionary && PdfName.FONTDESCRIPTOR.equals(((PdfDictionary) object).get(PdfName.TYPE))) {
				embedded |= ((PdfDictionary) object).get(PdfName.FONTFILE2) != null;
			}
		}
		assertTrue(embedded);

		Page unused = page(german(acroForm), "x");
		unused.embedFontFile(new File(Templates.FONTS + "DejaVuSerif.ttf").toURI());
		// A font file that no field of the template uses makes createPDF fail with an
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> filler.createPDF(Collections.singletonList(unused), true));
	}

	@Test
	void flatteningRemovesWidgets() throws Exception {
		List<Page> pages = Collections.singletonList(page(german(acroForm), "x"));
		// The AcroForm template has three widgets; flattening removes all of them.
		assertEquals(3, widgets(filler.createPDF(pages, false)));
		assertEquals(0, widgets(filler.createPDF(pages, true)));
	}

	@Test
	void fillsXfaForms() throws Exception {
		Page page = new Page(german(xfaForm).build());
		page.putField("customer", "Clara");
		assertTrue(text(filler.createPDF(Collections.singletonList(page), true), 1).contains("Clara"));

		// Reusing the page after adding a field the XFA form does not define makes the fill fail
		// with an IllegalArgumentException.
		page.putField("unknown", "x");
		assertThrows(IllegalArgumentException.class, () -> filler.createPDF(Collections.singletonList(page), true));
	}

	@Test
	void readsXfaAndAcroValuesBack() throws Exception {
		// The stamper writes into a buffer that is thrown away; it is needed only as the source
		// for getFieldValue.
		PdfStamper stamper = new PdfStamper(new PdfReader(xfaForm), new ByteArrayOutputStream());
		List<String> values = new ArrayList<>();
		for (PdfField field : new PdfFormFieldParser().parsePdfFieldNames(xfaForm)) {
			if (field.getName().endsWith("customer")) {
				values.add(field.getFieldType() + "=" + filler.getFieldValue(stamper, field));
			}
		}
		// Both names ending in "customer" read the datasets value "old"; the expected order is the
		// order in which the parser's set is iterated.
		assertEquals(Arrays.asList("XFA_FIELD=old", "ACROFIELD=old"), values);
	}

	@Test
	void logsFieldNamesWhenDebugging() throws Exception {
		// Standard error is swapped for a buffer and restored in finally, so a failing fill cannot
		// leave System.err redirected for later tests.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			filler.createPDF(Arrays.asList(page(german(acroForm), "x"), new Page(german(xfaForm).build())), false);
		} finally {
			System.setErr(err);
		}
		// Each logged line starts with the field kind, AcroField or XFAField, followed by the
		// field name and "=".
		assertTrue(log.toString().contains("AcroField: notes="));
		assertTrue(log.toString().contains("XFAField: customer="));
	}
}
