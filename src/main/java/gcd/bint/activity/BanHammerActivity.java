/*
 * Shows details about the author of one chat message, passed in as a Parcelable ChatMessage extra:
 * the owner id with the nickname, and the IP address. Tapping the info icon opens an external IP
 * lookup page for that address.
 */
package gcd.bint.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.ContentFrameLayout;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.ChatMessage;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.widget.AppTextView;

import java.util.Objects;

import timber.log.Timber;

public class BanHammerActivity extends AppCompatActivity implements View.OnClickListener
{

    private ContentFrameLayout content;

    private ChatMessage message;
    private AppTextView mOwnerIdAndNickname;
    private AppTextView mIpAddress;
    private AppCompatImageView mIpAddressInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Timber.i("----- onCreate -----");

        Common.fullScreenNoTitle(this);

        this.content = findViewById(android.R.id.content);

        setContentView(R.layout.ban_hammer_activity);


        // The message extra is required; requireNonNull throws if it is missing, so the screen
        // cannot open without one.
        this.message = Objects.requireNonNull(getIntent().getParcelableExtra("message"));
        this.mOwnerIdAndNickname = findViewById(R.id.owner_id_and_nickname);
        this.mIpAddress = findViewById(R.id.ip_address);
        this.mIpAddressInfo = findViewById(R.id.ip_address_info);
        this.mIpAddressInfo.setOnClickListener(this);

        // Formatted with StaticVars.LOCALE. The %d needs getOwner to return an integer type, which
        // is shown in grey brackets before the nickname, for example [42] followed by the name.
        this.mOwnerIdAndNickname.setText
                (
                        Converter.fromHtml
                                (
                                        String.format
                                                (
                                                        StaticVars.LOCALE,
                                                        "<font color='#cecece'>[%d]</font> %s",
                                                        message.getOwner(),
                                                        message.getNickname()
                                                )
                                )
                );

        // The IP is shown exactly as stored in the message.
        this.mIpAddress.setText(this.message.getIp());
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.ip_address_info)
        {
            // The IP is inserted as the host query parameter of the check-host.net lookup URL.
            Common.openUrl(this, String.format("https://check-host.net/ip-info?host=%s", this.message.getIp()));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
