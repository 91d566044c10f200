package com.solrelix.otherpage;

import static com.solrelix.host.HostApplication.loggedIn;
import static com.solrelix.host.HostApplication.server;
import static com.solrelix.host.HostApplication.type;
import static com.solrelix.host.HostApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.solrelix.easypark.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherPagesTest {

    @Test
    public void sendsFeedbackAndAsksForTextWhenEmpty() {
        loggedIn("13800000041");
        ActivityFeedback feedback = Robolectric.buildActivity(ActivityFeedback.class).setup().get();
        feedback.findViewById(R.id.button).performClick();
        // Checked right after the click without waiting, so the empty-text toast is expected on
        // the click itself.
        assertEquals("请填写反馈意见后提交", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.editText, "夜里 锁升不起来");
        feedback.findViewById(R.id.button).performClick();
        waitFor(() -> "反馈提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("13800000041: 夜里 锁升不起来", server.feedback.get(0));
    }

    @Test
    public void versionNotesLoadTheServersPage() throws Exception {
        ActivityEdtionIntro intro = Robolectric.buildActivity(ActivityEdtionIntro.class).setup().get();
        // The shadow reports the URL passed to the web view but loads nothing, so the page is
        // fetched separately below.
        String url = shadowOf((WebView) intro.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(server.url() + "basic/download/version.html", url);
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("EasyPark"));
        }
    }
}
