/*
 * Builds multi-page PDFs from stored photos listed in SQLite, one page per photo. Each builder
 * opens its tables, picks a query from its arguments and opens one iText Document in the
 * app-private "fotos" directory. It then walks the cursor rows in id order. Each row whose image
 * file exists gets a page sized portrait or landscape from the decoded shape and EXIF turn,
 * carried through _pagina01, wsize01 and hsize01 to the fitting step. A builder returns the PDF
 * name when rows were found and "2" when none were. idgrupo reads db_grupos, which only
 * pdfmultigrupos opens.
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

public class PDFindexMultiPage {
    /**
     * Page chosen for the photo now being placed; overwritten for each row before that row's page
     * is started and its image fitted.
     */
    private Rectangle _pagina01;
    private Float wsize01, hsize01;

    private String directorioimg;

    /**
     * Assigned inside pdfmulti and pdfmultigrupos on each call, so on a new object they stay null
     * until one of those has run.
     */
    public SQLiteDatabase db_fotos, db_dados, db_fotosindexar,db_grupos;


    /**
     * Writes every photo listed in fotosdados for the record arquivo into nomedoPDF, limited to
     * rows whose slug equals subslug when subslug is non-empty.
     */
    public String pdfmulti(String nomedoPDF, String arquivo, Context unContext, String subslug) {
        db_fotos = new SqlFotos(unContext, "fotos", null, 1).getWritableDatabase();
        db_dados = new SqlFotosDados(unContext, "fotosdados", null, 1).getWritableDatabase();

        String sql = "SELECT * FROM fotosdados WHERE rg=? ORDER BY id ASC";
        String[] args = new String[]{String.valueOf(arquivo)};

        // An empty subslug keeps the rg-only query; a non-empty one adds the slug filter, with
        // both values bound as parameters.
        if (subslug.length() > 0) {
            sql = "SELECT * FROM fotosdados WHERE rg=? AND slug=? ORDER BY id ASC";
            args = new String[]{String.valueOf(arquivo), subslug};
        }
        Cursor c = db_dados.rawQuery(sql, args);

        // count + 1 > 1 means at least one row; with zero rows no file is created and "2" is
        // returned.
        if ((c.getCount() + 1) > 1) {

            directorioimg = "fotos";

            File objFile;
            File objCarpeta;

            objCarpeta = new File(unContext.getDir(directorioimg, Context.MODE_PRIVATE).toString());
            objCarpeta.mkdirs();// Crear carpeta

            objFile = new File(objCarpeta, nomedoPDF);

            // The Document is opened once and every row adds a page to it; it is closed only after
            // the loop ends. Zero margins from the first page on, so each image fills its page.
            final Document document = new Document(PageSize.A4, 0, 0, 0, 0);

            try {
                PdfWriter.getInstance(document, new FileOutputStream(objFile));
                document.open();
            } catch (DocumentException e1) {
                e1.printStackTrace();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }

            // Page counter; it counts every row, even one whose file is missing.
            int xpagina = 0;

            while (c.moveToNext()) {
                // Column 2 holds the image file name, looked up in the same "fotos" directory as
                // the PDF; column 5 feeds only the Sonrisas text.
                String arquivofoto = c.getString(2);
                String idfoto = c.getString(0);
                xpagina++;
                String Sonrisas = "Foto " + xpagina + " \nTipo:" + c.getString(5);


                File objFile02;

                objFile02 = new File(objCarpeta, arquivofoto);

                Double tamano = Double.valueOf((int) objFile02.length());

                // Rows whose file is missing add no page, so the PDF can have fewer pages than the
                // query had rows.
                if (objFile02.exists()) {
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(objFile02);
                    } catch (FileNotFoundException e) {
                    } // fin try que obtiene imagen



                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Sample size 5 acts as 4; only width versus height of the decoded bitmap is
                    // used.
                    options.inSampleSize = 5;
                    Bitmap bmp = BitmapFactory.decodeStream(in, null, options);

                    int imageHeight = bmp.getHeight();
                    int imageWidth = bmp.getWidth();

                    ExifInterface exif = null;
                    int Orientacion = 0;
                    try {
                        exif = new ExifInterface(objFile02.getAbsolutePath());
                        // The clockwise turn in degrees that the EXIF code asks for (0 without a
                        // tag); 90 and 270 lead to a rotated page.
                        Orientacion = exif.getRotationDegrees();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int Giro = Orientacion; // iText turns counterclockwise: 90 and 270 swap below

                    // A tall 3000x4000 photo with EXIF 0 keeps portrait A4; with 90 or 270 it
                    // shows wide and gets landscape 842x595 points.
                    if (imageWidth > imageHeight) {   //ancho con trapuesta
                        if (Orientacion == 90 || Orientacion == 270) {
                            _pagina01 = PageSize.A4;
                            wsize01 = _pagina01.getWidth();
                            hsize01 = _pagina01.getHeight();
                        } else {
                            _pagina01 = PageSize.A4.rotate();
                            wsize01 = _pagina01.getWidth();
                            hsize01 = _pagina01.getHeight();
                        }
                    } else { // normal
                        if (Orientacion == 90 || Orientacion == 270) {
                            _pagina01 = PageSize.A4.rotate();
                            wsize01 = _pagina01.getWidth();
                            hsize01 = _pagina01.getHeight();
                        } else { //  Parada
                            _pagina01 = PageSize.A4;
                            wsize01 = _pagina01.getWidth();
                            hsize01 = _pagina01.getHeight();
                        }
                    }

                    try {
                        // setPageSize applies to the page that newPage starts, so it must come
                        // first for this photo's page to get the chosen orientation.
                        document.setPageSize(_pagina01);
                        document.newPage();
                        document.setMargins(0, 0, 0, 0);

                        Image image = Image.getInstance(objFile02.getAbsolutePath());

                        // Example: EXIF 270 gives Giro 90; 180 is left as is, and a half turn
                        // either way brings the image upright.
                        switch (Orientacion) {
                            case 90:
                                Giro = 270;//                    Primero rotar luego ajustar.
                                break;
                            case 270:
                                Giro = 90;
                                break;
                        }
                        image.setRotationDegrees(Giro);
                        // Turning first means a 90 or 270 image is measured with its sides swapped
                        // when fitted to the page.
                        image.scaleToFit(wsize01, hsize01);

                        document.add(image);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }//fin file exists
            }

            // Closing once after the loop writes every added page out to objFile.
            document.close();

            Double tamano_pdf2 = Double.valueOf((int) objFile.length());
            return nomedoPDF;
        }
        // Marker returned when the query found no rows and no PDF was begun.
        return "2";
    }

    /**
     * Like pdfmulti, but over the fotosindexar rows of one group; the column that subslug filters
     * depends on isrg and multi.
     */
    public String pdfmultigrupos(String nomedoPDF, String idgrupo, Context unContext,String slug,String subslug,Boolean multi,String grupoNomeSinEncriptar) {
        db_grupos = new SqlGrupos(unContext,"grupos",null,4).getWritableDatabase();
        db_fotosindexar = new SqlFotosIndexar(unContext, "fotosindexar", null, 1).getWritableDatabase();

        String sql = "SELECT * FROM fotosindexar WHERE idgrupo=? ORDER BY id ASC";
        String[] args = new String[]{String.valueOf(idgrupo)};
        // When isrg accepts grupoNomeSinEncriptar, a non-empty subslug matches column subslug;
        // otherwise the tiposubslug column is used below.
        Boolean eumrg = new Gen().isrg(grupoNomeSinEncriptar);
        if (eumrg) {
            if (subslug.length() > 0) {
                sql = "SELECT * FROM fotosindexar WHERE idgrupo=? AND subslug=? ORDER BY id ASC";
                args = new String[]{String.valueOf(idgrupo), subslug};
            }
        }else{
            // With multi true the tiposubslug filter applies even for an empty subslug, so then
            // only rows whose tiposubslug equals the empty string match.
            if(multi == true) {
                sql = "SELECT * FROM fotosindexar WHERE idgrupo=? AND tiposubslug=? ORDER BY id ASC";
                args = new String[]{String.valueOf(idgrupo), String.valueOf(subslug)};
            }
            else {
                if (subslug.length() > 0) {
                    sql = "SELECT * FROM fotosindexar WHERE idgrupo=? AND tiposubslug=? ORDER BY id ASC";
                    args = new String[]{String.valueOf(idgrupo), subslug};
                }else{
                    // args still holds the single idgrupo value, matching this one-placeholder
                    // query.
                    sql = "SELECT * FROM fotosindexar WHERE idgrupo=? ORDER BY id ASC";
                }
            }
        }
        Log.e(" CRIARPDF PDFIN", "pdfmultipage\n"+sql+"\nrgmulti: "+multi+"\neumrg "+ eumrg+" _"+grupoNomeSinEncriptar);


        Cursor c = db_fotosindexar.rawQuery(sql, args);

        // Same rule as pdfmulti: no rows means "2" and no file.
        if ((c.getCount()+1) > 1){

            directorioimg = "fotos";

            File objFile;
            File objCarpeta;

            objCarpeta = new File(unContext.getDir( directorioimg, Context.MODE_PRIVATE ).toString());
            objCarpeta.mkdirs();// Crear carpeta

            objFile= new File( objCarpeta , nomedoPDF);

            // Starts at A4 with zero margins; each photo later sets its own page size.
            Document document = new Document(PageSize.A4, 0, 0, 0, 0);
            try {
                PdfWriter.getInstance(document, new FileOutputStream( objFile));
                document.open();
            } catch (DocumentException e1) {
                e1.printStackTrace();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }

            int xpagina = 0;

            // Ascending id fixes the page order.
            while( c.moveToNext() )  {
                String arquivofoto = c.getString(2);
                String idfoto = c.getString(0);
                xpagina ++;
                String Sonrisas="Foto "+xpagina+" \nTipo:"+c.getString(5);




                File objFile02;

                objFile02= new File( objCarpeta , arquivofoto);


                Double tamano = Double.valueOf((int) objFile02.length());


                if (objFile02.exists()) {
                    FileInputStream in =null;
                    try {
                        in = new FileInputStream( objFile02 );
                    } catch (FileNotFoundException e) {} // fin try que obtiene imagen


                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 5;

                    Bitmap bmp = BitmapFactory.decodeStream(in, null, options);

                    int imageHeight = bmp.getHeight();
                    int imageWidth = bmp.getWidth();

                    ExifInterface exif= null;
                    int Orientacion = 0;
                    try {
                        exif = new ExifInterface(objFile02.getAbsolutePath());
                        Orientacion = exif.getRotationDegrees();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                    int Giro=Orientacion; // iText turns counterclockwise: 90 and 270 swap below

                    // Square images fall to the tall branch: portrait for 0 or 180, landscape for
                    // 90 or 270.
                    if (imageWidth>imageHeight){   //ancho con trapuesta
                        if (Orientacion==90 || Orientacion==270){
                            _pagina01=PageSize.A4;
                            wsize01=_pagina01.getWidth();
                            hsize01=_pagina01.getHeight();
                        }else {
                            _pagina01=PageSize.A4.rotate();
                            wsize01=_pagina01.getWidth();
                            hsize01=_pagina01.getHeight();
                        }
                    } else { // normal
                        if (Orientacion==90 || Orientacion==270){
                            _pagina01=PageSize.A4.rotate();
                            wsize01=_pagina01.getWidth();
                            hsize01=_pagina01.getHeight();
                        }else { //  Parada
                            _pagina01=PageSize.A4;
                            wsize01=_pagina01.getWidth();
                            hsize01=_pagina01.getHeight();
                        }
                    }

                    try {
                        // A failure on one photo is caught below, so the loop goes on and the
                        // pages already added stay.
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

            // Closed once after the loop, which writes out all pages.
            document.close();

            Double tamano_pdf2=Double.valueOf((int) objFile.length());
            return nomedoPDF;
        }
        return "2";
    }

    /**
     * Returns the id of the first group named nomegrupo, or an empty string when none matches;
     * db_grupos must already be open, and only pdfmultigrupos opens it on this object.
     */
    public String idgrupo(String nomegrupo) {
        String idgrupo="";
        String sql = "SELECT id FROM grupos WHERE nomegrupo=? LIMIT 1";
        Cursor c = db_grupos.rawQuery(sql, new String[]{String.valueOf(nomegrupo)}); // c es un Cursor
        if (c!= null){
            // moveToFirst is false for an empty result, leaving the empty default.
            if (c.moveToFirst()) {
                idgrupo = c.getString(0);
            }
        }
        return idgrupo;
    }



}
