package io.gallero.dynawrapper;

import android.graphics.Bitmap;

/**
 * Java wrapper around the native dynapdf library. Opens and renders PDF documents
 * and creates new ones.<br><br>
 * <b>Remember to call the onDestroy() of an instance if you don't need it anymore or
 * the native instance will leak!</b>
 *
 */
public class DynaPDF
{

	/**
	 * Runs once per class load, before any native method of this class can be called.
	 */
	static
	{
		// A load failure is swallowed, so the first native call, CreateInstance in the
		// constructor, throws UnsatisfiedLinkError instead.
		try {
			System.loadLibrary("dynapdf");
		} catch( UnsatisfiedLinkError e ) {}
	}

	/**
	 * Fit page to the width.
	 */
	public static final int psFitWidth = 0;

	/**
	 * Fit page to the height.
	 */
	public static final int psFitHeight = 1;

	/**
	 * Fit page to the height or width, whichever fits best.
	 */
	public static final int psFitBest = 2;

	/**
	 * Page scale is defined by the zoom level.
	 */
	public static final int psFitZoom = 3;

	/**
	 * The given password is the user (open) password.
	 */
	public static final int ptOpen = 0;

	/**
	 * The given password is the owner password.
	 */
	public static final int ptOwner = 1;

	/**
	 * Forces a repair of the PDF while opening it.
	 */
	public static final int ptForceRepair = 2;

	/**
	 * Scale the page to the MediaBox.
	 */
	public static final int rfScaleToMediaBox	=	0x0001;
	/**
	 * Ignore the CropBox of the page.
	 */
	public static final int rfIgnoreCropBox		=		0x0002;
	/**
	 * Clip the page to the ArtBox.
	 */
	public static final int rfClipToArtBox		=		0x0004;
	/**
	 * Clip the page to the BleedBox.
	 */
	public static final int rfClipToBleedBox	=			0x0008;
	/**
	 * Clip the page to the TrimBox.
	 */
	public static final int rfClipToTrimBox	=				0x0010;
	/**
	 * Annotations should not be rendered.
	 */
	public static final int rfExclAnnotations =			0x0020;
	/**
	 * Exclude form fields (widget annotations).
	 */
	public static final int rfExclFormFields	=		0x0040;

	/**
	 * Skip updating the background.
	 */
	public static final int rfSkipUpdateBG	=		0x0080;

	/**
	 * Rotate the page by 90 degrees.
	 */

	public static final int rfRotate90=				0x0100;
	/**
	 * Rotate the page by 180 degrees.
	 */
	public static final int rfRotate180	=			0x0200;
	/**
	 * Rotate the page by 270 degrees.
	 */
	public static final int rfRotate270	=			0x0400;

	/**
	 * Native handle; 0 means no instance. Every wrapper passes it unchanged, including after
	 * onDestroy has reset it to 0.
	 */
	private long m_Instance	=		0;
	private Bitmap m_Bitmap		=	null;
	/**
	 * Passed to PrepareForRender as Zoom and to RenderPage as Scale; openFile resets it to 1.0.
	 */
	private float m_Scale = 1.0f;
	/**
	 * One of the psFit constants.
	 */
	private int m_DefScale = psFitWidth;
	/**
	 * OR-combined rf bits, e.g. rfExclAnnotations | rfRotate90 = 0x0120.
	 */
	private int m_Flags = 0;


	/**
	 * Creates the native instance. The returned handle is passed as
	 * the first parameter of each native function; 0 means failure.
	 */
	private native static long CreateInstance() ;

	/**
	 * Constructor. Creates the native instance.
	 * @throws PDFException
	 */
	public DynaPDF() throws PDFException
	{

		m_Instance =CreateInstance();
		// A zero handle is reported as OutOfMemoryError, an Error, not as the declared
		// PDFException.
		if( m_Instance == 0 )
	 		throw new OutOfMemoryError("Out of memory!");
	}

	/**
	 * Releases the native instance.
	 */
	public void onDestroy()
	{
		// Guarded and reset to 0, so calling onDestroy twice releases the native instance only
		// once.
		if( m_Instance != 0 )
		{
			DeleteInstance(m_Instance);
			m_Instance = 0;
		}
	}

	private native static void DeleteInstance(long Instance);



	/**
	 * Aborts the current native operation.
	 */
	public void abort()
	{
		Abort(m_Instance);
	}
	private native static void Abort(long Instance);

	/**
	 * Returns the bitmap filled by the last renderPage call.
	 * @return The current bitmap or null
	 */
	public Bitmap getBitmap()
	{
		return m_Bitmap;
	}

	/**
	 * Opens a PDF file and resets the zoom to 1.0.
	 * @param Resource The file to open
	 * @param PwdType One of the constants ptOpen, ptOwner or ptForceRepair.
	 * @param Password The PDF's password
	 * @return The result of the native open call
	 */
	public int openFile(String Resource, int PwdType, String Password)
	{
		// Reset before the open call, so the zoom is 1.0 even when opening fails.
		m_Scale = 1.0f;
		return OpenPDFFile(m_Instance, Resource, PwdType, Password);
	}
	private native static int OpenPDFFile(long Instance, String Resource, int PwdType, String Password);

	/**
	 * Renders a page into the internal bitmap. The bitmap is (re)allocated
	 * if its size doesn't match the size of the rendered page.
	 * @param PageNum The page number
	 * @param Width The available width
	 * @param Height The available height
	 * @return Whether the page has been rendered successfully or not.
	 */
	public boolean renderPage(int PageNum, int Width, int Height)
	{

		boolean Result = true;
		// Out-parameter: PrepareForRender stores the bitmap width in Size[0] and the height in
		// Size[1].
		int[] Size = new int[]{0,0};
		// On failure the bitmap is left untouched, so getBitmap still returns the previously
		// rendered page.
		if( !PrepareForRender(m_Instance, PageNum, m_DefScale, m_Scale, Width, Height, m_Flags, Size) )
			Result = false;
		else
		{
			// The same Bitmap object is reused while the size matches, so a bitmap obtained
			// earlier from getBitmap gets overwritten by the next render.
			if( m_Bitmap == null || m_Bitmap.getWidth() != Size[0]
						|| m_Bitmap.getHeight() != Size[1] )
			{
				// ARGB_8888 takes 4 bytes per pixel, e.g. 1000 x 1400 gives 5,600,000 bytes.
				m_Bitmap = Bitmap.createBitmap(Size[0], Size[1], Bitmap.Config.ARGB_8888);
			}
			Result = RenderPage(m_Instance, PageNum, 0, 0, m_Scale, m_DefScale, m_Bitmap);
		}
		return Result;
	}

	private native static boolean PrepareForRender(long MyInstance, int PageNum, int Scale, float Zoom, int Width, int Height, int Flags, int[] Size);

	private native static boolean RenderPage(long MyInstance, int PageNum, int Width, int Height, float Scale, int Flags,
			Bitmap Bitmap);

	/**
	 * Returns the subtype names of the annotations of a page of the opened file, in page order;
	 * see {@link AnnotationType#selectForString(String)}.
	 * @param PageNum The page number
	 * @return The subtype names, or null without an opened file or for a page outside it
	 */
	public String[] getPageAnnotations(int PageNum)
	{
		return GetPageAnnotations(m_Instance, PageNum);
	}
	private native static String[] GetPageAnnotations(long Instance, int PageNum);


	private static native boolean CreateNewPdf(long Instance, String Resource);

	/**
	 * Creates a new PDF document.
	 * @param Resource The path of the new PDF file
	 * @throws PDFException If the document could not be created
	 */
	public void createNewPdf(String Resource) throws PDFException
	{
		// Every boolean wrapper below follows this pattern: false from native becomes a
		// PDFException without a message.
		if( !CreateNewPdf(m_Instance, Resource) )
		{
			throw new PDFException();
		}
	}



	private native static boolean SetDocInfo( long Instance, int DocInfo, String Value );

	/**
	 * Sets one of the document information fields.
	 * @param DocInfo One of the {@link DocumentInfoField} constants
	 * @param Value The value to set
	 * @throws PDFException If the field could not be set
	 */
	public void setDocumentInfoField(DocumentInfoField DocInfo, String Value) throws PDFException
	{
		// The enum ordinal is the native field index, so reordering DocumentInfoField changes
		// which field gets set.
		if( !SetDocInfo(m_Instance, DocInfo.ordinal(), Value) )
		{
			throw new PDFException();
		}
	}

	private native static boolean Append(long Instance);

	/**
	 * Appends a new page.
	 * @throws PDFException If the page could not be appended
	 */
	public void appendPage() throws PDFException
	{
		if( !Append(m_Instance) )
		{
			throw new PDFException();
		}
	}

	private native static boolean SetBBox(long Instance, int PageBoundary, double Left, double Top, double Right, double Bottom);

	/**
	 * Sets a page boundary of the current page.
	 * @param PageBoundary One of the {@link PageBoundary} constants
	 * @param Left The left coordinate
	 * @param Top The top coordinate
	 * @param Right The right coordinate
	 * @param Bottom The bottom coordinate
	 * @throws PDFException If the boundary could not be set
	 */
	public void setBoundingBox(PageBoundary PageBoundary, double Left, double Top, double Right, double Bottom)
		throws PDFException
	{
		// The ordinal selects the native boundary; the order of the PageBoundary constants must
		// stay as it is.
		if( !SetBBox(m_Instance, PageBoundary.ordinal(), Left, Top, Right, Bottom) )
		{
			throw new PDFException();
		}
	}

	private native static boolean InsertImageEx(long Instance, double X, double Y, double ScaleX, double ScaleY,
			String Resource);

	/**
	 * Inserts an image file into the current page.
	 * @param X The X position of the image
	 * @param Y The Y position of the image
	 * @param WidthIn The width of the image
	 * @param HeightIn The height of the image
	 * @param Resource The path of the image file
	 * @throws PDFException If the image could not be inserted
	 */
	public void insertImage(double X, double Y, double WidthIn, double HeightIn, String Resource)
			throws PDFException
	{
		if( !InsertImageEx(m_Instance, X, Y, WidthIn, HeightIn, Resource) )
		{
			throw new PDFException();
		}
	}

	private native static boolean SetMatrix(long Instance, double A, double B, double C, double D, double E, double F);

	/**
	 * Applies a transformation matrix to the current page's content.
	 * @param A Used to perform scaling along the X axis
	 * @param B Used to perform rotation
	 * @param C Used to perform rotation
	 * @param D Used to perform scaling along the Y axis
	 * @param X Used to perform movement along the X axis
	 * @param Y Used to perform movement along the Y axis
	 * @throws PDFException If the matrix could not be applied
	 */
	public void applyMatrix(double A, double B, double C, double D, double X, double Y) throws PDFException
	{
		// X and Y are passed as the matrix translation entries E and F.
		if( !SetMatrix(m_Instance, A, B, C, D, X, Y) )
		{
			throw new PDFException();
		}
	}

	private native static boolean SaveGraphicsState(long Instance);


	/**
	 * Saves the current graphics state.<br><br>
	 * <b>Call restoreGraphicsState after the graphics operations.</b>
	 * @throws PDFException If the graphics state could not be saved
	 */
	public void saveGraphicsState() throws PDFException
	{
		// Each successful save needs a matching restoreGraphicsState.
		if( !SaveGraphicsState(m_Instance) )
		{
			throw new PDFException();
		}
	}

	private native static boolean RestoreGraphicsState(long Instance);

	/**
	 * Restores the most recently saved graphics state.
	 * @throws PDFException If the graphics state could not be restored
	 */
	public void restoreGraphicsState() throws PDFException

	{
		if( !RestoreGraphicsState(m_Instance) )
		{
			throw new PDFException();
		}
	}

	private native static boolean EndPage(long Instance);

	/**
	 * Finishes the current page.
	 * @throws PDFException If the page could not be finished
	 */
	public void endPage() throws PDFException

	{
		if( !EndPage(m_Instance) )
		{
			throw new PDFException();
		}
	}

	private native static boolean CloseFile(long Instance);

	/**
	 * Closes the current file.
	 * @throws PDFException If the file could not be closed
	 */

	public void closeFile() throws PDFException
	{
		if( !CloseFile(m_Instance) )
		{
			throw new PDFException();
		}
	}

	private native static int GetPageHeight(long Instance);

	/**
	 * Returns the height of the current page.
	 * @return The height of the current page
	 */
	public int getCurrentPageHeight()
	{
		return GetPageHeight(m_Instance);
	}

	private native static int GetPageWidth(long Instance);

	/**
	 * Returns the width of the current page.
	 * @return The width of the current page
	 */
	public int getCurrentPageWidth()
	{
		return GetPageWidth(m_Instance);
	}

	private native static boolean EditPage(long Instance, int PageNum);

	/**
	 * Opens the given page for editing.
	 * @param PageNum The page number
	 * @throws PDFException If the page could not be opened for editing
	 */
	public void editPage(int PageNum) throws PDFException
	{
		if( !EditPage(m_Instance, PageNum) )
		{
			throw new PDFException();
		}
	}

	private native static boolean ImportPDFFile(long Instance, int PageNum, double ScaleX, double ScaleY);

	/**
	 * Imports the opened PDF file into the document, starting at the given page.
	 * Call closeImportedFile() when done.
	 * @param PageNum The destination page
	 * @param ScaleX The horizontal scale factor
	 * @param ScaleY The vertical scale factor
	 * @throws PDFException If the file could not be imported
	 */
	public void importPDF(int PageNum, double ScaleX, double ScaleY) throws PDFException
	{
		// Requires a file opened with openFile on this instance; closeImportedFile ends the
		// import.
		if( !ImportPDFFile(m_Instance, PageNum, ScaleX, ScaleY) )
		{
			throw new PDFException();
		}
	}

	private native static void CloseImportFile(long Instance);

	/**
	 * Closes the imported file.
	 */

	public void closeImportedFile()
	{
		CloseImportFile(m_Instance);
	}

	private native static int TextAnnot(long Instance, double Left, double Top, double WidthIn, double HeightIn,
				String Author, String Note, int Icon, boolean State);

	/**
	 * Creates a text annotation on the current page and returns its handle.
	 * @param Left The X position of the annotation
	 * @param Top The Y position of the annotation
	 * @param Width The width of the annotation
	 * @param Height The height of the annotation
	 * @param Author The author of the annotation
	 * @param NoteBody The text of the note
	 * @param Icon One of the AnnotationIcon values.
	 * @param State Whether the annotation is opened
	 * @return The handle of the annotation
	 * @throws PDFException If the annotation could not be created
	 */
	public int createTextAnnotation(double Left, double Top, double Width, double Height, String Author, String NoteBody,
					AnnotationIcon Icon, boolean State) throws PDFException
	{
		// The ordinal is the native icon index; negative results mean failure, while 0 and above
		// are valid handles.
		int ret = TextAnnot(m_Instance, Left, Top, Width, Height, Author, NoteBody, Icon.ordinal(), State);
		if( ret < 0 )
			throw new PDFException();
		else
			return ret;
	}

	private static native boolean CopyText(long SrcInstance, long DstInstance, String SrcFontData, String SrcFontName);
	/**
	 * Copies text from one document instance to another.
	 * @param SrcInstance The instance to read text from
	 * @param DstInstance The instance to write text to
	 * @param SrcFontData The path where fonts are looked up
	 * @param SrcFontName The font family name
	 * @throws PDFException If the text could not be copied
	 */
	public static void copyText(DynaPDF SrcInstance, DynaPDF DstInstance, String SrcFontData, String SrcFontName) throws PDFException
	{
		// Static and reads both handles directly; a null argument throws NullPointerException
		// before the native call, and a destroyed instance passes 0.
		if( !CopyText(SrcInstance.m_Instance, DstInstance.m_Instance, SrcFontData, SrcFontName) )
		{
			throw new PDFException();
		}
	}

	private native static boolean OpenOutputFile(long Instance, String Resource);

	/**
	 * Opens the output file of a new PDF.
	 * @param Resource The path of the output file
	 * @throws PDFException If the output file could not be opened
	 */
	public void openOutputFile(String Resource) throws PDFException
	{
		if( !OpenOutputFile(m_Instance, Resource) )
		{
			throw new PDFException();
		}
	}




}
