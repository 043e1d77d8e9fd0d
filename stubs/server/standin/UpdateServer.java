// Stand-in for the update server (updates.example, HTTP :80): any path is a file of StandIns.updateFolder
// (e.g. /dreamboxcontrol/version.txt, /dreamboxcontrol/DreamBoxControl.apk); 404 when there is no such file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class UpdateServer implements HttpHandler {

   @Override
   public void handle(HttpExchange ex) throws IOException {
      try {
         String path = ex.getRequestURI().getPath();
         File file = new File(StandIns.updateFolder, path);
         if (path.contains("..") || !file.isFile()) {
            Http.notFound(ex);
            return;
         }
         String type = path.endsWith(".txt") ? "text/plain; charset=UTF-8"
               : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
         Http.send(ex, 200, type, Files.readAllBytes(file.toPath()));
      } catch (Exception e) {
         e.printStackTrace();
         Http.text(ex, 500, e.toString());
      } finally {
         ex.close();
      }
   }
}
