/*
 * Stand-in for the native dynapdf library, which can't be had here: a Robolectric shadow of
 * DynaPDF's natives that hands the PDF work to Apache PDFBox. Registered for the tests in
 * src/test/resources/robolectric.properties; ../shared/standin.md says what each native does.
 */
package io.gallero.dynawrapper;

import android.graphics.Bitmap;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadow of DynaPDF standing in for its native library.
 *
 */
@Implements(DynaPDF.class)
public class ShadowDynaPDF {

	/** What a native instance holds. */
	private static class State
	{
		PDDocument opened, doc;
		File output;
		PDPage page;
		PDPageContentStream stream;
		int saves;
		volatile boolean abort;
		/** Documents that pages were imported from; the new document refers to them until CloseFile. */
		final List<PDDocument> sources = new ArrayList<>();
	}

	private static final Map<Long, State> STATES = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT = new AtomicLong();

	@Implementation
	protected static long CreateInstance()
	{
		long handle = NEXT.incrementAndGet();
		STATES.put(handle, new State());
		return handle;
	}

	@Implementation
	protected static void DeleteInstance(long Instance)
	{
		State s = STATES.remove(Instance);
		if( s != null )
		{
			close(s.opened);
			closeNew(s);
		}
	}

	@Implementation
	protected static void Abort(long Instance)
	{
		State s = STATES.get(Instance);
		if( s != null )
			s.abort = true;
	}

	@Implementation
	protected static int OpenPDFFile(long Instance, String Resource, int PwdType, String Password)
	{
		State s = STATES.get(Instance);
		if( s == null )
			return -1;
		closeOpened(s);
		try
		{
			s.opened = Loader.loadPDF(new File(Resource), Password);
			return s.opened.getNumberOfPages();
		}
		catch( IOException e )
		{
			return -1;
		}
	}

	@Implementation
	protected static boolean PrepareForRender(long MyInstance, int PageNum, int Scale, float Zoom, int Width, int Height,
			int Flags, int[] Size)
	{
		PDRectangle box = renderBox(STATES.get(MyInstance), PageNum);
		if( box == null || Width < 1 )
			return false;
		Size[0] = Width;
		Size[1] = Math.round(Width * box.getHeight() / box.getWidth());
		return true;
	}

	@Implementation
	protected static boolean RenderPage(long MyInstance, int PageNum, int Width, int Height, float Scale, int Flags,
			Bitmap Bitmap)
	{
		State s = STATES.get(MyInstance);
		PDRectangle box = renderBox(s, PageNum);
		if( box == null )
			return false;
		s.abort = false;
		int w = Bitmap.getWidth(), h = Bitmap.getHeight();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try
		{
			g.setBackground(Color.WHITE);
			g.clearRect(0, 0, w, h);
			new PDFRenderer(s.opened).renderPageToGraphics(PageNum - 1, g, w / box.getWidth(), h / box.getHeight());
		}
		catch( IOException e )
		{
			return false;
		}
		finally
		{
			g.dispose();
		}
		if( s.abort )
			return false;
		Bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
		return true;
	}

	@Implementation
	protected static String[] GetPageAnnotations(long Instance, int PageNum)
	{
		State s = STATES.get(Instance);
		if( renderBox(s, PageNum) == null )
			return null;
		try
		{
			List<PDAnnotation> annotations = s.opened.getPage(PageNum - 1).getAnnotations();
			String[] names = new String[annotations.size()];
			for( int i = 0; i < names.length; i++ )
				names[i] = annotations.get(i).getSubtype();
			return names;
		}
		catch( IOException e )
		{
			return null;
		}
	}

	@Implementation
	protected static boolean CreateNewPdf(long Instance, String Resource)
	{
		State s = STATES.get(Instance);
		if( s == null )
			return false;
		closeNew(s);
		s.doc = new PDDocument();
		return OpenOutputFile(Instance, Resource);
	}

	@Implementation
	protected static boolean OpenOutputFile(long Instance, String Resource)
	{
		State s = STATES.get(Instance);
		if( s == null || s.doc == null )
			return false;
		try
		{
			new File(Resource).createNewFile();
			s.output = new File(Resource);
			return true;
		}
		catch( IOException e )
		{
			return false;
		}
	}

	@Implementation
	protected static boolean SetDocInfo(long Instance, int DocInfo, String Value)
	{
		State s = STATES.get(Instance);
		if( s == null || s.doc == null )
			return false;
		s.doc.getDocumentInformation().setCustomMetadataValue(DocumentInfoField.values()[DocInfo].name(), Value);
		return true;
	}

	@Implementation
	protected static boolean Append(long Instance)
	{
		State s = STATES.get(Instance);
		if( s == null || s.doc == null )
			return false;
		PDPage page = new PDPage(new PDRectangle(595, 842));
		s.doc.addPage(page);
		return openPage(s, page, AppendMode.OVERWRITE);
	}

	@Implementation
	protected static boolean EditPage(long Instance, int PageNum)
	{
		State s = STATES.get(Instance);
		if( s == null || s.doc == null || PageNum < 1 || PageNum > s.doc.getNumberOfPages() )
			return false;
		return openPage(s, s.doc.getPage(PageNum - 1), AppendMode.APPEND);
	}

	@Implementation
	protected static boolean SetBBox(long Instance, int PageBoundary, double Left, double Top, double Right, double Bottom)
	{
		State s = STATES.get(Instance);
		if( s == null || s.page == null )
			return false;
		PDRectangle box = new PDRectangle((float)Left, (float)Bottom, (float)(Right - Left), (float)(Top - Bottom));
		s.page.getCOSObject().setItem(io.gallero.dynawrapper.PageBoundary.values()[PageBoundary].name(), box);
		// A PDPage keeps the MediaBox it read first: a new one reads the box just set.
		s.page = new PDPage(s.page.getCOSObject());
		return true;
	}

	@Implementation
	protected static int GetPageWidth(long Instance)
	{
		State s = STATES.get(Instance);
		return s == null || s.page == null ? 0 : Math.round(s.page.getMediaBox().getWidth());
	}

	@Implementation
	protected static int GetPageHeight(long Instance)
	{
		State s = STATES.get(Instance);
		return s == null || s.page == null ? 0 : Math.round(s.page.getMediaBox().getHeight());
	}

	@Implementation
	protected static boolean InsertImageEx(long Instance, double X, double Y, double ScaleX, double ScaleY, String Resource)
	{
		return onOpenPage(Instance, s -> s.stream.drawImage(PDImageXObject.createFromFile(Resource, s.doc), (float)X,
				(float)Y, (float)ScaleX, (float)ScaleY));
	}

	@Implementation
	protected static boolean SetMatrix(long Instance, double A, double B, double C, double D, double E, double F)
	{
		return onOpenPage(Instance,
				s -> s.stream.transform(new Matrix((float)A, (float)B, (float)C, (float)D, (float)E, (float)F)));
	}

	@Implementation
	protected static boolean SaveGraphicsState(long Instance)
	{
		return onOpenPage(Instance, s ->
		{
			s.stream.saveGraphicsState();
			s.saves++;
		});
	}

	@Implementation
	protected static boolean RestoreGraphicsState(long Instance)
	{
		// Unmatched saves are counted per open page, so a count above 0 also means a page is open.
		State s = STATES.get(Instance);
		return s != null && s.saves > 0 && onOpenPage(Instance, t ->
		{
			t.stream.restoreGraphicsState();
			t.saves--;
		});
	}

	@Implementation
	protected static boolean EndPage(long Instance)
	{
		State s = STATES.get(Instance);
		return s != null && s.stream != null && endPage(s);
	}

	@Implementation
	protected static boolean CloseFile(long Instance)
	{
		State s = STATES.get(Instance);
		if( s == null || s.doc == null || s.output == null )
			return false;
		endPage(s);
		try
		{
			s.doc.save(s.output);
			return true;
		}
		catch( IOException e )
		{
			return false;
		}
		finally
		{
			closeNew(s);
		}
	}

	@Implementation
	protected static boolean ImportPDFFile(long Instance, int PageNum, double ScaleX, double ScaleY)
	{
		State s = STATES.get(Instance);
		if( s == null || s.opened == null || s.doc == null || PageNum < 1 || PageNum > s.doc.getNumberOfPages() + 1 )
			return false;
		s.sources.add(s.opened);
		try
		{
			for( int i = 0; i < s.opened.getNumberOfPages(); i++ )
			{
				PDPage page = s.doc.importPage(s.opened.getPage(i));
				if( PageNum + i <= s.doc.getNumberOfPages() - 1 )
				{
					s.doc.getPages().remove(page);
					s.doc.getPages().insertBefore(page, s.doc.getPage(PageNum + i - 1));
				}
				for( PageBoundary boundary : PageBoundary.values() )
				{
					COSArray array = page.getCOSObject().getCOSArray(COSName.getPDFName(boundary.name()));
					if( array != null )
					{
						PDRectangle box = new PDRectangle(array);
						page.getCOSObject().setItem(boundary.name(), new PDRectangle(box.getLowerLeftX() * (float)ScaleX,
								box.getLowerLeftY() * (float)ScaleY, box.getWidth() * (float)ScaleX, box.getHeight() * (float)ScaleY));
					}
				}
				try( PDPageContentStream stream = new PDPageContentStream(s.doc, page, AppendMode.PREPEND, true) )
				{
					stream.transform(Matrix.getScaleInstance((float)ScaleX, (float)ScaleY));
				}
			}
			return true;
		}
		catch( IOException e )
		{
			return false;
		}
	}

	@Implementation
	protected static void CloseImportFile(long Instance)
	{
		State s = STATES.get(Instance);
		if( s != null )
			closeOpened(s);
	}

	@Implementation
	protected static int TextAnnot(long Instance, double Left, double Top, double WidthIn, double HeightIn, String Author,
			String Note, int Icon, boolean State)
	{
		State s = STATES.get(Instance);
		if( s == null || s.page == null )
			return -1;
		PDAnnotationText note = new PDAnnotationText();
		note.setRectangle(new PDRectangle((float)Left, (float)(Top - HeightIn), (float)WidthIn, (float)HeightIn));
		note.setTitlePopup(Author);
		note.setContents(Note);
		note.setName(AnnotationIcon.values()[Icon].name());
		note.setOpen(State);
		try
		{
			List<PDAnnotation> annotations = s.page.getAnnotations();
			annotations.add(note);
			s.page.setAnnotations(annotations);
			return annotations.size() - 1;
		}
		catch( IOException e )
		{
			return -1;
		}
	}

	@Implementation
	protected static boolean CopyText(long SrcInstance, long DstInstance, String SrcFontData, String SrcFontName)
	{
		State src = STATES.get(SrcInstance);
		return src != null && src.opened != null && onOpenPage(DstInstance, dst ->
		{
			PDType0Font font = PDType0Font.load(dst.doc, new File(SrcFontData, SrcFontName + ".ttf"));
			PDRectangle box = dst.page.getMediaBox();
			dst.stream.beginText();
			dst.stream.setFont(font, 12);
			dst.stream.setLeading(12);
			dst.stream.newLineAtOffset(box.getLowerLeftX(), box.getUpperRightY() - 12);
			for( String line : new PDFTextStripper().getText(src.opened).split("\\R") )
			{
				dst.stream.showText(line);
				dst.stream.newLine();
			}
			dst.stream.endText();
		});
	}

	/** Work on the open page of an instance. */
	private interface PageWork
	{
		void run(State s) throws IOException;
	}

	/** Runs the work on the open page of the instance; false without one, or when the work fails. */
	private static boolean onOpenPage(long Instance, PageWork Work)
	{
		State s = STATES.get(Instance);
		if( s == null || s.stream == null )
			return false;
		try
		{
			Work.run(s);
			return true;
		}
		catch( IOException | IllegalArgumentException e )
		{
			return false;
		}
	}

	/** The crop box of a page of the opened file, or null without one. */
	private static PDRectangle renderBox(State s, int PageNum)
	{
		if( s == null || s.opened == null || PageNum < 1 || PageNum > s.opened.getNumberOfPages() )
			return null;
		return s.opened.getPage(PageNum - 1).getCropBox();
	}

	/** Ends an open page and opens the content stream of the given one. */
	private static boolean openPage(State s, PDPage page, AppendMode mode)
	{
		endPage(s);
		s.page = page;
		try
		{
			s.stream = new PDPageContentStream(s.doc, page, mode, true, true);
			return true;
		}
		catch( IOException e )
		{
			return false;
		}
	}

	/** Closes the open page's content stream, if any. */
	private static boolean endPage(State s)
	{
		try
		{
			if( s.stream != null )
				s.stream.close();
			return true;
		}
		catch( IOException e )
		{
			return false;
		}
		finally
		{
			s.stream = null;
			s.saves = 0;
		}
	}

	/** Closes the opened file unless the new document still refers to it. */
	private static void closeOpened(State s)
	{
		if( !s.sources.contains(s.opened) )
			close(s.opened);
		s.opened = null;
	}

	/** Drops the new document and the sources kept for it. */
	private static void closeNew(State s)
	{
		endPage(s);
		close(s.doc);
		for( PDDocument source : s.sources )
			if( source != s.opened )
				close(source);
		s.sources.clear();
		s.doc = null;
		s.output = null;
	}

	private static void close(PDDocument Document)
	{
		try
		{
			if( Document != null )
				Document.close();
		}
		catch( IOException e )
		{
		}
	}
}
