package ch.fendenix.lib.pdfforms.pagenumbering;

import ch.fendenix.lib.pdfforms.Page;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Algorithm to add the current and total page count to each page individually
 */
public interface PageNumberingAlgo extends Serializable {

	/**
	 * Implementations are Serializable through this interface, so their fields must be
	 * serializable too.
	 */
	void updatePageNumber(@NonNull Page page, int currentPageNumber, int totalPageNumbers);
}
