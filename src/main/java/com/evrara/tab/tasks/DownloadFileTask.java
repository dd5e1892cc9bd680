/*
 * Downloads one or more URLs to files under a single directory, showing a horizontal progress
 * dialog while the task runs. Before execute, callers set or add URLs and file names, which are
 * paired by list index, and set a directory with setPath. doInBackground loops over the URLs,
 * posts a per-file message to the dialog and calls the static download for each one. download also
 * works on its own, as GetTicketsTask shows: it checks that the target stays inside the directory,
 * creates the directory, streams the response to disk and returns the saved path.
 */
package com.evrara.tab.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadFileTask extends AsyncTask<String, Integer, String> {

  private ProgressDialog mProgressDialog;
  private String url;
  private String path;
  private String fileName;
  /**
   * Paired with fileNames by index: entry i of urls is saved under entry i of fileNames, so both
   * lists need the same order and fileNames needs at least as many entries.
   */
  private ArrayList<String> urls;
  private ArrayList<String> fileNames;

  public DownloadFileTask(Context context) {
    mProgressDialog = new ProgressDialog(context);
    mProgressDialog.setMessage("Downloading");
    mProgressDialog.setIndeterminate(false);
    mProgressDialog.setMax(100);
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    
    urls = new ArrayList<String>();
    fileNames = new ArrayList<String>();
  }
  
  public void setUrl(String url) {
    this.url = url.trim();
    // removeAll on the list itself empties it, so setUrl leaves exactly one URL, the argument as
    // passed; addUrl then appends more.
    urls.removeAll(urls);
    urls.add(url);
  }
  
  public void addUrl(String url) {
    urls.add(url.trim());
  }
  
  public void setFileName(String fileName) {
    this.fileName = fileName.trim();
    fileNames.removeAll(fileNames);
    fileNames.add(fileName);
  }
  
  public void addFileName(String fileName) {
    fileNames.add(fileName);
  }
  
  public void setPath(String path) {
    this.path = path.trim();
  }
  
  public String getUrl() {
    return url;
  }
  
  public String getSavePath(int i) {
    return getPath() + "/" + fileNames.get(i);
  }
  
  public String getPath() {
    // Adds a leading slash: setPath("tickets") makes this return "/tickets", and getSavePath(0)
    // with file name a.png returns "/tickets/a.png". With no path set, string concatenation gives
    // "/null".
    return "/" + path;
  }
  

  @Override
  protected String doInBackground(String... sUrl) {
    for(int i = 0; i < urls.size(); i++) {
      try {
        // The dialog belongs to the UI thread, so its message is set there.
        final String message = "Downloading file " + i + " of " + urls.size();
        mProgressDialog.getWindow().getDecorView().post(new Runnable() {
          public void run() {
            mProgressDialog.setMessage(message);
          }
        });
        // Any failure, including a missing file name for this index, is caught by the empty catch,
        // and the loop moves on to the next URL.
        download(urls.get(i), new File(getPath()), fileNames.get(i));
      } catch (Exception e) {
      }
    }
    return null;
  }
  
  public static String download(final String strUrl,
      final File path,
      final String fileName) throws Exception {
    // encode filename colons
    String fileNameCleaned = fileName.replace(":", "-");
    // Colons become dashes first, so "12:30.png" is saved as "12-30.png", and the check below
    // tests this cleaned name.
    String savePath = path.toString() + "/" + fileNameCleaned; 

    // the file must stay inside the save directory
    String basePath = path.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    // Canonical paths resolve ".." and links, so a name like "../x.png" lands outside basePath and
    // is rejected before any network access. The trailing separator added above stops a sibling
    // such as "/tickets2" from matching "/tickets".
    if (!new File(savePath).getCanonicalPath().startsWith(basePath)) {
      throw new IllegalArgumentException("Invalid file name: " + fileName);
    }
    
    URL url = new URL(strUrl);

    URLConnection connection = url.openConnection();
    connection.connect();
    // this will be useful so that you can show a typical 0-100% progress bar
    int fileLength = connection.getContentLength();

    // create the save path
    path.mkdirs();

    // download the file
    InputStream input = new BufferedInputStream(url.openStream());
     OutputStream output = new FileOutputStream(savePath);
     
     byte data[] = new byte[1024];
    long total = 0;
    int count;
    // read returns -1 at end of stream; each pass writes only the count bytes actually read, since
    // a chunk may fill less than the 1024-byte buffer.
    while ((count = input.read(data)) != -1) {
        total += count;
        output.write(data, 0, count);
    }

    output.flush();
     output.close();
     input.close();
     
     // The returned path uses the cleaned name; GetTicketsTask stores it on the ticket.
     return savePath;
  }


  @Override
  protected void onPreExecute() {
      super.onPreExecute();
      mProgressDialog.show();
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
      super.onProgressUpdate(progress);
      // Takes the first value as a percentage from 0 to 100, matching setMax(100) in the
      // constructor.
      mProgressDialog.setProgress(progress[0]);
  }

  @Override
  protected void onPostExecute(String result) {
      super.onPostExecute(result);
      mProgressDialog.hide();
  }

}
