package com.evrara.tab.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Base64;

/**
 * Part of the stand-in server (see StandInServer): stands in for the image hosts (posters, news
 * pictures, ticket barcodes under /assets/, all one placeholder PNG) and for the static map
 * renderer on maps.google.com (one placeholder map PNG); trailers go to Trailers.
 */
class Pages implements HttpHandler {
  /** The placeholder image: a plain grey 54x80 PNG. */
  static final byte[] PNG = Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAADYAAABQCAAAAAB3g9lGAAAAKUlEQVR42u3LMQ0AAAwDoJqsfyv1sHOBn/QkmqZpmqZpmqZpmqZpX9sAjJearCtmb4IAAAAASUVORK5CYII=");

  /** The placeholder map: a plain pale green 64x64 PNG. */
  static final byte[] MAP = Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAIAAAAlC+aJAAAAUElEQVR42u3PQQkAAAgEsOufygaGsIgRfAuDFVh66rUICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICFwWceQiSsDiw4UAAAAASUVORK5CYII=");

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.startsWith("/assets/")) {
      StandInServer.reply(exchange, 200, "image/png", PNG);
    } else if (path.equals("/maps/api/staticmap")) {
      // Any query gets this one image, while Google Static Maps draws the area and size asked for.
      StandInServer.reply(exchange, 200, "image/png", MAP);
    } else if (path.startsWith("/assets_video/")) {
      Trailers.reply(exchange, path);
    } else {
      StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
    }
  }
}
