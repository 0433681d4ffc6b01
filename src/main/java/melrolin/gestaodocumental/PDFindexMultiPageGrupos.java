/*
 * Builds multi-page PDFs from stored photos listed in SQLite. pdfmulti reads the fotosdados rows
 * of one rg and pdfmultigrupos the fotosindexar rows of one group, each narrowed by a non-empty
 * subslug. Both open one iText Document in the app-private "fotos" directory and add a page for
 * each row whose image file exists. Each page is portrait or landscape from the decoded shape and
 * the EXIF turn, and the document is closed after the last row. The chosen page and its size pass
 * through _pagina01, wsize01 and hsize01 to the fitting step. Each returns the PDF name when rows
 * exist and "2" otherwise.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFindexMultiPageGrupos {
    /**
     * State handed from the orientation choice to the image-fitting step for the current row; each
     * row overwrites it.
     */
    private Rectangle _pagina01;
    private Float wsize01, hsize01;

    private String directorioimg;

    /**
     * Assigned inside the builder methods on every call, so they stay null on a new object until
     * one runs.
     */
    public SQLiteDatabase db_fotos, db_dados, db_fotosindexar,db_grupos;

    /**
     * Writes each fotosdados photo for record arquivo into nomedoPDF, filtered by slug when
     * subslug is non-empty.
     */
    public String pdfmulti(String nomedoPDF,String arquivo,Context unContext,String subslug) {
        db_fotos = new SqlFotos(unContext,"fotos",null,1).getWritableDatabase();
        db_dados = new SqlFotosDados(unContext,"fotosdados",null,1).getWritableDatabase();

        String sql = "SELECT * FROM fotosdados WHERE rg=? ORDER BY id ASC";
        String[] args = new String[]{String.valueOf(arquivo)};

        if (subslug.length() >0){
            sql = "SELECT * FROM fotosdados WHERE rg=? AND slug=? ORDER BY id ASC";
            args = new String[]{String.valueOf(arquivo), subslug};
        }


        Cursor c = db_dados.rawQuery(sql, args);

        // True for one or more rows; with none, no file is opened and "2" is returned.
        if ((c.getCount()+1) > 1){

            directorioimg = "fotos";

            File objFile;
            File objCarpeta;

            objCarpeta = new File(unContext.getDir( directorioimg, Context.MODE_PRIVATE ).toString());
            objCarpeta.mkdirs();// Crear carpeta

            objFile= new File( objCarpeta , nomedoPDF);
            Log.e("PDFMULTI",objFile.getAbsolutePath());
            // A no-argument Document starts at A4 with iText's default margins; each page's size
            // and margins are set inside the loop.
            final Document document = new Document();
            try {
                PdfWriter.getInstance(document, new FileOutputStream( objFile));
                document.open();
            } catch (DocumentException e1) {
                e1.printStackTrace();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }



            int xpagina = 0;

            // One pass per row in ascending id; xpagina counts rows, including those without a
            // file.
            while( c.moveToNext() )  {
                String arquivofoto = c.getString(2);
                String idfoto = c.getString(0);
                xpagina ++;
                String Sonrisas="Foto "+xpagina+" \nTipo:"+c.getString(5);




                File objFile02;

                objFile02= new File( objCarpeta , arquivofoto);
                Log.e("Imagen",objFile02.getAbsolutePath());

                // Bytes to megabytes for the log, 0 for a missing file: 1572864 bytes is 1.5.
                Double tamano_=Double.valueOf((int) objFile02.length());
                tamano_ = tamano_/ 1048576;
                Log.e("Imagen para PDF: ", "peso: " + tamano_ );

                Log.e("PDF",objFile.getAbsolutePath());

                if (objFile02.exists()) {
                    FileInputStream in=null;
                    try {
                        in = new FileInputStream(objFile02);
                    } catch (FileNotFoundException e) {
                        Log.e("Error JPG", e.toString() );
                    } // fin try que obtiene imagen


                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoded at about a quarter of each side, since 5 rounds down to 4; only the
                    // width-height comparison needs it.
                    options.inSampleSize = 5;

                    Bitmap bmp = BitmapFactory.decodeStream(in, null, options);

                    int imageHeight = bmp.getHeight();
                    int imageWidth = bmp.getWidth();

                    ExifInterface exif= null;
                    int Orientacion = 0;
                    try {
                        exif = new ExifInterface(objFile02.getAbsolutePath());
                        // Orientacion is the clockwise turn in degrees that the EXIF code asks for
                        // (0 without a tag), and only 90 and 270 change the page.
                        Orientacion = exif.getRotationDegrees();

                        Log.e("Orientation", "-->" + Orientacion + "<--");
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                    int Giro=Orientacion; // iText turns counterclockwise: 90 and 270 swap below

                    // Example: 4000x3000 with EXIF 0 gets landscape A4, 842x595 points; with 90
                    // the photo shows tall and gets portrait 595x842.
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
                        }else { //  Parada
                            Log.e("PAGINA","Parada");
                            _pagina01=PageSize.A4;
                            wsize01=_pagina01.getWidth();
                            hsize01=_pagina01.getHeight();
                        }
                    }

                    try {
                        // Size first, then newPage, since a new page takes the size set before it.
                        document.setPageSize (_pagina01);
                        document.newPage();
                        document.setMargins(0, 0, 0, 0);
                        Image image = Image.getInstance( objFile02.getAbsolutePath() );

                        // Counterclockwise 270 equals clockwise 90, so EXIF 90 becomes Giro 270
                        // and the photo comes out upright.
                        switch (Orientacion){
                            case 90:
                                Giro=270;//                    Primero rotar luego ajustar.
                                break;
                            case 270:
                                Giro=90;
                                break;
                        }
                        image.setRotationDegrees(Giro);
                        // Example: on portrait 595x842, a 4000x3000 photo turned 270 spans
                        // 3000x4000; factor 595/3000 is below 842/4000, giving about 595x793
                        // points.
                        image.scaleToFit(wsize01, hsize01);

                        document.add(image);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }//fin file exists
            }

            // Closing after the loop writes all pages; failures inside the loop were only logged.
            document.close();

            // PDF size in megabytes for the log, 0 if nothing was written.
            Double tamano_pdf2=Double.valueOf((int) objFile.length());
            tamano_pdf2 = tamano_pdf2/ 1048576;
            Log.e("Peso PDF: ", "peso: "+tamano_pdf2);
            return nomedoPDF;
        }
        // Returned when the query had no rows.
        return "2";
    }

    /**
     * Same as pdfmulti, but over the fotosindexar rows of group idgrupo, narrowed by column
     * subslug when subslug is non-empty.
     */
    public String pdfmultigrupos(String nomedoPDF, String idgrupo, Context unContext,String subslug) {
        db_grupos = new SqlGrupos(unContext,"grupos",null,4).getWritableDatabase();
        db_fotosindexar = new SqlFotosIndexar(unContext, "fotosindexar", null, 1).getWritableDatabase();

        String sql = "SELECT * FROM fotosindexar WHERE idgrupo=? ORDER BY id ASC";
        String[] args = new String[]{String.valueOf(idgrupo)};

        if (subslug.length() >0){
            sql = "SELECT * FROM fotosindexar WHERE idgrupo=? AND subslug=? ORDER BY id ASC";
            args = new String[]{String.valueOf(idgrupo), subslug};
        }

        Log.e("Consulta CRIARPDF", sql);

        // Rows come in ascending id, which sets the page order.
        Cursor c = db_fotosindexar.rawQuery(sql, args);

        if ((c.getCount()+1) > 1){

            directorioimg = "fotos";

            File objFile;
            File objCarpeta;

            objCarpeta = new File(unContext.getDir( directorioimg, Context.MODE_PRIVATE ).toString());
            objCarpeta.mkdirs();// Crear carpeta

            objFile= new File( objCarpeta , nomedoPDF);
            Log.e("PDFMULTI",objFile.getAbsolutePath());
            // One document for the whole group, starting at A4 with default margins.
            final Document document = new Document();
            try {
                PdfWriter.getInstance(document, new FileOutputStream( objFile));
                document.open();
            } catch (DocumentException e1) {
                e1.printStackTrace();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }



            int xpagina = 0;

            while( c.moveToNext() )  {
                String arquivofoto = c.getString(2);
                String idfoto = c.getString(0);
                xpagina ++;
                String Sonrisas="Foto "+xpagina+" \nTipo:"+c.getString(5);




                File objFile02;

                objFile02= new File( objCarpeta , arquivofoto);
                Log.e("Imagen",objFile02.getAbsolutePath());

                Double tamano_=Double.valueOf((int) objFile02.length());
                tamano_ = tamano_/ 1048576;
                Log.e("Imagen para PDF: ", "peso: " + tamano_ );

                Log.e("PDF",objFile.getAbsolutePath());

                // A row whose file is missing gets no page but still advances xpagina.
                if (objFile02.exists()) {
                    FileInputStream in=null;
                    try {
                        in = new FileInputStream(objFile02);
                    } catch (FileNotFoundException e) {
                        Log.e("Error JPG", e.toString() );
                    } // fin try que obtiene imagen


                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 5;

                    Bitmap bmp = BitmapFactory.decodeStream(in, null, options);

                    int imageHeight = bmp.getHeight();
                    int imageWidth = bmp.getWidth();

                    ExifInterface exif= null;
                    int Orientacion = 0;
                    try {
                        exif = new ExifInterface(objFile02.getAbsolutePath());
                        // Degrees from the EXIF code; only 90 and 270 change the page.
                        Orientacion = exif.getRotationDegrees();

                        Log.e("Orientation", "-->" + Orientacion + "<--");
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                    int Giro=Orientacion; // iText turns counterclockwise: 90 and 270 swap below

                    // Square images take the tall branch: portrait for 0 or 180, landscape for 90
                    // or 270.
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
                        }else { //  Parada
                            Log.e("PAGINA","Parada");
                            _pagina01=PageSize.A4;
                            wsize01=_pagina01.getWidth();
                            hsize01=_pagina01.getHeight();
                        }
                    }

                    try {
                        // A photo that throws here is logged and skipped; earlier pages stay in
                        // the document.
                        document.setPageSize (_pagina01);
                        document.newPage();
                        document.setMargins(0, 0, 0, 0);
                        Image image = Image.getInstance( objFile02.getAbsolutePath() );

                        switch (Orientacion){
                            case 90:
                                Giro=270;//                    Primero rotar luego ajustar.
                                break;
                            case 270:
                                Giro=90;
                                break;
                        }
                        image.setRotationDegrees(Giro);
                        image.scaleToFit(wsize01, hsize01);

                        document.add(image);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }//fin file exists
            }

            // The document stays open across all rows and is closed only here.
            document.close();

            Double tamano_pdf2=Double.valueOf((int) objFile.length());
            tamano_pdf2 = tamano_pdf2/ 1048576;
            Log.e("Peso PDF: ", "peso: "+tamano_pdf2);
            return nomedoPDF;
        }
        // Marker for a group or filter with no rows.
        return "2";
    }
}
