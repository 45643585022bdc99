/*
 * Adapts an OkHttp callback to an event object. A 200 body is parsed as a JSON object, a JSON
 * array, or plain text, and a network failure is forwarded to error().
 */
package gcd.bint.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class OkHttpResponse implements Callback {
    private final AbstractEvent event;
    /**
     * When enabled through responseLog(), the full body text is logged before it is parsed.
     */
    private boolean responseLog = false;

    public OkHttpResponse(AbstractEvent event) {
        this.event = event;
    }

    public OkHttpResponse responseLog() {
        responseLog = true;
        return this;
    }

    /**
     * Only 200 is handled. Other codes, and a 200 with no body, reach no event method, not even
     * error(); their response is closed unread.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Timber.i("Response code: %d", response.code());
        switch (response.code()) {
            case 200 -> {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    Timber.e("body == null");
                    return;
                }

                // string() reads the whole body into memory, so the body cannot be read again
                // afterwards.
                String responseText = responseBody.string();
                if (responseLog) Timber.i("Response: %s", responseText);

                try {
                    // The first character picks the type, and text with leading whitespace goes to
                    // html(). Both ok overloads are called in turn, and the one with a code always
                    // receives 200.
                    if (responseText.startsWith("{")) {
                        JSONObject data = new JSONObject(responseText);
                        event.ok(data);
                        event.ok(response.code(), data);
                    } else if (responseText.startsWith("[")) {
                        JSONArray data = new JSONArray(responseText);
                        event.ok(data);
                        event.ok(response.code(), data);
                    } else {
                        event.html(responseText);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            default -> response.close();
        }

    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Transport failures, such as connection or timeout errors, reach error() here. Non-200
        // responses do not.
        event.error(call, e);
    }

    public interface Event {
        void ok(JSONObject data) throws Exception;

        void ok(int code, JSONObject data) throws Exception;

        void ok(JSONArray data) throws Exception;

        void ok(int code, JSONArray data) throws Exception;

        void html(String text) throws Exception;

        void error(Call call, IOException e);
    }

    /**
     * Empty defaults let a caller override only the event methods it uses.
     */
    public static abstract class AbstractEvent implements Event {

        @Override
        public void ok(JSONObject data) throws Exception {

        }

        @Override
        public void ok(int code, JSONObject data) throws Exception {

        }

        @Override
        public void ok(JSONArray data) throws Exception {

        }

        @Override
        public void ok(int code, JSONArray data) throws Exception {

        }

        @Override
        public void html(String text) throws Exception {

        }

        @Override
        public void error(Call call, IOException e) {

        }
    }
}
