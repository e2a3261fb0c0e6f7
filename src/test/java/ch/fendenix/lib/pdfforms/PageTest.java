/*
 * Feeds a German-locale Page one value of each supported kind, with and without an explicit
 * formatter, and reads the string map back through getFieldValues. Values without their own
 * formatter take the FormattingParams defaults, while values given a formatter or function use
 * that instead. Null input to either the String or the stringify overload becomes an empty string.
 * The final assertion checks that a null entry in a font list is refused.
 */
package ch.fendenix.lib.pdfforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PageTest {

	@Test
	void valuesAreConvertedAndFormatted() throws Exception {
		Page page = new Page(FormattingParams.newBuilder(new URL("file:/t.pdf"), Locale.GERMANY).build());
		page.putField("text", "a\nb");
		// The cast selects the String overload of putField for a null value.
		page.putField("null", (String) null);
		page.putField("date", LocalDate.of(2026, 12, 11));
		page.putField("isoDate", LocalDate.of(2026, 12, 11), DateTimeFormatter.ISO_LOCAL_DATE);
		page.putField("dateTime", LocalDateTime.of(2026, 12, 11, 8, 5));
		page.putField("isoDateTime", LocalDateTime.of(2026, 12, 11, 8, 5), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
		page.putField("decimal", new BigDecimal("1234.5"));
		page.putField("usDecimal", new BigDecimal("1234.5"), NumberFormat.getNumberInstance(Locale.US));
		page.putField("integer", BigInteger.valueOf(1234567));
		page.putField("usInteger", BigInteger.valueOf(1234567), NumberFormat.getIntegerInstance(Locale.US));
		page.putFieldStringify("enum", Locale.Category.FORMAT);
		page.putFieldStringify("nullObject", null);
		page.putField("function", 7, i -> "#" + i);

		Map<String, String> values = page.getFieldValues();
		// Line feeds are stored as carriage returns, so "a\nb" comes back as "a\rb".
		assertEquals("a\rb", values.get("text"));
		assertEquals("", values.get("null"));
		assertEquals("11.12.2026", values.get("date"));
		assertEquals("2026-12-11", values.get("isoDate"));
		// The German default date-time format puts day.month.year, then a comma, then time to the
		// second.
		assertEquals("11.12.2026, 08:05:00", values.get("dateTime"));
		assertEquals("2026-12-11T08:05:00", values.get("isoDateTime"));
		assertEquals("1.234,5", values.get("decimal"));
		assertEquals("1,234.5", values.get("usDecimal"));
		// The default integer format groups thousands with dots, while the explicit US formatter
		// below groups them with commas.
		assertEquals("1.234.567", values.get("integer"));
		assertEquals("1,234,567", values.get("usInteger"));
		assertEquals("FORMAT", values.get("enum"));
		assertEquals("", values.get("nullObject"));
		assertEquals("#7", values.get("function"));

		// Arrays.asList allows the null second element, and embedFontFiles is expected to reject
		// it with a NullPointerException.
		assertThrows(NullPointerException.class,
			() -> page.embedFontFiles(Arrays.asList(new File("a.ttf").toURI(), null)));
	}
}
