/*
 * Represents one form field found in a PDF as a field kind, a short display name and a fully
 * qualified name. Instances are immutable and serializable. Their ordering, equality and hash code
 * all use the same three fields, so they behave consistently in the sorted sets the parser builds.
 */
package ch.fendenix.lib.pdfforms;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Internal representation of an parsed FormField.
 */
public class PdfField implements Serializable, Comparable<PdfField> {
	/**
	 * Changing the serialized fields without changing this value makes instances written earlier
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 1085517957184991673L;

	/**
	 * Declaration order matters: compareTo sorts by enum order, so ACROFIELD sorts before
	 * XFA_FIELD when names are equal.
	 */
	public enum FieldType {
		ACROFIELD,
		XFA_FIELD
	}

	private final @NonNull FieldType fieldType;
	private final @NonNull String name;
	private final @NonNull String nameFullyQualified;

	@Override
	public int compareTo(@Nullable PdfField that) {
		if (that == null) {
			return -1;
		}

		if (this.name.compareTo(that.name) < 0) {
			return -1;
		}
		if (this.name.compareTo(that.name) > 0) {
			return 1;
		}

		if (fieldType.compareTo(that.fieldType) < 0) {
			return -1;
		}
		if (fieldType.compareTo(that.fieldType) > 0) {
			return 1;
		}

		if (nameFullyQualified.compareTo(that.nameFullyQualified) < 0) {
			return -1;
		}
		if (nameFullyQualified.compareTo(that.nameFullyQualified) > 0) {
			return 1;
		}

		return 0;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PdfField other = (PdfField) o;
		// Equality is defined by compareTo returning 0. This matches hashCode, which combines the
		// same three fields.
		return 0 == compareTo(other);
	}

	@Override
	public int hashCode() {
		int result = fieldType.hashCode();
		result = 31 * result + name.hashCode();
		result = 31 * result + nameFullyQualified.hashCode();
		return result;
	}

	@Override
	public @NonNull String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("fieldType", this.fieldType)
			.append("name", this.name)
			.append("nameFQ", this.nameFullyQualified)
			.toString();
	}

	public PdfField(@NonNull FieldType fieldType, @NonNull String name, @NonNull String nameFullyQualified) {
		this.fieldType = Objects.requireNonNull(fieldType);
		this.name = Objects.requireNonNull(name);
		this.nameFullyQualified = Objects.requireNonNull(nameFullyQualified);
	}

	public @NonNull FieldType getFieldType() {
		return fieldType;
	}

	public @NonNull String getName() {
		return name;
	}

	public @NonNull String getNameFullyQualified() {
		return nameFullyQualified;
	}
}
