package com.evrara.tab.stub;

import com.evrara.tab.feeds.SkEncrypter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to (feeds, profile script, booking script, web pages and
 * images), which can't be had here. stubs/hosts points the app's host names at 127.0.0.1, where this
 * serves on port 80 (on the address the hosts file gives the app's hosts), and the pages the app
 * loads over HTTPS on port 443, with the key that javax.net.ssl.keyStore names (a self-signed one
 * that the build makes with keytool). Run alone with main(); tests start it once in-process with
 * start().
 */
public class StandInServer {
  private static HttpServer server;
  private static HttpsServer secure;

  public static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.feeds.example"), 80), 0);
    Feeds feeds = new Feeds();
    server.createContext("/website/scripts/xml_feed.php", feeds);
    server.createContext("/scripts/xml_feed.php", feeds);
    server.createContext("/profile/script_newsite.php", new Profiles());
    server.createContext("/bapi_newsite/scriptapps.php", new Booking());
    server.createContext("/seating/seating.php", new SeatingPage());
    server.createContext("/messages/", new MemberPages());
    server.createContext("/dashboard/", new MemberPages());
    server.createContext("/push/", new MemberPages());
    server.createContext("/info/", new InfoPages());
    server.createContext("/", new Pages());
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    secure = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.cinema.example"), 443), 0);
    try {
      secure.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
    secure.createContext("/html/", new InfoPages());
    secure.setExecutor(Executors.newCachedThreadPool());
    secure.start();
  }

  /** Stops it, for a start with no server reachable; start() starts it again. */
  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      secure.stop(0);
      server = null;
    }
  }

  public static void main(String[] args) throws IOException {
    start();
    System.out.println("stand-in server on " + InetAddress.getByName("www.feeds.example") + ":80 and :443");
  }

  /** The query string's parameters, decoded. */
  static Map<String, String> query(HttpExchange exchange) {
    return split(exchange.getRequestURI().getRawQuery(), true);
  }

  /** Splits "a=1&b=2"; the booking script's plain text is not URL-encoded (Profiles decodes its values). */
  static Map<String, String> split(String text, boolean urlEncoded) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    if (text == null) {
      return map;
    }
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      if (urlEncoded) {
        name = URLDecoder.decode(name, StandardCharsets.UTF_8);
        value = URLDecoder.decode(value, StandardCharsets.UTF_8);
      }
      map.put(name, value);
    }
    return map;
  }

  /**
   * Decrypts the profile and booking scripts' `params`: hex of the app's SkEncrypter stream cipher,
   * then the digit naming its key in the app's own key table. Gives "method=...&name=value...".
   */
  static Map<String, String> decrypt(String params) {
    String[] keys = new SkEncrypter() {
      String[] keys() {
        return encKeys;
      }
    }.keys();
    String key = keys[params.charAt(params.length() - 1) - '0'];
    int[] s = new int[256];
    for (int i = 0; i < 256; i++) {
      s[i] = i;
    }
    for (int i = 0, j = 0; i < 256; i++) {
      j = (s[i] + j + key.charAt(i % key.length())) % 256;
      int t = s[i];
      s[i] = s[j];
      s[j] = t;
    }
    StringBuilder plain = new StringBuilder();
    for (int z = 0, i = 0, j = 0; z + 1 < params.length(); z += 2) {
      i = (i + 1) % 256;
      j = (s[i] + j) % 256;
      int t = s[i];
      s[i] = s[j];
      s[j] = t;
      plain.append((char) (Integer.parseInt(params.substring(z, z + 2), 16) ^ s[(s[i] + s[j]) % 256]));
    }
    return split(plain.toString(), false);
  }

  static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /** Text of the given type, in UTF-8. */
  static void reply(HttpExchange exchange, String type, String text) throws IOException {
    reply(exchange, 200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
  }

  static void replyXml(HttpExchange exchange, String xml) throws IOException {
    reply(exchange, "text/xml", xml);
  }

  /** Escapes text for an XML element or attribute. */
  static String esc(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
