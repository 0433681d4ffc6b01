/*
 * Stand-in for the maker's PHP backend (not part of the app; the real server can't be had).
 * A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers the app's
 * posts. It keeps its state in memory, seeded from one data file (stubs/standin/dados.json, or
 * the file named by the system property "gestaodocumental.dados"), and sends each request to a
 * handler picked by the script name (last path segment, e.g. "acoes_login.php") and the form
 * field "acao" (or "action"; "" when the request has neither). Areas register their handlers in
 * their own classes: every class of this package whose name starts with "Acoes" and that has
 * `public static void registrar(Backend b)` is found and called by the constructor.
 * Multipart requests (the app's uploads: parts "file" and "description") have their file parts
 * kept under the folder named by "gestaodocumental.storage" (default target/storage), at
 * <script without .php>/<description>/<file name>; see subido() and acharArquivo().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Backend {

    /** One action: gets the request's fields and the data root, gives the reply text. */
    public interface Acao {
        String responder(Map<String, String> form, JSONObject dados) throws Exception;
    }

    /** Thrown by a handler to answer with another HTTP status than 200. */
    public static class Erro extends RuntimeException {
        public final int status;

        public Erro(int status, String texto) {
            super(texto);
            this.status = status;
        }
    }

    private final Map<String, Acao> acoes = new HashMap<>();
    private final JSONObject dados;
    private final File armazenamento;
    private HttpServer server;
    private ExecutorService executor;

    public Backend() throws IOException {
        String caminho = System.getProperty("gestaodocumental.dados", "stubs/standin/dados.json");
        try {
            dados = new JSONObject(new String(Files.readAllBytes(new File(caminho).toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(caminho + ": " + e.getMessage(), e);
        }
        armazenamento = new File(System.getProperty("gestaodocumental.storage", "target/storage"));
        subida("upload_cargasmoviles_cloud.php");
        subida("upload_cargasmoviles_int.php");
        subida("upload_cargasmoviles_frete.php");
        registrarAreas();
    }

    public static Backend start(int port) throws IOException {
        Backend b = new Backend();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::atender);
        b.executor = Executors.newCachedThreadPool();
        b.server.setExecutor(b.executor);
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the base the app's addresses are pointed at. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("standin backend: " + b.url());
    }

    // ---- registration ----

    /** Registers the handler of one action of one script ("" = requests without acao/action). */
    public synchronized void acao(String script, String acao, Acao handler) {
        acoes.put(script + "|" + acao, handler);
    }

    /** Makes a script an upload target: its file parts are kept, and it answers with a JSON receipt. */
    public void subida(final String script) {
        acao(script, "", (form, d) -> {
            String nome = form.get("file");
            if (nome == null) {
                throw new Erro(400, "{\"success\":false,\"error\":true,\"message\":\"sem arquivo\"}");
            }
            File f = subido(script, form.get("description"), nome);
            JSONObject r = new JSONObject();
            r.put("success", true);
            r.put("error", false);
            r.put("message", "Arquivo recebido");
            r.put("arquivo", f.getName());
            r.put("descricao", form.containsKey("description") ? form.get("description") : "");
            r.put("tamanho", f.length());
            return r.toString();
        });
    }

    private void registrarAreas() throws IOException {
        TreeSet<String> nomes = new TreeSet<>();
        ClassLoader cl = Backend.class.getClassLoader();
        Enumeration<URL> lugares = cl.getResources("standin");
        while (lugares.hasMoreElements()) {
            URL u = lugares.nextElement();
            if (u.getProtocol().equals("file")) {
                String[] arquivos = new File(URLDecoder.decode(u.getPath(), "UTF-8")).list();
                for (String a : arquivos == null ? new String[0] : arquivos) {
                    nomes.add(a);
                }
            } else if (u.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile();
                Enumeration<JarEntry> entradas = jar.entries();
                while (entradas.hasMoreElements()) {
                    String n = entradas.nextElement().getName();
                    if (n.startsWith("standin/") && n.indexOf('/', 8) < 0) {
                        nomes.add(n.substring(8));
                    }
                }
            }
        }
        for (String n : nomes) {
            if (!n.startsWith("Acoes") || !n.endsWith(".class") || n.contains("$")) {
                continue;
            }
            try {
                Class<?> c = Class.forName("standin." + n.substring(0, n.length() - 6), true, cl);
                Method m = c.getMethod("registrar", Backend.class);
                if (Modifier.isStatic(m.getModifiers())) {
                    m.invoke(null, this);
                }
            } catch (NoSuchMethodException e) {
                // not an area
            } catch (ReflectiveOperationException e) {
                throw new IOException("registrar de " + n + ": " + e.getCause(), e);
            }
        }
    }

    // ---- data helpers ----

    public JSONObject dados() {
        return dados;
    }

    /** The array under this name in the data root (created empty if missing). */
    public JSONArray lista(String nome) {
        JSONArray a = dados.optJSONArray(nome);
        if (a == null) {
            a = new JSONArray();
            try {
                dados.put(nome, a);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return a;
    }

    /** The first record of the list whose field, as text, equals the value; null if none. */
    public JSONObject achar(String lista, String campo, String valor) {
        List<JSONObject> r = filtrar(lista, campo, valor);
        return r.isEmpty() ? null : r.get(0);
    }

    /** Every record of the list whose field, as text, equals the value. */
    public List<JSONObject> filtrar(String lista, String campo, String valor) {
        List<JSONObject> r = new ArrayList<>();
        JSONArray a = lista(lista);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(campo) && String.valueOf(o.opt(campo)).equals(valor)) {
                r.add(o);
            }
        }
        return r;
    }

    // ---- stored uploads ----

    public File armazenamento() {
        return armazenamento;
    }

    /** Where an upload to this script with this description and file name is kept. */
    public File subido(String script, String descricao, String nome) {
        File pasta = new File(armazenamento, script.replaceAll("\\.php$", ""));
        if (descricao != null && descricao.trim().length() > 0) {
            pasta = new File(pasta, new File(descricao.trim()).getName());
        }
        return new File(pasta, new File(nome.trim()).getName());
    }

    /** A kept upload with this file name (trimmed), wherever it was sent; null if none. */
    public File acharArquivo(String nome) {
        String n = new File(nome.trim()).getName();
        try {
            if (!armazenamento.isDirectory()) {
                return null;
            }
            return Files.walk(armazenamento.toPath())
                    .filter(p -> p.getFileName().toString().equals(n) && Files.isRegularFile(p))
                    .map(p -> p.toFile()).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- HTTP ----

    private void atender(HttpExchange ex) throws IOException {
        int status = 200;
        String resposta;
        try {
            String caminho = ex.getRequestURI().getPath();
            String script = caminho.substring(caminho.lastIndexOf('/') + 1);
            byte[] corpo = ler(ex.getRequestBody());
            Map<String, String> form = new LinkedHashMap<>();
            lerUrlencoded(ex.getRequestURI().getRawQuery(), form);
            String tipo = ex.getRequestHeaders().getFirst("Content-Type");
            if (tipo != null && tipo.toLowerCase().startsWith("multipart/")) {
                lerMultipart(script, tipo, corpo, form);
            } else {
                lerUrlencoded(new String(corpo, StandardCharsets.UTF_8), form);
            }
            String acao = form.containsKey("acao") ? form.get("acao") : form.containsKey("action") ? form.get("action") : "";
            acao = acao.trim();
            System.err.println("standin: " + ex.getRequestMethod() + " " + caminho + " acao=" + acao);
            Acao h;
            synchronized (this) {
                h = acoes.get(script + "|" + acao);
            }
            if (h == null) {
                status = 404;
                resposta = "acao desconhecida: " + script + " " + acao;
            } else {
                synchronized (this) {
                    resposta = h.responder(form, dados);
                }
            }
        } catch (Erro e) {
            status = e.status;
            resposta = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            resposta = "erro: " + e;
        }
        byte[] b = (resposta == null ? "" : resposta).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static byte[] ler(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds the fields of a UTF-8 urlencoded text; a repeated field keeps its last value, as PHP does. */
    static void lerUrlencoded(String texto, Map<String, String> form) throws IOException {
        if (texto == null || texto.isEmpty()) {
            return;
        }
        for (String par : texto.split("&")) {
            int i = par.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? par : par.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), "UTF-8");
            if (!k.isEmpty()) {
                form.put(k, v);
            }
        }
    }

    /** Text parts become fields; file parts are kept (see subido) and their field holds the file name. */
    private void lerMultipart(String script, String tipo, byte[] corpo, Map<String, String> form) throws IOException {
        String fronteira = null;
        for (String p : tipo.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                fronteira = p.substring(9).replace("\"", "");
            }
        }
        if (fronteira == null) {
            throw new Erro(400, "multipart sem boundary");
        }
        byte[] sep = ("--" + fronteira).getBytes(StandardCharsets.ISO_8859_1);
        List<String[]> arquivos = new ArrayList<>();
        List<byte[]> conteudos = new ArrayList<>();
        int pos = indexOf(corpo, sep, 0);
        while (pos >= 0) {
            int inicio = pos + sep.length;
            if (inicio + 1 < corpo.length && corpo[inicio] == '-' && corpo[inicio + 1] == '-') {
                break;
            }
            inicio += 2; // CRLF after the boundary
            int fimCab = indexOf(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicio);
            int prox = indexOf(corpo, sep, inicio);
            if (fimCab < 0 || prox < 0) {
                break;
            }
            String cab = new String(corpo, inicio, fimCab - inicio, StandardCharsets.UTF_8);
            byte[] conteudo = java.util.Arrays.copyOfRange(corpo, fimCab + 4, prox - 2);
            String nome = parametro(cab, "name");
            String arquivo = parametro(cab, "filename");
            if (nome != null) {
                if (arquivo != null) {
                    arquivos.add(new String[]{nome, arquivo});
                    conteudos.add(conteudo);
                } else {
                    form.put(nome, new String(conteudo, StandardCharsets.UTF_8));
                }
            }
            pos = prox;
        }
        // files after the text parts, so the description is known whatever the part order
        for (int i = 0; i < arquivos.size(); i++) {
            File f = subido(script, form.get("description"), arquivos.get(i)[1]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), conteudos.get(i));
            form.put(arquivos.get(i)[0], f.getName());
        }
    }

    private static String parametro(String cabecalho, String nome) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)[;\\s]" + nome + "=\"([^\"]*)\"").matcher(cabecalho);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int desde) {
        fora:
        for (int i = Math.max(desde, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue fora;
                }
            }
            return i;
        }
        return -1;
    }
}
