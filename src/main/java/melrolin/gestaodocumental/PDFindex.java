/*
 * Turns one stored image into a one-page A4 PDF in the same app-private directory, portrait or
 * landscape, so the image fills the page once turned as its EXIF tag asks. A reduced decode gives
 * only the width and height. That shape and the EXIF turn pick the page and fill _pagina01,
 * wsize01 and hsize01, which the iText step then reads as the page and the box to scale the image
 * into. Image and PDF sizes are logged in megabytes.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFindex {
    /**
     * Page chosen for the current image, set in the orientation branches and passed to the
     * Document constructor.
     */
    private Rectangle _pagina01;
    private Float wsize01,hsize01;

    private String directorioimg;
    public String pdf_url(String nomeimagem,String nomedoPDF, Context unContext, String gravarin){
        int Orientacion=0;
        File objFile; 
        File pdffile;
        File objCarpeta;

        // Context.getDir gives a private directory named after gravarin inside the app's data; the
        // source image and the PDF are both resolved in it, so nomeimagem must name a file already
        // there.
        objCarpeta = new File (unContext.getDir( gravarin, Context.MODE_PRIVATE ).toString());
        objCarpeta.mkdirs();// Crear carpeta

        objFile= new File( objCarpeta , nomeimagem);
        Log.e("Imagen",objFile.getAbsolutePath());
    	
    	// Length in bytes, 0 when the file is missing, turned into megabytes for the log: 3145728
    	// bytes gives 3.0.
    	Double tamano_=Double.valueOf((int) objFile.length());
    	tamano_ = tamano_/ 1048576;
        Log.e("Imagen para PDF: ", "peso: " + tamano_ );		
        
        pdffile= new File( objCarpeta , nomedoPDF);
        Log.e("PDFINDEX",pdffile.getAbsolutePath());

        if (objFile.exists()) {
            FileInputStream in=null;
            try {
                in = new FileInputStream(objFile);
            } catch (FileNotFoundException e) {
                Log.e("Error JPG", e.toString() );
            } // fin try que obtiene imagen	

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Android rounds a sample size down to a power of two, so 5 acts as 4: a 4000x3000
            // photo decodes as 1000x750, enough to compare width and height.
            options.inSampleSize = 5;

            Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
            int imageHeight = bmp.getHeight();
            int imageWidth = bmp.getWidth();
            ExifInterface exif= null;
            try {
                exif = new ExifInterface( objFile.getAbsolutePath());
                // Orientacion is the clockwise turn, in degrees, that the EXIF code asks for (0
                // without a tag); 90 and 270 make a wide photo tall and a tall one wide.
                Orientacion = exif.getRotationDegrees();

                Log.e("Orientation", "-->" + Orientacion + "<--");
            }catch(IOException e){
                e.printStackTrace();
            }
            // iText turns counterclockwise: 0 and 180 stay, 90 and 270 swap (see the switch).
            int Giro=Orientacion;
            
            // Raw pixel shape and EXIF turn together pick the page: a wide 4000x3000 photo with 90
            // shows tall and gets portrait A4 (595x842 points); with 0 or 180 it gets landscape A4
            // (842x595). Square images take the tall branch.
            if (imageWidth>imageHeight){   //ancho con trapuesta	
                Log.e("Giro1", "ANCHO > ALTO");
                if (Orientacion==90 || Orientacion==270){
                    _pagina01=PageSize.A4;
                    Log.e("PAGINA","Parada 90");					
                    wsize01=_pagina01.getWidth();
                    hsize01=_pagina01.getHeight();
                }else {
                    Log.e("PAGINA","Acostada");
                    _pagina01=PageSize.A4.rotate();                                               
                    wsize01=_pagina01.getWidth();
                    hsize01=_pagina01.getHeight();
                }
            } else { // normal
                Log.e("Giro1", "Alto > Ancho");
                if (Orientacion==90 || Orientacion==270){
                    Log.e("PAGINA","Acostada 90");
                    _pagina01=PageSize.A4.rotate();
                    wsize01=_pagina01.getWidth();
                    hsize01=_pagina01.getHeight();
                }else {
                    Log.e("PAGINA","Parada");
                    _pagina01=PageSize.A4;
                    wsize01=_pagina01.getWidth();
                    hsize01=_pagina01.getHeight();
                }
            }
            Log.e("AnchoAlto", "\n\n"+_pagina01.getWidth() +"_"+_pagina01.getHeight()+"\n\n.");		
            Log.e("ImageSize", "\n\n"+ wsize01+"_"+hsize01+"\n\n." );


            try {

                // PdfWriter.getInstance must bind the document to the output file before open();
                // zero margins let the image use the whole page.
                Document document = new Document(_pagina01,0,0,0, 0);
                PdfWriter.getInstance(document, new FileOutputStream( pdffile));
                document.open();
                document.setMargins(0, 0, 0, 0);
                Image image = Image.getInstance( objFile.getAbsolutePath() );
                
                // A clockwise 90 from EXIF equals a counterclockwise 270, so Giro becomes the
                // angle that undoes the stored turn; 0 and 180 pass through unchanged.
                switch (Orientacion){
                    case 90:
                        Giro=270;//                    Primero rotar luego ajustar.
                        break;
                    case 270:
                        Giro=90;
                        break;				
                }
                image.setRotationDegrees(Giro);
                // Keeps the ratio: 4000x3000 turned 270 spans 3000x4000, and on 595x842 the
                // smaller factor 595/3000 wins, giving about 595x793 points.
                image.scaleToFit(wsize01, hsize01);

                document.add(image);

                document.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }//fin file exists
        
        Double tamano_pdf2=Double.valueOf((int) pdffile.length());
        tamano_pdf2 = tamano_pdf2/ 1048576;
        Log.e("Peso PDF: ", "peso: "+tamano_pdf2);
        
    	// The name passed in comes back whether or not writing succeeded, since errors are only
    	// logged.
    	return(nomedoPDF);
    }

}
