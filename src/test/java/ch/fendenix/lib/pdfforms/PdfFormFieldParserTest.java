/*
 * Builds both test templates in a temporary directory and checks the field sets that
 * PdfFormFieldParser reports, plus its two static name helpers. A plain AcroForm gives one
 * ACROFIELD per text field, with both names equal, whether it is read from a URL, a File or a
 * stream. The hybrid template lists its AcroForm widgets and also its XFA template fields.
 */
package ch.fendenix.lib.pdfforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfFormFieldParserTest {

	@TempDir
	Path dir;

	private final PdfFormFieldParser parser = new PdfFormFieldParser();

	@Test
	void listsTemplateFields() throws Exception {
		URL acroForm = Templates.template(dir, false);
		Set<PdfField> expected = new HashSet<>(Arrays.asList(
			new PdfField(PdfField.FieldType.ACROFIELD, "name", "name"),
			new PdfField(PdfField.FieldType.ACROFIELD, "notes", "notes"),
			new PdfField(PdfField.FieldType.ACROFIELD, "amount", "amount")));
		// The sets are compared by PdfField equality, so the order of fields does not matter.
		assertEquals(expected, parser.parsePdfFieldNames(acroForm));
		assertEquals(expected, parser.parsePdfFieldNames(new File(acroForm.toURI())));
		try (InputStream in = acroForm.openStream()) {
			assertEquals(expected, parser.parsePdfFieldNames(in));
		}

		Set<PdfField> hybrid = parser.parsePdfFieldNames(Templates.template(dir, true));
		// In the hybrid form the second argument drops the final "[0]" index, while the third
		// keeps the fully indexed name.
		assertTrue(hybrid.contains(
			new PdfField(PdfField.FieldType.ACROFIELD, "form1[0].customer", "form1[0].customer[0]")));
		// XFA fields are reported with an empty third value.
		assertTrue(hybrid.contains(new PdfField(PdfField.FieldType.XFA_FIELD, "customer", "")));
		assertTrue(hybrid.contains(new PdfField(PdfField.FieldType.XFA_FIELD, "city", "")));
	}

	@Test
	void cleansFieldNames() {
		// prettyprintAcroFieldName keeps only the last path segment without its index, and
		// unescapePdfFormItemKey turns "\." into a plain dot.
		assertEquals("name", PdfFormFieldParser.prettyprintAcroFieldName("topmostSubform[0].Page1[0].name[0]"));
		assertEquals("a.b", PdfFormFieldParser.unescapePdfFormItemKey("a\\.b"));
	}
}
