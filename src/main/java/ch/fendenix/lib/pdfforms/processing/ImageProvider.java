package ch.fendenix.lib.pdfforms.processing;

import java.awt.Image;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provider to fetch an Java AWT image
 */
@FunctionalInterface
public interface ImageProvider {

	/**
	 * Null means there is no image to add.
	 */
	@Nullable Image provideImage() throws ProcessorException;
}
