package kr.mudo114.rokisportsnawalacokr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

// Shows a push's message while the app is not in front; the button opens MainActivity on the push's url
public class AlimActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alim);

        TextView textView = findViewById(R.id.textview);
        textView.setText(getIntent().getStringExtra("msg"));

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlimActivity.this, MainActivity.class);
                intent.putExtra("url", getIntent().getStringExtra("url"));
                startActivity(intent);
                finish();
            }
        });
    }
}
