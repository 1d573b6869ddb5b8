/*
 * Static file helpers: human-readable sizes, file name cleaning, a background copy that reports
 * progress, parent-directory creation and recursive deletion. They share no state. Only copyFile
 * is asynchronous; it returns at once and reports back through ProgressListener.
 */
package com.telbelia.fileutil;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

public class FileUtils
{
    /**
     * Divides by 1024 at most three times and stops at Gb; for example, 1536 gives "1.5 Kb".
     */
    public static String formatSize(final long size)
    {
        float displaySize = size;
        String suffix = "bytes";

        // The comparisons are strict, so exactly 1024 stays "1024.0 bytes".
        if (displaySize > 1024)
        {
            displaySize /= 1024;
            suffix = "Kb";

            if (displaySize > 1024)
            {
                displaySize /= 1024;
                suffix = "Mb";

                if (displaySize > 1024)
                {
                    displaySize /= 1024;
                    suffix = "Gb";
                }
            }
        }
        // Locale.ENGLISH keeps a dot as the decimal separator on every device.
        return String.format(Locale.ENGLISH, "%.1f %s", displaySize, suffix);
    }

    public static String sanitizeFileName(final String path, final String replacement)
    {
        // Each of : \ / * " ? | < > and ' is replaced, so "a:b/c" with "_" becomes "a_b_c". The
        // replacement goes through replaceAll, so $ and \ in it are treated as special.
        return path.replaceAll("[:\\\\/*\"?|<>']", replacement);
    }

    /**
     * Runs on an AsyncTask. The listener may be null, and its onProgress and onFinished calls
     * arrive on the main thread.
     */
    public static void copyFile(final File src, final File dst, final ProgressListener listener)
    {
        new AsyncTask<Void, Float, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... voids)
            {
                FileOutputStream writer = null;
                FileInputStream reader = null;
                boolean copied = false;

                try
                {
                    writer = new FileOutputStream(dst);
                    reader = new FileInputStream(src);

                    byte[] buf = new byte[8192];
                    // Progress is bytes written divided by the source length read before copying,
                    // giving values from 0 to 1.
                    long toRead = src.length();
                    long pos = 0;

                    while (true)
                    {
                        int read = reader.read(buf);

                        if (read == -1)
                        {
                            // Success is recorded only when end of stream is reached; any
                            // exception on the way leaves it false.
                            copied = true;
                            break;
                        }

                        writer.write(buf, 0, read);
                        pos += read;

                        publishProgress((float) pos / toRead);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if (reader != null)
                            reader.close();

                        if (writer != null)
                            writer.close();
                    }
                    catch (Exception ignored)
                    {
                        // A failure while closing marks the copy as failed, even when every byte
                        // was written.
                        copied = false;
                    }
                }

                return copied;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                if (listener != null)
                    listener.onFinished(aBoolean);
            }

            @Override
            protected void onProgressUpdate(Float... values)
            {
                if (listener != null)
                    listener.onProgress(values[0]);
            }

            @Override
            protected void onCancelled()
            {
                if (listener != null)
                    listener.onFinished(false);
            }
        }.execute();
    }

    public static void ensureParentDirs(final String filePath)
    {
        // The parent is everything before the last slash, so "/a/b/c.apk" creates "/a/b". A path
        // with no slash falls back to ".", and the result of mkdirs is not checked.
        int slashPos = filePath.lastIndexOf("/");
        String dirPath = slashPos != -1 ? filePath.substring(0, slashPos) : ".";
        File dir = new File(dirPath);
        dir.mkdirs();
    }

    public static void ensureParentDirs(final File path)
    {
        ensureParentDirs(path.getAbsolutePath());
    }

    public static void deleteContents(File root, final boolean deleteRoot)
    {
        // A missing path or a plain file is left alone. With deleteRoot false only the contents
        // go, which is how Main clears its cache directory.
        if (root.exists() && root.isDirectory())
        {
            File[] files = root.listFiles();

            if (files != null)
            {
                for (File file : files)
                {
                    if (file.isFile())
                        file.delete();
                    else
                        deleteContents(file, true);
                }
            }

            if (deleteRoot)
            {
                root.delete();
            }
        }
    }

    public interface ProgressListener
    {
        void onProgress(final float value);

        void onFinished(final boolean ok);
    }
}
