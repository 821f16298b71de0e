/*
 * Handles the submit press on the feedback screen: it reads two selected list positions and the
 * typed text, passes the value built from them back to the feedback object, and hands another
 * value from that object to the object returned by N().
 */
package unnamed;

import android.view.View;

import com.mobclick.android.UmengFeedback;

public final class FeedbackSubmitListener implements View.OnClickListener
{
    final UmengFeedback feedback;

    public FeedbackSubmitListener(UmengFeedback feedback)
    {
        this.feedback = feedback;
    }

    @Override
    public final void onClick(View v)
    {
        int appIndex = UmengFeedback.a(this.feedback).getSelectedItemPosition();
        int categoryIndex = UmengFeedback.b(this.feedback).getSelectedItemPosition();
        String content = UmengFeedback.c(this.feedback).getText().toString();
        UmengFeedback.a(this.feedback, UmengFeedback.a(this.feedback, appIndex, categoryIndex, content));
        UmengFeedback.N().a(UmengFeedback.d(this.feedback));
        // finish() runs last, after every value has been read from the screen's views.
        this.feedback.finish();
    }
}
