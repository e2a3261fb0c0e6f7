package ch.fendenix.lib.pdfforms.processing;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Annotator which can be applied to a PDFPage during the generation
 */
public interface ProcessorOperation {

	void apply(@NonNull ProcessorParams params) throws ProcessorException;

	/**
	 * Redeclared to mark the result non-null; Object's default implementation still satisfies it.
	 */
	@Override
	@NonNull
	String toString();
}
