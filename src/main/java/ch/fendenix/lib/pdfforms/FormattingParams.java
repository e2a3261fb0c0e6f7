/*
 * Holds the immutable settings for filling a PDF form: the template location, the locale, the
 * default number and date formats, a page numbering algorithm, watermark and outline text, and a
 * list of post-processing operations. Instances are only made through the nested Builder.
 * newBuilder(URL, Locale) derives every format from the locale, and newBuilder(FormattingParams)
 * or toBuilder() start from the values of an existing instance. The Builder setters change its
 * state in place and return it for chaining, and build() null-checks each value and takes a
 * snapshot of it.
 */
package ch.fendenix.lib.pdfforms;

import ch.fendenix.lib.pdfforms.pagenumbering.NOPPageNumberingAlgo;
import ch.fendenix.lib.pdfforms.pagenumbering.PageNumberingAlgo;
import ch.fendenix.lib.pdfforms.processing.ProcessorOperation;

import java.net.URL;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;

public class FormattingParams {
	/**
	 * One shared instance, handed to every builder that newBuilder(URL, Locale) creates unless
	 * withPageNumberingAlgo replaces it.
	 */
	public static final PageNumberingAlgo DEFAULT_PAGE_NUMBERING_ALGO = new NOPPageNumberingAlgo();

	private final @NonNull URL templateURL;
	private final @NonNull Locale formattingLocale;

	private final @NonNull NumberFormat defaultDecimalFormat;
	private final @NonNull NumberFormat defaultIntegerFormat;
	private final @NonNull DateTimeFormatter defaultDateFormat;
	private final @NonNull DateTimeFormatter defaultDateTimeFormat;

	private final @NonNull PageNumberingAlgo pageNumberingAlgo;

	private final @NonNull String watermark;
	private final @NonNull String outlineText;
	/**
	 * Always an unmodifiable copy, so neither callers of the getter nor the builder that produced
	 * it can change the list afterwards.
	 */
	private final @NonNull List<ProcessorOperation> postProcessors;

	/**
	 * The null checks run here rather than in the setters, so a null passed to any with* method
	 * only fails when build() is called, with a NullPointerException.
	 */
	private FormattingParams(@NonNull Builder builder) {
		this.templateURL = Objects.requireNonNull(builder.templateURL);
		this.formattingLocale = Objects.requireNonNull(builder.formattingLocale);
		this.defaultDecimalFormat = Objects.requireNonNull(builder.defaultDecimalFormat);
		this.defaultIntegerFormat = Objects.requireNonNull(builder.defaultIntegerFormat);
		this.defaultDateFormat = Objects.requireNonNull(builder.defaultDateFormat);
		this.defaultDateTimeFormat = Objects.requireNonNull(builder.defaultDateTimeFormat);
		this.pageNumberingAlgo = Objects.requireNonNull(builder.pageNumberingAlgo);
		this.watermark = Objects.requireNonNull(builder.watermark);
		this.outlineText = Objects.requireNonNull(builder.outlineText);
		// The list is copied before it is wrapped, so later withPostProcessor calls on the same
		// builder, or changes to a list passed to withPostProcessors, do not reach this instance.
		this.postProcessors = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(builder.postProcessors)));
	}

	/**
	 * The four formats are derived from formattingLocale once, here: MEDIUM style for the date
	 * formats, and the locale's number and integer instances for the number formats. Calling
	 * withFormattingLocale later leaves these formats as they were.
	 */
	public static FormattingParams.Builder newBuilder(
		@NonNull URL templateURL, @NonNull Locale formattingLocale) {
		// The watermark and outline text start empty, and the post-processor list starts as a
		// fresh mutable list so that withPostProcessor can append to it.
		return new FormattingParams.Builder(
			Objects.requireNonNull(templateURL),
			Objects.requireNonNull(formattingLocale),
			DEFAULT_PAGE_NUMBERING_ALGO,
			NumberFormat.getNumberInstance(formattingLocale),
			NumberFormat.getIntegerInstance(formattingLocale),
			DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(formattingLocale),
			DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(formattingLocale),
			"",
			"",
			new ArrayList<>());
	}

	/**
	 * The copy's formatter and algorithm objects are passed on as the same references. Only the
	 * post-processor list is copied into a new ArrayList, because the copy's own list is
	 * unmodifiable and withPostProcessor needs to add to it.
	 */
	public static FormattingParams.@NonNull Builder newBuilder(@NonNull FormattingParams copy) {
		Objects.requireNonNull(copy);
		return new FormattingParams.Builder(
			copy.getTemplateURL(),
			copy.getFormattingLocale(),
			copy.getPageNumberingAlgo(),
			copy.getDefaultDecimalFormat(),
			copy.getDefaultIntegerFormat(),
			copy.getDefaultDateFormat(),
			copy.getDefaultDateTimeFormat(),
			copy.getWatermark(),
			copy.getOutlineText(),
			new ArrayList<>(copy.getPostProcessors())
		);
	}

	public @NonNull Builder toBuilder() {
		return newBuilder(this);
	}

	@Override
	public String toString() {
		// Only the template URL and the locale appear in the text; the formats, watermark, outline
		// text and post-processors are left out.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append(this.templateURL)
			.append(this.formattingLocale)
			.build();
	}

	public @NonNull URL getTemplateURL() {
		return templateURL;
	}

	public @NonNull Locale getFormattingLocale() {
		return formattingLocale;
	}

	@SuppressWarnings("NullableProblems")
	public @NonNull PageNumberingAlgo getPageNumberingAlgo() {
		return pageNumberingAlgo;
	}

	@SuppressWarnings("NullableProblems")
	public @NonNull NumberFormat getDefaultDecimalFormat() {
		return defaultDecimalFormat;
	}

	@SuppressWarnings("NullableProblems")
	public @NonNull NumberFormat getDefaultIntegerFormat() {
		return defaultIntegerFormat;
	}

	@SuppressWarnings("NullableProblems")
	public @NonNull DateTimeFormatter getDefaultDateFormat() {
		return defaultDateFormat;
	}

	@SuppressWarnings("NullableProblems")
	public @NonNull DateTimeFormatter getDefaultDateTimeFormat() {
		return defaultDateTimeFormat;
	}

	@SuppressWarnings("NullableProblems")
	public @NonNull String getWatermark() {
		return watermark;
	}

	@SuppressWarnings("NullableProblems")
	public @NonNull String getOutlineText() {
		return outlineText;
	}

	@SuppressWarnings("NullableProblems")
	public @NonNull List<ProcessorOperation> getPostProcessors() {
		return postProcessors;
	}

	/**
	 * Mutable and not checked: it accepts any value, including null, until build() runs. One
	 * builder can call build() more than once, and each call yields an independent snapshot.
	 */
	public static final class Builder {
		private @NonNull URL templateURL;
		private @NonNull Locale formattingLocale;
		private @NonNull PageNumberingAlgo pageNumberingAlgo;
		private @NonNull NumberFormat defaultDecimalFormat;
		private @NonNull NumberFormat defaultIntegerFormat;
		private @NonNull DateTimeFormatter defaultDateFormat;
		private @NonNull DateTimeFormatter defaultDateTimeFormat;
		private @NonNull String watermark = "";
		private @NonNull String outlineText;
		private @NonNull List<ProcessorOperation> postProcessors;

		private Builder(
			@NonNull URL templateURL,
			@NonNull Locale formattingLocale,
			@NonNull PageNumberingAlgo pageNumberingAlgo,
			@NonNull NumberFormat defaultDecimalFormat,
			@NonNull NumberFormat defaultIntegerFormat,
			@NonNull DateTimeFormatter defaultDateFormat,
			@NonNull DateTimeFormatter defaultDateTimeFormat,
			@NonNull String watermark,
			@NonNull String outlineText,
			@NonNull List<ProcessorOperation> postProcessors) {
			this.templateURL = templateURL;
			this.formattingLocale = formattingLocale;
			this.pageNumberingAlgo = pageNumberingAlgo;
			this.defaultDecimalFormat = defaultDecimalFormat;
			this.defaultIntegerFormat = defaultIntegerFormat;
			this.defaultDateFormat = defaultDateFormat;
			this.defaultDateTimeFormat = defaultDateTimeFormat;
			// This overwrites the "" initializer on the field, so a copied builder keeps the
			// copy's watermark.
			this.watermark = watermark;
			this.outlineText = outlineText;
			this.postProcessors = postProcessors;
		}

		public @NonNull Builder withTemplateURL(@NonNull URL val) {
			this.templateURL = val;
			return this;
		}

		public @NonNull Builder withFormattingLocale(@NonNull Locale val) {
			this.formattingLocale = val;
			return this;
		}

		public @NonNull Builder withDefaultDecimalFormat(@NonNull NumberFormat val) {
			this.defaultDecimalFormat = val;
			return this;
		}

		public @NonNull Builder withDefaultIntegerFormat(@NonNull NumberFormat val) {
			this.defaultIntegerFormat = val;
			return this;
		}

		public @NonNull Builder withDefaultDateFormat(@NonNull DateTimeFormatter val) {
			this.defaultDateFormat = val;
			return this;
		}

		public @NonNull Builder withDefaultDateTimeFormat(@NonNull DateTimeFormatter val) {
			this.defaultDateTimeFormat = val;
			return this;
		}

		public @NonNull Builder withPageNumberingAlgo(@NonNull PageNumberingAlgo val) {
			this.pageNumberingAlgo = val;
			return this;
		}

		public @NonNull Builder withWatermark(@NonNull String val) {
			this.watermark = val;
			return this;
		}

		public @NonNull Builder withOutlineText(@NonNull String val) {
			this.outlineText = val;
			return this;
		}

		/**
		 * The given list is kept by reference, not copied, so later withPostProcessor calls add
		 * into the caller's list. If that list cannot be modified, those calls fail.
		 */
		public @NonNull Builder withPostProcessors(@NonNull List<ProcessorOperation> val) {
			this.postProcessors = val;
			return this;
		}

		/**
		 * Appends to whatever list the builder holds at the moment, which is the one from
		 * newBuilder or the last one passed to withPostProcessors.
		 */
		public Builder withPostProcessor(@NonNull ProcessorOperation operation) {
			this.postProcessors.add(operation);
			return this;
		}

		public @NonNull FormattingParams build() {
			return new FormattingParams(this);
		}
	}
}
