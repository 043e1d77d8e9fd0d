// Stand-in for the EPG server (epg.example, HTTPS :443): /epg/epg_filter.cgi?<url-encoded "X#N"> answers
// e2event XML, the same as the box's, from the box's programme (StandIns.box):
//   X = "TV":          every service of the TV bouquet, exactly N events each from now (empty events, start "None", pad);
//   X = a service ref: that service's next N events;
//   otherwise:         up to N events whose title holds X (case-insensitive), by start time.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

class EpgServer implements HttpHandler {

   @Override
   public void handle(HttpExchange ex) throws IOException {
      try {
         if (!ex.getRequestURI().getPath().equals("/epg/epg_filter.cgi")) {
            Http.notFound(ex);
            return;
         }
         String q = Http.query(ex);
         int k = q.lastIndexOf('#');
         if (k == -1 || !q.substring(k + 1).matches("\\d+")) {
            Http.text(ex, 400, "Expected <filter>#<count>, got: " + q);
            return;
         }
         String x = q.substring(0, k);
         int n = Integer.parseInt(q.substring(k + 1));
         Box box = StandIns.box;
         StringBuilder sb = new StringBuilder("<e2eventlist>\n");
         synchronized (box) {
            long now = box.now();
            Box.Service service = box.service(x);
            if (x.equals("TV")) {
               if (!box.tvBouquets.isEmpty())
                  for (Box.Service s : box.tvBouquets.get(0).services)
                     sb.append(BoxWeb.eventsOf(box, s, n, true, now));
            } else if (service != null) {
               sb.append(BoxWeb.eventsOf(box, service, n, false, now));
            } else {
               for (Box.Event e : box.search(x, n))
                  sb.append(BoxWeb.event(e, e.service, now));
            }
         }
         Http.sendXml(ex, sb.append("</e2eventlist>").toString());
      } catch (Exception e) {
         e.printStackTrace();
         Http.text(ex, 500, e.toString());
      } finally {
         ex.close();
      }
   }
}
