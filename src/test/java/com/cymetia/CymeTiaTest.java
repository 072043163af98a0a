/*
 * Robolectric tests of CymeTia on its own. They check that its privacy page answers once, that
 * closing it sends no answer and that a load error stays visible. They also check recharge answers
 * from a local PlatformServer and after that server stops.
 */
package com.cymetia;

import static com.privevia.sdk.HostExample.APP_ID;
import static com.privevia.sdk.HostExample.APP_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cymetia.server.PlatformServer;
import com.privevia.sdk.HostExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CymeTiaTest {

    /**
     * Every listener call is recorded as text; setUp re-inits the singleton so this test's list
     * receives the calls.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        CymeTia.getInstance().init(RuntimeEnvironment.getApplication(), APP_ID, APP_KEY, new CymeTia.Listener() {
            @Override
            public void onPrivacyResult(boolean agree) {
                heard.add("privacy " + agree);
            }

            @Override
            public void onRechargeResult(int code, String msg, String orderNo, CymeTiaPay pay) {
                heard.add(code + " " + orderNo + " " + pay.productId);
            }
        });
    }

    private PrivacyActivity showPrivacy() {
        CymeTia.getInstance().showPrivacy();
        // Builds the Activity from the Intent that showPrivacy started, so the page runs as
        // showPrivacy launched it.
        return Robolectric.buildActivity(PrivacyActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void privacyPageDecidesOnce() {
        PrivacyActivity page = showPrivacy();
        assertEquals("http://127.0.0.1:8390/sdk-h5/privacy?app_id=" + APP_ID,
                shadowOf(HostExample.pageView(page)).getLastLoadedUrl());
        // A reject after an agree must be ignored, because only the first answer reaches the
        // listener.
        HostExample.pageScript(page).onPrivacyAgree();
        HostExample.pageScript(page).onPrivacyReject();
        assertEquals(List.of("privacy true"), heard);
        assertTrue(page.isFinishing());
    }

    @Test
    public void privacyPageClosesWithoutResult() {
        PrivacyActivity page = showPrivacy();
        // Closing reports nothing to the listener, not even a rejection.
        HostExample.pageScript(page).close();
        assertTrue(page.isFinishing());
        assertEquals(List.of(), heard);
    }

    @Test
    public void privacyPageKeepsLoadErrorInSight() {
        WebView view = HostExample.pageView(showPrivacy());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A host-lookup error followed by page-finished must still leave a visible TextView on top
        // of the WebView's layout.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "");
        client.onPageFinished(view, "");
        ViewGroup layout = (ViewGroup) view.getParent();
        View top = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(top instanceof TextView && top.isShown());
    }

    @Test
    public void rechargeAnswersWithOrderNumberOrNetworkFailure() throws Exception {
        CymeTiaPay pay = new CymeTiaPay();
        pay.productId = "gem60";
        PlatformServer server = new PlatformServer(APP_ID, APP_KEY);
        try {
            server.setRechargeAnswer(0, "paid");
            CymeTia.getInstance().createRecharge(pay);
            // The answer arrives on the main looper, so await idles it until the listener has run.
            HostExample.await(() -> heard.size() == 1);
        } finally {
            server.stop();
        }
        // With the server stopped the POST fails, giving code -1 and an empty order number, hence
        // the double space in "-1  gem60".
        CymeTia.getInstance().createRecharge(pay);
        HostExample.await(() -> heard.size() == 2);
        assertEquals(List.of("0 NO1 gem60", "-1  gem60"), heard);
    }
}
