/*
 * Looks up accounts by exact name through the regional account list endpoint. It returns the
 * response's "data" array, or null when the response has no body.
 */
package gcd.bint.util;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WoTBApi {

    private final OkHttpClient client;
    private final String region;

    public WoTBApi(String region) {
        client = OkHttp.instance().builder().build();
        this.region = region;
    }

    public JSONArray search(String name) throws IOException, JSONException {
        // The region becomes the top-level domain, so "eu" gives host "api.wotblitz.eu". The empty
        // segment adds a trailing slash, giving "/wotb/account/list/".
        Response response = client.newCall(new Request.Builder().url(new HttpUrl.Builder()
                .scheme("https")
                .host("api.wotblitz." + region)
                .addPathSegments("wotb/account/list")
                .addPathSegment("")
                .addQueryParameter("application_id", "YOUR_APPLICATION_ID")
                .addQueryParameter("search", name)
                .addQueryParameter("type", "exact")
                .build())
                .get()
                .build()).execute();
        ResponseBody body = response.body();
        JSONArray data = null;
        if (body != null) {
            JSONObject json = new JSONObject(body.string());
            // Throws JSONException when "data" is missing or is not an array.
            data = json.getJSONArray("data");
        }
        return data;
    }
}
