// Starts the stand-ins for the devices and servers the app talks to, in this JVM (daemon threads):
//   HTTP  :80   the set-top box's web interface (/web/..., /file), the media archive (/archive/...),
//               the update server (any other path: a file of updateFolder);
//   HTTPS :8443 the set-top box from outside, HTTP basic auth root / "dreambox";
//   HTTPS :443  the EPG server (/epg/epg_filter.cgi);
//   the Samsung TV (TvServer: :8001 and UDP :9).
// Tests call StandIns.start() (idempotent) and read or set the state through StandIns.box and StandIns.tv;
// main() starts them stand-alone and blocks. Files are found relative to the working directory (stubs/...).
package standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {

   public static final String USER = "root";
   public static final String PASSWORD = "dreambox";
   public static final String KEYSTORE_PASSWORD = "standin";
   public static final String DEFAULT_UPDATES = "stubs/updates";

   /** The set-top box's state (made from stubs/data/box.txt by start() unless a test set one before). */
   public static volatile Box box;
   /** The Samsung TV stand-in. */
   public static volatile TvServer tv;
   /** Folder the update server serves. */
   public static volatile File updateFolder = new File(DEFAULT_UPDATES);
   public static File dataFile = new File("stubs/data/box.txt");
   public static File keyStore = new File("stubs/keystore.p12");

   private static boolean started;
   private static Exception failure;

   public static synchronized void start() {
      if (started) return;
      // Threads started by a daemon thread are daemons too: so are the servers' dispatcher threads.
      Thread starter = new Thread(() -> {
         try {
            startAll();
         } catch (Exception e) {
            failure = e;
         }
      }, "stand-ins start");
      starter.setDaemon(true);
      starter.start();
      try {
         starter.join();
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
      if (failure != null) throw new RuntimeException("stand-ins: start failed: " + failure, failure);
      started = true;
   }

   /** Back to the start-up state: the box as in its data file (clock offset 0), the TV as in its data, the
    *  default update folder. */
   public static synchronized void reset() {
      if (box != null) box.reset();
      if (tv != null) tv.reset();
      updateFolder = new File(DEFAULT_UPDATES);
   }

   private static void startAll() throws Exception {
      if (box == null) box = new Box(dataFile);
      InetAddress loopback = InetAddress.getByName("127.0.0.1");
      ExecutorService threads = Executors.newCachedThreadPool(r -> {
         Thread t = new Thread(r, "stand-in");
         t.setDaemon(true);
         return t;
      });
      BoxWeb boxWeb = new BoxWeb();
      MediaArchive archive = new MediaArchive();
      UpdateServer updates = new UpdateServer();
      SSLContext ssl = sslContext();

      HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
      http.createContext("/", ex -> {
         String path = ex.getRequestURI().getPath();
         HttpHandler h = path.startsWith("/web/") || path.equals("/file") ? boxWeb
               : path.startsWith("/archive/") ? archive : updates;
         h.handle(ex);
      });
      http.setExecutor(threads);

      HttpsServer boxSsl = HttpsServer.create(new InetSocketAddress(loopback, 8443), 50);
      boxSsl.setHttpsConfigurator(new HttpsConfigurator(ssl));
      HttpContext context = boxSsl.createContext("/", boxWeb);
      context.setAuthenticator(new BasicAuthenticator("Enigma2") {
         @Override
         public boolean checkCredentials(String user, String password) {
            return USER.equals(user) && PASSWORD.equals(password);
         }
      });
      boxSsl.setExecutor(threads);

      HttpsServer epg = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
      epg.setHttpsConfigurator(new HttpsConfigurator(ssl));
      epg.createContext("/", new EpgServer());
      epg.setExecutor(threads);

      http.start();
      boxSsl.start();
      epg.start();

      tv = new TvServer();
      tv.start();
   }

   /** TLS with the self-signed key of stubs/keystore.p12; JDK providers named, whatever else is installed. */
   private static SSLContext sslContext() throws Exception {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keyStore)) {
         ks.load(in, KEYSTORE_PASSWORD.toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
      kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
      SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
      ssl.init(kmf.getKeyManagers(), null, null);
      return ssl;
   }

   public static void main(String[] args) throws Exception {
      start();
      System.out.println("stand-ins running: box http://127.0.0.1:80/web/ and https://127.0.0.1:8443/web/ (root/"
            + PASSWORD + "), EPG https://127.0.0.1:443/epg/epg_filter.cgi, archive /archive/, updates from "
            + updateFolder.getAbsolutePath());
      Thread.currentThread().join();
   }
}
