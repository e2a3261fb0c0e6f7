package ch.fendenix.lib.pdfforms;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A page for the rendering process of {@link ch.fendenix.lib.pdfforms.PdfFormFiller}.
 * <p>
 * A page has the specified fonts and values of the form fields to be rendered
 */
@SuppressWarnings("NullableProblems")
public class Page {
	/**
	 * Every line feed in a value is replaced by this carriage return. For example "a\nb" becomes
	 * "a\rb", and "a\r\nb" becomes "a\r\rb".
	 */
	private static final String PDF_NEWLINE_CHAR = "\r";
	/**
	 * LITERAL makes the pattern match the single line feed character, with no regex meaning.
	 */
	private static final Pattern NEWLINE_PATTERN = Pattern.compile("\n", Pattern.LITERAL);

	/**
	 * A set, so a font URI added twice is stored once. The iteration order is not defined.
	 */
	private final @NonNull Set<URI> embeddableFontFiles = new HashSet<>();
	/**
	 * One value per field id. A later putField for the same id replaces the earlier value.
	 */
	private final @NonNull Map<String, String> values = new HashMap<>();
	private final @NonNull FormattingParams formattingParams;

	/**
	 * Constant for {@link #putField(String, String)} when a form-field should be reset (field.setValue(""));
	 */
	public static final String EMPTY_VALUE = "";

	public Page(@NonNull FormattingParams formattingParams) {
		this.formattingParams = Objects.requireNonNull(formattingParams);
	}

	public @NonNull FormattingParams getFormattingParams() {
		return formattingParams;
	}

	/**
	 * Schedules a font file to be embedded with the page.
	 *
	 * @param fontURI as specified in {@link java.io.File#toURI()}
	 */
	public void embedFontFile(@NonNull URI fontURI) {
		embeddableFontFiles.add(Objects.requireNonNull(fontURI));
	}

	/**
	 * Schedules multiple font files (@see {@link #embedFontFile(java.net.URI)}) to be embedded with the page.
	 *
	 * @param fontURIs list of fonts (@see {@link #embedFontFile(java.net.URI)})
	 */
	public void embedFontFiles(@NonNull Collection<@NonNull URI> fontURIs) {
		// All elements are checked before any is added, so a null entry leaves the set unchanged.
		requireElemsNotNull(fontURIs);
		this.embeddableFontFiles.addAll(fontURIs);
	}

	private void requireElemsNotNull(@NonNull Collection<?> collection) {
		if (collection.stream().anyMatch(Objects::isNull)) {
			throw new NullPointerException("entries must not be null");
		}
	}

	/**
	 * @return URIs of font-files to embed with the page, as specified in @see {@link #embedFontFile(java.net.URI)}
	 */
	public Set<URI> getEmbeddableFontFiles() {
		// A read-only view that reflects fonts added afterwards.
		return Collections.unmodifiableSet(this.embeddableFontFiles);
	}

	/**
	 * Adds a form-field to the page.
	 *
	 * @param fieldId fingerprint of the field, as specified withing the pdf file.
	 * @param value   The value to write into the form-field. If EMPTY_VALUE is passed ({@link #EMPTY_VALUE}), the field
	 *                will be cleared (i.e. field.setValue("")). If null is passed, the field will be cleared as well.
	 */
	public void putField(@NonNull String fieldId, @Nullable String value) {
		// Null is stored as the empty string. quoteReplacement keeps '$' and '\' in the
		// replacement from being read as group references.
		this.values.put(fieldId,
			value == null ? "" : NEWLINE_PATTERN.matcher(value).replaceAll(Matcher.quoteReplacement(PDF_NEWLINE_CHAR)));
	}

	/*
		Putters (put field values with certain datatypes and uses the FormattingParams for formatting
	*/

	/**
	 * Adds a form-field-value to the {@link Page}.
	 *
	 * @param fieldId fingerprint of the field, as specified withing the pdf file.
	 * @param date    converted to String with the default date-format (FormattingParams.defaultDateFormat).
	 * @see #putField(String, String)
	 */
	public void putField(@NonNull String fieldId, @Nullable LocalDate date) {
		// A null date clears the field. A non-null date is formatted with the params' default date
		// format.
		putField(fieldId, (date == null ? null : date.format(this.formattingParams.getDefaultDateFormat())));
	}

	public void putField(@NonNull String fieldId, @Nullable LocalDate date, @NonNull DateTimeFormatter formatter) {
		// Uses the given formatter instead of the default. A null date still clears the field.
		putField(fieldId, (date == null ? null : date.format(formatter)));
	}

	public void putField(@NonNull String fieldId, @Nullable LocalDateTime dateTime) {
		putField(fieldId,
			(dateTime == null ? null : dateTime.format(this.formattingParams.getDefaultDateTimeFormat())));
	}

	public void putField(@NonNull String fieldId, @Nullable LocalDateTime dateTime,
		@NonNull DateTimeFormatter formatter) {
		putField(fieldId, (dateTime == null ? null : dateTime.format(formatter)));
	}

	public void putField(@NonNull String fieldId, @Nullable BigDecimal bd) {
		// Formatted with the params' default decimal format, for example "1234.5" in a locale
		// using grouping and a comma decimal separator.
		putField(fieldId, bd, this.formattingParams.getDefaultDecimalFormat());
	}

	public void putField(@NonNull String fieldId, @Nullable BigDecimal bd, @NonNull NumberFormat numberFormat) {
		putField(fieldId, (bd == null ? null : numberFormat.format(bd)));
	}

	public void putField(@NonNull String fieldId, @Nullable BigInteger bi) {
		putField(fieldId, bi, this.formattingParams.getDefaultIntegerFormat());
	}

	public void putField(@NonNull String fieldId, @Nullable BigInteger bi, @NonNull NumberFormat numberFormat) {
		putField(fieldId, (bi == null ? null : numberFormat.format(bi)));
	}

	//Apply a formatter

	/**
	 * Uses {@link String#valueOf(Object)} to get a String representation of {@code value} and renders it into the
	 * field.
	 * Especially {@link Enum}'s are rendered into basic Strings with different capitalization etc. Therefore,
	 * {@link Enum}s can use {@link #putField(String, Object, Function)} to provide a custom formatter.
	 * In case of {@code value==null}, an empty Value ({@link #EMPTY_VALUE}) is rendered into the field.
	 *
	 * @param fieldId the ID of the field -- (fingerprint)
	 * @param value   Value to be put into the field.
	 */
	public void putFieldStringify(@NonNull String fieldId, @Nullable Object value) {
		// Null is handled here, because String.valueOf on a null Object returns the text "null",
		// which would end up in the field.
		if (value == null) {
			putField(fieldId, (String) null);
		} else {
			putField(fieldId, value, String::valueOf);
		}
	}

	/**
	 * Convetrs a value using a custom value-formatter and renders it into the field.
	 *
	 * @param fieldId        the id of the field
	 * @param value          the value to be underlying the rendering process. Can be null
	 * @param valueFormatter a formatter that translates the value (of type {@code T}) to a String.
	 *                       input-value can be null, too. Then, the results will receive {@link #EMPTY_VALUE}
	 * @param <T>            type of the value
	 */
	public <T> void putField(@NonNull String fieldId, @Nullable T value,
		@NonNull Function<@Nullable T, @Nullable String> valueFormatter) {
		// The formatter is also called with null and must handle it. A null result clears the
		// field.
		final String resolvedValue = valueFormatter.apply(value);
		putField(fieldId, resolvedValue);
	}

	public @NonNull Map<String, String> getFieldValues() {
		// A read-only view that reflects later putField calls.
		return Collections.unmodifiableMap(this.values);
	}
}
