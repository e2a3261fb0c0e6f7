/*
 * Fills PDF form templates with field values and merges the filled pages into one PDF. createPDF
 * opens each Page's template through PageInput, numbers the pages across the whole set, and passes
 * each one to convertPageToPDF. That method stamps field values as AcroForm or XFA fields through
 * fillPdfField, runs the page's post processors, embeds the requested fonts and can flatten the
 * form, returning bytes. Those bytes are re-read and appended page by page to a PdfSmartCopy. Font
 * file bytes sit in a static cache keyed by URI, shared by every instance and thread.
 */
package ch.fendenix.lib.pdfforms;

import ch.fendenix.lib.pdfforms.processing.ProcessorException;
import ch.fendenix.lib.pdfforms.processing.ProcessorOperation;
import ch.fendenix.lib.pdfforms.processing.ProcessorParams;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectObject;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSmartCopy;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.XfaForm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides functionality to fill values into fields of a pdf form provided by a template URL.
 *
 * <p>
 * Contrary to the name the functionality can also handle existing modern XFA Pdf forms, not only AcroForms.
 */
public class PdfFormFiller {

	private static final Logger LOG = LoggerFactory.getLogger(PdfFormFiller.class);

	/**
	 * Only computeIfAbsent writes to this map and nothing removes entries, so each distinct font
	 * URI is read once and kept for the life of the class.
	 */
	private static final ConcurrentHashMap<URI, byte[]> fontBytesCache = new ConcurrentHashMap<URI, byte[]>();

	public PdfFormFiller() {
	}

	/**
	 * Fills a template with the given values and postprocessing functions.
	 *
	 * @param page
	 *            template to modify
	 * @param flatten
	 *            If true: form fields will no longer be editable. Results in smaller PDFs
	 * @return the byte stream representation of the modified pdf
	 * @throws IOException
	 * @throws DocumentException
	 * @throws MalformedURLException
	 */
	public @NonNull byte[] convertPageToPDF(@NonNull final PageInput page, boolean flatten)
		throws IOException, DocumentException, MalformedURLException {

		FormattingParams params = page.getPage().getFormattingParams();

		LOG.debug("Creating PDF: {}", params);

		// The stamper writes into this buffer, but the bytes are complete only after
		// stamper.close().
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		final PdfStamper stamper = new PdfStamper(page.getPdfReader(), outputStream);

		// Logging only; returns at once unless debug logging is enabled.
		dumpFieldNames(stamper);

		LOG.debug("Replacing placeholders in PDF with values.");

		if (stamper.getAcroFields().getXfa().isXfaPresent()) {
			LOG.debug("XFA present");
		}

		// fill pdf acro form fields
		RuntimeException fieldError = null;
		// Every field is tried even after one fails, so the log names each failing field, but only
		// the last RuntimeException is kept and rethrown after the loop.
		for (Map.Entry<String, String> entry : page.getPage().getFieldValues().entrySet()) {
			LOG.trace("Field: {}=<{}>", entry.getKey(), entry.getValue());
			try {
				fillPdfField(stamper, entry.getKey(), entry.getValue());
			} catch (RuntimeException e) {
				LOG.error("Field in Error: {}:{}", params.getTemplateURL(), entry.getKey());
				fieldError = e;
			}
		}

		// Abort if not all fields were filled
		if(fieldError != null) {
			throw fieldError;
		}
		// Post processors
		performPostProcessing(page, stamper);

		// embedFont throws IllegalStateException when a font cannot be read or matches no font
		// descriptor, which aborts the whole page.
		page.getPage().getEmbeddableFontFiles().forEach(font -> embedFont(stamper.getReader(), stamper.getWriter(), font));
		// These are the same PDF 1.4 and PDF/A-1a settings that createPDF applies to the merged
		// copy.
		stamper.getWriter().setPdfVersion(PdfWriter.PDF_VERSION_1_4);
		stamper.getWriter().setPDFXConformance(PdfWriter.PDFA1A);

		if (flatten) {
			// Only sets flags here; the stamper applies them when it is closed below.
			flattenPdfForm(stamper);
		}

		// Closing writes the stamped document into outputStream, so toByteArray must come after
		// it.
		stamper.close();

		LOG.debug("Replacements in PDF performed.");
		return outputStream.toByteArray();
	}


	private void logFieldName(@NonNull String prefix, @Nullable String fieldId, @Nullable String val) {
		// Null or empty values are logged as a fixed placeholder. Any other value is wrapped in
		// double quotes so leading or trailing spaces stay visible.
		if (val==null || val.isEmpty()){
			val = "stek.get";
		} else {
			val = '"' + val + '"';
		}
		LOG.debug("{}: {}={}", prefix, fieldId, val);
	}

	public String getFieldValue(@NonNull PdfStamper stamper, @NonNull PdfField field) {
		// ACROFIELD looks up the fully qualified name as it is, XFA_FIELD first escapes the short
		// name to SOM syntax, and any other type throws NotImplementedException.
		switch(field.getFieldType()){
			case ACROFIELD:
				return stamper.getAcroFields().getField(field.getNameFullyQualified());

			case XFA_FIELD:
				return stamper.getAcroFields().getField(XfaForm.Xml2Som.escapeSom(field.getName()));

			default:
				throw new NotImplementedException("Field type not implemented: " + field.getFieldType());
		}
	}

	private void dumpFieldNames(@NonNull PdfStamper stamper) {
		if (!LOG.isDebugEnabled()) {
			return;
		}
		// PDF-Acro: log field names
		HashMap<String, AcroFields.Item> fields = stamper.getAcroFields().getFields();
		// Keys are unescaped and pretty-printed for display only; the raw key is still used to
		// read the value.
		for (String key : fields.keySet()) {
			logFieldName("AcroField",
				PdfFormFieldParser.prettyprintAcroFieldName(PdfFormFieldParser.unescapePdfFormItemKey(key)),
				stamper.getAcroFields().getField(key));
		}


		// PDF-XFA: log form fields
		XfaForm xfa = stamper.getAcroFields().getXfa();
		int fieldCount = 0;
		int namedFieldCount = 0;
		// fieldCount counts every XFA field element, while namedFieldCount counts only those with
		// a non-empty name, and only those are logged; for example 10 fields with 7 named log
		// "7/10".
		if (xfa.isXfaPresent()) {

			Document domDoc = xfa.getDomDocument();
			NodeList nodeList = domDoc.getElementsByTagName("field");
			for (int i = 0; i < nodeList.getLength(); i++) {
				fieldCount++;
				Node node = nodeList.item(i);
				Node fieldNameNode = node.getAttributes().getNamedItem("name");
				if (fieldNameNode != null) {
					String fieldName = fieldNameNode.getNodeValue();
					if (fieldName != null && !fieldName.isEmpty()) {
						namedFieldCount++;
						logFieldName("XFAField", fieldName, node.getTextContent());
					}
				}
			}

		}
		// Also runs without XFA, logging 0/0.
		LOG.debug("XFA-Named-Nodes: {}/{}", namedFieldCount, fieldCount);
	}



	/**
	 * Fills given value in the given (pdf acro form or xfa) field with the given name.
	 *
	 * @throws IOException
	 * @throws DocumentException
	 */
	private void fillPdfField(@NonNull PdfStamper stamper, @NonNull String fieldName, @Nullable String fieldValue)
		throws IOException, DocumentException {
		AcroFields acroFields = stamper.getAcroFields();
		// Computed for both branches but used only in the XFA branch.
		String escapedField = XfaForm.Xml2Som.escapeSom(fieldName);

		if (!acroFields.getXfa().isXfaPresent()) {
			// A false result from setField becomes an IllegalArgumentException that names the
			// field.
			if (!acroFields.setField(fieldName, fieldValue)) {
				throw new IllegalArgumentException("Field not filled: (" + fieldName + ')');
			}
			LOG.trace("PDF with XFA NOT present");
		} else {

			LOG.trace("PDF with XFA present");

			XfaForm xfa = acroFields.getXfa();
			// Resolves the escaped name to a full SOM name; null means no match and fails this
			// field.
			String name = xfa.findFieldName(escapedField, acroFields);
			if (name == null) {
				throw new IllegalArgumentException("Fieldname not found: (" + escapedField + ')');
			}
			String shortName = XfaForm.Xml2Som.getShortName(name);
			// Datasets verzieren

			if (xfa.findDatasetsNode(shortName) == null) {
				// When neither the short name nor the escaped name has a datasets node, one is
				// inserted under the datasets root using the short name before the value is set.
				if (xfa.findDatasetsNode(escapedField) == null) {
					xfa.getDatasetsSom().insertNode(xfa.getDatasetsNode(), shortName);
				}
			}

			// Unlike the AcroForm branch, the boolean result of setField is not checked here.
			acroFields.setField(escapedField, fieldValue);
		}
	}


	/**
	 * Pairs a Page with a PdfReader over its template, opened in the constructor; the caller must
	 * close it to release the reader.
	 */
	private static class PageInput implements Closeable {

		private final @NonNull Page page;
		private final @NonNull PdfReader pdfReader;
		private final int numberOfPages;

		public PageInput(@NonNull Page page) throws IOException {
			this.page = page;
			URL templateURL = page.getFormattingParams().getTemplateURL();
			// The template stream is closed once PdfReader has read it. The page count is taken
			// now so that createPDF can add up the pages before any conversion.
			try (InputStream templateConnection = new BufferedInputStream(templateURL.openConnection().getInputStream())){
				this.pdfReader = new PdfReader(templateConnection);
				this.numberOfPages = pdfReader.getNumberOfPages();
			}
		}

		@Override
		public void close() throws IOException {
			this.pdfReader.close();
		}

		public @NonNull Page getPage() {
			return page;
		}

		public @NonNull PdfReader getPdfReader() {
			return pdfReader;
		}

		public int getNumberOfPages() {
			return numberOfPages;
		}
	}

	/**
	 * Creates a single PDF document from a set of RegisterPages (= Inhaltsverzeichnis, Vorsatz, Lage, Pläne, Mutation,
	 * ...)
	 *
	 * @param allPages
	 *            alle RegisterPages in einem Arbeitsgang (typischerweise: die zu einem Teilwerk)
	 * @param flatten
	 *            If true: form fields will no longer be editable. Results in smaller PDFs
	 * @throws DocumentException
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public @Nullable byte[] createPDF(@NonNull Collection<@NonNull Page> allPages, boolean flatten)
		throws DocumentException,
		IOException,
		MalformedURLException {

		// An empty collection returns null, not an empty document.
		if (allPages.isEmpty()) {
			return null;
		}

		// Filled inside the try, so if a PageInput constructor throws partway through, the finally
		// block still closes the ones already opened.
		List<PageInput> pages = new ArrayList<>(allPages.size());

		try {
			for (Page allPage : allPages) {
				pages.add(new PageInput(allPage));
			}
			// For example, templates of 2, 1 and 3 pages give a total of 6.
			int totalPages = 0;
			for (PageInput page : pages) {
				totalPages += page.getNumberOfPages();
			}

			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// step 1: creation of a document
			final com.lowagie.text.Document document = new com.lowagie.text.Document();

			// step 2: we create a writer that listens to the document
			final PdfCopy copy = new PdfSmartCopy(document, outputStream);
			copy.setPdfVersion(PdfWriter.PDF_VERSION_1_4);
			copy.setPDFXConformance(PdfWriter.PDFA1A);

			// step 3: we open the document
			document.open();
			PdfReader reader = null;
			// pageNum is the 1-based number of each template's first page; with 2, 1 and 3 pages
			// the templates receive 1, 3 and 4, each with a total of 6.
			int pageNum = 1;
			for (PageInput page : pages) {
				// Runs before convertPageToPDF, so its effect on the Page is in place when the
				// page is filled.
				page.getPage().getFormattingParams().getPageNumberingAlgo().updatePageNumber(page.getPage(), pageNum, totalPages);
				pageNum += page.getNumberOfPages();
				byte[] pdfAsByteArray = convertPageToPDF(page, flatten);
				LOG.debug("PDF length in bytes = {}", pdfAsByteArray.length);
				// The converted bytes are read again so that each page can be imported into the
				// copy; PdfSmartCopy reuses identical resources across the imported pages.
				reader = new PdfReader(pdfAsByteArray);
				for (int i = 1; i <= reader.getNumberOfPages(); i++) {
					copy.addPage(copy.getImportedPage(reader, i));
				}
				reader.close();
			}
			// The document is closed before the copy, and only then is the buffer read.
			document.close();
			copy.close();
			outputStream.close();

			return outputStream.toByteArray();
		} finally {
			// Closes every opened PageInput, on success and on exception alike.
			for (PageInput page : pages) {
				page.close();
			}
		}
	}

	///// Private internal functions /////

	/**
	 * Apply the list of ProcessorOperations to the document in correct order.
	 */
	private void performPostProcessing(@NonNull final PageInput page, @NonNull PdfStamper pdfStamper)
		throws ProcessorException {
		Objects.requireNonNull(page);
		Objects.requireNonNull(pdfStamper);

		// Processors run in list order on the same stamper, each with new ProcessorParams, so
		// later ones see the changes made by earlier ones.
		for (ProcessorOperation processor : page.getPage().getFormattingParams().getPostProcessors()) {
			processor.apply(new ProcessorParams(pdfStamper,  page.getPage().getFormattingParams()));
		}

	}

	/**
	 * Macht die Formularfelder read-only
	 */
	private void flattenPdfForm(@NonNull PdfStamper stamper) {
		AcroFields acroFields = stamper.getAcroFields();
		XfaForm xfa = acroFields.getXfa();
		// AcroForm fields are flattened when the stamper closes. For XFA, every field element also
		// gets access="readOnly", and setChanged(true) makes the edited XFA get written back.
		stamper.setFormFlattening(true);

		if (!xfa.isXfaPresent()) {
			LOG.debug("PDF with XFA NOT present");
		} else {
			LOG.debug("PDF with XFA present");

			Document domDoc = xfa.getDomDocument();
			NodeList nodeList = domDoc.getElementsByTagName("field");
			LOG.debug("number of fields = {}", nodeList.getLength());
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element e = (Element) nodeList.item(i);
				e.setAttribute("access", "readOnly");

			}
			xfa.setChanged(true);
		}
	}

	/**
	 * Bettet die angegebene Font in alle passenden Font-Deskriptoren des aktuellen PDFs ein.
	 */
	private void embedFont(@NonNull PdfReader reader, @NonNull PdfWriter writer, @NonNull URI fontURI) {
		Objects.requireNonNull(reader);
		Objects.requireNonNull(writer);
		Objects.requireNonNull(fontURI);

		boolean added = false;
		try {
			// If reading fails, the IllegalArgumentException from the cache is caught below and
			// rewrapped.
			byte[] fontBytes = getCachedFontBytes(fontURI);
			PdfStream pdfFontStream = new PdfStream(fontBytes);

			String fontFilename = FilenameUtils.getName(fontURI.getPath());
			// Built from the bytes in memory, with the file name from the URI path, only to obtain
			// the PostScript font name used for matching.
			BaseFont font = BaseFont.createFont(fontFilename, BaseFont.CP1252, true, true, fontBytes, null);
			PdfName fontName = new PdfName(font.getPostscriptFontName());

			// The font program is added once as a single stream; every matching descriptor gets a
			// FontFile2 reference to this same object.
			PdfIndirectObject objref = writer.addToBody(pdfFontStream);

			// hole xreftable von PdfReader
			int n = reader.getXrefSize();
			PdfObject object;
			// Scans every index of the reader's xref table, skipping null and non-dictionary
			// objects.
			for (int i = 0; i < n; i++) {
				object = reader.getPdfObject(i);
				if ((object == null) || !object.isDictionary()){
					continue;
				}
				PdfDictionary fontDict = (PdfDictionary) object;

				// Objekt ist ein FONTDESCRIPTOR?
				if (PdfName.FONTDESCRIPTOR.equals(fontDict.get(PdfName.TYPE))) {
					// must be same font
					if (fontName.toString().toLowerCase()
						.equals(fontDict.get(PdfName.FONTNAME).toString().toLowerCase())) {

						// Names are compared ignoring case. A descriptor without a FontName makes
						// toString throw, and the catch below rewraps that.
						fontDict.put(PdfName.FONTFILE2, objref.getIndirectReference());
						added = true;

					}
				}
			}

		} catch (Exception e) {
			// Any failure in reading, parsing or matching becomes an IllegalStateException that
			// names the URI.
			throw new IllegalStateException("Could not embed font: " + fontURI, e);
		}

		// Matching no descriptor is also an error, so a font that the template never uses fails
		// the page.
		if (!added) {
			throw new IllegalStateException("Font not embedded: " + fontURI);
		}
	}

	private @NonNull byte[] getCachedFontBytes(@NonNull URI uri) {
		// computeIfAbsent reads each URI at most once, even under concurrent calls. A failed read
		// propagates and caches nothing, so a later call tries again.
		return fontBytesCache.computeIfAbsent(uri, entry -> {
			try {
				return IOUtils.toByteArray(uri);
			} catch (IOException e) {
				throw new IllegalArgumentException("Could not read uri: " + uri, e);
			}
		});
	}
}
