/*
 * Shared server and website addresses. The HTTPS servlet base is extended with endpoint names by
 * InstaTabFragment. CheckRatesFragment implements this interface but writes its own full URL.
 */
package com.normetix.ui.syvavex;

public interface Configs {
	public static final String SERVER_URL="http://203.0.113.10/servlets/ASTPPAdmin/";
	public static final String SERVER_URL_HTTPS="https://sip.voicecall.example/servlets/ASTPPAdmin/";
	public static final String SERVER_IP_DOMAIN="203.0.113.10";
	public static final String REGISTER_URL="http://www.voicecall.example/Register";
	public static final String ADD_BALANCE_URL="http://www.voicecall.example";
	public static final String RATES_URL="http://www.voicecall.example/Rates";
	public static final String CHANGE_CLI_URL="http://www.voicecall.example";
}
