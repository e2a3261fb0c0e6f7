/*
 * Implements PageNumberingAlgo with an empty updatePageNumber, so pages are left as they are.
 */
package ch.fendenix.lib.pdfforms.pagenumbering;

import ch.fendenix.lib.pdfforms.Page;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * No Page Numbering: Does nothing
 */
public class NOPPageNumberingAlgo implements PageNumberingAlgo {

	private static final long serialVersionUID = 2736617385540425899L;

	/**
	 * The page and both counts are accepted but never read or checked.
	 */
	@Override
	public void updatePageNumber(@NonNull Page page, int currentPageNumber, int totalPageNumbers) {
		// does nothing
	}
}
