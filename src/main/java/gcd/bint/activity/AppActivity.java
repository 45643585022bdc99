/*
 * Base activity that adds a shared logout: it clears the session id from User and storage, then
 * restarts LoginActivity as a fresh task.
 */
package gcd.bint.activity;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import gcd.bint.model.User;
import gcd.bint.util.DB;

public class AppActivity extends AppCompatActivity
{
    protected void logout(String message)
    {
        User.instance().setSessionId(null);
        DB.user().remove("session_id");

        Intent intent = new Intent(this, LoginActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The message extra is added only when non-null.
        if (message != null)
        {
            intent.putExtra("message", message);
        }

        startActivity(intent);

        finish();
    }



}
