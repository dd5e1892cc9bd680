package com.evrara.tab.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HexFormat;
import org.w3c.dom.Element;

/**
 * Part of the stand-in server (see StandInServer): the trailer CDN (/assets_video/movie id/file
 * name). A file that data.xml names for that movie is served as a placeholder video (an MP4 file
 * type box only).
 */
class Trailers {
  static final byte[] MP4 = HexFormat.of().parseHex("000000186674797069736f6d0000020069736f6d6d703431");

  static void reply(HttpExchange exchange, String path) throws IOException {
    String[] parts = path.split("/");
    for (Element movie : Feeds.all(Feeds.data(), "movie")) {
      if (parts.length == 4 && movie.getAttribute("id").equals(parts[2])) {
        for (String quality : new String[] {"hi_480", "lo_480", "hi_320", "lo_320"}) {
          if (parts[3].equals(movie.getAttribute(quality))) {
            StandInServer.reply(exchange, 200, "video/mp4", MP4);
            return;
          }
        }
      }
    }
    StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
  }
}
