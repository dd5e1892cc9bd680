package com.evrara.tab.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the information pages on www.cinema.example that the SK Club, About and Terms and
 * Conditions screens show (/info/<name>.html), and the "why set up a profile" page
 * (/html/whyregister.php, over HTTPS): plain HTML pages.
 */
class InfoPages implements HttpHandler {
  /** name: title, text. */
  static final Map<String, String[]> PAGES = Map.of(
      "club", new String[] {"SK Club", "Members collect points on every ticket and see previews first."},
      "about", new String[] {"About", "CinemaCo shows the latest movies at cinemas across the country."},
      "terms", new String[] {"Terms and Conditions", "Tickets are valid only for the show booked."},
      "whyregister", new String[] {"Why set up a profile?", "A profile keeps your bookings, messages and favourite cinemas."});

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String[] page = PAGES.get(path.replaceAll(".*/|\\..*", ""));
    if (page == null) {
      StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
      return;
    }
    String html = "<html><head><title>" + page[0] + "</title></head><body><h1>" + page[0] + "</h1><p>"
        + page[1] + "</p></body></html>";
    StandInServer.reply(exchange, "text/html", html);
  }
}
