// Stand-in for com.mobclick.android.UmengFeedback of the feedback library: the feedback screen,
// with two spinners, a text field and a submit button wired to unnamed.FeedbackSubmitListener.
package com.mobclick.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import com.androidbox.game.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.FeedbackSubmitListener;

public class UmengFeedback extends Activity
{
    private static final Sender SENDER = new Sender();

    private Spinner app;
    private Spinner category;
    private EditText content;
    private JSONObject payload;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        setContentView(R.layout.umeng_feedback);
        this.app = (Spinner) findViewById(R.id.feedback_app);
        this.category = (Spinner) findViewById(R.id.feedback_category);
        this.content = (EditText) findViewById(R.id.feedback_content);
        findViewById(R.id.feedback_submit).setOnClickListener(new FeedbackSubmitListener(this));
    }

    public static Spinner a(UmengFeedback f)
    {
        return f.app;
    }

    public static Spinner b(UmengFeedback f)
    {
        return f.category;
    }

    public static EditText c(UmengFeedback f)
    {
        return f.content;
    }

    public static JSONObject a(UmengFeedback f, int app, int category, String content)
    {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("app", Integer.valueOf(app));
        m.put("category", Integer.valueOf(category));
        m.put("content", content);
        return new JSONObject(m);
    }

    public static void a(UmengFeedback f, JSONObject payload)
    {
        f.payload = payload;
    }

    public static JSONObject d(UmengFeedback f)
    {
        return f.payload;
    }

    public static Sender N()
    {
        return SENDER;
    }
}
