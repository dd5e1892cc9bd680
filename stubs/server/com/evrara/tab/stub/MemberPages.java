package com.evrara.tab.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the member site on www.profiles.example: the message count
 * (/messages/count.php/<profile>), the messages page (/messages/index.php/<profile>[/<message>]/),
 * the dashboard (/dashboard/index.php/?profile_id=) and the push registration
 * (/push/register.php/<regId>[/<profile>]/android/<version>, answers Success). The pages are plain
 * HTML whose links are the jshandler: calls the activities accept. Messages shown count as read.
 */
public class MemberPages implements HttpHandler {
  static final String CALL = "http://www.profiles.example/jshandler:";

  /** id, profile id, title, text, movie id ("" for none). */
  static final String[][] MESSAGES = {
    {"1", "102", "Starfall in 3D", "Starfall is now showing in 3D at Rosebank Grand.", "101"},
    {"2", "102", "Welcome to the club", "Your club card is active: every tenth ticket is free.", ""},
    {"3", "101", "Night Train", "Night Train opens this week.", "106"},
  };

  static final Set<String> read = ConcurrentHashMap.newKeySet();

  /** Push registrations: registration id to profile id ("" for none). */
  public static final Map<String, String> devices = new ConcurrentHashMap<String, String>();

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().split("/");
    String page = path.length > 2 ? path[1] + "/" + path[2] : "";
    if (page.equals("messages/count.php") && path.length > 3) {
      int count = 0;
      int unread = 0;
      for (String[] message : MESSAGES) {
        if (message[1].equals(path[3])) {
          count++;
          unread += read.contains(message[0]) ? 0 : 1;
        }
      }
      StandInServer.replyXml(exchange, "<xml><messages>" + count + "</messages><unread>" + unread + "</unread></xml>");
    } else if (page.equals("messages/index.php") && path.length > 3) {
      StringBuilder html = new StringBuilder("<html><body><h2>Messages</h2>\n");
      for (String[] message : MESSAGES) {
        if (message[1].equals(path[3]) && (path.length < 5 || message[0].equals(path[4]))) {
          read.add(message[0]);
          html.append("<h3>").append(StandInServer.esc(message[2])).append("</h3><p>")
              .append(StandInServer.esc(message[3])).append("</p>\n");
          if (!message[4].isEmpty()) {
            html.append("<a href=\"" + CALL + "view_movie:" + message[4] + "\">View the movie</a>\n");
          }
        }
      }
      StandInServer.reply(exchange, "text/html", html.append("</body></html>").toString());
    } else if (page.equals("dashboard/index.php")) {
      String profile = String.valueOf(StandInServer.query(exchange).get("profile_id"));
      StringBuilder html = new StringBuilder("<html><body><h2>My dashboard</h2>\n<a href=\"" + CALL
          + "view_profile\">My profile</a>\n<h3>My movies</h3>\n");
      for (String[] message : MESSAGES) {
        if (message[1].equals(profile) && !message[4].isEmpty()) {
          html.append("<a href=\"" + CALL + "view_movie:" + message[4] + "\">")
              .append(StandInServer.esc(message[2])).append("</a>\n");
        }
      }
      StandInServer.reply(exchange, "text/html", html.append("</body></html>").toString());
    } else if (page.equals("push/register.php") && (path.length == 6 || path.length == 7)
        && path[path.length - 2].equals("android")) {
      devices.put(path[3], path.length == 7 ? path[4] : "");
      StandInServer.reply(exchange, "text/plain", "Success");
    } else {
      StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
    }
  }
}
