/*
 * Builds a URL-encoded form body from alternating key/value strings and sends it with
 * HttpURLConnection. post and postnovo are identical: each packs its sixteen string arguments into
 * an array for enviar. enviar encodes and writes the body, then reads either the reply or the
 * error stream through leer. Every exit path disconnects the connection. Failures come back as
 * text starting with "Error", so a failure can only be recognised from the returned string.
 */
package melrolin.gestaodocumental;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Synchronous form POST (application/x-www-form-urlencoded) for AsyncTask.doInBackground. Takes
 * eight key/value pairs; a pair whose key is empty is not sent. Returns the reply body, or the
 * error text when the request fails, never null.
 */
public class httpHandler {

    public String post(String url,
                       String k1, String v1, String k2, String v2, String k3, String v3, String k4, String v4,
                       String k5, String v5, String k6, String v6, String k7, String v7, String k8, String v8,
                       int timeout) {
        // Keys sit at even indexes and values at the odd index after them, which enviar relies on
        // by stepping two at a time.
        return enviar(url, new String[]{k1, v1, k2, v2, k3, v3, k4, v4, k5, v5, k6, v6, k7, v7, k8, v8}, timeout);
    }

    public String postnovo(String url,
                           String k1, String v1, String k2, String v2, String k3, String v3, String k4, String v4,
                           String k5, String v5, String k6, String v6, String k7, String v7, String k8, String v8,
                           int timeout) {
        return enviar(url, new String[]{k1, v1, k2, v2, k3, v3, k4, v4, k5, v5, k6, v6, k7, v7, k8, v8}, timeout);
    }

    private String enviar(String url, String[] pares, int timeout) {
        HttpURLConnection conexion = null;
        try {
            StringBuilder datos = new StringBuilder();
            for (int i = 0; i < pares.length; i += 2) {
                // Skipping a pair by its key lets callers leave slots empty. A null value with a
                // non-empty key is still sent as an empty value: keys a, "", c with values 1, 2,
                // null give a=1&c=.
                if (pares[i] == null || pares[i].length() == 0) {
                    continue;
                }
                if (datos.length() > 0) {
                    datos.append('&');
                }
                datos.append(URLEncoder.encode(pares[i], "UTF-8"));
                datos.append('=');
                datos.append(URLEncoder.encode(pares[i + 1] == null ? "" : pares[i + 1], "UTF-8"));
            }
            // setFixedLengthStreamingMode needs the length in bytes; after URL encoding the text
            // is ASCII, so bytes and characters agree.
            byte[] cuerpo = datos.toString().getBytes("UTF-8");

            conexion = (HttpURLConnection) new URL(url).openConnection();
            // The same timeout, in milliseconds, bounds both connecting and each read; 0 means
            // wait indefinitely.
            conexion.setConnectTimeout(timeout);
            conexion.setReadTimeout(timeout);
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode streams the body without buffering it whole and sets
            // Content-Length from the byte count.
            conexion.setFixedLengthStreamingMode(cuerpo.length);
            OutputStream salida = conexion.getOutputStream();
            salida.write(cuerpo);
            salida.close();

            // getResponseCode performs the exchange. Codes of 400 and above have no readable input
            // stream, so their body comes from getErrorStream; a 404 returns "Error HTTP 404 "
            // followed by the server's page.
            int codigo = conexion.getResponseCode();
            if (codigo >= 400) {
                return "Error HTTP " + codigo + " " + leer(conexion.getErrorStream());
            }
            return leer(conexion.getInputStream());
        } catch (Exception e) {
            // Bad URLs, timeouts and I/O failures all end here as "Error " plus the exception's
            // class and message.
            return "Error " + e.toString();
        } finally {
            if (conexion != null) {
                conexion.disconnect();
            }
        }
    }

    private String leer(InputStream entrada) throws java.io.IOException {
        // getErrorStream can be null when the server sent no body, and that yields an empty string
        // here.
        if (entrada == null) {
            return "";
        }
        InputStreamReader lector = new InputStreamReader(entrada, "UTF-8");
        StringBuilder texto = new StringBuilder();
        char[] bloque = new char[4096];
        int n;
        // Reads 4096-character blocks until end of stream, always decoding as UTF-8 whatever
        // charset the reply declares.
        while ((n = lector.read(bloque)) != -1) {
            texto.append(bloque, 0, n);
        }
        lector.close();
        return texto.toString();
    }
}
