/*
 * Fetches the message counts for the saved profile and records them in static SkApplication
 * fields. doInBackground picks the URL through SkApplication.getVar and stores the raw reply.
 * onPostExecute, on the UI thread, marks the check as done, pulls the messages and unread counts
 * out with regular expressions, and sets hasMessages, hasNewMessages and newMessageCount.
 * activity.initMessages is called only when there are unread messages.
 */
package com.evrara.tab.tasks;

import android.os.AsyncTask;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.R;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.MyHttpGet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageTask extends AsyncTask<Void, Void, Void> {
  private BaseActivity activity = null;
  /**
   * Non-greedy capture of the text after the first opening tag, so "<messages>5</messages>"
   * captures "5".
   */
  private static final String PATTERN_MESSAGES = "<messages>(.+?)</messages>";
  private static final String PATTERN_UNREAD = "<unread>(.+?)</unread>";
  public MyHttpGet httpGuy;
  public String url = "";
  public String response = "";
  
  public MessageTask(BaseActivity activity) {
    this.activity = activity;
  }
  
  @Override
  protected Void doInBackground(Void... params) {
    url = SkApplication.getVar(activity.getString(R.string.messageCountUrlTest), activity.getString(R.string.messageCountUrl));
    
    // do api call
    httpGuy = new MyHttpGet();
    response = httpGuy.getUrlToString(url + SkApplication.savedProfileId + "?platform=android");

    
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result) {
    // Set before parsing, so the check counts as done even when the reply is empty or unreadable.
    SkApplication.hasCheckedMessages = true;
    
    // grab counts from string
    int messageCount    = convertToNum(getTagContents(response, PATTERN_MESSAGES));
    int messageUnreadCount     = convertToNum(getTagContents(response, PATTERN_UNREAD));

    // Worked case: a reply containing <messages>5</messages><unread>2</unread> gives counts 5 and
    // 2, so hasMessages and hasNewMessages become true, newMessageCount becomes "2" and
    // initMessages runs. With unread at 0, only hasMessages is true.
    if(messageCount > 0) {
      SkApplication.hasMessages = true;
      if(messageUnreadCount > 0) {
        // we have new messages
        SkApplication.hasNewMessages = true;
        SkApplication.newMessageCount = Integer.toString(messageUnreadCount);
        activity.initMessages();
      } else {
        SkApplication.hasNewMessages = false;
        SkApplication.newMessageCount = "0";
      }
      
    
      try {
        // Flushes the activity's pending fragment transactions; any exception from this is
        // ignored.
        activity.getSupportFragmentManager().executePendingTransactions();
      } catch (Exception e) {}
       
    } else {
      // user has no messages
      SkApplication.hasMessages = false;
      
      // user has no new messages
      SkApplication.hasNewMessages = false;
      SkApplication.newMessageCount = "0";
    }
  }
  
  public int convertToNum(String numText) {
    int num = 0;
    // Blank or non-numeric text yields 0: "" and "abc" give 0, "7" gives 7, and " 7" also gives 0
    // because parseInt does not trim.
    if(!numText.trim().equals("")) {
      try {
        num = Integer.parseInt(numText);
      } catch (NumberFormatException e) {
      }
    }
    return num;
  }
  
  
  public String getTagContents(String response, String pattern) {
    String count = "";
    try {
      Pattern p = Pattern.compile(pattern);
      // A null response makes matcher throw, which the catch turns into an empty string and so a
      // count of 0.
      Matcher m = p.matcher(response);

      if(m.find()) {
        count = m.group(1);
      }
    } catch (Exception e) {
      
      e.printStackTrace();
    }
    return count;
  }
}
