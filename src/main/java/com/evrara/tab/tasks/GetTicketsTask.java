/*
 * Fetches the tickets of one session, downloads each ticket's barcode image to local storage and
 * replaces a booking's stored tickets with the new list. doInBackground does the fetch, the
 * downloads and the database work in that order. onPreExecute and onPostExecute show and hide an
 * optional dialog, and onPostExecute then notifies an optional OnTaskComplete listener. setLoader
 * must be called before execute for the dialog to be shown.
 */
package com.evrara.tab.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.evrara.tab.MovieDbAdapter;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.ProfileParser;
import com.evrara.tab.feeds.dom4j.SkTicket;
import com.evrara.tab.interfaces.OnTaskComplete;

import java.io.File;
import java.util.ArrayList;

public class GetTicketsTask extends AsyncTask<String, Integer, String> {

  /**
   * Key under which tickets are deleted and re-inserted; it is separate from sessionId, which
   * selects the tickets to fetch.
   */
  private long relBookingId;
  private String sessionId;
  private Context context;
  private OnTaskComplete listener;
  private ProgressDialog mProgressDialog;
  private boolean showLoader;
  
  public GetTicketsTask(Context context, long bookingId, String sessionId) {
    this.context = context;
    this.relBookingId = bookingId;
    this.showLoader = false;
    this.sessionId = sessionId;
  }
  
  public void setOnTaskCompleteListener(OnTaskComplete listener) {
    this.listener = listener;
  }
  
  public void setLoader() {
    // The dialog exists only after this call, so onPreExecute and onPostExecute touch it only when
    // showLoader is true.
    this.showLoader = true;
    mProgressDialog = new ProgressDialog(context);
    mProgressDialog.setMessage("Downloading");
  }

  @Override
  protected String doInBackground(String... params) {
    ProfileParser profileParser = new ProfileParser(context);
    MovieDbAdapter adapter = new MovieDbAdapter(context);
    
    // get tickets
    ArrayList<SkTicket> tickets = profileParser.getTickets(sessionId);
    
    // Every ticket is handled before the database is touched; the delete and insert below then
    // replace the booking's stored tickets with this list, including tickets whose download
    // failed.
    for(int i = 0; i < tickets.size(); i++) {
      try {

        File saveFile = null;
        
        // get save directory
        if(Environment.getExternalStorageDirectory() == null) {
          saveFile = new File(Environment.getDataDirectory() + SkApplication.TICKETS_SAVE_FILE);
        } else {
          saveFile = new File(Environment.getExternalStorageDirectory() + SkApplication.TICKETS_SAVE_FILE);
        }

        // download the qr code
        String savePath = DownloadFileTask.download(tickets.get(i).getBarcodeUrl(), saveFile, tickets.get(i).getBarcodeFileName());
        tickets.get(i).setBarcodeLocalPath(savePath);
      } catch (Exception e) {
        // A failed barcode download is only logged, so that ticket is still saved, just without a
        // local barcode path set here.
        e.printStackTrace();
      }
    }

    // remove old tickets
    adapter.deleteTickets(relBookingId);

    // save new tickets
    adapter.insertTickets(relBookingId, tickets);
    return null;
  }

  @Override
  protected void onPreExecute() {
      super.onPreExecute();
      if(showLoader) {
        mProgressDialog.show();
      }
  }

  @Override
  protected void onPostExecute(String result) {
      super.onPostExecute(result);
      if(showLoader) {
        mProgressDialog.hide();
      }

      if(listener != null) {
        // Runs on the UI thread after the dialog is hidden, whether or not any download failed.
        listener.onTaskCompleted();
      }
  }
}
