package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.normetix.ui.SipHome;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.R;
import com.syvavex.voip.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class WebViewScreensTest {
	SipHome home;

	@Before
	public void signIn() throws Exception {
		Stand.server();
		Stand.account("5550001", "alicepass1");
		home = Stand.home();
	}

	@Test
	public void purchaseCreditsOpensTheAddBalancePage() throws Exception {
		Stand.tile(home, "Purchase Credits");
		View page = Stand.shown(home, "account", AddFundsWebViewFragment.class).getView();
		WebView web = (WebView) page.findViewById(R.id.webView1);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(Configs.ADD_BALANCE_URL, shadow.getLastLoadedUrl());

		shadow.setCanGoBack(true);
		page.findViewById(R.id.imageView1).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		page.findViewById(R.id.imageView4).performClick();
		assertEquals(1, shadow.getReloadInvocations());
		page.findViewById(R.id.imageView2).performClick();
		assertEquals(0, shadow.getGoForwardInvocations());
		page.findViewById(R.id.imageView3).performClick();
	}

	@Test
	public void contactSupportSignsInOnce() throws Exception {
		Stand.tile(home, "Contact Support");
		WebView web = (WebView) Stand.shown(home, "account", SupportTicketWebViewFragment.class).getView()
				.findViewById(R.id.webView1);
		ShadowWebView shadow = shadowOf(web);
		String login = "https://voxline.example/support/login.php";
		assertEquals(login, shadow.getLastLoadedUrl());

		shadow.getWebViewClient().onPageFinished(web, login);
		String script = shadow.getLastLoadedUrl();
		assertTrue(script.startsWith("javascript:"));
		assertTrue(script.contains("'5550001'") && script.contains("'alicepass1'") && script.contains("submit()"));
		shadow.getWebViewClient().onPageFinished(web, login);
		assertEquals(script, shadow.getLastLoadedUrl());
	}
}
