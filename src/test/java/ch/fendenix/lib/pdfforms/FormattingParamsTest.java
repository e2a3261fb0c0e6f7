/*
 * Checks that a FormattingParams built for the German locale gives German number and date formats,
 * does no page numbering work and has no post-processors. It then checks that toBuilder makes a
 * copy that shares those format objects and keeps the watermark and outline text. The copy alone
 * gets an extra post-processor, so the second half depends on the params built first.
 */
package ch.fendenix.lib.pdfforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.pdfforms.pagenumbering.NOPPageNumberingAlgo;
import ch.fendenix.lib.pdfforms.processing.ProcessorOperation;

import java.net.URL;
import java.time.LocalDate;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class FormattingParamsTest {

	@Test
	void germanDefaultsAndCopy() throws Exception {
		FormattingParams params = FormattingParams.newBuilder(new URL("file:/t.pdf"), Locale.GERMANY)
			.withWatermark("W").withOutlineText("O").build();
		// German grouping uses a dot and the decimal separator is a comma, so 1234.5 prints as
		// "1.234,5".
		assertEquals("1.234,5", params.getDefaultDecimalFormat().format(1234.5));
		assertEquals("11.12.2026", LocalDate.of(2026, 12, 11).format(params.getDefaultDateFormat()));
		assertTrue(params.getPageNumberingAlgo() instanceof NOPPageNumberingAlgo);
		assertTrue(params.getPostProcessors().isEmpty());

		// A no-op lambda is enough because only the size of the post-processor list is checked; it
		// is never run.
		ProcessorOperation operation = p -> { };
		FormattingParams copy = params.toBuilder().withPostProcessor(operation).build();
		assertSame(params.getTemplateURL(), copy.getTemplateURL());
		assertSame(params.getFormattingLocale(), copy.getFormattingLocale());
		assertSame(params.getPageNumberingAlgo(), copy.getPageNumberingAlgo());
		assertSame(params.getDefaultDecimalFormat(), copy.getDefaultDecimalFormat());
		assertSame(params.getDefaultIntegerFormat(), copy.getDefaultIntegerFormat());
		assertSame(params.getDefaultDateFormat(), copy.getDefaultDateFormat());
		assertSame(params.getDefaultDateTimeFormat(), copy.getDefaultDateTimeFormat());
		assertEquals("W", copy.getWatermark());
		assertEquals("O", copy.getOutlineText());
		assertEquals(1, copy.getPostProcessors().size());
		// Checking the original again after the copy is built shows that adding to the copy's
		// builder left the source's list empty.
		assertTrue(params.getPostProcessors().isEmpty());
	}
}
