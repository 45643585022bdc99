package gcd.bint.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Sends an HTTP HEAD request to the first URL given to execute and reports the Content-Length
 * header. doInBackground runs off the main thread, and onPostExecute delivers the result to the
 * listener on the main thread. The result is -1 on an IOException and also when the server reports
 * no length, because getContentLength returns -1 then. Only urls[0] is used.
 */
public class GetContentLenght extends AsyncTask<String, Void, Integer> {

    private final Listener listener;

    public GetContentLenght(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Integer doInBackground(String... urls) {
        int contentLength;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            // HEAD fetches only the headers, so the body is never downloaded.
            connection.setRequestMethod("HEAD");
            contentLength = connection.getContentLength();
        } catch (IOException e) {
            Timber.e(e);
            return -1;
        } finally {
            // Runs on both the success and the error path, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return contentLength;
    }

    @Override
    protected void onPostExecute(Integer result) {
        listener.content(result);
    }

    public interface Listener {
        void content(int content);
    }

}
