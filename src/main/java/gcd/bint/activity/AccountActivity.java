/*
 * Shows the logged-in user's account screen: nickname with an optional clan tag, premium days with
 * the expiry date, and a platinum key field. Both header lines read from the shared User
 * singleton, and the key field starts with the value in the DB.user() store. Each edit that yields
 * a well-formed key posts it to the server's checkPlatinumKey endpoint, and the reply updates
 * User, the stored key and the field's colour together. A long press on the logout icon ends the
 * session through AppActivity.logout.
 */
package gcd.bint.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.ContentFrameLayout;

import gcd.bint.R;
import gcd.bint.model.DateFormat;
import gcd.bint.model.User;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.widget.AppEditText;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONObject;

import timber.log.Timber;

public class AccountActivity extends AppActivity implements View.OnClickListener, View.OnLongClickListener
{

    private ContentFrameLayout content;

    private AppTextView mNickNameWithClanTag;
    private AppTextView mPremium;
    private AppEditText mPlatinumKey;
    private AppCompatImageView mLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Timber.i("----- onCreate -----");

        Common.fullScreenNoTitle(this);

        // Fetched before setContentView so the background image sits on the root content frame,
        // behind whatever the inflated layout draws.
        this.content = findViewById(android.R.id.content);
        this.content.setBackgroundResource(R.drawable.bg_image);

        setContentView(R.layout.account_activity);

        this.mNickNameWithClanTag = findViewById(R.id.nickname_with_clan_tag);
        this.mPremium = findViewById(R.id.premium);
        this.mLogout = findViewById(R.id.logout);
        this.mPlatinumKey = findViewById(R.id.platinum_key);

        this.mLogout.setOnClickListener(this);
        this.mLogout.setOnLongClickListener(this);

        // The clan tag is appended in amber brackets only when it is non-null; a null tag leaves
        // just the nickname, and the whole string goes through HTML conversion.
        this.mNickNameWithClanTag.setText(Converter.fromHtml(User.instance().getNickName()
                + (User.instance().getClanTag() == null ? "" : " <font color='#FFB000'>[" + User.instance().getClanTag() + "]</font>")));

        // The day count also picks the plural word. The expiry date is shown only while isPremium
        // is true, otherwise ---. Each space in the formatted date becomes the R.string.in text
        // padded with spaces.
        int premiumDays = Converter.calculatePremiumDays(User.instance().getPremium());
        this.mPremium.setText(Converter.fromHtml(String.format(getString(R.string.account_activity_premium), premiumDays, pluralForm(premiumDays, getString(R.string.day), getString(R.string.day1), getString(R.string.day2)),
                User.instance().isPremium() ? Common.date(User.instance().getPremium(), DateFormat.DD_MM_YY_HH_MM_SS).replace(" ", String.format(" %s ", getString(R.string.in))) : "---")));

        // Set before the filters and the watcher are attached, so the stored key is neither
        // filtered nor re-checked with the server when the screen opens.
        this.mPlatinumKey.setText(DB.user().getString("platinum_key", ""));
        this.mPlatinumKey.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(24)});
        this.mPlatinumKey.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                String playformKey = mPlatinumKey.getText().toString().trim();

                // Anything shorter than 24 characters after trimming, or with fewer than four
                // dash-separated parts, only resets the colour to white and sends no request. With
                // the 24-character cap, only a key of exactly 24 characters reaches the server.
                if (playformKey.trim().length() == 0 || playformKey.length() < 24 || playformKey.split("-").length < 4)
                {
                    mPlatinumKey.setTextColor(Color.WHITE);
                    return;
                }

                // Each qualifying edit sends its own form POST with the key as platinumKey, and
                // the reply is handled asynchronously through OkHttpResponse.
                OkHttp.instance().builder()
                        .build()
                        .newCall
                                (
                                        new Request.Builder()
                                                .url
                                                        (
                                                                new HttpUrl.Builder()
                                                                        .scheme("https")
                                                                        .host("app.example")
                                                                        .addPathSegments("api/v3/app/checkPlatinumKey")
                                                                        .build()
                                                        )
                                                .post
                                                        (
                                                                new FormBody.Builder()
                                                                        .add("platinumKey", playformKey)
                                                                        .build()
                                                        )
                                                .build()
                                )
                        .enqueue
                                (
                                        new OkHttpResponse(new OkHttpResponse.AbstractEvent()
                                        {
                                            @Override
                                            public void ok(JSONObject jsonObject) throws Exception
                                            {
                                                // A status of 0, or a missing status because optInt
                                                // defaults to 0, means the key was rejected: it is
                                                // cleared from User and storage and the field turns
                                                // red. Any other status stores the key in both
                                                // places and turns the field green.
                                                if (jsonObject.optInt("status") == 0)
                                                {
                                                    User.instance().setPlatinumKey(null);
                                                    DB.user().remove("platinum_key");
                                                    // Colour changes go through runOnUiThread because
                                                    // the response callback is not assumed to run on the
                                                    // main thread.
                                                    runOnUiThread(() -> mPlatinumKey.setTextColor(Color.RED));
                                                }
                                                else
                                                {
                                                    User.instance().setPlatinumKey(playformKey);
                                                    DB.user().encode("platinum_key", playformKey);
                                                    runOnUiThread(() -> mPlatinumKey.setTextColor(getResources().getColor(R.color.green)));
                                                }

                                            }

                                            @Override
                                            public void error(Call call, IOException e)
                                            {
                                                // Network failures are only logged; the field keeps
                                                // its colour and the stored key is unchanged.
                                                Timber.e(e);
                                            }
                                        })
                                                .responseLog());
            }
        });

    }

    /**
     * Picks a word form from the last two digits of n. 11 to 19 give form5, a last digit of 2 to 4
     * gives form2, a last digit of 1 gives form1, and anything else gives form5. For example, 21
     * gives form1, 112 gives form5, 23 gives form2 and 0 gives form5.
     */
    private String pluralForm(int n, String form1, String form2, String form5)
    {
        n = Math.abs(n) % 100;
        int n1 = n % 10;
        if (n > 10 && n < 20)
        {
            return form5;
        }
        if (n1 > 1 && n1 < 5)
        {
            return form2;
        }
        if (n1 == 1)
        {
            return form1;
        }
        return form5;
    }

    @Override
    public void onClick(View view)
    {
        // A short tap only shows a toast; logging out needs a long press.
        if (view.getId() == R.id.logout)
        {
            new AppToast(this, this.getString(R.string.main_toast_logout));
        }
    }

    @Override
    public boolean onLongClick(View view)
    {
        if (view.getId() == R.id.logout)
        {
            // No message is passed, so LoginActivity opens without one. Returning false leaves the
            // long press unconsumed, so the view may still report a click on release.
            logout(null);
        }
        return false;
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
