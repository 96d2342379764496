/*
 * Tests sharing files into the app, downloads from the WebView, and the ZandoMaj update interface,
 * each against a SiteLocal server rooted in a temporary folder. setUp installs the WebView
 * package, starts the site and sets the session cookie, and tearDown stops the site. Uploads and
 * downloads finish asynchronously and post their results through the main looper, so checks wait
 * through attendre before reading the WebView.
 */
package tech.evnotor.zandomboka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.evnotor.zandomboka.MainActivityTest.js;
import static tech.evnotor.zandomboka.MainActivityTest.lancer;
import static tech.evnotor.zandomboka.MainActivityTest.webViewOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import site.SiteLocal;

/** Share, download and self-update, against the stand-in of the site (stubs/). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteTest {

    /** Lasting, as Capacitor removes the session cookies when the bridge starts. */
    static final String SESSION = "PHPSESSID=abc; Expires=Fri, 31 Dec 2100 23:59:59 GMT";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SiteLocal site;
    private File dossier;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.webView();
        // Files written into this folder are what the site serves, as updateFromTheSite does with
        // its APK.
        dossier = tmp.newFolder("site");
        site = new SiteLocal(dossier.toPath());
        // Without this cookie, uploads end on the session error page, as shareErrorPages shows.
        CookieManager.getInstance().setCookie(MainActivity.SITE, SESSION);
    }

    @After
    public void tearDown() {
        site.arreter();
    }

    static void attendre(BooleanSupplier fait) throws InterruptedException {
        // Polls up to 2000 times every 10 ms, about 20 s, idling the main looper each round so
        // posted loads run. The final assert fails the test on timeout.
        for (int i = 0; i < 2000 && !fait.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(fait.getAsBoolean());
    }

    private File photo(String nom, int largeur, int hauteur, int orientation) throws Exception {
        File f = tmp.newFile(nom);
        // Writes a black JPEG of the given size, then stores the EXIF orientation; 1 is upright
        // and 6 means the picture must be turned 90°.
        ImageIO.write(new BufferedImage(largeur, hauteur, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f;
    }

    private File fichier(String nom, long taille) throws Exception {
        File f = tmp.newFile(nom);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(taille); // creux : rien n'est écrit
        }
        return f;
    }

    /** Shares the files as another app does; returns the page the WebView then loads. */
    private String partager(File... fichiers) throws Exception {
        // Always uses SEND_MULTIPLE, even for one file. It returns the page's path and query after
        // SITE, for example /partage.php?recus=3.
        WebView wv = webViewOf(lancer(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, AutreAppli.partager(fichiers))).get());
        attendre(() -> shadowOf(wv).getLastLoadedUrl().contains("partage"));
        return shadowOf(wv).getLastLoadedUrl().substring(MainActivity.SITE.length());
    }

    private static int[] taille(SiteLocal.Recu photo) throws Exception {
        // Decodes the received bytes to read their dimensions.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo.octets));
        return new int[] {image.getWidth(), image.getHeight()};
    }

    @Test
    public void sharePhotosAndVideos() throws Exception {
        byte[] video = new byte[700000];
        new Random(1).nextBytes(video);
        File clip = tmp.newFile("clip.mp4");
        Files.write(clip.toPath(), video);

        File absente = new File(tmp.getRoot(), "absente.jpg"); // ne se lit pas : sa partie n'est pas écrite
        // The unreadable file is skipped, so recus counts only the three files that arrive.
        assertEquals("/partage.php?recus=3",
                partager(absente, photo("couchee.jpg", 400, 200, 6), photo("grande.jpg", 3000, 1500, 1), clip));
        // The file index counts only readable files, so the first photo is photo0 even though it
        // was second in the share.
        assertEquals(List.of("photo0.jpg", "photo1.jpg", "video2.mp4"),
                site.recus.stream().map(r -> r.nom).collect(Collectors.toList()));
        // A 400×200 picture with orientation 6 arrives as 200×400, turned upright.
        assertArrayEquals(new int[] {200, 400}, taille(site.recus.get(0)));
        // A 3000×1500 picture arrives as 1600×800: its long side is brought down to 1600 and its
        // 2:1 ratio is kept.
        assertArrayEquals(new int[] {1600, 800}, taille(site.recus.get(1)));
        // The video arrives byte for byte.
        assertArrayEquals(video, site.recus.get(2).octets);
        // The upload carries the app's user agent.
        assertTrue(site.agent, site.agent.endsWith(" ZandoApp/1.1.1 Zcanal/direct"));
    }

    @Test
    public void shareErrorPages() throws Exception {
        // A .txt file gives the format error; 41L << 20 is 42991616 bytes and gives the size
        // error; an empty file ends on the server error page.
        assertEquals("/partage.php?erreur=format", partager(fichier("notes.txt", 10)));
        assertEquals("/partage.php?erreur=taille", partager(fichier("longue.mp4", 41L << 20)));
        assertEquals("/partage.php?erreur=serveur", partager(fichier("vide.mp4", 0)));
        File photo = photo("p.jpg", 10, 10, 1);
        // Both no cookie at all and a cookie without PHPSESSID give the session error.
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("/partage.php?erreur=session", partager(photo));
        CookieManager.getInstance().setCookie(MainActivity.SITE, "theme=sombre; Expires=Fri, 31 Dec 2100 23:59:59 GMT");
        assertEquals("/partage.php?erreur=session", partager(photo));
        CookieManager.getInstance().setCookie(MainActivity.SITE, SESSION);
        // With the site stopped, the upload fails with the network error, and nothing is received
        // across the whole test.
        site.arreter();
        assertEquals("/partage.php?erreur=reseau", partager(photo));
        assertTrue(site.recus.isEmpty());
    }

    @Test
    public void downloadFromTheSite() {
        MainActivity a = lancer(new Intent()).get();
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        // An image goes to Pictures/Zando with the session cookie sent along and the gallery
        // toast.
        shadowOf(webViewOf(a)).getDownloadListener()
                .onDownloadStart(MainActivity.SITE + "/photos/plage.jpg", "ua", null, "image/jpeg", 10);
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1));
        assertTrue(r.getDestination().getPath(), r.getDestination().getPath().endsWith("/Pictures/Zando/plage.jpg"));
        assertTrue(r.getRequestHeaders().toString().contains("Cookie PHPSESSID=abc"));
        assertEquals("Enregistré dans la galerie (album Zando)", ShadowToast.getTextOfLatestToast());

        // Other types go to the Download folder with a download toast naming the file.
        shadowOf(webViewOf(a)).getDownloadListener()
                .onDownloadStart(MainActivity.SITE + "/docs/facture.pdf", "ua", null, "application/pdf", 10);
        r = shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1));
        assertTrue(r.getDestination().getPath().endsWith("/Download/facture.pdf"));
        assertEquals("Téléchargement de facture.pdf", ShadowToast.getTextOfLatestToast());

        // An ftp URL is refused with a toast.
        shadowOf(webViewOf(a)).getDownloadListener().onDownloadStart("ftp://app.example/x.pdf", "ua", null, "application/pdf", 1);
        assertEquals("Téléchargement impossible sur ce téléphone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateFromTheSite() throws Exception {
        byte[] apk = new byte[100000];
        new Random(2).nextBytes(apk);
        // The site serves this file for the app.example URL passed to installer below.
        Files.write(new File(dossier, "zando-1.2.apk").toPath(), apk);
        MainActivity a = lancer(new Intent()).get();
        WebView wv = webViewOf(a);
        Object maj = shadowOf(wv).getJavascriptInterface("ZandoMaj");

        js(maj, "installer", "https://app.example/zando-1.2.apk");
        // The download runs in the background, so the test waits until an activity start is
        // queued.
        attendre(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent installeur = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installeur.getType());
        // The APK is saved as zando-maj.apk in the app's external Downloads folder and handed to
        // the installer through the FileProvider.
        assertEquals("content://tech.evnotor.zandomboka.fileprovider/maj/zando-maj.apk", installeur.getDataString());
        assertArrayEquals(apk, Files.readAllBytes(
                new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "zando-maj.apk").toPath()));
        // The last progress callback reports 100.
        assertEquals("window.zMajProg&&window.zMajProg(100)", shadowOf(wv).getLastEvaluatedJavascript());

        // peutInstaller follows whether the package manager allows install requests.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, js(maj, "peutInstaller"));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, js(maj, "peutInstaller"));
        // autoriser opens the unknown-sources settings for this package.
        js(maj, "autoriser");
        Intent reglages = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, reglages.getAction());
        assertEquals("package:tech.evnotor.zandomboka", reglages.getDataString());
    }

    @Test
    public void updateRefusesOtherUrlsAndReportsErrors() throws Exception {
        MainActivity a = lancer(new Intent()).get();
        WebView wv = webViewOf(a);
        Object maj = shadowOf(wv).getJavascriptInterface("ZandoMaj");
        Files.write(new File(dossier, "zando.apk").toPath(), new byte[10]);
        // An http URL and another host are both refused: after a pause and an idle, no JS ran and
        // no activity started.
        js(maj, "installer", "http://app.example/zando.apk");
        js(maj, "installer", "https://ailleurs.example/zando.apk");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());
        assertNull(shadowOf(a).getNextStartedActivity());

        js(maj, "installer", "https://app.example/absent.apk");
        // A missing file calls zMajErr, and no installer starts.
        attendre(() -> "window.zMajErr&&window.zMajErr()".equals(shadowOf(wv).getLastEvaluatedJavascript()));
        assertFalse(shadowOf(a).getNextStartedActivity() != null);
    }
}
