package com.normerel.support.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.normerel.support.Config;
import com.normerel.support.R;

/**
 * Screen shown once a session has ended, by the person, by the agent or from the notification.
 * It offers to start over with a new code.
 */
public class EndedSharingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ended_sharing);

        // The terminate callback passes the agent's text; other routes show the default.
        String text = getIntent().getStringExtra(Config.TERMINATE_TEXT);
        TextView endedText = findViewById(R.id.endedText);
        endedText.setText(text != null ? text : getString(R.string.sharing_ended));

        findViewById(R.id.startOverButton).setOnClickListener(v -> {
            // A fresh task, so Back does not return to a screen of the ended session.
            Intent intent = new Intent(this, CodeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }
}
