// Small helpers shared by the stand-in servers (box web interface, EPG server, media archive, update server):
// query decoding, XML escaping and writing replies with com.sun.net.httpserver.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class Http {

   /** The raw query decoded as a whole ("%20" and "+" become a space), "" when there is none. */
   static String query(HttpExchange ex) {
      String q = ex.getRequestURI().getRawQuery();
      return q == null ? "" : decode(q);
   }

   /** name=value pairs of the query, values URL-decoded. */
   static Map<String, String> params(HttpExchange ex) {
      Map<String, String> map = new LinkedHashMap<>();
      String q = ex.getRequestURI().getRawQuery();
      if (q != null)
         for (String pair : q.split("&")) {
            int k = pair.indexOf('=');
            if (k == -1) map.put(decode(pair), "");
            else map.put(decode(pair.substring(0, k)), decode(pair.substring(k + 1)));
         }
      return map;
   }

   static String decode(String s) {
      try {
         return URLDecoder.decode(s, StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
         return s;   // a stray '%': take it as it is
      }
   }

   static String xml(String s) {
      if (s == null) return "";
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   /** "<tag>value</tag>" (never self-closing: the app's nextTagValue would find "<tag/>" anywhere later). */
   static String tag(String tag, Object value) {
      return "<" + tag + ">" + xml(String.valueOf(value)) + "</" + tag + ">";
   }

   static void send(HttpExchange ex, int status, String type, String body) throws IOException {
      send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
   }

   static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream os = ex.getResponseBody()) {
         os.write(body);
      }
   }

   static void sendXml(HttpExchange ex, String body) throws IOException {
      send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n");
   }

   static void text(HttpExchange ex, int status, String line) throws IOException {
      send(ex, status, "text/plain; charset=UTF-8", line + "\n");
   }

   static void notFound(HttpExchange ex) throws IOException {
      text(ex, 404, "Not found: " + ex.getRequestURI().getRawPath());
   }
}
