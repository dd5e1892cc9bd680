package com.evrara.tab.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the stand-in server (see StandInServer): the listing feeds (xml_feed.php?name=...), each
 * built on every request from stubs/server/data.xml with just the elements the app's parsers
 * (feeds/dom4j) accept. Show times are served for the 7 days from today.
 */
public class Feeds implements HttpHandler {
  static final String DATA = "stubs/server/data.xml";
  static final int DAYS = 7;

  /** Requests per feed name, and the feeds made to fail: for tests. */
  public static final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
  public static final Set<String> failing = ConcurrentHashMap.newKeySet();

  /** One show time of the schedule on one day. */
  record Show(Element show, String time, long uid) {
    String get(String name) {
      return show.getAttribute(name);
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = StandInServer.query(exchange);
    String name = String.valueOf(query.get("name"));
    requests.merge(name, 1, Integer::sum);
    String xml = failing.contains(name) ? null : feed(name, query);
    if (xml == null) {
      StandInServer.reply(exchange, 404, "text/plain", "no such feed".getBytes(StandardCharsets.UTF_8));
    } else if (name.equals("news_android") || (name.equals("news_detail_android") && "1".equals(query.get("type")))) {
      // the app reads the news list and type-1 articles as ISO-8859-1
      xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + xml;
      StandInServer.reply(exchange, 200, "text/xml; charset=iso-8859-1", xml.getBytes(StandardCharsets.ISO_8859_1));
    } else {
      StandInServer.replyXml(exchange, xml);
    }
  }

  static String feed(String name, Map<String, String> query) throws IOException {
    Element data = data();
    LocalDate today = LocalDate.now();
    switch (name) {
      case "hashcheck_app_android_v2":
        StringBuilder xml = new StringBuilder("<xml><item>");
        el(xml, "md5CinemaXmlHash", md5(cinemas(data)));
        el(xml, "md5GenreXmlHash", md5(genres(data)));
        el(xml, "md5TimesXmlHash", md5(times(data, today)));
        el(xml, "md5MovieXmlHash", md5(movies(data, today)));
        return xml.append("</item></xml>").toString();
      case "genres":
        return genres(data);
      case "movies_app_android":
        return movies(data, today);
      case "cinemas_app_android_v2":
        return cinemas(data);
      case "times_app_android_v2":
        return times(data, today);
      case "performance_app_android":
        return performances(data, today, query.get("movie_id"), query.get("complex_id"));
      case "news_android", "news_detail_android":
        return News.feed(name, query);
      case "club_card_aliases":
        return ClubCards.feed(query);
      default:
        return null;
    }
  }

  static String genres(Element data) {
    StringBuilder xml = new StringBuilder("<genres>");
    for (Element genre : all(data, "genre")) {
      xml.append("<item>");
      fields(xml, genre, "id", "name");
      xml.append("</item>");
    }
    return xml.append("</genres>").toString();
  }

  static String movies(Element data, LocalDate today) {
    StringBuilder xml = new StringBuilder("<movies>");
    for (Element movie : all(data, "movie")) {
      String id = movie.getAttribute("id");
      long release = Long.parseLong(movie.getAttribute("release"));
      int performances = 0;
      for (int day = 0; day < DAYS; day++) {
        performances += shows(data, today.plusDays(day), id, null).size();
      }
      xml.append("<item>");
      fields(xml, movie, "id", "name", "running_time", "restriction", "restriction_reason", "nouveau",
          "genre_ids", "cinema_prestige_ids", "actors", "directors", "producers");
      el(xml, "body", movie.getTextContent().trim());
      el(xml, "release_date", today.plusDays(release).toString());
      el(xml, "coming_soon", release > 0 ? "1" : "0");
      el(xml, "performance_count", String.valueOf(performances));
      xml.append("<images>");
      for (String size : new String[] {"small", "medium", "large"}) {
        el(xml, size, "posters/" + id + "_" + size + ".png");
      }
      xml.append("</images><trailers>");
      fields(xml, movie, "hi_480", "lo_480", "hi_320", "lo_320", "hi_480_size", "lo_480_size", "hi_320_size", "lo_320_size");
      xml.append("</trailers></item>");
    }
    return xml.append("</movies>").toString();
  }

  static String cinemas(Element data) {
    StringBuilder xml = new StringBuilder("<cinemas>");
    for (Element region : all(data, "region")) {
      xml.append("<item>");
      fields(xml, region, "id", "name");
      xml.append("<cinemas>");
      for (Element cinema : all(region, "cinema")) {
        xml.append("<cine>");
        fields(xml, cinema, "id", "uid", "name", "type", "address", "gps_lat", "gps_lon", "barcode_enabled",
            "super_cool_printer");
        xml.append("<nearest_cinemas>");
        for (String near : cinema.getAttribute("nearest").split(" ")) {
          String[] idDistance = near.split(":");
          for (Element other : all(data, "cinema")) {
            if (other.getAttribute("id").equals(idDistance[0])) {
              xml.append("<cine>");
              fields(xml, other, "id", "name", "type");
              el(xml, "distance", idDistance[1]);
              xml.append("</cine>");
            }
          }
        }
        xml.append("</nearest_cinemas></cine>");
      }
      xml.append("</cinemas></item>");
    }
    return xml.append("</cinemas>").toString();
  }

  /** Per day with shows: movie_ids "movie:cinema,cinema|movie:cinema". */
  static String times(Element data, LocalDate today) {
    StringBuilder xml = new StringBuilder("<times>");
    for (int day = 0; day < DAYS; day++) {
      Map<String, Set<String>> cinemas = new TreeMap<String, Set<String>>();
      for (Show show : shows(data, today.plusDays(day), null, null)) {
        cinemas.computeIfAbsent(show.get("movie"), movie -> new LinkedHashSet<String>()).add(show.get("cinema"));
      }
      if (!cinemas.isEmpty()) {
        StringJoiner ids = new StringJoiner("|");
        cinemas.forEach((movie, cinemaIds) -> ids.add(movie + ":" + String.join(",", cinemaIds)));
        xml.append("<item>");
        el(xml, "date", today.plusDays(day).toString());
        el(xml, "movie_ids", ids.toString());
        xml.append("</item>");
      }
    }
    return xml.append("</times>").toString();
  }

  /** The one movie's show times at the one cinema by day; null (no feed) when it has none. */
  static String performances(Element data, LocalDate today, String movie, String cinema) {
    StringBuilder xml = new StringBuilder("<performances><item>");
    boolean any = false;
    for (int d = 0; d < DAYS; d++) {
      LocalDate day = today.plusDays(d);
      List<Show> shows = shows(data, day, movie, cinema);
      if (shows.isEmpty()) {
        continue;
      }
      any = true;
      xml.append("<performance>");
      el(xml, "date", day.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)));
      el(xml, "altdate", day.format(DateTimeFormatter.BASIC_ISO_DATE));
      el(xml, "weekday", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
      xml.append("<times>");
      for (int i = 0; i < shows.size(); i++) {
        Show show = shows.get(i);
        xml.append("<time>");
        el(xml, "screen", show.get("screen"));
        el(xml, "show_time", show.time());
        el(xml, "uid", String.valueOf(show.uid()));
        el(xml, "remote", "1");
        el(xml, "show_num", String.valueOf(i + 1));
        el(xml, "isreserved", show.get("reserved"));
        el(xml, "prestige", show.get("prestige"));
        xml.append("</time>");
      }
      xml.append("</times></performance>");
    }
    return any ? xml.append("</item></performances>").toString() : null;
  }

  /** The show times on day, of movie and at cinema unless these are null. */
  static List<Show> shows(Element data, LocalDate day, String movie, String cinema) {
    List<Show> shows = new ArrayList<Show>();
    int place = 0;
    for (Element show : all(data, "show")) {
      for (String time : show.getAttribute("times").split(" ")) {
        if (show.getAttribute("days").indexOf('0' + day.getDayOfWeek().getValue()) >= 0
            && (movie == null || movie.equals(show.getAttribute("movie")))
            && (cinema == null || cinema.equals(show.getAttribute("cinema")))) {
          shows.add(new Show(show, time, day.toEpochDay() * 100 + place));
        }
        place++;
      }
    }
    return shows;
  }

  static Element data() throws IOException {
    try {
      return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new File(DATA)).getDocumentElement();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  static List<Element> all(Element parent, String tag) {
    NodeList nodes = parent.getElementsByTagName(tag);
    List<Element> elements = new ArrayList<Element>();
    for (int i = 0; i < nodes.getLength(); i++) {
      elements.add((Element) nodes.item(i));
    }
    return elements;
  }

  /** Writes the named attributes of e that it has as child elements. */
  static void fields(StringBuilder xml, Element e, String... names) {
    for (String name : names) {
      if (e.hasAttribute(name)) {
        el(xml, name, e.getAttribute(name));
      }
    }
  }

  static void el(StringBuilder xml, String name, String value) {
    xml.append('<').append(name).append('>').append(StandInServer.esc(value)).append("</").append(name).append('>');
  }

  static String md5(String text) throws IOException {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, digest));
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
}
