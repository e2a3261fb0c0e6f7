/*
 * Bundles the PdfStamper and FormattingParams passed to each ProcessorOperation.apply call. Both
 * are set once at construction and only read afterwards through the getters.
 */
package ch.fendenix.lib.pdfforms.processing;

import ch.fendenix.lib.pdfforms.FormattingParams;

import com.lowagie.text.pdf.PdfStamper;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Context Data which is used in the annotators to build their result
 */
public class ProcessorParams {
	private final @NonNull FormattingParams formattingParams;
	private final @NonNull PdfStamper pdfStamper;

	/**
	 * Throws NullPointerException if either argument is null, so neither getter can return null.
	 */
	public ProcessorParams(@NonNull PdfStamper pdfStamper, @NonNull FormattingParams formattingParams) {
		this.pdfStamper = Objects.requireNonNull(pdfStamper);
		this.formattingParams = Objects.requireNonNull(formattingParams);
	}

	public @NonNull FormattingParams getFormattingParams() {
		return formattingParams;
	}

	/**
	 * AddImageOperation draws onto page 1 of this stamper's over content.
	 */
	public @NonNull PdfStamper getPdfStamper() {
		return pdfStamper;
	}
}
