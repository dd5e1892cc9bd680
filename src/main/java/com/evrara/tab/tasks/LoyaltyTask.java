/*
 * Looks up display names for loyalty card numbers and hands each result to the activity. The
 * caller fills cardNumbers before execute. doInBackground appends it to the feed URL and stores
 * the raw reply in response, and onPostExecute parses that XML on the UI thread. Each child of the
 * first club_cards element yields one activity.loyaltySaveCard call. If there is no club_cards
 * element, or any error occurs, the task falls back to activity.loyaltySaveCardsWithoutNames with
 * the raw number string.
 */
package com.evrara.tab.tasks;

import android.os.AsyncTask;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.feeds.MyHttpGet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoyaltyTask extends AsyncTask<Void, Void, Void> {
  private BaseActivity activity = null;
  public MyHttpGet httpGuy;
  public String url = "http://www.cinema-feeds.example/scripts/xml_feed.php?name=club_card_aliases&card_numbers=";
  /**
   * Appended verbatim to url as the card_numbers query value.
   */
  public String cardNumbers = "";
  public String response = "";
  
  public LoyaltyTask(BaseActivity activity) {
    this.activity = activity;
  }
  
  @Override
  protected Void doInBackground(Void... params) {
    // do api call
    httpGuy = new MyHttpGet();
    response = httpGuy.getUrlToString(url + cardNumbers);
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result) {
    String xml = response;
    
    try {
      InputStream   is;
      is = new ByteArrayInputStream(xml.getBytes("UTF-8"));

      NodeList nl;
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // do not expand entities from the remote document
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      // Only elements named club_cards are collected, and only the first one is read below.
      nl = db.parse(is).getElementsByTagName("club_cards");
      
      if(nl.getLength() == 0) {
        activity.loyaltySaveCardsWithoutNames(cardNumbers);
      } else {
        Node n = nl.item(0);

        for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
          // Scans this child's own children: an element named number or alias contributes its
          // first child's value, so <item><number>123</number><alias>Jo</alias></item> gives
          // cNumber 123 and name Jo.
          Node cData = child.getFirstChild();       

          // Reset for each card, so a card missing either element is saved with an empty string
          // for it.
          String name = "";
          String cNumber = "";

          while(cData != null) {
            Node subCData = cData.getFirstChild();
            
            if(subCData != null) {
              
              if(cData.getNodeName().equals("number")) {
                cNumber = subCData.getNodeValue();
              }
              
              if(cData.getNodeName().equals("alias")) {
                name = subCData.getNodeValue();
              }
            }
            cData = cData.getNextSibling();
          }

          // clean up name for printing
          name = name.replaceAll("[^0-9A-z ]", "");

          // save record
          activity.loyaltySaveCard(name, cNumber);
        }
      }
    } catch (Exception e) {
      // Any failure, including a null response or malformed XML, still saves the cards, just
      // without names.
      activity.loyaltySaveCardsWithoutNames(cardNumbers);
      e.printStackTrace();
    }
  }
}
