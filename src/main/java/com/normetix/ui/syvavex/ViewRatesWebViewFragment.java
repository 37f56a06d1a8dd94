/*
 * Overrides only the two hooks that AddFundsWebViewFragment reads, so loading, progress, Back and
 * the buttons behave the same.
 */
package com.normetix.ui.syvavex;

/**
 * The provider's page of all rates, in the same web view screen as AddFundsWebViewFragment.
 */
public class ViewRatesWebViewFragment extends AddFundsWebViewFragment {

	@Override
	String getUrl() {
		return RATES_URL;
	}

	@Override
	String getScreenName() {
		return "View rates webview Screen";
	}
}
