/*
 * Supplies one AWT image, fixed at construction, to every provideImage call.
 */
package ch.fendenix.lib.pdfforms.processing;

import java.awt.Image;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Provider for an explicit image object
 */
public class RawImageProvider implements ImageProvider {

	private final @NonNull Image image;

	public RawImageProvider(@NonNull Image image) {
		this.image = Objects.requireNonNull(image);
	}

	@Override
	public @NonNull Image provideImage() throws ProcessorException {
		// Never null, so an AddImageOperation using this provider never takes its early no-image
		// return.
		return image;
	}
}
