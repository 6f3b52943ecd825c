// Stands in for the host's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which needs
// a native PDF library that Robolectric lacks. A Robolectric shadow, registered for every run in
// src/test/resources/robolectric.properties: it reads the file it is given, counts the document's
// page objects and takes each page's size in points from its MediaBox; a file that is not a PDF
// throws an IOException. Pages are not drawn: render leaves the bitmap as the caller prepared it.
package pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer
{
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final String NUMBER = "\\s*(-?[\\d.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");

    /** Width and height in points of each page, in the order the file holds them. */
    private final List<int[]> sizes = new ArrayList<>();
    private ParcelFileDescriptor input;
    @RealObject
    private PdfRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException
    {
        // The stream is left open: the descriptor belongs to the caller, and close() closes it.
        String document = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!document.startsWith("%PDF-"))
            throw new IOException("Not a PDF document");
        Matcher object = OBJECT.matcher(document);
        while (object.find())
        {
            if (!PAGE.matcher(object.group(1)).find())
                continue;
            Matcher box = MEDIA_BOX.matcher(object.group(1));
            if (!box.find())
                throw new IOException("A page has no MediaBox");
            sizes.add(new int[] {
                    Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))});
        }
        if (sizes.isEmpty())
            throw new IOException("The document has no pages");
        this.input = input;
    }

    @Implementation
    protected int getPageCount()
    {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index)
    {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close()
    {
        try
        {
            input.close();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage
    {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index)
        {
            size = ((ShadowPdfRenderer) Shadow.extract(renderer)).sizes.get(index);
        }

        @Implementation
        protected int getWidth()
        {
            return size[0];
        }

        @Implementation
        protected int getHeight()
        {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode)
        {
        }

        @Implementation
        protected void close()
        {
        }
    }
}
