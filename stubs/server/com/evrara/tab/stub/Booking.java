package com.evrara.tab.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * Stand-in for the booking script (/bapi_newsite/scriptapps.php?params=, method=... as the app's
 * Bapi sends it): sessions that expire, seats held per performance (from a fixed plan, or counted
 * as "Card1".. for unreserved seating), the basket in cents with the booking fee, club-card
 * discounts, confirm, cancel, payment and the tickets of a confirmed booking. Replies are
 * <xml><MethodResult>...</MethodResult></xml>, with <Error> when refused. Payment is billing: it is
 * declined unless a test's own call sets paymentAccepted.
 */
public class Booking implements HttpHandler {
  /** Billing: set only by a test that means payments to go through. */
  public static boolean paymentAccepted;

  static final String ROWS = "ABCDE";
  static final int PER_ROW = 8;
  static final int SEATS_TOTAL = ROWS.length() * PER_ROW;
  /** How long a session lasts; a test may shorten it. */
  public static long sessionMillis = 15 * 60 * 1000L;
  static final long PRICE = 6500, FEE = 500, CARD_DISCOUNT = 2000;
  static final List<String> CLUB_CARDS = Arrays.asList("60012345678", "60087654321");
  /** Complex uids whose box office is offline. */
  static final List<String> OFFLINE = Arrays.asList("1400");

  private static class Session {
    String performance = "";
    long expires = System.currentTimeMillis() + sessionMillis;
    /** 1 open, 2 confirmed, 3 paid; 0 cancelled. */
    int state = 1;
    List<String> seats = new ArrayList<String>();
    final List<String> cards = new ArrayList<String>();

    boolean live() {
      return state == 3 || (state > 0 && System.currentTimeMillis() < expires);
    }
  }

  private static final Map<String, Session> sessions = new HashMap<String, Session>();
  private static int lastId = 100000;

  /** The seats of a performance held by live sessions other than `except`. */
  static synchronized List<String> held(String performance, Object except) {
    List<String> seats = new ArrayList<String>();
    for (Session s : sessions.values()) {
      if (s != except && s.live() && s.performance.equals(performance)) {
        seats.addAll(s.seats);
      }
    }
    return seats;
  }

  /** The show a performance uid stands for (Feeds serves uid = epoch day * 100 + place), or null. */
  static Feeds.Show show(String performance) throws IOException {
    for (Feeds.Show show : Feeds.shows(Feeds.data(), LocalDate.ofEpochDay(Long.parseLong(performance) / 100), null, null)) {
      if (String.valueOf(show.uid()).equals(performance)) {
        return show;
      }
    }
    return null;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> p = StandInServer.decrypt(StandInServer.query(exchange).get("params"));
    p.replaceAll((name, value) -> StandInServer.esc(value));
    String method = p.get("method");
    String body;
    synchronized (Booking.class) {
      body = answer(method, p, sessions.get(p.get("sessionID")));
    }
    StandInServer.replyXml(exchange, "<xml><" + method + "Result>" + body + "</" + method + "Result></xml>");
  }

  private static String answer(String method, Map<String, String> p, Session s) throws IOException {
    if (method.equals("IsComplexOnline")) {
      return el("Online", OFFLINE.contains(p.get("complexID")) ? "0" : "1");
    } else if (method.equals("NewSession")) {
      String id = Integer.toString(++lastId);
      sessions.put(id, new Session());
      return el("SessionID", id) + el("SecondsLeft", Long.toString(sessionMillis / 1000));
    } else if (method.equals("GetUnreservedSeatingValues")) {
      return el("SeatsTotal", Integer.toString(SEATS_TOTAL))
          + el("SeatsBooked", Integer.toString(held(p.get("performanceID"), null).size()));
    } else if (method.equals("CancelBooking")) {
      if (s != null && s.state != 3) {
        s.state = 0;
      }
      return el("Cancelled", s != null && s.state == 0 ? "1" : "0");
    } else if (method.equals("GetMovieTickets")) {
      return s != null && s.state >= 2 ? tickets(p.get("sessionID"), s) : el("Error", "No such booking.");
    } else if (s == null || !s.live()) {
      return el("Error", "Your booking session has expired.");
    } else if (method.equals("ReserveSeats")) {
      String performance = p.get("performanceID");
      if (show(performance) == null) {
        return el("Error", "There is no such performance.");
      }
      List<String> taken = held(performance, s);
      List<String> seats = Arrays.asList(p.get("seats").split(","));
      for (String seat : seats) {
        if (taken.contains(seat) && !seat.startsWith("Card")) {
          return el("Error", "Seat " + seat + " has just been taken. Please choose another seat.");
        }
      }
      if (taken.size() + seats.size() > SEATS_TOTAL) {
        return el("Error", "Only " + (SEATS_TOTAL - taken.size()) + " seats are left.");
      }
      s.performance = performance;
      s.seats = seats;
      StringBuilder reply = new StringBuilder();
      for (String seat : seats) {
        reply.append(el("Seat", seat));
      }
      return el("Seats", reply.toString());
    } else if (method.equals("CheckSession")) {
      return el("Status", "1");
    } else if (method.equals("GetSessionState")) {
      return el("State", Integer.toString(s.state));
    } else if (method.equals("GetBasketItems")) {
      return basket(p.get("sessionID"), s);
    } else if (method.equals("FinalizeBasket")) {
      return el("Finalized", "1");
    } else if (method.equals("ConfirmBooking")) {
      s.state = Math.max(s.state, 2);
      return el("Confirmed", "1");
    } else if (method.equals("AddDiscount")) {
      if (!CLUB_CARDS.contains(p.get("cardNumber"))) {
        return el("Error", "Club card " + p.get("cardNumber") + " is not valid for a discount.");
      } else if (s.cards.size() == s.seats.size()) {
        return el("Error", "Every seat already has a discount.");
      }
      s.cards.add(p.get("cardNumber"));
      return el("Discount", rand(CARD_DISCOUNT));
    } else if (method.equals("ProcessPayment")) {
      if (s.state == 3) {
        return el("Error", "This booking has already been paid.");
      } else if (!String.valueOf(total(s)).equals(p.get("amount"))) {
        return el("Error", "The amount does not match your booking.");
      } else if (!paymentAccepted) {
        return el("Error", "Your payment was declined.");
      }
      s.state = 3;
      return el("Paid", "1");
    }
    return el("Error", "Unknown method " + method);
  }

  private static String basket(String id, Session s) {
    StringBuilder seats = new StringBuilder();
    StringBuilder cards = new StringBuilder();
    for (String seat : s.seats) {
      seats.append(el("Seat", el("Name", seat) + el("Price", rand(PRICE))));
    }
    for (int i = 0; i < s.cards.size(); i++) {
      cards.append(el("Card", el("Seat", s.seats.get(i)) + el("Number", s.cards.get(i)) + el("Discount", rand(CARD_DISCOUNT))));
    }
    return el("Reference", id) + el("Seats", seats.toString()) + el("Cards", cards.toString())
        + el("Subtotal", "" + PRICE * s.seats.size()) + el("BookingFee", "" + FEE * s.seats.size())
        + el("Discount", "" + CARD_DISCOUNT * s.cards.size()) + el("Total", "" + total(s));
  }

  /** What the session's booking costs, in cents. */
  private static long total(Session s) {
    return (PRICE + FEE) * s.seats.size() - CARD_DISCOUNT * s.cards.size();
  }

  private static String tickets(String id, Session s) throws IOException {
    Feeds.Show show = show(s.performance);
    Element data = Feeds.data();
    String day = LocalDate.ofEpochDay(Long.parseLong(s.performance) / 100).toString();
    StringBuilder tickets = new StringBuilder();
    // the unreserved seats ("Card1".."CardN") share one ticket and barcode, which admits them all
    List<String> seats = new ArrayList<String>(s.seats);
    seats.removeIf(seat -> seat.startsWith("Card"));
    int unreserved = s.seats.size() - seats.size();
    if (unreserved > 0) {
      seats.add("");
    }
    for (int i = 0; i < seats.size(); i++) {
      String seat = seats.get(i);
      int admit = seat.isEmpty() ? unreserved : 1;
      tickets.append(el("MovieTicket", el("ComplexID", show.get("cinema"))
          + el("ComplexName", name(data, "cinema", show.get("cinema"))) + el("ScreenID", show.get("screen"))
          + el("ScreenName", "Cine " + show.get("screen")) + el("MovieID", show.get("movie"))
          + el("MovieName", name(data, "movie", show.get("movie"))) + el("MovieTicketID", Integer.toString(i + 1))
          + el("Admit", Integer.toString(admit)) + el("ReferenceNumber", id) + el("Price", rand(PRICE * admit).substring(1))
          + el("AlterateCurrencyPrice", "0") + el("Seats", seat) + el("ShowDateTime", day + "T" + show.time() + ":00")
          + el("Barcode", "http://www.feeds.example/assets/barcodes/" + id + "-" + (i + 1) + ".png")
          + el("BarcodeScanned", "false") + el("BarcodeReferenceNumber", id + "-" + (i + 1))));
    }
    return el("MovieTickets", tickets.toString());
  }

  static String name(Element data, String tag, String id) {
    for (Element e : Feeds.all(data, tag)) {
      if (e.getAttribute("id").equals(id)) {
        return StandInServer.esc(e.getAttribute("name"));
      }
    }
    return "";
  }

  static String rand(long cents) {
    return String.format(Locale.ROOT, "R%.2f", cents / 100.0);
  }

  static String el(String name, String text) {
    return "<" + name + ">" + text + "</" + name + ">";
  }
}
