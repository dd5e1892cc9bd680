/*
 * Fetches a news XML feed, either the list or one item's detail, and hands the result to a
 * listener. fetchXml first asks readXmlCache for a copy under the cache directory's XmlCache
 * folder, named by the MD5 of the URL and no more than 60 minutes old. On a miss it parses the URL
 * with dom4j, serialises the root element and writes it back with saveXmlCache. A null result or
 * any exception cancels the task, and the listener then gets onTaskCancelled(null) instead of
 * onTaskComplete.
 */
package com.evrara.tab.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.evrara.tab.SkApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class NewsTask extends AsyncTask<Void, Void, Void> {

    private static final boolean DEBUG = false;

    private final String TAG = getClass().getSimpleName();

    private Context activity = null;

    private String errorMessage = "";

    private String id = "";

    private String type = "1";

    String newsXml = null;

    AsyncTaskCompleteListener<String> listener;

    /**
     * An empty id becomes null, which selects the list feed; an empty type becomes "1".
     */
    public NewsTask(Context activity, String newsId, String newsType, AsyncTaskCompleteListener<String> cl) {

        if ((newsId == null) || "".equals(newsId))
            newsId = null;

        if ((newsType == null) || "".equals(newsType))
            newsType = "1";

        id = newsId;
        this.activity = activity;
        type = newsType;
        listener = cl;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            String newsUrl = "http://www.movies.example/website/scripts/xml_feed.php?name=news_android";
            // With an id, the detail URL is built with type and then id filled into its two
            // placeholders.
            if (id != null)
                newsUrl = String.format("http://www.movies.example/website/scripts/xml_feed.php?name=news_detail_android&type=%s&id=%s", type, id);

            newsXml = fetchXml(newsUrl);

        } catch (Exception e) {
            cancel(true);
        } finally {
            // A fetch that returns null without throwing also cancels; the isCancelled check keeps
            // the exception path from cancelling twice.
            if ((newsXml == null) && (!isCancelled())) {
                cancel(true);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (isCancelled()) {
            onCancelled();
        } else {
            try {
                // An exception thrown by the listener is turned into a cancel report.
                listener.onTaskComplete(newsXml);
            } catch (Exception e1) {
                onCancelled();
            }
        }
    }

    @Override
    protected void onCancelled() {
        try {
            // Cancellation passes null, and exceptions from the listener are ignored.
            listener.onTaskCancelled(null);
        } catch (Exception e1) {
        }
    }

    /**
     * Returns null when the folder cannot be set up, the file is missing or stale, reading fails,
     * or the file is empty.
     */
    protected String readXmlCache(String url) {
        String fileContent = null;
        File xmlCacheDirectory, xmlCacheFile;

        try {

            File cacheDir = StorageUtils.getCacheDirectory(activity);
            xmlCacheDirectory = new File(cacheDir.getPath() + "/XmlCache");

            if (!xmlCacheDirectory.exists())
                xmlCacheDirectory.mkdirs();
        } catch (Exception e) {
            return fileContent;
        }

        // Each distinct URL, so each type and id pair, gets its own file.
        String filename = SkApplication.md5(url);

        xmlCacheFile = new File(xmlCacheDirectory, filename);

        if (!xmlCacheFile.exists()) {
            fileContent = null;
        } else {
            // check how old the cache file is
            long lastModified = xmlCacheFile.lastModified();
            long todaysMillis = new Date().getTime();
            // Integer division truncates: a file 60 minutes 59 seconds old gives 60 and still
            // counts as fresh, while one 61 minutes old gives 61 and returns null.
            int minutes = (int) ((todaysMillis - lastModified) / 60000);

            if (minutes <= 60) {

                // read the xml cache file
                String line;
                fileContent = "";
                try {
                    BufferedReader br = new BufferedReader(new FileReader(xmlCacheFile.getAbsolutePath()));
                    line = br.readLine();

                    while (line != null) {
                        // readLine drops line breaks, so the lines are joined with nothing between
                        // them.
                        fileContent += line;
                        line = br.readLine();
                    }
                    br.close();
                } catch (Exception e) {
                    fileContent = null;
                }
                if ("".equals(fileContent))
                    fileContent = null;

            } else {
                fileContent = null;
            }
        }

        return fileContent;
    }

    /**
     * Overwrites any existing file for the URL; write errors are ignored.
     */
    protected void saveXmlCache(String url, String xmlContent) {

        File cacheDir = StorageUtils.getCacheDirectory(activity);
        File xmlCacheDirectory = new File(cacheDir.getPath() + "/XmlCache");

        if (!xmlCacheDirectory.exists())
            xmlCacheDirectory.mkdirs();

        // create new cache file
        String filename = SkApplication.md5(url);
        File xmlCacheFile = new File(xmlCacheDirectory, filename);

        // save the file to cache
        try {
            BufferedWriter bfw = new BufferedWriter(new FileWriter(xmlCacheFile));
            bfw.write(xmlContent);
            bfw.close();
        } catch (Exception e) {
        }
    }

    public String fetchXml(String url) {
        String fetchedXml = readXmlCache(url);

        if ((fetchedXml == null) || ("".equals(fetchedXml))) {

            SAXReader reader = new SAXReader();
            // keep the remote feed from pulling in external entities
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // If the parser rejects one of these features it throws SAXException, which is
                // ignored, and the settings after it in this block are skipped.
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
            }
            // Type "1" feeds are read as ISO-8859-1; other types leave the encoding unset.
            if (type.equals("1"))
                reader.setEncoding("iso-8859-1");

            Document doc;

            fetchedXml = null;

            try {
                doc = reader.read(url);
            } catch (DocumentException e) {
                // A parse failure returns null and writes no cache file.
                return fetchedXml;
            }

            // Only the root element is serialised, so the XML declaration is not kept in the
            // returned or cached text.
            fetchedXml = doc.getRootElement().asXML();

            saveXmlCache(url, fetchedXml);
        }

        return fetchedXml;

    }
}
