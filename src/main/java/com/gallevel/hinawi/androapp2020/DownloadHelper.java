package com.gallevel.hinawi.androapp2020;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress chunk by chunk.
 */
public class DownloadHelper
{
    /**
     * Receives the size and progress of a download; reportProgress returns true to stop it.
     */
    public interface ProgressListener
    {
        void setTotalBytes(long totalBytes);

        boolean reportProgress(long bytesSoFar);

        int getBufferSize();
    }

    /**
     * Fetches the url into a temporary file next to the target and renames it when complete, so
     * a refused, failed or stopped download leaves no file behind.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The .part file sits in the target's folder, so the final rename stays within one folder.
        File partFile = new File(file.getPath() + ".part");
        try
        {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any status outside 200-299 is an error, including a redirect that was not followed.
            if (code < 200 || code > 299)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null)
            {
                // Parameters such as "; charset=utf-8" are dropped and the type is lowercased, so
                // entries in unacceptableMimeTypes must be bare lowercase types like "text/html".
                type = type.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(type))
                {
                    throw new IOException("Unacceptable content type: " + type);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            long total = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try
            {
                while (!stopped)
                {
                    // Fill one whole chunk (or up to the end) before reporting.
                    int length = 0;
                    int n;
                    while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0)
                    {
                        length += n;
                    }
                    // An empty read means the stream has ended. With an 8192-byte buffer and a
                    // 20000-byte body, progress is reported at 8192, 16384 and 20000.
                    if (length == 0) break;
                    out.write(buffer, 0, length);
                    total += length;
                    // On true the loop ends and the method returns normally; the existing target
                    // stays as it was and the .part file is deleted below.
                    stopped = listener.reportProgress(total);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if (!stopped)
            {
                // Any existing target is removed first, because renameTo is not guaranteed to
                // replace an existing file.
                file.delete();
                if (!partFile.renameTo(file))
                {
                    throw new IOException("Unable to rename " + partFile + " to " + file);
                }
            }
        }
        finally
        {
            // After a successful rename no .part file remains, so this only removes what a failure
            // or a stop left behind.
            partFile.delete();
            connection.disconnect();
        }
    }
}
