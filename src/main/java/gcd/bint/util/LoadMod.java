/*
 * Fetches one mod's details from the remote API and passes the first result to a callback. The
 * constructor builds and enqueues the request at once, hiding the loading indicator when the
 * response arrives. The caller may abort it through cancel.
 */
package gcd.bint.util;

import android.content.Context;

import gcd.bint.R;
import gcd.bint.model.Game;
import gcd.bint.model.User;
import gcd.bint.view.Loading;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadMod
{
    private Call call;
    private Loading mLoading;
    
    public LoadMod(final Context context, long modId, final Listener listener){
        // Without a session nothing is requested, so both call and mLoading stay null.
        if (User.instance().getSessionId() == null)
            return;
        mLoading = new Loading(context);
        mLoading.setText(context.getString(R.string.loading_default));
        // The query names the game as "wotb" (the enum name lowercased) and passes the single mod
        // id as the ids parameter.
        call = OkHttp.instance().builder().build().newCall(new Request.Builder()
            .addHeader("Session-Id", User.instance().getSessionId())
            .url(new HttpUrl.Builder()
                .scheme("https")
                .host("bint.dev")
                .addPathSegments("api/v3/mods")
                .addQueryParameter("game", Game.WOTB.name().toLowerCase())
                .addQueryParameter("ids", String.valueOf(modId))
                .build())
            .build());
        call.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent()
        {
            @Override
            public void ok(JSONObject result)
            throws Exception
            {
                mLoading.hide();
                // A status other than "ok" only hides the loader; the listener is not called.
                switch (result.getString("status"))
                {
                    case "ok":
                        JSONArray array = result.getJSONArray("data");
                        // An empty data array also ends silently; otherwise only element 0 is
                        // used.
                        if (array.length() == 0)
                            return;
                        listener.mod(array.getJSONObject(0));
                }
            }
        }));
    }
    
    /**
     * The null check covers the constructor's early return when there is no session.
     */
    public void cancel(){
        if (call != null)
            call.cancel();
    }
    
    public interface Listener {
        void mod(JSONObject info)
        throws Exception;
    }
}
