package com.talleren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Files of the app: the trip route CSVs ("time,lat,lng" lines), the location log, and images and
 * CSVs downloaded from the server.
 */
public class FileUtils {

    private static FileUtils instance;

    public static FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * A local file name made from the whole URL, so different URLs get different files: every
     * character that does not belong in a file name becomes '_'.
     */
    public static String generateFileNameFromUrl(String url) {
        return String.valueOf(url).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Decodes the image at about the requested size: it is scaled down by the largest power of two
     * that keeps both sides at least reqWidth by reqHeight. Returns null when the file is not an
     * image.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The lines of a text file such as a trip CSV; an empty list when it cannot be read.
     */
    public static ArrayList<String> readFile(String path) {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
        }
        return lines;
    }

    /** Copies src to dst, making dst's folder when needed. */
    public static void copy(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        save(new FileInputStream(src), dst);
    }

    /** Writes the stream into the file, closing both. */
    private static void save(InputStream in, File dst) throws IOException {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes the folder and everything in it.
     *
     * @return true when it is gone; false for null or when something could not be deleted
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    /**
     * Appends one line to a log file in external storage, e.g. dir "/com.talleren" and file
     * "/location_update_logs.txt".
     */
    public static void writeToFile(String text, String dir, String fileName) {
        appendLine(text, new File(Environment.getExternalStorageDirectory(), dir), fileName);
    }

    /**
     * Appends one line to a trip CSV, e.g. ApplicationController.CSV_DIR_PATH and "42.csv".
     */
    public static void writeCsv(String line, String dirPath, String fileName) {
        appendLine(line, new File(dirPath), fileName);
    }

    private static void appendLine(String line, File dir, String fileName) {
        dir.mkdirs();
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(dir, fileName), true);
            writer.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }

    public void createDirIfNotExists(String path) {
        new File(path).mkdirs();
    }

    /**
     * Downloads the URL to localPath. The file appears only once it is complete, so a failed
     * download leaves no file behind; an HTTP error status fails it.
     */
    public void copyFileFromURL(String url, String localPath) throws IOException {
        File target = new File(localPath);
        File partial = new File(localPath + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            save(connection.getInputStream(), partial);
            if (!partial.renameTo(target)) {
                throw new IOException("Cannot save " + localPath);
            }
        } finally {
            partial.delete();
            connection.disconnect();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
