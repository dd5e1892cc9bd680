package com.evrara.tab.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the profile script (/profile/script_newsite.php?params=): a sign-in service that keeps
 * the profiles registered through it, and a few seed profiles, in memory and checks logins against
 * them. Login hands out a PHPSESSID cookie, which the app sends back as `session`. Mail it would
 * send (passwords) is printed and kept in `mail`.
 */
public class Profiles implements HttpHandler {
  /** The last password mailed to each address. */
  public static final Map<String, String> mail = new ConcurrentHashMap<String, String>();

  private static final String[] FIELDS = {"id", "first_name", "last_name", "birthdate", "email", "gender",
      "cellphone", "receive_info", "password", "blacklisted", "mc_number", "mc_activation", "mc_type",
      "mc_start_date", "mc_end_date"};
  private static final String[] UPDATED = {"first_name", "last_name", "email", "gender", "birthdate",
      "cellphone", "receive_info"};

  /** Parent id (2 communications, 3 cinemas, 4 genres), section id and name, then "option id:name". */
  private static final String[][] SECTIONS = {
    {"2", "20", "Communication", "21:Email", "22:SMS"},
    {"3", "30", "Classic Cinemas", "9:Eastgate", "11:Waterfront"},
    {"3", "31", "Nouveau", "12:Rosebank"},
    {"4", "40", "Genres", "41:Action", "42:Comedy", "43:Drama"},
  };

  private static class Profile {
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final Set<String> selected = new HashSet<String>();
    /** Favourite cinema id to its slot (1-3). */
    final Map<String, String> order = new HashMap<String, String>();
  }

  private static final Map<Integer, Profile> profiles = new LinkedHashMap<Integer, Profile>();
  /** Session id to the profile ids its login opened. */
  private static final Map<String, Set<Integer>> sessions = new HashMap<String, Set<Integer>>();

  static {
    seed("101", "Ann", "Lee", "1990-05-01", "ann@example.org", "Female", "0821234567", "secret1", "0", "0", "9:1", "21", "42");
    seed("102", "Ben", "Moyo", "1985-11-20", "ben@example.org", "Male", "0831234567", "secret2", "60012345678", "1", "12:1", "21");
    seed("103", "Cara", "Naidoo", "1978-02-14", "family@example.org", "Female", "0841234567", "family1", "0", "0", "11:1");
    seed("104", "Dan", "Naidoo", "2001-07-09", "family@example.org", "Male", "0841234568", "family1", "0", "0", "11:1", "41");
  }

  /** A seed profile: its fields, then its options ("cinema:slot" for favourite cinemas). */
  private static void seed(String id, String first, String last, String birth, String email, String gender,
      String cell, String password, String card, String cardType, String... options) {
    Profile profile = new Profile();
    List<String> values = Arrays.asList(id, first, last, birth, email, gender, cell, "1", password, "0", card, "",
        cardType, "", "");
    for (int i = 0; i < FIELDS.length; i++) {
      profile.fields.put(FIELDS[i], values.get(i));
    }
    for (String option : options) {
      String[] cinema = option.split(":");
      profile.selected.add(cinema[0]);
      if (cinema.length > 1) {
        profile.order.put(cinema[0], cinema[1]);
      }
    }
    profiles.put(Integer.valueOf(id), profile);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> p = StandInServer.decrypt(StandInServer.query(exchange).get("params"));
    p.replaceAll((name, value) -> URLDecoder.decode(value, StandardCharsets.UTF_8)); // the app URL-encodes each value
    StandInServer.replyXml(exchange, "<xml>" + answer(p, exchange) + "</xml>");
  }

  private static synchronized String answer(Map<String, String> p, HttpExchange exchange) {
    String method = p.get("method");
    Profile self = loggedIn(p);
    if ("check_email".equals(method)) {
      return result(!byEmail(p.get("email")).isEmpty());
    } else if ("forgotten_password".equals(method)) {
      List<Profile> found = byEmail(p.get("email"));
      if (!found.isEmpty()) {
        send(p.get("email"), found.get(0).fields.get("password"));
      }
      return result(!found.isEmpty());
    } else if ("login_user_pass".equals(method)) {
      String login = p.get("email");
      StringBuilder xml = new StringBuilder();
      Set<Integer> ids = new HashSet<Integer>();
      for (Profile profile : profiles.values()) {
        Map<String, String> f = profile.fields;
        if ((login.equalsIgnoreCase(f.get("email")) || !"0".equals(login) && login.equals(f.get("mc_number")))
            && f.get("password").equals(p.get("password"))) {
          ids.add(Integer.valueOf(f.get("id")));
          xml.append("<profiles>");
          for (String name : new String[] {"id", "first_name", "last_name", "email", "mc_type", "mc_number"}) {
            xml.append(element(name, f.get(name)));
          }
          xml.append("</profiles>");
        }
      }
      if (!ids.isEmpty()) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, ids);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; Path=/");
      }
      return xml.toString();
    } else if ("login_profile".equals(method)) {
      if (self == null) {
        return "";
      }
      StringBuilder xml = new StringBuilder("<profile>");
      for (Map.Entry<String, String> field : self.fields.entrySet()) {
        xml.append(element(field.getKey(), field.getValue()));
      }
      return xml.append("</profile>").append(element("session", p.get("session"))).toString();
    } else if ("add_profile".equals(method)) {
      if (!byEmail(p.get("email")).isEmpty()) {
        return element("profile_id", "0");
      }
      Profile profile = new Profile();
      int id = profiles.size() + 101;
      for (String name : FIELDS) {
        profile.fields.put(name, p.containsKey(name) ? p.get(name) : "");
      }
      profile.fields.putAll(Map.of("id", Integer.toString(id), "password", UUID.randomUUID().toString().substring(0, 8),
          "blacklisted", "0", "mc_number", "0", "mc_type", "0"));
      profiles.put(id, profile);
      send(p.get("email"), profile.fields.get("password"));
      return element("profile_id", Integer.toString(id));
    } else if ("get_profile_sections".equals(method)) {
      StringBuilder xml = new StringBuilder();
      for (String[] section : SECTIONS) {
        if (section[0].equals(p.get("parent_id"))) {
          xml.append("<sections>").append(element("id", section[1])).append(element("name", section[2]));
          for (int i = 3; i < section.length; i++) {
            String[] option = section[i].split(":");
            boolean selected = self != null && self.selected.contains(option[0]);
            xml.append("<children>").append(element("id", option[0])).append(element("name", option[1]))
                .append("<body></body>").append(element("selected", selected ? "1" : "0"))
                .append(element("order", selected && self.order.containsKey(option[0]) ? self.order.get(option[0]) : ""))
                .append("</children>");
          }
          xml.append("</sections>");
        }
      }
      return xml.toString();
    } else if ("add_profile_sections".equals(method) || "update_profile_sections".equals(method)) {
      Profile profile = "add_profile_sections".equals(method) ? profiles.get(id(p)) : self;
      if (profile == null) {
        return result(false);
      }
      profile.selected.removeAll(Arrays.asList(p.get("available").split(",")));
      profile.selected.addAll(Arrays.asList(p.get("selected").split(",")));
      profile.selected.remove("");
      profile.order.clear();
      for (String slot : p.get("order").split(",")) {
        if (slot.contains(":")) {
          profile.order.put(slot.substring(slot.indexOf(':') + 1), slot.substring(0, slot.indexOf(':')));
        }
      }
      return result(true);
    } else if ("update_profile".equals(method)) {
      if (self != null) {
        for (String name : UPDATED) {
          self.fields.put(name, p.get(name));
        }
      }
      return result(self != null);
    } else if ("update_password".equals(method)) {
      boolean ok = self != null && self.fields.get("password").equals(p.get("password"))
          && !p.get("new_password").isEmpty() && p.get("new_password").equals(p.get("confirm_new_password"));
      if (ok) {
        self.fields.put("password", p.get("new_password"));
      }
      return result(ok);
    }
    return result(false);
  }

  /** The profile named by `id` if `session` is a login that opened it, else null. */
  private static Profile loggedIn(Map<String, String> p) {
    Set<Integer> ids = sessions.get(p.get("session"));
    return ids != null && ids.contains(id(p)) ? profiles.get(id(p)) : null;
  }

  private static Integer id(Map<String, String> p) {
    try {
      return Integer.valueOf(p.get("id"));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static List<Profile> byEmail(String email) {
    List<Profile> found = new ArrayList<Profile>();
    for (Profile profile : profiles.values()) {
      if (profile.fields.get("email").equalsIgnoreCase(email)) {
        found.add(profile);
      }
    }
    return found;
  }

  private static void send(String email, String password) {
    mail.put(email, password);
    System.out.println("[mail to " + email + "] your profile password is " + password);
  }

  private static String result(boolean ok) {
    return element("result", ok ? "1" : "0");
  }

  private static String element(String name, String text) {
    return "<" + name + ">" + StandInServer.esc(text == null ? "" : text) + "</" + name + ">";
  }
}
