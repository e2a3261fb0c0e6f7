package ch.fendenix.lib.pdfforms.processing;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Processing operation to add an Image to the first Page. The y coordinate of the input rectangle is
 * converted from engine units (cm) to PDF points.
 */
public class AddImageOperation implements ProcessorOperation {

	/**
	 * Identifies this operation in error messages and in toString.
	 */
	private final @NonNull String name;
	private final Rectangle2D.@NonNull Float rectangle;
	private final @NonNull ImageProvider imageProvider;

	public AddImageOperation(@NonNull String name, Rectangle2D.@NonNull Float rectangle, @NonNull ImageProvider imageProvider) {
		this.name = Objects.requireNonNull(name);
		this.rectangle = Objects.requireNonNull(rectangle);
		this.imageProvider = Objects.requireNonNull(imageProvider);
	}

	@Override
	public void apply(@NonNull ProcessorParams params) throws ProcessorException {
		Objects.requireNonNull(params);
		try {
			// load required parts
			Image awtImage = imageProvider.provideImage();
			// A provider may return null; the page is then left unchanged and no exception is
			// raised.
			if (awtImage == null) {
				// no image available: nothing to add
				return;
			}
			// Transparent pixels are filled with white before embedding.
			com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(awtImage, Color.WHITE);
			// y coordinate from engine units to PDF units
			image.setAbsolutePosition(rectangle.x, engineToPT(rectangle.y));
			image.scaleAbsolute(rectangle.width, rectangle.height);
			// Page numbers start at 1, so this draws over the existing content of the first page
			// only.
			params.getPdfStamper().getOverContent(1).addImage(image);
		} catch (Exception exception) {
			throw new ProcessorException("Could not apply postprocessor on image:" + name, exception);
		}
	}

	/**
	 * One cm is 28.3465 points, so 2.5 cm gives about 70.87 pt.
	 */
	private float engineToPT(float value) {
		// points per cm
		return value * 28.3465F;
	}

	@Override
	public @NonNull String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("name", name).build();
	}
}
