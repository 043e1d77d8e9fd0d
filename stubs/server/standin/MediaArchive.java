// Stand-in for the media archive (media.example, HTTP :80): /archive/move_video.cgi?<YYYYMMDD HHMM> and
// /archive/move_concert.cgi?<YYYYMMDD HHMM> move the recording in /media/hdd/movie/ whose file name starts
// with that time stamp to /media/net/Dreambox/ or /media/net/Konzerte/ of the box's storage (StandIns.box).
// Answers a line of text; 404 when no recording matches.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

class MediaArchive implements HttpHandler {

   static final String FROM = "/media/hdd/movie/";

   @Override
   public void handle(HttpExchange ex) throws IOException {
      try {
         String path = ex.getRequestURI().getPath();
         String to;
         if (path.equals("/archive/move_video.cgi")) to = "/media/net/Dreambox/";
         else if (path.equals("/archive/move_concert.cgi")) to = "/media/net/Konzerte/";
         else {
            Http.notFound(ex);
            return;
         }
         String stamp = Http.query(ex).trim();
         Box box = StandIns.box;
         Box.MediaFile found = null;
         synchronized (box) {
            if (!stamp.isEmpty())
               for (Box.MediaFile m : box.folder(FROM))
                  if (m.name.startsWith(stamp)) {
                     found = m;
                     break;
                  }
            if (found != null) box.move(found, to);
         }
         if (found == null)
            Http.text(ex, 404, "No recording '" + stamp + "' in " + FROM);
         else
            Http.text(ex, 200, "Moved " + found.name + " to " + to);
      } catch (Exception e) {
         e.printStackTrace();
         Http.text(ex, 500, e.toString());
      } finally {
         ex.close();
      }
   }
}
