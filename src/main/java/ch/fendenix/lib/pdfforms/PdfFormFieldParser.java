/*
 * Reads a PDF from a file, URL or stream and lists its form fields as a sorted, duplicate-free set
 * of PdfField. Every overload passes its input down to the AcroFields overload. That overload adds
 * an entry for each AcroForm key, keeping the raw key and a shortened display name, and then, if
 * XFA data is present, an entry for each named XFA "field" element.
 */
package ch.fendenix.lib.pdfforms;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.XfaForm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PdfFormFieldParser {
	private static final Logger LOG = LoggerFactory.getLogger(PdfFormFieldParser.class);

	/**
	 * Either a leading "topmostSubform[n].PageN[n]." or a trailing "[n]". For example,
	 * "topmostSubform[0].Page1[0].Name[0]" becomes "Name", while indices in the middle remain, so
	 * "a[0].b[1]" becomes "a[0].b".
	 */
	private static final Pattern ACROFIELD_ID_PATTERN =
		Pattern.compile("^(topmostSubform\\[\\d+]\\.Page\\d+\\[\\d+]\\.)|(\\[\\d+])$");
	/**
	 * Matches a single backslash, so every backslash in a key is removed; for example, the key
	 * Field\.1 becomes Field.1.
	 */
	private static final Pattern BACKSLASHES_PATTERN = Pattern.compile("\\\\");

	public static @NonNull String unescapePdfFormItemKey(@NonNull String key) {
		Objects.requireNonNull(key);
		return BACKSLASHES_PATTERN.matcher(key).replaceAll("");
	}

	public @NonNull NavigableSet<PdfField> parsePdfFieldNames(@NonNull File pdfFile) throws FileNotFoundException,
		IOException {
		try (InputStream is = new BufferedInputStream(new FileInputStream(pdfFile))) {
			return parsePdfFieldNames(is);
		}
	}

	public @NonNull NavigableSet<PdfField> parsePdfFieldNames(@NonNull URL pdfUrl) throws IOException {
		Objects.requireNonNull(pdfUrl);
		final URLConnection con = pdfUrl.openConnection();

		try (InputStream is = con.getInputStream()) {
			return parsePdfFieldNames(is);
		}
	}

	/**
	 * The PdfReader is closed in finally even if reading the fields fails. The stream itself is
	 * not closed here and stays with the caller, which the File and URL overloads handle through
	 * try-with-resources.
	 */
	public @NonNull NavigableSet<PdfField> parsePdfFieldNames(@NonNull InputStream pdfInputStream) throws IOException {
		final PdfReader pdfReader = new PdfReader(pdfInputStream);
		try {
			final AcroFields acroFields = pdfReader.getAcroFields();
			return parsePdfFieldNames(acroFields);
		} finally {
			pdfReader.close();
		}
	}

	public @NonNull NavigableSet<PdfField> parsePdfFieldNames(@NonNull AcroFields acroFields) {
		final NavigableSet<PdfField> result = new TreeSet<>();

		final HashMap<String, AcroFields.Item> fields = acroFields.getFields();
		for (String key : fields.keySet()) {
			result.add(new PdfField(
				PdfField.FieldType.ACROFIELD,
				prettyprintAcroFieldName(unescapePdfFormItemKey(key)),
				key));
		}

		final XfaForm xfa = acroFields.getXfa();
		int fieldCount = 0;
		int namedFieldCount = 0;
		if (xfa.isXfaPresent()) {
			Document domDoc = xfa.getDomDocument();

			// This collects "field" elements at any depth of the XFA DOM.
			NodeList nodeList = domDoc.getElementsByTagName("field");

			for (int i = 0; i < nodeList.getLength(); i++) {
				++fieldCount;

				Node node = nodeList.item(i);
				Node fieldNameNode = node.getAttributes().getNamedItem("name");

				// Unnamed XFA fields are counted in fieldCount but not added, so the debug log
				// shows named versus total fields, and shows 0/0 when no XFA is present.
				if (fieldNameNode == null) {
					continue;
				}

				String fieldName = fieldNameNode.getNodeValue();
				if (fieldName == null || fieldName.isEmpty()) {
					continue;
				}

				++namedFieldCount;
				// For XFA entries, the "fully qualified" slot holds the element's text content
				// rather than a path. Entries with the same name and text collapse into one in the
				// TreeSet.
				result.add(new PdfField(PdfField.FieldType.XFA_FIELD, fieldName, node.getTextContent()));
			}
		}

		LOG.debug("XFA-Named-Nodes: {}/{}", namedFieldCount, fieldCount);

		return result;
	}

	public static @NonNull String prettyprintAcroFieldName(@NonNull String key) {
		Objects.requireNonNull(key);
		return ACROFIELD_ID_PATTERN.matcher(key).replaceAll("");
	}
}
