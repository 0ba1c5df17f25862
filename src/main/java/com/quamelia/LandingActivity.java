/*
 * Turns a plist array of dictionaries into a column of buttons, one per element, and each button
 * hands its ScreenElement to handleEvent when tapped. onCreate binds the layout, sets the optional
 * title and background, and draws any saved copy of the resource at once. It then calls
 * setupInitialData, passing true while setup is not yet done. Subclasses change only getResource
 * to pick the file, and hasData reports whether any button has been drawn.
 */
package com.quamelia;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import butterknife.ButterKnife;

import com.dd.plist.PropertyListParser;
import com.quamelia.entity.ScreenElement;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.util.Map;

/** Shows the elements of the plist named by the extra "landing" as buttons. */
public class LandingActivity extends BasicActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }
        setupBackground();
        String resource = getResource();
        // A saved copy shows at once, while the portal is asked for a newer one.
        if (new FileHandler(this).getFile(resource).exists()) {
            setupData(resource);
        }
        setupInitialData(resource, !new AppPreferences(this).isSetupDone());
    }

    protected String getResource() {
        return getIntent().getStringExtra("landing");
    }

    @Override
    protected String getBackgroundFileName() {
        return "background.png";
    }

    @Override
    protected boolean hasData() {
        return mainLayout.getChildCount() > 0;
    }

    @Override
    protected void setupData(String resource) {
        try {
            // The root must be an array of dictionaries. Any parse or cast failure is logged below
            // instead of being thrown.
            Object[] items = (Object[]) PropertyListParser.parse(new FileHandler(this).getFile(resource)).toJavaObject();
            // Clearing first lets a second call replace the buttons rather than append to them. A
            // failure mid-loop leaves only the buttons built so far.
            mainLayout.removeAllViews();
            for (Object item : items) {
                Map<?, ?> dict = (Map<?, ?>) item;
                ScreenElement element = new ScreenElement((String) dict.get("title"), (String) dict.get("type"),
                        (String) dict.get("typeExtra"), (String) dict.get("customProperty"),
                        Boolean.TRUE.equals(dict.get("protected")));
                Button button = new Button(this);
                button.setText(element.getTitle());
                button.setOnClickListener(v -> handleEvent(element));
                mainLayout.addView(button);
            }
        } catch (Exception e) {
            Log.e("LandingActivity", "Cannot show " + resource, e);
        }
    }
}
