/*
 * Fetches the status page from the host and port of the stream URL on a background thread, strips
 * its HTML tags and splits the body into the seven comma fields, filling an ItemResult with
 * listener counts, stream status, bitrate and song title; TrackInfoTask then hands the result to
 * the listener on the main thread. A non-200 answer, any exception, fewer than seven fields or a
 * non-numeric count all give ItemResult.empty().
 */
package com.gallevel.hinawi.androapp2020;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (scheme://host:port/7.html). Its body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * and the song title may hold commas. A bad or unreachable page gives ItemResult.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String>
{
    public ShoutcastInfoTask(RequestListener listener)
    {
        super(listener);
    }

    @Override
    protected ItemResult doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(urls[0]);
            // port -1 keeps the scheme's default port
            connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html")
                    .openConnection();
            // the server answers with the stream itself unless the client looks like a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 10 seconds, so a silent server ends the task in the catch rather
            // than holding it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return ItemResult.empty();

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try
            {
                String line;
                // A cancelled task stops reading early; AsyncTask then calls onCancelled instead
                // of onPostExecute, so the partial result never reaches the listener.
                while ((line = reader.readLine()) != null && ! isCancelled())
                    body.append(line);
            }
            finally
            {
                reader.close();
            }
            // Lines are joined without separators, which is fine for the single-line body this
            // page sends.
            return parse(body.toString());
        }
        catch (Exception ex)
        {
            return ItemResult.empty();
        }
        finally
        {
            // Runs on every exit, including the early non-200 return.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static ItemResult parse(String html)
    {
        // For "<body>12,1,40,100,30,128,Artist, Song</body>" the tags go, and the split limit of 7
        // keeps "Artist, Song" whole as the seventh field.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return ItemResult.empty();

        try
        {
            ItemResult result = new ItemResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        }
        catch (NumberFormatException ex)
        {
            // One unparsable count discards the title and all other fields as well.
            return ItemResult.empty();
        }
    }
}
