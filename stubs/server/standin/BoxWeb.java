// Stand-in for the Enigma2 set-top box's web interface (the subset the app calls): /web/<command> answers
// XML computed from the Box state (StandIns.box), /file?file=<path> sends a file of its storage.
// Served on HTTP :80 and, behind basic auth, on HTTPS :8443. Commands it does not know answer 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Answers the set-top box's web requests from the shared Box held in StandIns.box. handle refuses
 * every request while the box is in deep standby, sends /file requests to file(), and passes
 * /web/<command> requests to answer() while holding the box's lock, so each command reads and
 * changes the Box as one step. Each command builds its XML reply as a string from the Box, then
 * hands it to Http.sendXml. A null reply gives a 404, and any exception gives a 500 carrying its
 * text. The exchange is closed in every case. file() streams outside the box lock.
 */
class BoxWeb implements HttpHandler {

   @Override
   public void handle(HttpExchange ex) throws IOException {
      try {
         Box box = StandIns.box;
         String path = ex.getRequestURI().getPath();
         boolean off;
         synchronized (box) {
            off = box.deepStandby;
         }
         // When the box is shut down this stub still answers, with a 503 text. A real box shut
         // down to deep standby has no running web interface and gives no answer at all.
         if (off) {
            Http.text(ex, 503, "The box is switched off");
            return;
         }
         if (path.equals("/file")) {
            file(ex, box);
            return;
         }
         String reply = null;
         if (path.startsWith("/web/")) {
            synchronized (box) {
               reply = answer(box, path.substring(5), Http.params(ex));
            }
         }
         if (reply == null)
            Http.notFound(ex);
         else
            Http.sendXml(ex, reply);
      } catch (Exception e) {
         e.printStackTrace();
         Http.text(ex, 500, e.toString());
      } finally {
         ex.close();
      }
   }

   String answer(Box box, String cmd, Map<String, String> p) {
      switch (cmd) {
         case "about": return about(box);
         case "getservices": return getservices(box, p.get("sRef"));
         case "getlocations": {
            StringBuilder sb = new StringBuilder("<e2locations>\n");
            for (String l : box.locations) sb.append(Http.tag("e2location", l)).append('\n');
            return sb.append("</e2locations>").toString();
         }
         case "mediaplayerlist": return mediaplayerlist(box, p.getOrDefault("path", "/"));
         case "epgnownext": return epgnownext(box, p.get("bRef"));
         case "epgservice": return epgservice(box, p);
         case "epgsearch": return events(box, box.search(p.getOrDefault("search", ""), Integer.MAX_VALUE));
         case "subservices": return subservices(box);
         case "zap": return zap(box, p.getOrDefault("sRef", ""));
         case "vol": return vol(box, p.get("set"));
         case "powerstate": return powerstate(box, p.get("newstate"));
         case "remotecontrol": return remotecontrol(box, p.get("command"));
         case "timerlist": return timerlist(box);
         case "timeradd": return timeradd(box, p, false);
         case "timerchange": return timeradd(box, p, true);
         case "timeraddbyeventid": return timeraddbyeventid(box, p);
         case "timerdelete": return timerdelete(box, p);
         case "timercleanup": {
            long now = box.now();
            box.timers.removeIf(t -> t.state(now) == 3);
            return result(true, "List of Timers has been cleaned");
         }
         case "movielist": return movielist(box, p.getOrDefault("dirname", "/media/hdd/movie/"));
         case "moviedelete": return moviedelete(box, p.getOrDefault("sRef", ""));
         default: return null;
      }
   }

   static String result(boolean state, String text) {
      return "<e2simplexmlresult>\n" + Http.tag("e2state", state ? "True" : "False") + "\n"
            + Http.tag("e2statetext", text) + "\n</e2simplexmlresult>";
   }

   String about(Box box) {
      return "<e2abouts>\n<e2about>\n"
            + Http.tag("e2enigmaversion", "stand-in") + "\n"
            + Http.tag("e2imageversion", "stand-in") + "\n"
            + Http.tag("e2webifversion", "stand-in") + "\n"
            + Http.tag("e2model", box.model) + "\n"
            + Http.tag("e2servicename", box.standby ? "N/A" : box.currentName()) + "\n"
            + "</e2about>\n</e2abouts>";
   }

   /** No sRef: the TV bouquets; the bouquet list refs ("bouquets.tv"/"bouquets.radio"): those bouquets;
    *  a bouquet's ref: its services (markers included); anything else: an empty list. */
   String getservices(Box box, String ref) {
      List<String[]> list = new ArrayList<>();
      List<Box.Bouquet> bouquets = null;
      if (ref == null || ref.contains("\"bouquets.tv\"")) bouquets = box.tvBouquets;
      else if (ref.contains("\"bouquets.radio\"")) bouquets = box.radioBouquets;
      if (bouquets != null)
         for (Box.Bouquet b : bouquets) list.add(new String[] {b.ref, b.name});
      else {
         Box.Bouquet b = box.bouquet(ref);
         if (b != null)
            for (Box.Service s : b.services) list.add(new String[] {s.ref, s.name});
      }
      StringBuilder sb = new StringBuilder("<e2servicelist>\n");
      for (String[] s : list)
         sb.append("<e2service>\n").append(Http.tag("e2servicereference", s[0])).append('\n')
           .append(Http.tag("e2servicename", s[1])).append("\n</e2service>\n");
      return sb.append("</e2servicelist>").toString();
   }

   /** Sub-folders (e2isdirectory True) then files of path. */
   String mediaplayerlist(Box box, String path) {
      if (!path.endsWith("/")) path += "/";
      StringBuilder sb = new StringBuilder("<e2filelist>\n");
      for (String dir : box.subFolders(path))
         sb.append(fileEntry(dir, "True", path));
      List<Box.MediaFile> files = box.folders.get(path);
      if (files != null)
         for (Box.MediaFile m : sorted(files, Comparator.comparing(m -> m.name)))
            sb.append(fileEntry(m.path(), "False", path));
      return sb.append("</e2filelist>").toString();
   }

   String fileEntry(String ref, String dir, String root) {
      return "<e2file>\n" + Http.tag("e2servicereference", ref) + "\n" + Http.tag("e2isdirectory", dir) + "\n"
            + Http.tag("e2root", root) + "\n</e2file>\n";
   }

   /** Now and next event of each service of the bouquet, padded with empty events. */
   String epgnownext(Box box, String bRef) {
      Box.Bouquet b = bRef == null ? null : box.bouquet(bRef);
      StringBuilder sb = new StringBuilder("<e2eventlist>\n");
      long now = box.now();
      if (b != null)
         for (Box.Service s : b.services)
            sb.append(eventsOf(box, s, 2, true, now));
      return sb.append("</e2eventlist>").toString();
   }

   /** Events of sRef from now, or inside time..endTime (epoch seconds) when given. */
   String epgservice(Box box, Map<String, String> p) {
      Box.Service s = box.service(p.getOrDefault("sRef", ""));
      List<Box.Event> list = new ArrayList<>();
      if (s != null) {
         double from = number(p.get("time"), box.now());
         double to = number(p.get("endTime"), Double.MAX_VALUE);
         for (Box.Event e : s.events)
            if (e.end() > from && e.start < to) list.add(e);
      }
      return events(box, list);
   }

   static double number(String s, double otherwise) {
      try {
         return Double.parseDouble(s);
      } catch (Exception e) {
         return otherwise;
      }
   }

   static String events(Box box, List<Box.Event> list) {
      StringBuilder sb = new StringBuilder("<e2eventlist>\n");
      long now = box.now();
      for (Box.Event e : list) sb.append(event(e, e.service, now));
      return sb.append("</e2eventlist>").toString();
   }

   /** count events of s from now; with pad, empty events (start "None") fill up to count. */
   static String eventsOf(Box box, Box.Service s, int count, boolean pad, long now) {
      StringBuilder sb = new StringBuilder();
      List<Box.Event> list = box.eventsFromNow(s, count);
      for (Box.Event e : list) sb.append(event(e, s, now));
      for (int i = list.size(); pad && i < count; i++) sb.append(event(null, s, now));
      return sb.toString();
   }

   /** One e2event in the order the app's nextTagValue reads it; e == null gives an empty event. */
   static String event(Box.Event e, Box.Service s, long now) {
      return "<e2event>\n"
            + Http.tag("e2eventid", e == null ? "None" : e.id) + "\n"
            + Http.tag("e2eventstart", e == null ? "None" : e.start) + "\n"
            + Http.tag("e2eventduration", e == null ? "None" : e.duration) + "\n"
            + Http.tag("e2eventcurrenttime", now) + "\n"
            + Http.tag("e2eventtitle", e == null ? "" : e.title) + "\n"
            + Http.tag("e2eventdescription", e == null ? "" : e.shortDescription) + "\n"
            + Http.tag("e2eventdescriptionextended", e == null ? "" : e.description) + "\n"
            + Http.tag("e2eventservicereference", s.ref) + "\n"
            + Http.tag("e2eventservicename", s.name) + "\n"
            + "</e2event>\n";
   }

   String subservices(Box box) {
      String ref = box.standby || box.current == null ? "N/A" : box.current;
      String name = box.standby || box.current == null ? "N/A" : box.currentName();
      return "<e2servicelist>\n<e2service>\n" + Http.tag("e2servicereference", ref) + "\n"
            + Http.tag("e2servicename", name) + "\n</e2service>\n</e2servicelist>";
   }

   String zap(Box box, String ref) {
      if (ref.isEmpty()) return result(false, "No service given");
      if (!box.zap(ref)) return result(false, "Service not found: " + ref);
      return result(true, "Active service is now '" + box.currentName() + "'");
   }

   String vol(Box box, String set) {
      boolean ok = true;
      String text = "State";
      if (set != null) {
         if (set.equals("up")) box.setVolume(box.volume + 5);
         else if (set.equals("down")) box.setVolume(box.volume - 5);
         else if (set.equals("mute")) box.muted = !box.muted;
         else if (set.matches("set\\d+")) box.setVolume(Integer.parseInt(set.substring(3)));
         else {
            ok = false;
            text = "Unknown Volume command " + set;
         }
         if (ok) text = "Volume changed";
      }
      return "<e2volume>\n" + Http.tag("e2result", ok ? "True" : "False") + "\n" + Http.tag("e2resulttext", text) + "\n"
            + Http.tag("e2current", box.volume) + "\n" + Http.tag("e2ismuted", box.muted ? "True" : "False")
            + "\n</e2volume>";
   }

   String powerstate(Box box, String newstate) {
      if (newstate != null) {
         if (!newstate.matches("\\d+")) return result(false, "Wrong parameter newstate=" + newstate);
         // box.power only flips the standby flags. A reboot (2) or GUI restart (3) takes effect at
         // once as leaving standby. A real box would restart, and its web interface would not
         // answer until it is back.
         box.power(Integer.parseInt(newstate));
      }
      return "<e2powerstate>\n" + Http.tag("e2instandby", box.standby ? "true" : "false") + "\n</e2powerstate>";
   }

   /** Power 116 toggles standby; in standby nothing else acts. Mute 113, volume 114/115, stop 128,
    *  play/pause 207/119/164, channel up/down 402/403, and while a file plays the seek keys
    *  1/3 (codes 2/4: -/+15 s), 4/6 (5/7: -/+60 s), 7/9 (8/10: -/+300 s). */
   String remotecontrol(Box box, String command) {
      if (command == null || !command.matches("\\d+"))
         return "<e2remotecontrol>\n" + Http.tag("e2result", "False") + "\n"
               + Http.tag("e2resulttext", "No or wrong command given") + "\n</e2remotecontrol>";
      box.keys.add(command);
      int code = Integer.parseInt(command);
      if (code == 116) box.power(0);
      else if (!box.standby) {
         // Only the codes listed here change the box. Any other numeric code is still recorded in
         // box.keys and reported as issued, but has no effect, whereas a real box passes every key
         // to its user interface.
         switch (code) {
            case 113: box.muted = !box.muted; break;
            case 114: box.muted = false; box.setVolume(box.volume - 5); break;
            case 115: box.muted = false; box.setVolume(box.volume + 5); break;
            case 128: box.stop(); break;
            case 119:
            case 164:
            case 207: if (box.playingFile()) box.paused = !box.paused; break;
            case 402: if (!box.playingFile()) box.channel(1); break;
            case 403: if (!box.playingFile()) box.channel(-1); break;
            case 2: box.seek(-15); break;
            case 4: box.seek(15); break;
            case 5: box.seek(-60); break;
            case 7: box.seek(60); break;
            case 8: box.seek(-300); break;
            case 10: box.seek(300); break;
         }
      }
      return "<e2remotecontrol>\n" + Http.tag("e2result", "True") + "\n"
            + Http.tag("e2resulttext", "RC command '" + command + "' has been issued") + "\n</e2remotecontrol>";
   }

   String timerlist(Box box) {
      long now = box.now();
      StringBuilder sb = new StringBuilder("<e2timerlist>\n");
      for (Box.Timer t : box.timers) {
         Box.Service s = box.service(t.ref);
         sb.append("<e2timer>\n")
           .append(Http.tag("e2servicereference", t.ref)).append('\n')
           .append(Http.tag("e2servicename", s != null ? s.name : "N/A")).append('\n')
           .append(Http.tag("e2eit", t.eit < 0 ? "None" : t.eit)).append('\n')
           .append(Http.tag("e2name", t.name)).append('\n')
           .append(Http.tag("e2description", t.description)).append('\n')
           .append(Http.tag("e2descriptionextended", t.description)).append('\n')
           .append(Http.tag("e2disabled", t.disabled)).append('\n')
           .append(Http.tag("e2timebegin", t.begin)).append('\n')
           .append(Http.tag("e2timeend", t.end)).append('\n')
           .append(Http.tag("e2duration", t.end - t.begin)).append('\n')
           .append(Http.tag("e2justplay", t.justPlay)).append('\n')
           .append(Http.tag("e2afterevent", t.afterEvent)).append('\n')
           .append(Http.tag("e2location", t.dirname)).append('\n')
           .append(Http.tag("e2tags", "")).append('\n')
           .append(Http.tag("e2state", t.state(now))).append('\n')
           .append(Http.tag("e2repeated", t.repeated)).append('\n')
           .append(Http.tag("e2cancled", "False")).append('\n')
           .append("</e2timer>\n");
      }
      return sb.append("</e2timerlist>").toString();
   }

   static int integer(Map<String, String> p, String name, int otherwise) {
      String s = p.get(name);
      if (s == null || s.isEmpty()) return otherwise;
      return (int) Double.parseDouble(s);   // NumberFormatException: caller answers "wrong argument"
   }

   /** timeradd, or timerchange: the timer channelOld/beginOld/endOld is replaced by the new one. */
   String timeradd(Box box, Map<String, String> p, boolean change) {
      Box.Timer t = new Box.Timer();
      Box.Timer old = null;
      try {
         t.ref = p.getOrDefault("sRef", "");
         t.begin = integer(p, "begin", -1);
         t.end = integer(p, "end", -1);
         t.name = p.getOrDefault("name", "");
         t.description = p.getOrDefault("description", "");
         t.disabled = integer(p, "disabled", 0);
         t.justPlay = integer(p, "justplay", 0);
         t.afterEvent = integer(p, "afterevent", 3);
         t.repeated = integer(p, "repeated", 0);
         t.eit = integer(p, "eit", -1);
         if (p.get("dirname") != null && !p.get("dirname").isEmpty()) t.dirname = p.get("dirname");
         if (change) {
            old = box.timer(p.getOrDefault("channelOld", ""), integer(p, "beginOld", -1), integer(p, "endOld", -1));
            if (old == null) return result(false, "Could not find the timer to change");
         }
      } catch (NumberFormatException e) {
         return result(false, "Missing or wrong argument: " + e.getMessage());
      }
      Box.Service s = box.service(t.ref);
      if (s == null || s.marker) return result(false, "Service not found: " + t.ref);
      if (t.begin < 0 || t.end <= t.begin) return result(false, "Wrong begin or end of the timer");
      Box.Timer same = box.timer(t.ref, t.begin, t.end);
      if (same != null && same != old) return result(false, "Conflicting Timer: '" + same.name + "' at the same time");
      if (old != null) box.timers.remove(old);
      box.timers.add(t);
      return result(true, change ? "Timer '" + t.name + "' has been changed successfully" : "Timer '" + t.name + "' added");
   }

   String timeraddbyeventid(Box box, Map<String, String> p) {
      Box.Service s = box.service(p.getOrDefault("sRef", ""));
      if (s == null || s.marker) return result(false, "Service not found: " + p.get("sRef"));
      Box.Event e;
      try {
         e = box.event(s, integer(p, "eventid", -1));
      } catch (NumberFormatException x) {
         e = null;
      }
      if (e == null) return result(false, "EventId not found");
      Box.Timer same = box.timer(s.ref, e.start, e.end());
      if (same != null) return result(false, "Conflicting Timer: '" + same.name + "' at the same time");
      Box.Timer t = new Box.Timer();
      t.ref = s.ref;
      t.begin = e.start;
      t.end = e.end();
      t.name = e.title;
      t.description = e.description;
      t.eit = e.id;
      if (p.get("dirname") != null && !p.get("dirname").isEmpty()) t.dirname = p.get("dirname");
      box.timers.add(t);
      return result(true, "Timer '" + t.name + "' added");
   }

   String timerdelete(Box box, Map<String, String> p) {
      Box.Timer t;
      try {
         t = box.timer(p.getOrDefault("sRef", ""), integer(p, "begin", -1), integer(p, "end", -1));
      } catch (NumberFormatException e) {
         t = null;
      }
      if (t == null) return result(false, "No matching Timer found");
      box.timers.remove(t);
      return result(true, "The timer '" + t.name + "' has been deleted successfully");
   }

   /** The files of dirname, newest first (recordings carry time, channel, title; others their name). */
   String movielist(Box box, String dir) {
      if (!dir.endsWith("/")) dir += "/";
      List<Box.MediaFile> files = box.folders.get(dir);
      StringBuilder sb = new StringBuilder("<e2movielist>\n");
      if (files != null)
         for (Box.MediaFile m : sorted(files, Comparator.comparingInt((Box.MediaFile f) -> -f.time).thenComparing(f -> f.name)))
            sb.append("<e2movie>\n")
              .append(Http.tag("e2servicereference", m.ref())).append('\n')
              .append(Http.tag("e2title", m.title)).append('\n')
              .append(Http.tag("e2description", "")).append('\n')
              .append(Http.tag("e2descriptionextended", m.description)).append('\n')
              .append(Http.tag("e2servicename", m.channel)).append('\n')
              .append(Http.tag("e2time", m.time)).append('\n')
              .append(Http.tag("e2length", String.format("%d:%02d", m.length / 60, m.length % 60))).append('\n')
              .append(Http.tag("e2tags", "")).append('\n')
              .append(Http.tag("e2filename", m.path())).append('\n')
              .append(Http.tag("e2filesize", m.size)).append('\n')
              .append("</e2movie>\n");
      return sb.append("</e2movielist>").toString();
   }

   static List<Box.MediaFile> sorted(List<Box.MediaFile> files, Comparator<Box.MediaFile> order) {
      List<Box.MediaFile> list = new ArrayList<>(files);
      list.sort(order);
      return list;
   }

   String moviedelete(Box box, String ref) {
      Box.MediaFile m = box.file(ref);
      if (m == null || !box.delete(m)) return result(false, "Could not delete Movie '" + ref + "'");
      return result(true, "The movie '" + m.title + "' has been deleted successfully");
   }

   /** /file?file=<path>: the file's size in bytes of generated content. */
   void file(HttpExchange ex, Box box) throws IOException {
      Box.MediaFile m = box.file(Http.params(ex).getOrDefault("file", ""));
      if (m == null) {
         Http.notFound(ex);
         return;
      }
      ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
      ex.sendResponseHeaders(200, m.size == 0 ? -1 : m.size);
      byte[] chunk = new byte[65536];
      // The body is made-up data, not the stored file's content that a real box sends. It is the
      // byte pattern 0, 1, …, 255 repeated, cut to the file's recorded size, so only the length
      // matches the listing.
      for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) i;
      try (OutputStream os = ex.getResponseBody()) {
         for (long left = m.size; left > 0; left -= chunk.length)
            os.write(chunk, 0, (int) Math.min(chunk.length, left));
      }
   }
}
