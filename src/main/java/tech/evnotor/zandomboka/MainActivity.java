package tech.evnotor.zandomboka;

import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Rational;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.net.HttpURLConnection;

public class MainActivity extends BridgeActivity {

    // Vrai tant que l'activité est au premier plan (lu par d'autres composants de l'appli).
    static volatile boolean auPremierPlan = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ZandoVeille.class);
        super.onCreate(savedInstanceState);

        // Téléchargement : la WebView ne sait pas sauver un fichier seule → on
        // branche le DownloadManager d'Android.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setDownloadListener((url, ua, disp, mime, len) ->
                telecharger(url, disp, mime));
        }

        // Edge-to-edge : la fenêtre s'étend sous les barres système.
        EdgeToEdge.enable(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(getColor(R.color.zando_nuit))); // fond sombre de la fenêtre
        limiterTaillePolice(); // plafonne le zoom du texte de la WebView
        clavierUneSeuleFois(); // retire l'inset du clavier transmis à la WebView
        signalerVersion();   // ajoute la version de l'appli au user-agent
        horsLigne();         // cache hors-ligne et rechargement au retour du réseau
        ouvrirDepuis(getIntent());
    }

    /**
     * Mode hors-ligne : expose au site un petit stockage (SharedPreferences), et
     * recharge le site quand le réseau revient si la WebView est restée sur une page de panne.
     */
    private void horsLigne() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        getBridge().getWebView().addJavascriptInterface(new HorsLigne(), "ZandoHL");
        // Auto-MAJ : câblée uniquement sur le canal « direct », celui de cette appli.
        getBridge().getWebView().addJavascriptInterface(new MiseAJour(), "ZandoMaj");
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            cm.registerDefaultNetworkCallback(reseau = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Petit délai avant de recharger
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (getBridge() == null || getBridge().getWebView() == null) return;
                        String url = getBridge().getWebView().getUrl();
                        // On ne recharge que si la WebView est sur la page hors-ligne,
                        // le shell local de Capacitor, ou une page about: / data:.
                        if (url == null || url.contains("hors-ligne")
                                || url.startsWith("https://localhost")
                                || url.startsWith("about:") || url.startsWith("data:")) {
                            getBridge().getWebView().loadUrl(SITE + "/");
                        }
                    }, 1500);
                }
            });
        } catch (Exception ignored) {}
    }

    /** Rappel du retour du réseau, retiré quand l'activité est détruite. */
    private ConnectivityManager.NetworkCallback reseau;

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && reseau != null) cm.unregisterNetworkCallback(reseau);
    }

    /** Garde les conversations déjà chargées pour l'affichage hors connexion. */
    private final class HorsLigne {
        private SharedPreferences sp() {
            return getSharedPreferences("zando_hors_ligne", Context.MODE_PRIVATE);
        }

        // Clés attendues : la liste des conversations ("convs") et les messages d'une
        // conversation ("conv_<id>"). Ancré pour ne pas servir de stockage libre.
        private boolean cleOk(String cle) {
            return cle != null && cle.matches("convs|conv_[0-9]{1,10}");
        }

        @JavascriptInterface
        public void garder(String cle, String valeur) {
            if (!cleOk(cle) || valeur == null) return;
            // Garde-fou : une valeur trop grosse n'est pas gardée.
            if (valeur.length() > 400000) return;
            sp().edit().putString(cle, valeur).apply();
        }

        @JavascriptInterface
        public String lire(String cle) {
            return cleOk(cle) ? sp().getString(cle, null) : null;
        }

        // Efface tout le cache hors-ligne, sur demande du site.
        @JavascriptInterface
        public void oublier() {
            sp().edit().clear().apply();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // BridgeActivity passe aussi l'intent de lancement ici, pendant onCreate : c'est
        // onCreate qui l'ouvre, une fois le user-agent et le reste en place.
        if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED)) ouvrirDepuis(intent);
    }

    /** Adresse du site et clés des extras de l'intent d'ouverture. */
    static final String SITE = "https://app.example";
    static final String EXTRA_URL = "zando_url";
    static final String EXTRA_APPEL = "zando_appel";

    /**
     * Ouvre ce que l'intent demande : un lien VIEW vers le site, un partage
     * (SEND / SEND_MULTIPLE) de photos ou vidéos, ou un chemin passé en extra EXTRA_URL.
     * Les données lues sont consommées pour qu'une relance ne les rejoue pas.
     */
    private void ouvrirDepuis(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // --- Lien vers le site (intent VIEW) ---
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            Uri data = intent.getData();
            // Sécurité : on n'ouvre que des liens qui pointent chez nous.
            String hote = data.getHost() != null ? data.getHost() : "";
            if (!hote.equals("app.example")) return;
            String cible = (data.getEncodedPath() != null ? data.getEncodedPath() : "/")
                    + (data.getEncodedQuery() != null ? "?" + data.getEncodedQuery() : "");
            intent.setData(null); // consommée : une re-création du process ne rouvre pas l'URL
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().loadUrl(SITE + cible);
            }
            return;
        }
        // --- Partage depuis une autre appli ---
        // Photo ou vidéo → "Partager" → Zando : on envoie le fichier au site.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
            if (Intent.ACTION_SEND.equals(action)) {
                Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (u != null) uris.add(u);
            } else {
                java.util.ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (many != null) uris.addAll(many);
            }
            intent.setAction(Intent.ACTION_MAIN); // consommé : une relance ne renvoie pas
            if (!uris.isEmpty()) envoyerPartage(uris);
            return;
        }
        // --- Chemin passé en extra (tap sur une notification) ---
        String chemin = intent.getStringExtra(EXTRA_URL);
        boolean appel = intent.getBooleanExtra(EXTRA_APPEL, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(appel); setTurnScreenOn(appel); }
        if (chemin != null && chemin.startsWith("/")) {
            intent.removeExtra(EXTRA_URL); // consommé : une recréation du process ne rouvre pas l'écran
            String appelId = Uri.parse(SITE + chemin).getQueryParameter("id");
            // Retire la notification d'appel correspondante.
            if (appelId != null) NotificationManagerCompat.from(this).cancel(AppelEntrant.numero(appelId));
            // Ouverture d'une commande : annule la course entrante correspondante.
            if (appelId != null && chemin.startsWith("/commande.php")) CourseEntrante.annuler(this, appelId);
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().loadUrl(SITE + chemin);
            }
        }
    }

    /**
     * Télécharge un fichier via le DownloadManager : images dans Pictures/Zando,
     * vidéos dans Movies/Zando, le reste dans Downloads.
     */
    private void telecharger(String url, String disp, String mime) {
        try {
            String nomFichier = URLUtil.guessFileName(url, disp, mime);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) req.addRequestHeader("Cookie", cookies); // session connectée
            req.setMimeType(mime);
            req.setTitle(nomFichier);
            req.setDescription("Zando Mboka");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Dossier public selon le type ; en cas d'échec, on retombe sur le dossier
            // Téléchargements propre à l'appli.
            try {
                final String mimeStr = mime == null ? "" : mime;
                if (mimeStr.startsWith("image/")) {
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "Zando/" + nomFichier);
                } else if (mimeStr.startsWith("video/")) {
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "Zando/" + nomFichier);
                } else {
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nomFichier);
                }
            } catch (Exception albumKo) {
                req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, nomFichier);
            }
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) throw new IllegalStateException();
            dm.enqueue(req);
            // On annonce où le fichier est placé (album si photo/vidéo, sinon le nom du fichier).
            final boolean annoncerAlbum = mime != null && (mime.startsWith("image/") || mime.startsWith("video/"));
            Toast.makeText(this, annoncerAlbum ? "Enregistré dans la galerie (album Zando)" : "Téléchargement de " + nomFichier, Toast.LENGTH_SHORT).show();
        } catch (Exception planteAndroid) {
            // On le dit au lieu de planter.
            Toast.makeText(this, "Téléchargement impossible sur ce téléphone.", Toast.LENGTH_LONG).show();
        }
    }

    /** Cookies vides ou refus du serveur = session perdue. */
    private static class SessionPerdue extends Exception {}
    private static class RienAEnvoyer extends Exception {
        RienAEnvoyer(String quoi) { super(quoi); }
    }

    /**
     * Envoie au site (partage.php) les photos et vidéos partagées vers Zando, en
     * multipart. Les photos sont réduites sur l'appareil, les vidéos partent en flux.
     * À la fin, la WebView ouvre la page rendue par le site ou une page d'erreur.
     */
    private void envoyerPartage(java.util.ArrayList<Uri> uris) {
        Toast.makeText(this, "Envoi vers Zando…", Toast.LENGTH_SHORT).show();
        final Handler onMain = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String retour = "/partage.php?erreur=reseau";
            HttpURLConnection c = null;
            try {
                final int MAX = 10;                      // 10 fichiers maximum
                final long TAILLE_MAX = 15 * 1024 * 1024; // 15 Mo max par image (avant réduction)
                final long VIDEO_MAX = 40 * 1024 * 1024;  // 40 Mo max par vidéo
                final long TOTAL_MAX = 45 * 1024 * 1024;  // 45 Mo max au total
                String frontiere = "----zando" + System.currentTimeMillis();
                c = (HttpURLConnection)
                    new java.net.URL(SITE + "/partage.php").openConnection();
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setConnectTimeout(20000);
                c.setReadTimeout(180000);
                c.setChunkedStreamingMode(256 * 1024);   // on diffuse au fil de l'eau, jamais tout en mémoire
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + frontiere);
                // La session de l'utilisateur : c'est le site qui décide à qui ça va.
                String cookies = CookieManager.getInstance()
                        .getCookie(SITE);
                // Pas de cookies = pas de session → on le dit au lieu d'envoyer du vide
                if (cookies == null || cookies.isEmpty()) throw new SessionPerdue();
                c.setRequestProperty("Cookie", cookies);
                // Même user-agent que la WebView.
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                String ua = webView != null ? webView.getSettings().getUserAgentString() : "ZandoApp/1.1.1 Zcanal/direct";
                c.setRequestProperty("User-Agent", ua);

                java.io.DataOutputStream out = new java.io.DataOutputStream(c.getOutputStream());
                int envoyes = 0;
                long envoiTotal = 0;
                int tropGros = 0, mauvaisFormat = 0;
                for (Uri uri : uris) {
                    if (envoyes >= MAX) break;
                    String mime = getContentResolver().getType(uri);
                    if (mime == null) mime = "application/octet-stream";
                    final boolean image = mime.startsWith("image/");
                    if (!image && !mime.startsWith("video/")) { mauvaisFormat++; continue; }
                    long tailleFichier = taille(uri);
                    if (!image && tailleFichier > VIDEO_MAX || image && tailleFichier > TAILLE_MAX) { tropGros++; continue; }
                    // Une photo part réduite : on ne compte au plus que 1,5 Mo pour elle dans le total.
                    if (image) tailleFichier = Math.min(tailleFichier, 1500000L);
                    long nouveauTotal = tailleFichier + envoiTotal;
                    if (nouveauTotal > TOTAL_MAX) { tropGros++; continue; }
                    final String nom = image ? ("photo" + envoyes + ".jpg") : ("video" + envoyes + ".mp4");
                    String disp = "Content-Disposition: form-data; name=\"f[]\"; filename=\"" + nom + "\"\r\n";
                    // Une photo est lue avant sa partie : illisible, elle n'en a pas.
                    byte[] fichier = image ? reduire(uri) : null;
                    if (!image || fichier != null) out.writeBytes("--" + frontiere + "\r\n" + disp
                        + "Content-Type: " + (image ? "image/jpeg" : mime) + "\r\n\r\n");
                    if (image) {
                        if (fichier != null) {
                            out.write(fichier);
                            out.writeBytes("\r\n");
                            envoyes++;
                        }
                    } else {
                        // Flux direct : la vidéo passe sans être gardée en mémoire ; sa partie
                        // est close même si la copie s'arrête en route.
                        if (copier(uri, out)) envoyes++;
                        out.writeBytes("\r\n");
                    }
                    envoiTotal = nouveauTotal;
                }
                out.writeBytes("--" + frontiere + "--\r\n");
                out.flush(); out.close();

                if (envoyes == 0) {
                    throw new RienAEnvoyer(tropGros > 0 ? "taille" : (mauvaisFormat > 0 ? "format" : "reseau"));
                }
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) throw new SessionPerdue();      // session expirée
                java.io.InputStream is = code < HttpURLConnection.HTTP_BAD_REQUEST ? c.getInputStream() : c.getErrorStream();
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while (is != null && (n = is.read(buf)) > 0) bos.write(buf, 0, n);
                org.json.JSONObject rep = new org.json.JSONObject(bos.toString("UTF-8"));
                retour = rep.has("url") ? rep.getString("url")
                       : rep.has("error") ? "/partage.php?erreur=serveur"
                                          : "/partage.php?erreur=reseau";
            } catch (SessionPerdue e) {
                retour = "/partage.php?erreur=session";
            } catch (RienAEnvoyer e) {
                retour = "/partage.php?erreur=" + e.getMessage();
            } catch (OutOfMemoryError memoire) {
                retour = "/partage.php?erreur=memoire";
            } catch (Exception e) {
                retour = "/partage.php?erreur=reseau";
            } finally {
                if (c != null) c.disconnect(); // ferme aussi les flux, même après une erreur
            }
            final String page = retour;
            onMain.post(() -> {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv != null) wv.loadUrl(SITE + page);
            });
        }).start();
    }

    // === Lecture et réduction des fichiers partagés ===

    /** Taille du fichier, sans le charger (une vidéo ne doit jamais être mise en mémoire). */
    private long taille(Uri uri) {
        try (android.content.res.AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(uri, "r")) {
            long t = afd == null ? -1 : afd.getLength();
            return t < 0 ? 0 : t; // taille inconnue : 0
        } catch (Exception e) {
            return 0;
        }
    }

    /** Copie le fichier par morceaux vers la sortie (le fichier n'est jamais tout en mémoire). Retourne vrai si tout est parti. */
    private boolean copier(Uri uri, java.io.OutputStream out) {
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return false;
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Lit le fichier tel quel (ou null s'il dépasse tailleMax ou ne se lit pas). */
    private byte[] lire(Uri uri, int tailleMax) {
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n, total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > tailleMax) return null;
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Décode à taille réduite, redresse selon l'orientation, et ré-encode à qualité légère. */
    private byte[] reduire(Uri uri) {
        try {
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (java.io.InputStream s = getContentResolver().openInputStream(uri)) {
                android.graphics.BitmapFactory.decodeStream(s, null, bounds);
            }
            // Échantillonnage par puissances de 2 jusqu'à un plus grand côté d'au plus 3200 px.
            int echantillon = 1;
            int max = Math.max(bounds.outWidth, bounds.outHeight);
            while (max / echantillon > 3200) echantillon *= 2;

            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inSampleSize = echantillon;
            android.graphics.Bitmap bmp;
            try (java.io.InputStream s = getContentResolver().openInputStream(uri)) {
                bmp = android.graphics.BitmapFactory.decodeStream(s, null, opts);
            }
            if (bmp == null) return lire(uri, 15 * 1024 * 1024);

            int rotation = 0;
            try (java.io.InputStream exif = getContentResolver().openInputStream(uri)) {
                int orientation = new ExifInterface(exif).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
            } catch (Exception ignore) { /* pas d'info d'orientation : on garde tel quel */ }
            if (rotation != 0) {
                android.graphics.Matrix m = new android.graphics.Matrix();
                m.postRotate(rotation);
                bmp = android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
            // Réduction fine si le plus grand côté dépasse encore 1600 px
            float r = Math.min(1f, 1600f / Math.max(bmp.getWidth(), bmp.getHeight()));
            // NB : jamais bmp.recycle() ici — createScaledBitmap peut rendre le même
            // bitmap (aucun redimensionnement) ; le recycler libérerait l'image encore
            // à compresser.
            if (r < 1f) {
                bmp = android.graphics.Bitmap.createScaledBitmap(bmp,
                    Math.round(bmp.getWidth() * r), Math.round(bmp.getHeight() * r), true);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
            return out.toByteArray();
        } catch (Exception e) {
            // Décodage impossible : on tente d'envoyer le fichier tel quel
            return lire(uri, 15 * 1024 * 1024);
        }
    }

    /** Exécute du JavaScript dans la WebView, en ignorant les erreurs. */
    private void js(String code) {
        try {
            if (getBridge() != null && getBridge().getWebView() != null)
                getBridge().getWebView().evaluateJavascript(code, null);
        } catch (Exception ignore) {}
    }

    /**
     * Auto-MAJ (canal "direct" uniquement) : MiseAJour.installer(url) télécharge l'APK
     * depuis le site, puis lance l'installeur d'Android. La progression et l'erreur
     * se reportent au site via les callbacks zMajProg / zMajErr.
     */
    private class MiseAJour {
        // Android 8+ : l'installation exige que l'appli soit autorisée comme source inconnue.
        @JavascriptInterface
        public boolean peutInstaller() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || getPackageManager().canRequestPackageInstalls();
        }

        @JavascriptInterface
        public void autoriser() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception ignore) {}
            }
        }

        @JavascriptInterface
        public void installer(String url) {
            // Verrou : on ne télécharge que depuis notre site.
            if (url == null || !urlDuSite(url)) return;
            new Thread(() -> {
                try {
                    File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "zando-maj.apk");
                    HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(30000);
                    long total = conn.getContentLengthLong();
                    try (java.io.InputStream in = conn.getInputStream();
                         java.io.FileOutputStream out = new java.io.FileOutputStream(apk)) {
                        byte[] buf = new byte[16384];
                        int lu; long recu = 0; int dernierPct = -1;
                        while ((lu = in.read(buf)) > 0) {
                            out.write(buf, 0, lu);
                            recu += lu;
                            int pct = total > 0 ? (int) (recu * 100 / total) : -1;
                            if (pct != dernierPct) { // on ne prévient le site qu'aux changements de pourcentage
                                final int p = pct;
                                runOnUiThread(() -> js("window.zMajProg&&window.zMajProg(" + p + ")"));
                                dernierPct = pct;
                            }
                        }
                    }
                    // Téléchargé → on lance l'installeur d'Android via le FileProvider de l'appli.
                    final Uri uriApk = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".fileprovider", apk);
                    final Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uriApk, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    runOnUiThread(() -> {
                        js("window.zMajProg&&window.zMajProg(100)");
                        startActivity(install);
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> js("window.zMajErr&&window.zMajErr()"));
                }
            }).start();
        }

        /** Vrai si l'URL est en https et vise exactement l'hôte du site. */
        private boolean urlDuSite(String url) {
            try {
                java.net.URL u = new java.net.URL(url);
                return "https".equalsIgnoreCase(u.getProtocol())
                        && "app.example".equalsIgnoreCase(u.getHost());
            } catch (java.net.MalformedURLException e) {
                return false;
            }
        }
    }

    /**
     * Ajoute la version de l'appli ("ZandoApp/1.1.1 Zcanal/direct") au user-agent de
     * la WebView, une seule fois.
     */
    private void signalerVersion() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebSettings ws = getBridge().getWebView().getSettings();
        String ua = ws.getUserAgentString();
        if (ua != null && !ua.contains("ZandoApp/"))
            ws.setUserAgentString(ua + " ZandoApp/1.1.1 Zcanal/direct");
    }

    /**
     * Retire toujours l'inset du clavier (ime) des insets transmis à la WebView :
     * le clavier est alors signalé comme absent et sans hauteur.
     */
    private void clavierUneSeuleFois() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(getBridge().getWebView(), (view, insets) -> {
            WindowInsetsCompat compat = new WindowInsetsCompat.Builder(insets)
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                    .setVisible(WindowInsetsCompat.Type.ime(), false)
                    .build();
            return ViewCompat.onApplyWindowInsets(view, compat);
        });
    }

    /** Marque l'activité au premier plan et réapplique le plafond de taille du texte. */
    @Override
    public void onResume() {
        super.onResume();
        auPremierPlan = true;
        limiterTaillePolice();
    }

    /**
     * Quitter Zando pendant un live (/live.php?id=) passe en mode image dans l'image.
     * Le site reflète l'état via une classe CSS.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            String url = webView != null ? webView.getUrl() : null;
            if (url == null || !url.contains("/live.php?id=")) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Format vertical 9:16.
                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(9, 16)).build());
            } else {
                // Avant Android 8 : l'ancienne API ne prend pas de ratio ; l'OS choisit le format.
                enterPictureInPictureMode();
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig);
        if (getBridge() == null || getBridge().getWebView() == null) return;
        getBridge().getWebView().evaluateJavascript(
            "document.documentElement.classList.toggle('pip'," + (inPictureInPictureMode ? "true" : "false") + ")",
            null
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        auPremierPlan = false;
    }

    /**
     * Applique l'échelle de police du système au texte de la WebView,
     * plafonnée à 115 %.
     */
    private void limiterTaillePolice() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        float echelle = getResources().getConfiguration().fontScale;
        WebSettings ws = getBridge().getWebView().getSettings();
        ws.setTextZoom(Math.min(115, Math.round(echelle * 100f)));
    }
}
