package com.evrara.tab.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the reserved-seating page the app's SeatingWebActivity shows (R.string.urlSeatingXml,
 * ?performance_id=...): Booking's seat plan as plain HTML. Seats held by others are shown booked;
 * the rest are links to the jshandler: calls the activity accepts (addSeat, or removeSeat on a second
 * tap), and the page calls seatsHaveLoaded and fade_in once loaded.
 */
class SeatingPage implements HttpHandler {
  static final String CALL = "http://www.feeds.example/jshandler:";

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    List<String> held = Booking.held(StandInServer.query(exchange).get("performance_id"), null);
    StringBuilder html = new StringBuilder("<html><head><style>a,span{display:inline-block;width:3em}"
        + ".on{background:#9c6}span{color:#999}</style><script>\n"
        + "function tap(a){var on=a.className=='on';a.className=on?'':'on';"
        + "location.href=on?a.href.replace('addSeat','removeSeat'):a.href;return false}\n"
        + "function initializeSize(h){document.body.style.minHeight=h+'px'}\n"
        + "var zoom=1;function scale_up(){document.body.style.zoom=zoom+=.25}\n"
        + "function scale_down(){document.body.style.zoom=zoom-=.25}\n"
        + "function loaded(){location.href='" + CALL + "seatsHaveLoaded';"
        + "setTimeout(function(){location.href='" + CALL + "fade_in'},100)}\n"
        + "</script></head><body onload=\"loaded()\"><p>SCREEN</p>\n");
    for (char row : Booking.ROWS.toCharArray()) {
      html.append("<div>");
      for (int n = 1; n <= Booking.PER_ROW; n++) {
        String seat = "" + row + n;
        html.append(held.contains(seat) ? "<span>" + seat + "</span>"
            : "<a href=\"" + CALL + "addSeat:" + seat + "\" onclick=\"return tap(this)\">" + seat + "</a>");
      }
      html.append("</div>\n");
    }
    StandInServer.reply(exchange, "text/html", html.append("</body></html>").toString());
  }
}
