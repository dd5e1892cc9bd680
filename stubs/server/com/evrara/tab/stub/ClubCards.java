package com.evrara.tab.stub;

import java.util.Map;

/**
 * Stand-in for the club-card aliases feed (/scripts/xml_feed.php?name=club_card_aliases&card_numbers=
 * n1,n2, dispatched from Feeds): the holder's alias of each club card the booking script accepts
 * (Booking.CLUB_CARDS, in that order). Compact XML: the app reads every child of <club_cards> as a card.
 */
class ClubCards {
  static final String[] ALIASES = {"Thandi Club", "Pieter Club"};

  /** The cards asked for that it knows; no <club_cards> when it knows none. */
  static String feed(Map<String, String> query) {
    StringBuilder cards = new StringBuilder();
    for (String number : String.valueOf(query.get("card_numbers")).split(",")) {
      int i = Booking.CLUB_CARDS.indexOf(number);
      if (i >= 0) {
        cards.append("<card>");
        Feeds.el(cards, "number", number);
        Feeds.el(cards, "alias", ALIASES[i]);
        cards.append("</card>");
      }
    }
    return cards.length() == 0 ? "<xml></xml>" : "<xml><club_cards>" + cards + "</club_cards></xml>";
  }
}
