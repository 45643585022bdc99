/*
 * Shows the login screen with region sign-in buttons and a row of community links. onCreate
 * registers this activity as the click listener for every button, and onClick routes by view id.
 * Link buttons open a URL through Common.openUrl, and region buttons call auth, which starts
 * AuthActivity. A launching intent can carry a "message" extra, which is shown in an error panel.
 * Pressing back finishes the activity.
 */
package gcd.bint.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.cardview.widget.CardView;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.Region;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.widget.AppTextView;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Common.fullScreenNoTitle(this);
	
	    // The background goes on the root content frame rather than the inflated layout, so it
	    // sits behind whatever login_activity draws.
	    final ContentFrameLayout content = findViewById(android.R.id.content);
	    content.setBackgroundResource(R.drawable.bg_image);
        
        setContentView(R.layout.login_activity);
        
        LinearLayout
                socialWargamingOfficialForum = findViewById(R.id.login_social_button_wotb_official_forum),
                socialVk                     = findViewById(R.id.login_social_button_vk),
                socialDiscord                = findViewById(R.id.login_social_button_discord),
                socialBintForum              = findViewById(R.id.login_social_button_bint_forum),
                socialTelegram               = findViewById(R.id.login_social_button_telegram),
                social4PDA                   = findViewById(R.id.login_social_button_4pda);
        
        CardView
                authRu   = findViewById(R.id.login_button_region_ru),
                authEu   = findViewById(R.id.login_button_region_eu),
                authNa   = findViewById(R.id.login_button_region_na),
                authAsia = findViewById(R.id.login_button_region_asia);
        
        AppTextView
                appVersion          = findViewById(R.id.login_layout_bottom_app_version),
                user_agreement_text = findViewById(R.id.login_user_agreement),
                error_message_text  = findViewById(R.id.login_layout_error_message_text);
        
        socialWargamingOfficialForum.setOnClickListener(this);
        socialVk.setOnClickListener(this);
        socialDiscord.setOnClickListener(this);
        socialBintForum.setOnClickListener(this);
        socialTelegram.setOnClickListener(this);
        social4PDA.setOnClickListener(this);
        // Converter renders the agreement resource string into the text view with its links
        // clickable.
        Converter.fromHtmlWithLinks(
                this,
                user_agreement_text,
                0,
                getResources().getString(R.string.login_user_agreement)
        );
        
        authRu.setOnClickListener(this);
        authEu.setOnClickListener(this);
        authNa.setOnClickListener(this);
        authAsia.setOnClickListener(this);
        
        // Shows the version as "V-" plus versionName, for example "V-2.1" when versionName is
        // "2.1".
        appVersion.setText(String.format("V-%s", App.getInstance().INFO.versionName));
        
        // The panel is shown only when the extra exists; otherwise it keeps the visibility set in
        // the layout. The parent of the text view must be a LinearLayout, or the cast throws
        // ClassCastException.
        if(getIntent().hasExtra("message")) {
            ((LinearLayout) error_message_text.getParent()).setVisibility(View.VISIBLE);
            error_message_text.setText(getIntent().getStringExtra("message"));
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // Each case matches one view id registered in onCreate; any other id falls through and
        // does nothing.
        switch(v.getId()) {
            case R.id.login_social_button_wotb_official_forum:
                // The topic is chosen by a case-insensitive check of the locale language: "ru"
                // picks the first address and anything else picks the second. StaticVars.LOCALE
                // must be non-null here.
                Common.openUrl(
                        this,
                        StaticVars.LOCALE.getLanguage().equalsIgnoreCase("ru")
                                ? "https://forum.wotblitz.ru/index.php?/topic/74619-bint-\u0443\u043c\u043d\u044b\u0439-\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a-\u043c\u043e\u0434\u043e\u0432-\u043d\u0430-android-\u0438-\u043f\u043a"
                                : "https://forum.wotblitz.eu/index.php?/topic/51954-bint-smart-mod-installer-for-android-and-pc"
                );
                break;
            case R.id.login_social_button_vk:
                Common.openUrl(this, "vkontakte://vk.com/example.page");
                break;
            case R.id.login_social_button_discord:
                // The same "ru" language test picks between the two invite links.
                Common.openUrl(
                        this,
                        (StaticVars.LOCALE.getLanguage().equalsIgnoreCase("ru")
                                ? "https://discord.gg/exampleRu" : "https://discord.gg/exampleEn")
                );
                break;
            case R.id.login_social_button_bint_forum:
                Common.openUrl(this, "https://forum.modhub.example");
                break;
            case R.id.login_social_button_telegram:
                Common.openUrl(this, "https://t.me/example_channel");
                break;
            case R.id.login_social_button_4pda:
                Common.openUrl(this, "https://4pda.ru/forum/index.php?showtopic=842922");
                break;
            case R.id.login_button_region_ru:
                auth(Region.RU);
                break;
            case R.id.login_button_region_eu:
                auth(Region.EU);
                break;
            case R.id.login_button_region_na:
                auth(Region.NA);
                break;
            case R.id.login_button_region_asia:
                auth(Region.ASIA);
                break;
        }
    }
    
    /**
     * The region is passed as its lowercased enum name, so Region.NA becomes "na" and Region.ASIA
     * becomes "asia".
     */
    private void auth(Region region)
    {
        // The login screen is not finished here, so it stays on the back stack under AuthActivity.
        startActivity(new Intent(this, AuthActivity.class).putExtra("region", region.name().toLowerCase()));
    }
    
    /**
     * Back closes this screen directly with finish.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }
}
