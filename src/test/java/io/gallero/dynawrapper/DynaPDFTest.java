/*
 * Drives DynaPDF under Robolectric, with each test writing into its own temporary folder. A test
 * builds a PDF through the wrapper, then checks the saved file with PDFBox, or opens it again
 * through DynaPDF, renders it and samples pixels. The helpers fix the usual call order:
 * createNewPdf then appendPage before drawing, and openFile then renderPage then getBitmap for
 * reading back. Failures are checked either as a thrown PDFException or as a false or negative
 * return, depending on the method.
 */
package io.gallero.dynawrapper;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of DynaPDF, run through its public methods.
 *
 */
@RunWith(RobolectricTestRunner.class)
public class DynaPDFTest {

	/**
	 * A fresh folder per test is deleted afterwards, so every test can reuse names such as
	 * "a.pdf".
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String path(String Name)
	{
		// Names with a folder that does not exist, such as "missing/c.pdf", are used to provoke
		// failures.
		return new File(tmp.getRoot(), Name).getPath();
	}

	/** A new document in the given file with one open A4 page. */
	private DynaPDF newPdf(String Name) throws Exception
	{
		DynaPDF pdf = new DynaPDF();
		pdf.createNewPdf(path(Name));
		// The appended page stays open, so callers can draw on it at once until endPage or
		// closeFile.
		pdf.appendPage();
		return pdf;
	}

	/** A small red PNG file. */
	private String redImage() throws Exception
	{
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		// Walks all 64 pixels of the 8 by 8 image: i % 8 is the column and i / 8 the row.
		for( int i = 0; i < 64; i++ )
			image.setRGB(i % 8, i / 8, 0xFF0000);
		File file = new File(tmp.getRoot(), "red.png");
		// Every call rewrites the same red.png, which is harmless because the content is always
		// the same.
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	/** Page 1 of the given file rendered 595 pixels wide: one pixel a point on an A4 page. */
	private Bitmap render(String Name) throws Exception
	{
		DynaPDF pdf = new DynaPDF();
		// Also asserts that the file has exactly one page, since openFile returns the page count.
		assertEquals(1, pdf.openFile(path(Name), DynaPDF.ptOpen, ""));
		// PDF y grows upwards and bitmap rows grow downwards, so callers sample row 842 - y for a
		// point at height y.
		assertTrue(pdf.renderPage(1, 595, 0));
		return pdf.getBitmap();
	}

	@Test
	public void instanceIsReleased() throws Exception
	{
		DynaPDF pdf = new DynaPDF();
		// A second onDestroy must not fail, and after it every call is expected to throw.
		pdf.onDestroy();
		pdf.onDestroy();
		assertThrows(PDFException.class, () -> pdf.createNewPdf(path("a.pdf")));
	}

	@Test
	public void createsPdfInOutputFile() throws Exception
	{
		DynaPDF pdf = newPdf("a.pdf");
		pdf.endPage();
		// The document is saved to b.pdf at closeFile, as the page count read from b.pdf shows.
		pdf.openOutputFile(path("b.pdf"));
		pdf.closeFile();
		try( PDDocument doc = Loader.loadPDF(new File(path("b.pdf"))) )
		{
			assertEquals(1, doc.getNumberOfPages());
		}
		// The parent folder does not exist, so creating the file must throw.
		assertThrows(PDFException.class, () -> pdf.createNewPdf(path("missing/c.pdf")));
	}

	@Test
	public void setsDocumentInformation() throws Exception
	{
		DynaPDF pdf = newPdf("a.pdf");
		pdf.setDocumentInfoField(DocumentInfoField.Title, "The title");
		pdf.setDocumentInfoField(DocumentInfoField.Keywords, "pdf, test");
		// closeFile writes the fields, which PDFBox then reads back through its standard getters.
		pdf.closeFile();
		try( PDDocument doc = Loader.loadPDF(new File(path("a.pdf"))) )
		{
			assertEquals("The title", doc.getDocumentInformation().getTitle());
			assertEquals("pdf, test", doc.getDocumentInformation().getKeywords());
		}
	}

	@Test
	public void setsBoundingBoxAndReadsPageSize() throws Exception
	{
		DynaPDF pdf = newPdf("a.pdf");
		// appendPage gives an A4 page of 595 by 842 points.
		assertEquals(595, pdf.getCurrentPageWidth());
		assertEquals(842, pdf.getCurrentPageHeight());
		// Arguments are left, top, right, bottom: lower left (10, 20), width 250 - 10 = 240 and
		// height 380 - 20 = 360, as checked below.
		pdf.setBoundingBox(PageBoundary.TrimBox, 10, 380, 250, 20);
		// The page size getters follow the media box, so they report 300 by 400 afterwards.
		pdf.setBoundingBox(PageBoundary.MediaBox, 0, 400, 300, 0);
		assertEquals(300, pdf.getCurrentPageWidth());
		assertEquals(400, pdf.getCurrentPageHeight());
		pdf.closeFile();
		try( PDDocument doc = Loader.loadPDF(new File(path("a.pdf"))) )
		{
			PDRectangle trim = doc.getPage(0).getTrimBox();
			assertEquals(10, trim.getLowerLeftX(), 0.01);
			assertEquals(20, trim.getLowerLeftY(), 0.01);
			assertEquals(240, trim.getWidth(), 0.01);
			assertEquals(360, trim.getHeight(), 0.01);
		}
	}

	@Test
	public void insertsImage() throws Exception
	{
		DynaPDF pdf = newPdf("a.pdf");
		// Arguments are x, y, width and height, so the square covers 100 to 300 on both axes:
		// (200, 200) is inside and (400, 200) is outside.
		pdf.insertImage(100, 100, 200, 200, redImage());
		// A missing image file must throw while leaving the page usable for closeFile.
		assertThrows(PDFException.class, () -> pdf.insertImage(0, 0, 10, 10, path("missing.png")));
		pdf.closeFile();
		Bitmap bitmap = render("a.pdf");
		assertEquals(Color.RED, bitmap.getPixel(200, 842 - 200));
		assertEquals(Color.WHITE, bitmap.getPixel(400, 842 - 200));
	}

	@Test
	public void transformsPageContent() throws Exception
	{
		DynaPDF pdf = newPdf("a.pdf");
		pdf.saveGraphicsState();
		// A translation by 300 in x moves the next image to x 300 to 400 and y 100 to 200, so
		// (350, 150) is red and (50, 150) is white.
		pdf.applyMatrix(1, 0, 0, 1, 300, 0);
		pdf.insertImage(0, 100, 100, 100, redImage());
		// Restoring drops the translation, so the second image lands at x 0 to 100 and y 400 to
		// 500, sampled at (50, 450).
		pdf.restoreGraphicsState();
		pdf.insertImage(0, 400, 100, 100, redImage());
		// The only save was already restored, so an unmatched restore must throw.
		assertThrows(PDFException.class, () -> pdf.restoreGraphicsState());
		pdf.closeFile();
		Bitmap bitmap = render("a.pdf");
		assertEquals(Color.RED, bitmap.getPixel(350, 842 - 150));
		assertEquals(Color.WHITE, bitmap.getPixel(50, 842 - 150));
		assertEquals(Color.RED, bitmap.getPixel(50, 842 - 450));
	}

	@Test
	public void editsPage() throws Exception
	{
		DynaPDF pdf = newPdf("a.pdf");
		pdf.endPage();
		pdf.appendPage();
		// Reopens the first of the two pages, so the full-page image goes to page 1 only.
		pdf.editPage(1);
		pdf.insertImage(0, 0, 595, 842, redImage());
		pdf.endPage();
		// Only two pages exist, so page 3 is out of range.
		assertThrows(PDFException.class, () -> pdf.editPage(3));
		pdf.closeFile();
		try( PDDocument doc = Loader.loadPDF(new File(path("a.pdf"))) )
		{
			assertEquals(2, doc.getNumberOfPages());
			// The image shows up as an XObject resource, so only the edited first page has one.
			assertTrue(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext());
			assertFalse(doc.getPage(1).getResources().getXObjectNames().iterator().hasNext());
		}
	}

	@Test
	public void opensFile() throws Exception
	{
		DynaPDF pdf = newPdf("a.pdf");
		// A second appendPage ends the first page and gives the two pages that openFile must
		// report.
		pdf.appendPage();
		pdf.closeFile();
		assertEquals(2, pdf.openFile(path("a.pdf"), DynaPDF.ptOpen, ""));
		// A missing file gives a negative count instead of an exception.
		assertTrue(pdf.openFile(path("missing.pdf"), DynaPDF.ptOpen, "") < 0);
	}

	@Test
	public void rendersPage() throws Exception
	{
		DynaPDF pdf = newPdf("a.pdf");
		pdf.insertImage(0, 0, 595, 842, redImage());
		pdf.closeFile();
		pdf.openFile(path("a.pdf"), DynaPDF.ptOpen, "");
		// An abort issued before rendering must not stop the next renderPage.
		pdf.abort();
		assertTrue(pdf.renderPage(1, 200, 1000));
		Bitmap bitmap = pdf.getBitmap();
		assertEquals(200, bitmap.getWidth());
		// The height keeps the page's aspect: 200 * 842 / 595 is about 283.03, which rounds to
		// 283.
		assertEquals(283, bitmap.getHeight());
		assertEquals(Color.RED, bitmap.getPixel(100, 140));
		// Page 2 does not exist, so rendering fails and must leave the earlier bitmap object in
		// place.
		assertFalse(pdf.renderPage(2, 100, 100));
		assertSame(bitmap, pdf.getBitmap());
		// The same width reuses the same bitmap object even when the third argument changes.
		assertTrue(pdf.renderPage(1, 200, 500));
		assertSame(bitmap, pdf.getBitmap());
		// A different width gives a new bitmap of that width.
		assertTrue(pdf.renderPage(1, 100, 500));
		assertEquals(100, pdf.getBitmap().getWidth());
	}

	@Test
	public void importsOpenedPdf() throws Exception
	{
		DynaPDF pdf = newPdf("a.pdf");
		pdf.insertImage(0, 0, 100, 100, redImage());
		pdf.closeFile();
		DynaPDF dst = newPdf("b.pdf");
		// No source file is open yet, so importPDF must throw.
		assertThrows(PDFException.class, () -> dst.importPDF(1, 0.5, 2));
		dst.endPage();
		// One instance holds both the new document and the opened source file.
		dst.openFile(path("a.pdf"), DynaPDF.ptOpen, "");
		// Page 1 puts the imported page before the existing one, scaled 0.5 wide and 2 high: 595 *
		// 0.5 = 297.5 and 842 * 2 = 1684.
		dst.importPDF(1, 0.5, 2);
		// The imported file is closed before closeFile saves the new document.
		dst.closeImportedFile();
		dst.closeFile();
		try( PDDocument doc = Loader.loadPDF(new File(path("b.pdf"))) )
		{
			assertEquals(2, doc.getNumberOfPages());
			assertEquals(297.5, doc.getPage(0).getMediaBox().getWidth(), 0.01);
			assertEquals(1684, doc.getPage(0).getMediaBox().getHeight(), 0.01);
			// The original A4 page follows unscaled as page 2.
			assertEquals(842, doc.getPage(1).getMediaBox().getHeight(), 0.01);
		}
		DynaPDF view = new DynaPDF();
		view.openFile(path("b.pdf"), DynaPDF.ptOpen, "");
		// At 297 pixels wide, one pixel is nearly one point, so points can be sampled directly.
		assertTrue(view.renderPage(1, 297, 0));
		// The source image at 0 to 100 points becomes x 0 to 50 and y 0 to 200 after scaling, so x
		// 20 is red and x 60 is white at height 150.
		assertEquals(Color.RED, view.getBitmap().getPixel(20, 1684 - 150));
		assertEquals(Color.WHITE, view.getBitmap().getPixel(60, 1684 - 150));
	}

	@Test
	public void addsTextNotes() throws Exception
	{
		DynaPDF pdf = new DynaPDF();
		pdf.createNewPdf(path("a.pdf"));
		// No page is open yet, so a note must throw.
		assertThrows(PDFException.class, () -> pdf.createTextAnnotation(0, 0, 10, 10, "", "", AnnotationIcon.Note, false));
		pdf.appendPage();
		// The return is the note's index in the page's annotation list, counting from 0.
		assertEquals(0, pdf.createTextAnnotation(50, 800, 20, 20, "Ann", "First", AnnotationIcon.Comment, true));
		assertEquals(1, pdf.createTextAnnotation(90, 800, 20, 20, "Bob", "Second", AnnotationIcon.Help, false));
		pdf.closeFile();
		try( PDDocument doc = Loader.loadPDF(new File(path("a.pdf"))) )
		{
			assertEquals("Second", doc.getPage(0).getAnnotations().get(1).getContents());
			// The icon is written as the annotation's Name entry, here "Help".
			assertEquals("Help", doc.getPage(0).getAnnotations().get(1).getCOSObject().getNameAsString("Name"));
		}
	}

	@Test
	public void listsPageAnnotations() throws Exception
	{
		DynaPDF pdf = newPdf("a.pdf");
		pdf.createTextAnnotation(50, 800, 20, 20, "Ann", "First", AnnotationIcon.Note, false);
		pdf.createTextAnnotation(90, 800, 20, 20, "Bob", "Second", AnnotationIcon.Key, false);
		pdf.closeFile();
		pdf.openFile(path("a.pdf"), DynaPDF.ptOpen, "");
		// The result holds one subtype name per annotation of the given page.
		String[] names = pdf.getPageAnnotations(1);
		assertEquals(2, names.length);
		for( String name : names )
			assertEquals(AnnotationType.Text, new Annotation(1, AnnotationType.selectForString(name), false).type);
		assertEquals(AnnotationType.PolyLine, AnnotationType.selectForString("PolyLine"));
		assertEquals(AnnotationType.Line, AnnotationType.selectForString("Line"));
		assertEquals(AnnotationType.FreeText, AnnotationType.selectForString("FreeText"));
		// Subtypes without a constant of their own map to Unknown.
		assertEquals(AnnotationType.Unknown, AnnotationType.selectForString("Sound"));
	}

	@Test
	public void copiesText() throws Exception
	{
		try( PDDocument doc = new PDDocument() )
		{
			PDPage page = new PDPage();
			doc.addPage(page);
			try( PDPageContentStream stream = new PDPageContentStream(doc, page) )
			{
				stream.beginText();
				stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				stream.newLineAtOffset(50, 700);
				stream.showText("Hello from the source");
				stream.endText();
			}
			doc.save(path("src.pdf"));
		}
		try( InputStream font = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf") )
		{
			// The font is copied into the folder passed to copyText, which then refers to it by
			// file name without ".ttf".
			Files.copy(font, new File(tmp.getRoot(), "LiberationSans-Regular.ttf").toPath());
		}
		DynaPDF src = new DynaPDF();
		src.openFile(path("src.pdf"), DynaPDF.ptOpen, "");
		DynaPDF dst = newPdf("dst.pdf");
		// No "Missing" font exists in that folder, so the copy must throw.
		assertThrows(PDFException.class, () -> DynaPDF.copyText(src, dst, tmp.getRoot().getPath(), "Missing"));
		DynaPDF.copyText(src, dst, tmp.getRoot().getPath(), "LiberationSans-Regular");
		dst.closeFile();
		try( PDDocument doc = Loader.loadPDF(new File(path("dst.pdf"))) )
		{
			// trim drops the line breaks that text extraction adds around the copied line.
			assertEquals("Hello from the source", new PDFTextStripper().getText(doc).trim());
		}
	}
}
