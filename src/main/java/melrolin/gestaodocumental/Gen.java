/*
 * Stateless helpers shared by the activities. They build file names from timestamps, random
 * characters and a number or month stamp, and check or strip characters in names. They also show
 * dialogs, toasts and sounds, test how old a timestamp string is, and return server URLs. Every
 * method builds its result from its arguments and the clock, so any caller can create a throwaway
 * instance. The URL methods pass through local, which can point all of them at another host
 * through a system property.
 */
package melrolin.gestaodocumental;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Gen
{


    /**
     * Shows a dialog titled "Info" with msg and a single OK button that only dismisses it.
     */
    public void alertar(Context context,String msg){
        final AlertDialog alertDialog = new AlertDialog.Builder(
                context).create();
        alertDialog.setTitle("Info");
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            } });
        alertDialog.show();}




    /**
     * Decodes Base64 (DEFAULT flags) and reads the bytes as UTF-8. The catch returns "" only if
     * the UTF-8 lookup fails, which the Java platform does not allow.
     */
    public String decode64(String data)     {
        byte[] dataDec = Base64.decode(data, Base64.DEFAULT);
        String decodedString = "";

        try {
            decodedString = new String(dataDec, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return decodedString;
    }




    public String escapestring(String name){
        // Removes each character of the class ; / : * ? " < > | & % ' ç. For example, "a;b/c.pdf"
        // becomes "abc.pdf".
        name=name.replaceAll("[;\\/:*?\"<>|&%'ç]","");
        return name; }



    public void debug(String tipo,String valor)
    {
        try{Log.e(tipo,valor);}catch (Exception e){Log.e("ErrorDeb",e.toString());}

    }

    /**
     * Builds a .jpg name around a timestamp. s3 becomes the number segment only when nuevo is
     * false and s3 passes isValidFileName; otherwise the current month stamp from mes() is used.
     */
    public String foto(String s1,String s2,String s3,Boolean nuevo)
    {
        String _fecha="",rnro="",z1="";
        _fecha=fecha();
        Boolean b=isValidFileName(s3);
        if (nuevo==true || b==false){z1=mes();}
        else{z1=s3;}
        rnro=z1;
        return "01_usuario_"+_fecha+"_-_a_-_empresa_-_b_-_"+rnro+"_-_c_-_.jpg";
    }

    public String randomfoto()
    {
        // Timestamp plus 6 random characters, e.g. "<ddMMyyyy_HHmmss>k3x9q0.jpg".
        return fecha()+randomstring(6)+".jpg";
    }


    /**
     * Returns false when the name contains at least one entry of ILLEGAL_CHARACTERS.
     */
    public boolean isValidFileName(String fileName) {
        Boolean b=true;
        int cont=0;
        String[] illegalChars = ILLEGAL_CHARACTERS;
        for ( String illegalChar : illegalChars) {
            if ( fileName.contains( illegalChar ) ) cont++;}
        if (cont>0)b=false;
        return b;



    }

    /**
     * Splitting on commas gives one-character entries, including NUL, tab and the quotes. Because
     * of the split, a comma itself cannot be in the list.
     */
    private static final String[] ILLEGAL_CHARACTERS =
            "/,\n,\r,\t,\0,\f,`,?,*,\\,<,>,|,\",:,'"
                    .split( "," );

    /**
     * Turns a template name into a PDF name by replacing every occurrence of "rg", "usuario" and
     * "empresa" and swapping ".jpg" for ".pdf". When valor is true, an s3 of 1–9 valid characters
     * is replaced by vgeo, and anything else by the month stamp. An empty or invalid s3 makes the
     * number the month stamp.
     */
    public String pdf(String j1,String j2,String j3,String s3,boolean valor,String vgeo)
    {
        String rnro;
        String _fecha=fecha();
        Boolean b=isValidFileName(s3);
        if (valor==true)
        {
            if (s3.length()<1 || !b || s3.length()>9 ){s3=mes();}
            else s3=vgeo;
        }
        if (s3.length()<1 || !b) rnro=mes(); else rnro=s3;

        j1=j1.replace("rg",rnro);
        j1=j1.replace("usuario",j3);
        j1=j1.replace("empresa",j2);
        j1=j1.replace(".jpg",".pdf");
        return j1;
    }

    public Toast alert(String j,Context o)
    {
        Toast toast = Toast.makeText(o,
                j, Toast.LENGTH_SHORT);
        TextView tv = (TextView) toast.getView().findViewById(
                android.R.id.message);
        tv.setTextColor(o.getResources().getColor(R.color.blanco));
        toast.setGravity(Gravity.CENTER_VERTICAL
                | Gravity.CENTER_HORIZONTAL, 0, 0);
        return toast;
    }

    /**
     * Builds a PDF name from scratch. The number is j1, or vgeo when valor is true, and falls back
     * to the month stamp when empty. j2 and j3 fill the first and company-like slots.
     */
    public String pdfmulti(String j1,String j2,String j3,boolean valor,String vgeo)
    {
        String _fecha=fecha();

        String rnro=j1;

        if (valor==true)
        {
            rnro=vgeo;
        }
        if (rnro.length()<1){ rnro=mes();}



        j1="01_"+j2+"_"+_fecha+"_-_a_-_"+j3+"_-_b_-_"+rnro+"_-_c_-_.pdf";
        return j1;

    }


    /**
     * A 15-character local timestamp used as the date segment of every generated name.
     */
    public String fecha() { return new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date()); }

    public String mes() { return new SimpleDateFormat("MM-yyyy").format(new Date()); }




    /**
     * Picks sLen characters from a 36-character alphabet using SecureRandom; sLen 0 gives an empty
     * string.
     */
    public String randomstring(int sLen) {
        final char[] lchars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < sLen; i++) {
            char c = lchars[random.nextInt(lchars.length)];
            sb.append(c);
        }
        String output = sb.toString();
        return output;
    }

    /**
     * Parses x as yyyyMMdd_HHmmss, which is a different pattern from fecha(). It returns true when
     * less than 17280000 ms have passed since then; a future time also counts, because the
     * difference is negative. Unparsable input returns false.
     */
    public Boolean datalog(String x)
    {
        Boolean borr=false;
        SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd_HHmmss");
        try {
            Date datalogin = parser.parse(x);
            long t=System.currentTimeMillis();

            long z= t-datalogin.getTime();

            if (z<17280000){ return true;}

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return borr;}



    public Boolean compare(String a,String b)
    {

        // Case-insensitive substring test: true when b occurs anywhere in a.
        if (a.toLowerCase().contains(b.toLowerCase())){return true;}

        return false;
    }

    /**
     * Plays the "correct" sound for tipo 1 and "wrong" for any other value. The player is released
     * when playback completes.
     */
    public void alerta(int tipo,Context context)
    {
        MediaPlayer som;
        if (tipo==1) som = MediaPlayer.create(context, R.raw.correct);
        else som = MediaPlayer.create(context, R.raw.wrong);
        som.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) { mp.release(); } });
        som.start();
    }

    /**
     * True only for exactly 8 characters containing a hyphen and no space, e.g. "1234-567".
     */
    public Boolean isrg(String barcode)
    {

        Boolean comp= (barcode.contains("-"));
        if (!barcode.toLowerCase().contains(" ".toLowerCase()) && barcode.length()==8 && comp) return true;


        return false;
    }

    public String respostadb(String i)
    {
        return "";
    }



    /* A propriedade gestaodocumental.servidor (p.ex. http://127.0.0.1:8080), quando dada, aponta
       todos os endereços abaixo a esta máquina, mantendo o caminho de cada um. */
    private String local(String endereco){
        String servidor = System.getProperty("gestaodocumental.servidor");
        return servidor == null ? endereco : servidor + endereco.replaceFirst("^https?://[^/]+", "");
    }

    /*instalacion*/
    public String servidor(){return local("https://wsg.servidor.example/melrolin"); }

    /**
     * The same host as servidor() but without its path, so callers append the full path
     * themselves.
     */
    public String servidorbase(){return local("https://wsg.servidor.example"); }
    public String servidorbasecloud(){return local("https://wsg.servidor.example"); }

    /*desarrollo*/
    public String servidormatias(){return local("http://203.0.113.10/melrolin"); }

    /*cloud*/
    public String servidorgiga(){return local("http://nas1.example/cargasmoviles/totem"); }
    public  String servidorupload()    {        return local("http://nas2.example/totemlite/uploads/subir.php");    }
    public String servidorindexar(){return local("http://nas2.example/totemlite/uploads/indexar.php"); }
    public String servidornube(){return local("https://wsg.servidor.example/melrolin"); }

    /*fin cloud*/


}
