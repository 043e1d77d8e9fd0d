// Stand-in for the state of the Enigma2 set-top box ("Dreambox"): bouquets, services and their programme, the
// current service, power, volume, timers and the files of its storage (recordings, media), built from
// stubs/data/box.txt. BoxWeb (the web interface), EpgServer and MediaArchive read and change it; tests may too
// (lock the box, or use the synchronized methods).
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Box {

   public static final String FILE_PREFIX = "1:0:0:0:0:0:0:0:0:0:";

   public static class Service {
      public String ref, name;
      public boolean marker, radio;
      public List<Event> events = new ArrayList<>();
   }

   public static class Event {
      public int id, start, duration;
      public String title, shortDescription, description;
      public Service service;
      public int end() { return start + duration; }
   }

   public static class Bouquet {
      public String ref, name;
      public boolean radio;
      public List<Service> services = new ArrayList<>();
   }

   public static class Timer {
      public String ref, name, description, dirname = "/media/hdd/movie/";
      public int begin, end, eit = -1, repeated, justPlay, disabled, afterEvent = 3;

      /** 0 waiting, 2 recording, 3 done, from the box's clock. */
      public int state(long now) {
         // Gives only 0, 2 and 3. Enigma2 timers also pass through state 1 (prepared) shortly
         // before they begin, which this stub never reports.
         if (now >= end) return 3;
         if (now >= begin && disabled == 0) return 2;
         return 0;
      }
   }

   /** A file of the box's storage; recordings carry channel, title and time parsed from their name. */
   public static class MediaFile {
      public String folder, name, channel = "", title, description = "";
      public int time, length;   // seconds
      public long size;          // bytes
      public String path() { return folder + name; }
      public String ref() { return FILE_PREFIX + path(); }
   }

   public final File dataFile;
   public String model;
   public long clockOffset = 0;     // seconds added to the real clock (tests: move the box's time on)
   public int startTime;            // the box's clock when the programme was laid out

   public List<Bouquet> tvBouquets, radioBouquets;
   public List<Service> services;   // every service of every bouquet, markers included
   public List<String> locations;
   public Map<String, List<MediaFile>> folders;   // storage: folder path (ends with "/") -> files
   public List<Timer> timers;

   public String current;           // running service or file ref
   public String lastLive;          // last TV/radio service (stop returns to it)
   public boolean standby, deepStandby;
   public int volume;
   public boolean muted;
   public int playPosition;         // seconds into the file being played
   public boolean paused;
   public List<String> keys;        // remote control codes received, in order

   public Box(File dataFile) {
      this.dataFile = dataFile;
      reset();
   }

   public long now() {
      return System.currentTimeMillis() / 1000 + clockOffset;
   }

   /** Back to the state of the data file, the programme laid out from now. */
   public synchronized void reset() {
      List<String> lines;
      try {
         lines = Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8);
      } catch (Exception e) {
         throw new RuntimeException("stand-in box: cannot read " + dataFile.getAbsolutePath(), e);
      }
      model = "";
      tvBouquets = new ArrayList<>();
      radioBouquets = new ArrayList<>();
      services = new ArrayList<>();
      locations = new ArrayList<>();
      folders = new TreeMap<>();
      timers = new ArrayList<>();
      keys = new ArrayList<>();
      clockOffset = 0;
      current = null;
      lastLive = null;
      standby = false;
      deepStandby = false;
      volume = 50;
      muted = false;
      playPosition = 0;
      paused = false;
      startTime = (int) now();
      int base = startTime - startTime % 300;     // start-up time rounded down to 5 minutes

      Bouquet bouquet = null;
      Service service = null;
      List<String[]> shows = new ArrayList<>();
      for (String line : lines) {
         line = line.trim();
         if (line.isEmpty() || line.startsWith("#")) continue;
         String[] f = line.split("\\s*\\|\\s*");
         switch (f[0]) {
            case "model": model = f[1]; break;
            case "bouquet":
               bouquet = new Bouquet();
               bouquet.radio = f[1].equals("radio");
               bouquet.ref = f[2];
               bouquet.name = f[3];
               (bouquet.radio ? radioBouquets : tvBouquets).add(bouquet);
               break;
            case "service":
            case "marker":
               layOut(service, shows, base);
               service = new Service();
               service.ref = f[1];
               service.name = f[2];
               service.marker = f[0].equals("marker");
               service.radio = bouquet.radio;
               bouquet.services.add(service);
               services.add(service);
               break;
            case "show": shows.add(f); break;
            case "location": locations.add(f[1]); break;
            case "folder": folder(f[1]); break;
            case "file": {
               MediaFile m = new MediaFile();
               m.folder = f[1];
               m.name = f[2];
               m.length = Integer.parseInt(f[3]) * 60;
               m.size = Long.parseLong(f[4]) * 1024 * 1024;
               m.description = f.length > 5 ? f[5] : "";
               describe(m);
               folder(m.folder).add(m);
               break;
            }
            case "timer": {
               Timer t = new Timer();
               t.ref = f[1];
               t.begin = base + Integer.parseInt(f[2]) * 60;
               t.end = t.begin + Integer.parseInt(f[3]) * 60;
               t.name = f[4];
               t.description = f[5];
               t.repeated = Integer.parseInt(f[6]);
               t.justPlay = Integer.parseInt(f[7]);
               timers.add(t);
               break;
            }
            case "current": current = f[1]; lastLive = f[1]; break;
            case "volume": volume = Integer.parseInt(f[1]); break;
            default: throw new RuntimeException("stand-in box: unknown line in " + dataFile + ": " + line);
         }
      }
      layOut(service, shows, base);
   }

   /** The service's shows, repeated in order for two days; the first starts 5 to 44 minutes before start-up. */
   private void layOut(Service service, List<String[]> shows, int base) {
      if (service != null && !shows.isEmpty()) {
         int number = services.indexOf(service) + 1;
         int start = base - ((number * 13) % 40 + 5) * 60;
         for (int k = 0; start < base + 2 * 86400; k++) {
            String[] f = shows.get(k % shows.size());
            Event e = new Event();
            e.id = number * 1000 + k;
            e.start = start;
            e.duration = Integer.parseInt(f[1]) * 60;
            e.title = f[2];
            e.shortDescription = f[3];
            e.description = f[4];
            e.service = service;
            service.events.add(e);
            start = e.end();
         }
      }
      shows.clear();
   }

   /** Channel, title and time from a recording's name "YYYYMMDD HHMM - Channel - Title.ts"; else title = name. */
   private void describe(MediaFile m) {
      String base = m.name.replaceAll("\\.[^.]*$", "");
      m.title = base;
      String[] p = base.split(" - ", 3);
      if (p.length == 3 && p[0].matches("\\d{8} \\d{4}")) {
         try {
            m.time = (int) (new SimpleDateFormat("yyyyMMdd HHmm").parse(p[0]).getTime() / 1000);
            m.channel = p[1];
            m.title = p[2];
         } catch (Exception e) {
            // not a time stamp: keep the name as title
         }
      }
   }

   /** The files of a folder (made when missing). */
   public synchronized List<MediaFile> folder(String path) {
      return folders.computeIfAbsent(path, k -> new ArrayList<>());
   }

   // ---- look-ups -------------------------------------------------------------------------------------------

   public synchronized Service service(String ref) {
      for (Service s : services)
         if (s.ref.equals(ref)) return s;
      return null;
   }

   public synchronized Service serviceByName(String name) {
      for (Service s : services)
         if (s.name.equals(name)) return s;
      return null;
   }

   public synchronized Bouquet bouquet(String ref) {
      for (Bouquet b : tvBouquets) if (b.ref.equals(ref)) return b;
      for (Bouquet b : radioBouquets) if (b.ref.equals(ref)) return b;
      return null;
   }

   /** A file by its path or its ref (1:0:0:0:0:0:0:0:0:0:/path). */
   public synchronized MediaFile file(String pathOrRef) {
      String path = pathOrRef.startsWith(FILE_PREFIX) ? pathOrRef.substring(FILE_PREFIX.length()) : pathOrRef;
      for (List<MediaFile> list : folders.values())
         for (MediaFile m : list)
            if (m.path().equals(path)) return m;
      return null;
   }

   public synchronized Event event(Service s, int id) {
      for (Event e : s.events)
         if (e.id == id) return e;
      return null;
   }

   /** The service's events that have not ended yet, at most max. */
   public synchronized List<Event> eventsFromNow(Service s, int max) {
      List<Event> list = new ArrayList<>();
      long now = now();
      for (Event e : s.events)
         if (e.end() > now && list.size() < max) list.add(e);
      return list;
   }

   /** Events not ended yet whose title holds text (case-insensitive), of every service, by start time. */
   public synchronized List<Event> search(String text, int max) {
      List<Event> list = new ArrayList<>();
      long now = now();
      String t = text.toLowerCase();
      for (Service s : services)
         for (Event e : s.events)
            if (e.end() > now && e.title.toLowerCase().contains(t)) list.add(e);
      list.sort(Comparator.comparingInt(e -> e.start));
      return list.size() > max ? new ArrayList<>(list.subList(0, max)) : list;
   }

   public synchronized Timer timer(String ref, int begin, int end) {
      for (Timer t : timers)
         if (t.ref.equals(ref) && t.begin == begin && t.end == end) return t;
      return null;
   }

   /** Name of the running service or file, or null. */
   public synchronized String currentName() {
      if (current == null) return null;
      if (current.startsWith(FILE_PREFIX)) {
         MediaFile m = file(current);
         return m != null ? m.name : current.substring(current.lastIndexOf('/') + 1);
      }
      Service s = service(current);
      return s != null ? s.name : current;
   }

   public synchronized boolean playingFile() {
      return current != null && current.startsWith(FILE_PREFIX);
   }

   // ---- actions --------------------------------------------------------------------------------------------

   /** Runs a service or a file; false when there is no such service (markers can't run) or file. */
   public synchronized boolean zap(String ref) {
      if (ref.startsWith(FILE_PREFIX)) {
         if (file(ref) == null) return false;
      } else {
         Service s = service(ref);
         if (s == null || s.marker) return false;
         lastLive = ref;
      }
      current = ref;
      playPosition = 0;
      paused = false;
      return true;
   }

   /** Stops a file playback: back to the last TV/radio service. */
   public synchronized void stop() {
      if (playingFile()) {
         current = lastLive;
         playPosition = 0;
         paused = false;
      }
   }

   /** Next (+1) or previous (-1) service of the bouquet holding the current service, markers skipped. */
   public synchronized void channel(int step) {
      for (Bouquet b : concat(tvBouquets, radioBouquets)) {
         List<Service> list = new ArrayList<>();
         for (Service s : b.services) if (!s.marker) list.add(s);
         for (int i = 0; i < list.size(); i++)
            if (list.get(i).ref.equals(current)) {
               zap(list.get(Math.floorMod(i + step, list.size())).ref);
               return;
            }
      }
   }

   private static List<Bouquet> concat(List<Bouquet> a, List<Bouquet> b) {
      List<Bouquet> list = new ArrayList<>(a);
      list.addAll(b);
      return list;
   }

   /** Powerstate codes of /web/powerstate: 0 toggle standby, 1 shutdown, 2 reboot, 3 GUI restart, 4 wake, 5 standby. */
   public synchronized void power(int state) {
      switch (state) {
         case 0: standby = !standby; break;
         case 1: deepStandby = true; standby = true; break;
         // Reboot and GUI restart only leave standby here. The box itself cannot be reached while
         // it restarts.
         case 2:
         case 3: standby = false; break;
         case 4: standby = false; break;
         case 5: standby = true; break;
      }
   }

   /** Switches the box back on after a shutdown (what the power button on the box would do). */
   public synchronized void powerOn() {
      deepStandby = false;
      standby = false;
   }

   public synchronized void setVolume(int v) {
      volume = Math.max(0, Math.min(100, v));
   }

   /** Seeks the file being played by seconds, inside 0..length. */
   public synchronized void seek(int seconds) {
      MediaFile m = playingFile() ? file(current) : null;
      if (m != null) playPosition = Math.max(0, Math.min(m.length, playPosition + seconds));
   }

   /** Moves a file to another folder of the storage. */
   public synchronized void move(MediaFile m, String toFolder) {
      folder(m.folder).remove(m);
      m.folder = toFolder;
      folder(toFolder).add(m);
   }

   public synchronized boolean delete(MediaFile m) {
      return folder(m.folder).remove(m);
   }

   /** Sub-folders (paths ending with "/") one level below path, from the folders of the storage. */
   public synchronized List<String> subFolders(String path) {
      List<String> list = new ArrayList<>();
      for (String f : folders.keySet())
         if (f.startsWith(path) && f.length() > path.length()) {
            String sub = f.substring(0, f.indexOf('/', path.length()) + 1);
            if (!list.contains(sub)) list.add(sub);
         }
      return list;
   }
}
