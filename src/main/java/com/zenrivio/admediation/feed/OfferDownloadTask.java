/*
 * Downloads one offer zip in the background, saves it under files/offers, and unzips it into the
 * app's files directory. doInBackground receives the URL and the file name, and downloadOffer
 * copies the stream into the offer file. It returns the file path on success and an empty string
 * on failure. onPostExecute runs on the main thread, where a non-empty path is installed and the
 * listener is told the file name. Failures reach the listener through onError during the download.
 */
package com.zenrivio.admediation.feed;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.admediation.AdDownloadListener;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.UrlStreamReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OfferDownloadTask extends AsyncTask {

    private static final String TAG = OfferDownloadTask.class.getSimpleName();
    private AdDownloadListener listener;
    private String fileName;
    private Context context;

    public OfferDownloadTask(Context context) {
        this.context = context;
    }

    public UrlStreamReader getDownloader() {
        return new UrlStreamReader();
    }

    /**
     * Returns null when the file cannot be opened; copyStream treats that as a failed copy.
     */
    public OutputStream openOutput(File offerFile) {
        FileOutputStream offerOutput = null;
        try {
            offerOutput = new FileOutputStream(offerFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
        }
        return offerOutput;
    }

    /**
     * @param config offer URL followed by the file name to store it under
     * @return path of the stored offer, or an empty string on failure
     */
    protected String downloadOffer(String... config) {

        // The file name must be stored before getOfferFile, which builds the target path from it.
        this.fileName = config[1];
        String offerUrl = config[0];

        InputStream input = getDownloader().openStream(offerUrl);

        // With no stream, the listener gets NO_OFFER and the empty result stops installation
        // later.
        if (input == null) {
            if (listener != null) {
                listener.onError(AdError.NO_OFFER);
            }
            return "";
        } else {
            File offerFile = getOfferFile();
            String zipPath = offerFile.getAbsolutePath();
            // copyStream returns true on failure, so a failed copy clears the path and nothing is
            // installed.
            if (copyStream(input,offerFile)) {
                zipPath = "";
            }
            return zipPath;
        }
    }

    public void setListener(AdDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Only a non-empty path leads to installation and onDownloadComplete; the file name reported
     * is the one passed to execute.
     */
    protected void handleResult(String s) {
        super.onPostExecute(s);
        if (s != null) {
            if (!s.equals("")) {
                installOffer(s);

                if (listener != null) {
                    listener.onDownloadComplete(fileName);
                }
            }
        }
    }

    /**
     * @return true when the copy failed
     */
    public boolean copyStream(InputStream input,File offerFile) {
        boolean status = false;
        OutputStream offerOutput = openOutput(offerFile);

        if (offerOutput != null) {
            // Copies in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int numRead = 0;
            try {
                while((numRead = input.read(buffer)) != -1) {
                    offerOutput.write(buffer, 0, numRead);
                }
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(AdError.INTERNAL_ERROR);
                }
                // A read or write error also reports INTERNAL_ERROR to the listener before the
                // task returns.
                status = true;
            } finally {
                try {
                    offerOutput.close();
                    input.close();
                } catch (IOException e) {

                }
            }
        } else {
            status = true;
        }

        return status;
    }

    /**
     * Creates files/offers when missing; the result is files/offers/<fileName>.
     */
    public File getOfferFile() {
        File dir = new File(context.getFilesDir().getAbsolutePath() +
                File.separator + "offers");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir.getAbsolutePath() + File.separator + fileName);
    }

    public void installOffer(String path) {
        File srcFile = new File(path);
        String target = context.getFilesDir().getAbsolutePath();
        File destFile = new File(target);
        if(!destFile.exists()) {
            destFile.mkdir();
        }
        // Extracts into the root of the files directory, not into the offers folder.
        AdUtils.unzipFile(srcFile, destFile);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Every argument must be a String; copying into String[] throws ArrayStoreException
        // otherwise.
        return downloadOffer(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String)o);
    }
}
