package com.evrara.tab.stub;

import java.util.Map;

/**
 * Stand-in for the news feeds (xml_feed.php?name=news_android and news_detail_android&type=&id=,
 * dispatched from Feeds): the list of articles, and one article with its HTML body, from the data
 * below. Images are served by Pages under /assets/.
 */
class News {
  /** id, type, name, body (HTML). */
  static final String[][] ARTICLES = {
    {"1", "1", "Starfall breaks records", "<p>Starfall had the biggest opening weekend of the year.</p>"},
    {"2", "1", "Half price Tuesdays at the café", "<p>All 2D shows cost half price on <b>Tuesdays</b>.</p>"},
    {"3", "2", "Nouveau film festival", "<p>Ten days of world cinema at Melville Nouveau.</p>"},
  };

  /** The feed's XML; null (no feed) for an unknown article. */
  static String feed(String name, Map<String, String> query) {
    StringBuilder xml = new StringBuilder("<news>");
    boolean detail = name.equals("news_detail_android");
    for (String[] article : ARTICLES) {
      if (!detail || (article[0].equals(query.get("id")) && article[1].equals(query.get("type")))) {
        xml.append("<item>");
        Feeds.el(xml, "id", article[0]);
        Feeds.el(xml, "type", article[1]);
        Feeds.el(xml, "name", article[2]);
        Feeds.el(xml, "image", "http://cdn1.cinema-app.example/assets/news/" + article[0] + ".png");
        if (detail) {
          Feeds.el(xml, "body", article[3]);
        }
        xml.append("</item>");
      }
    }
    return xml.length() > 6 ? xml.append("</news>").toString() : null;
  }
}
