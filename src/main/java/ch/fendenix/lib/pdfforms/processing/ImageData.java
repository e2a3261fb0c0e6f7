package ch.fendenix.lib.pdfforms.processing;

import java.util.Objects;

import org.apache.commons.lang3.Validate;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Required minimal data to copy an image onto a PdfContentByte directly
 */
public class ImageData {

	private final int imageWidth;
	private final int imageHeight;
	private final int imageColorComponents;
	private final int imageBitsPerComponent;
	private final @NonNull byte[] imageBytes;

	/**
	 * Container for the individual image parts
	 *
	 * @param imageWidth 1..Integer.MAX
	 * @param imageHeight 1..Integer.MAX
	 * @param imageColorComponents 1..4
	 * @param imageBitsPerComponent 1..32
	 * @param imageBytes Bytes of the image
	 */
	public ImageData(int imageWidth, int imageHeight, int imageColorComponents, int imageBitsPerComponent, byte[] imageBytes) {
		// The upper bound cannot be exceeded by an int, so this only rejects values below 1 with
		// an IllegalArgumentException.
		Validate.inclusiveBetween(1L, Integer.MAX_VALUE, imageWidth);
		this.imageWidth = imageWidth;
		Validate.inclusiveBetween(1L, Integer.MAX_VALUE, imageHeight);
		this.imageHeight = imageHeight;
		// Out-of-range values throw IllegalArgumentException before any field is set.
		Validate.inclusiveBetween(1L, 4L, imageColorComponents);
		this.imageColorComponents = imageColorComponents;
		Validate.inclusiveBetween(1L, 32L, imageBitsPerComponent);
		this.imageBitsPerComponent = imageBitsPerComponent;
		// The array is kept as passed, without a copy.
		this.imageBytes = Objects.requireNonNull(imageBytes);

	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageColorComponents() {
		return imageColorComponents;
	}

	public int getImageBitsPerComponent() {
		return imageBitsPerComponent;
	}

	/**
	 * Returns the stored array itself, so changes made by callers show in this object.
	 */
	public @NonNull byte[] getImageBytes() {
		return imageBytes;
	}
}
