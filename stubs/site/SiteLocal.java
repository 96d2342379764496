/*
 * Stand-in for the parts of the app's website (https://app.example) that the app calls, compiled
 * for the tests and the start only: a local HTTP server on 127.0.0.1 that takes shares
 * (POST /partage.php) and serves the files of a folder (the update APK). route() sends the app's
 * https://app.example URLs to it, once per JVM; no other https host is reached.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SiteLocal {

    /** A file part received by partage.php. */
    public static final class Recu {
        public final String nom, type;
        public final byte[] octets;

        Recu(String nom, String type, byte[] octets) {
            this.nom = nom;
            this.type = type;
            this.octets = octets;
        }
    }

    public final List<Recu> recus = new CopyOnWriteArrayList<>();
    /** The User-Agent of the last share. */
    public volatile String agent;
    private final HttpServer serveur;
    private final Path dossier;

    /** Starts the site on a free port of 127.0.0.1, serving the files of {@code dossier}. */
    public SiteLocal(Path dossier) throws IOException {
        this.dossier = dossier;
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", this::servir);
        serveur.start();
        route(serveur.getAddress().getPort());
    }

    public void arreter() {
        serveur.stop(0);
    }

    /**
     * Routes https://app.example/... to this machine's port from now on. The port is a system
     * property, as the factory is the JVM's, whatever class loader loaded this class.
     */
    private static synchronized void route(int port) {
        if (System.getProperty("site.port") == null) {
            URL.setURLStreamHandlerFactory(protocole -> !"https".equals(protocole) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!"app.example".equalsIgnoreCase(u.getHost())) throw new IOException("no network: " + u.getHost());
                    return new URL("http", "127.0.0.1", Integer.getInteger("site.port"), u.getFile()).openConnection();
                }
            });
        }
        System.setProperty("site.port", String.valueOf(port));
    }

    private void servir(HttpExchange ex) throws IOException {
        try (ex) {
            String chemin = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && chemin.equals("/partage.php")) {
                partage(ex);
                return;
            }
            Path fichier = dossier.resolve(chemin.substring(1)).normalize();
            if (!fichier.startsWith(dossier) || !Files.isRegularFile(fichier)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(200, Files.size(fichier));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(fichier, out);
            }
        }
    }

    /** 401 without a session; else keeps the non-empty f[] parts and answers where to go. */
    private void partage(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains("PHPSESSID=")) {
            ex.sendResponseHeaders(401, -1);
            return;
        }
        agent = ex.getRequestHeaders().getFirst("User-Agent");
        Matcher b = Pattern.compile("boundary=(.+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] corps = ex.getRequestBody().readAllBytes();
        int avant = recus.size();
        // ISO-8859-1 keeps one char per byte, so the parts are cut without changing their bytes.
        // As a server reads them: a part's headers end at a blank line, its body at CRLF + boundary.
        String texte = new String(corps, StandardCharsets.ISO_8859_1);
        String limite = b.find() ? "--" + b.group(1) : null;
        int debut = limite == null ? -1 : texte.indexOf(limite + "\r\n");
        while (debut >= 0) {
            int fin = texte.indexOf("\r\n\r\n", debut);
            int suite = fin < 0 ? -1 : texte.indexOf("\r\n" + limite, fin + 4);
            if (suite < 0) break;
            String entetes = texte.substring(debut, fin);
            Matcher nom = Pattern.compile("name=\"f\\[\\]\"; filename=\"([^\"]*)\"").matcher(entetes);
            Matcher type = Pattern.compile("Content-Type: (\\S+)").matcher(entetes);
            if (nom.find() && suite > fin + 4) recus.add(new Recu(nom.group(1), type.find() ? type.group(1) : null,
                    texte.substring(fin + 4, suite).getBytes(StandardCharsets.ISO_8859_1)));
            debut = texte.startsWith("\r\n", suite + 2 + limite.length()) ? suite + 2 : -1;
        }
        int n = recus.size() - avant;
        byte[] rep = (n == 0 ? "{\"error\":\"aucun fichier\"}" : "{\"url\":\"/partage.php?recus=" + n + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, rep.length);
        ex.getResponseBody().write(rep);
    }
}
