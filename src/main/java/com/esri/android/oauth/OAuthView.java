package com.esri.android.oauth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.core.internal.io.handler.CredentialsHandler;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.net.URI;

/**
 * WebView that shows the portal's OAuth 2.0 authorize page, catches the redirect that carries the
 * authorization code, and swaps that code for UserCredentials on a background pool. Construction
 * fails with EsriServiceException unless a client ID and a portal URL are both set.
 */
public class OAuthView extends WebView {

	/**
	 * Create an OAuthView from XML attributes.
	 * 
	 * @param context
	 *            Android application context.
	 * @param attr
	 *            Attributes; the "clientid" and "portalUrl" attributes are
	 *            read from them.
	 */
	public OAuthView(Context context, AttributeSet attr) {
		super(context, attr);
		initialize(context, attr);
	}

	/**
	 * Create an OAuthView from XML attributes.
	 * 
	 * @param context
	 *            Android application context.
	 * @param attr
	 *            Attributes; the "clientid" and "portalUrl" attributes are
	 *            read from them.
	 * @param defStyle
	 *            reference to resource.
	 */
	public OAuthView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initialize(context, attr);
	}

	/**
	 * Create an OAuthView.
	 * 
	 * @param context
	 *            Android application context.
	 * @param portalUrl
	 *            Base URL of an AGES server.
	 * @param appID
	 *            Application ID that is associated with the app registered
	 *            with the portal/organization.
	 * @param expiration
	 *            Expiration of the token till which it is valid.
	 * @param callbackListener
	 *            Listener for when the login operation finishes.
	 */
	public OAuthView(Context context, String portalUrl, String appID,
			int expiration, CallbackListener<UserCredentials> callbackListener) {
		super(context);
		clientId = appID;
		this.portalUrl = portalUrl;
		this.callbackListener = callbackListener;
		this.expiration = expiration;
		useExpiration = true;
		initialize(context, null);
	}
	
	/**
	 * Create an OAuthView.
	 * 
	 * @param context
	 *            Android application context.
	 * @param portalUrl
	 *            Base URL of an AGES or AGOL portal.
	 * @param appID
	 *            Application ID that is associated with the app registered
	 *            with the portal/organization.
	 * @param callbackListener
	 *            Listener for when the login operation finishes.
	 */
	public OAuthView(Context context, String portalUrl, String appID,
			CallbackListener<UserCredentials> callbackListener) {
		super(context);
		clientId = appID;
		this.portalUrl = portalUrl;
		this.callbackListener = callbackListener;
		useExpiration = false;
		initialize(context, null);
	}

	/**
	 * Runs at the end of every constructor, so fields set before the call are kept unless an XML
	 * attribute overrides them. Attribute names are matched without regard to case. The authorize
	 * page starts loading before this returns.
	 */
	private void initialize(Context context, AttributeSet attr) {
		if (null != attr) {
			for (int i = 0; i < attr.getAttributeCount(); i++) {
				if (APPID_ATTR.compareToIgnoreCase(attr.getAttributeName(i)) == 0) {
					clientId = attr.getAttributeValue(i);
				} else if ("portalUrl".compareToIgnoreCase(attr
						.getAttributeName(i)) == 0) {
					portalUrl = attr.getAttributeValue(i);
				}
			}
		}

		// Both checks run after the attributes are read, so an XML layout that lacks either
		// attribute throws at inflation time.
		if (TextUtils.isEmpty(clientId)) {
			throw new EsriServiceException(
					"OAuthView requires an App ID.");
		}

		if (TextUtils.isEmpty(portalUrl)) {
			throw new EsriServiceException(
					"OAuthView requires a portal URL.");
		}

		// Scripts are switched on before the page loads because the authorize page is rendered
		// with them enabled.
		getSettings().setJavaScriptEnabled(true);
		getSettings().setBuiltInZoomControls(true);
		setFocusable(true);

		// The client is installed before loadAuthorizePage so the first redirect is already
		// intercepted.
		setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					Uri uri = Uri.parse(url);

					// Only web urls and mailto urls are examined; all other
					// types are ignored.

					String scheme = uri.getScheme();
					// Without a scheme the URL is neither examined nor reported; returning false
					// hands it back to the WebView unchanged.
					if (scheme == null) {
						// no scheme: let the WebView load it
						return false;
					}

					// web protocol?
					if (scheme.startsWith("http")) {

						// Every http or https navigation is checked, not only the redirect URI. A
						// page whose query has "error" is reported even when it also carries a
						// "code".
						String error = uri.getQueryParameter("error");
						String errorDescription = uri.getQueryParameter("error_description");

						String authCode = uri.getQueryParameter("code");
						// When a listener exists the error is only dispatched and execution falls
						// through, so a URL carrying both "error" and "code" still starts a token
						// exchange.
						if (!TextUtils.isEmpty(error)) {

							EsriServiceException exception = new EsriServiceException(
									"Unable to retrieve authcode due to: "
											+ (TextUtils
													.isEmpty(errorDescription) ? "unknown reason"
													: errorDescription) + ".");

							CallbackListener<UserCredentials> callbackListener = OAuthView.this.callbackListener;
							if (callbackListener == null) {
								// With no listener the exception escapes into the WebView
								// callback, and the outer catch below sees it.
								throw exception;
							}
							// despatch the exception
							callbackListener.onError(exception);
						}

						// Returning false lets ordinary pages, such as the login form itself, load
						// normally.
						if (TextUtils.isEmpty(authCode)) {
							return false;
						}

						// exchange the authorization code off the UI thread
						ThreadPools.computePool.execute(new Runnable() {

							@Override
							public void run() {
								UserCredentials credentials;
								try {
									// This runs on a pool thread, so onCallback and onError can
									// reach the listener off the UI thread. The portal URL is read
									// again here, so a change made after the redirect is seen.
									credentials = fetchCredentials(
											getSharingUrl(), authCode);
								} catch (Exception exception) {
									// The listener is copied into a local once, so a concurrent
									// setCallbackListener(null) cannot null it between the check
									// and the call.
									CallbackListener<UserCredentials> callbackListener = OAuthView.this.callbackListener;
									if (callbackListener != null) {
										// despatch the exception
										callbackListener
												.onError(exception);
									}
									return;
								}
								CallbackListener<UserCredentials> callbackListener = OAuthView.this.callbackListener;
								// despatch the UserCredentials
								if (callbackListener != null) {
									callbackListener
											.onCallback(credentials);
								}
							}
						});

					} else if (scheme.startsWith("mailto")) {

						// mailto is handled by an external app chosen by the
						// user.
						Context context = getContext();
						String localPackage = context
								.getApplicationContext().getPackageName();

						String defaultSubject = getResourceString(
								emailSubjectKey, "Technical support",
								localPackage);
						String defaultBody = getResourceString(
								emailBodyKey, "What's your problem?",
								localPackage);

						String chooserTitle = getResourceString(
								chooserTitleKey, "Sending to",
								localPackage);

						Intent sendIntent = new Intent(Intent.ACTION_SEND);

						String defaultEmail = url
								.substring("mailto:".length());
						URI mailTo = new URI(defaultEmail);

						String defaultEmailTo[] = new String[] { "support@vendor.example" };
						String defaultEmailCc[] = null;
						String defaultEmailBcc[] = null;

						if (mailTo.getPath() != null) {
							// Several recipients are split on commas. An empty path still replaces
							// the fallback with a single empty address.
							defaultEmailTo = mailTo.getPath().split(",");
						}

						if (mailTo.getQuery() != null) {
							for (String param : mailTo.getQuery().split("&")) {
								// A parameter with no "=" or with more than one "=" gives a length
								// other than 2 and is dropped. Values are used as they stand,
								// without URL decoding.
								String result[] = param.split("=");
								if (result.length == 2) {
									// subject
									if ("subject"
											.equalsIgnoreCase(result[0])) {
										defaultSubject = result[1];
									}

									// body
									else if ("body"
											.equalsIgnoreCase(result[0])) {
										defaultBody = result[1];
									}

									// cc
									else if ("cc"
											.equalsIgnoreCase(result[0])) {
										defaultEmailCc = result[1].split(",");
									}

									// bcc
									else if ("bcc"
											.equalsIgnoreCase(result[0])) {
										defaultEmailBcc = result[1].split(",");
									}
								}
							}
						}

						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_EMAIL, defaultEmailTo);
						sendIntent.putExtra(Intent.EXTRA_SUBJECT,
								defaultSubject);
						sendIntent.putExtra(Intent.EXTRA_TEXT, defaultBody);

						if (defaultEmailCc != null) {
							sendIntent.putExtra(Intent.EXTRA_CC, defaultEmailCc);
						}

						if (defaultEmailBcc != null) {
							sendIntent.putExtra(Intent.EXTRA_BCC,
									defaultEmailBcc);
						}
						// The user chooses the mail app; the MIME type text/plain limits the list
						// to apps that accept plain text.
						context.startActivity(Intent.createChooser(sendIntent,
								chooserTitle));
					} // end mail to
				}

				catch (Exception e) {
					CallbackListener<UserCredentials> callbackListener = OAuthView.this.callbackListener;
					if (callbackListener != null) {
						callbackListener.onError(e);
					}
					// Any failure, including a malformed mailto URI or a missing mail app, is
					// reported and the URL is then left for the WebView to load.
					return false;
				}

				// Returning true means the WebView does not navigate. This covers handled mailto
				// links, code redirects and any non-http scheme that is not mailto.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				EsriServiceException exception = new EsriServiceException(
						description);
				CallbackListener<UserCredentials> callbackListener = OAuthView.this.callbackListener;
				if (callbackListener == null) {
					// With no listener the error is only logged, since the WebView callback runs
					// on the UI thread.
					Log.e("ArcGIS", "OAuthView load error", exception);
					return;
				}

				callbackListener.onError(exception);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Without a listener the request is cancelled; otherwise any decision on the SSL
				// error belongs to the listener.
				if (OAuthView.this.sslErrorListener == null) {
					handler.cancel();
				} else {
					OAuthView.this.sslErrorListener.onReceivedSslError(
							(OAuthView) view, handler, error);
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					final HttpAuthHandler handler, final String host,
					final String realm) {
				// The context is the one passed to initialize. The realm is not shown to the user.
				showHttpAuthDialog(context, handler, host);
			}

			private void showHttpAuthDialog(Context context,
					final HttpAuthHandler handler, final String host) {

				String localPackage = context.getApplicationContext()
						.getPackageName();

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);

				// One accent colour is used for the title, the host and the 1-pixel divider line.
				final int backgroundColor = Color.rgb(0x33, 0xb5, 0xe5);

				TextView authDialogTitleView = new TextView(context);
				authDialogTitleView.setText(getResourceString(
						authDialogTitleKey,
						"Authentication Required", localPackage));
				authDialogTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
				authDialogTitleView.setTextSize(22);
				authDialogTitleView.setTextColor(backgroundColor);
				authDialogTitleView.setTypeface(
						authDialogTitleView.getTypeface(), Typeface.BOLD);
				authDialogTitleView.setPadding(0, 10, 0, 5);
				layout.addView(authDialogTitleView, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				TextView hostView = new TextView(context);
				hostView.setText(host);
				hostView.setTextColor(backgroundColor);
				hostView.setPadding(0, 5, 0, 10);
				hostView.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(hostView, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				View borderView = new View(context);
				borderView.setBackgroundColor(backgroundColor);
				layout.addView(borderView, ViewGroup.LayoutParams.FILL_PARENT, 1);

				final EditText usernameField = new EditText(context);
				usernameField.setPadding(usernameField.getPaddingLeft(), 20,
						usernameField.getPaddingRight(),
						usernameField.getPaddingBottom());
				usernameField.setHint(getResourceString(
						usernameHintKey,
						"Username", localPackage));
				layout.addView(usernameField, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				final EditText passwordField = new EditText(context);
				passwordField.setHint(getResourceString(
						passwordHintKey,
						"Password", localPackage));
				passwordField.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				layout.addView(passwordField, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				
				final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case AlertDialog.BUTTON_NEGATIVE:
							handler.cancel();
							break;
						case AlertDialog.BUTTON_POSITIVE:
							handler.proceed(usernameField.getText()
									.toString(), passwordField.getText()
									.toString());
							break;
						default:
							break;
						}
					}
				};

				String loginButton = getResourceString(
						loginButtonKey,
						"Log in", localPackage);
				String cancelButton = getResourceString(
						cancelButtonKey,
						"Cancel", localPackage);

				final AlertDialog dialog = builder.setPositiveButton(
						loginButton, buttonListener)
						.setNegativeButton(cancelButton, buttonListener)
						.setView(layout).show();
				// Touches outside the dialog are ignored, so the handler gets an answer only from
				// a button press or from cancelling.
				dialog.setCanceledOnTouchOutside(false);

				// Log in stays disabled until both fields hold text; the watcher below enables it
				// again. The button is only looked up after show(), because show() creates it.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

				TextWatcher textWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setEnabled(
										usernameField.getText().length() > 0
												&& passwordField.getText()
														.length() > 0);
					}

				};

				usernameField.addTextChangedListener(textWatcher);
				passwordField.addTextChangedListener(textWatcher);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						Log.i("ArcGIS", "onCancel");
						// Back-press cancellation also cancels the handler, so the WebView never
						// waits for credentials that will not come.
						handler.cancel();
					}
				});
			}

			private String getResourceString(String key, String fallback,
					String packageName) {
				// The app's own string resources override the English fallbacks, which makes
				// localization possible. An identifier of 0 means no resource with that name
				// exists.
				int resourceIdentifier = getResources().getIdentifier(key,
						resourceType, packageName);
				return resourceIdentifier != 0 ? getResources().getString(
						resourceIdentifier) : fallback;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

			}
		});

		String sharingAuthURL = getSharingUrl();

		loadAuthorizePage(sharingAuthURL);
	}

	private void loadAuthorizePage(String sharingUrl) {
		// The client ID is joined in without URL encoding. The redirect URI is the out-of-band
		// URN, so the code comes back in a page URL that shouldOverrideUrlLoading reads, not
		// through a callback server.
		String authUrl = sharingUrl + "/oauth2/authorize?client_id="
				+ this.clientId + "&response_type=" + "code"
				+ "&redirect_uri=" + this.redirectUri + "&hideCancel=true";

		// The expiration is only sent when a constructor or setExpiration asked for one; otherwise
		// the portal applies its own default.
		if (this.useExpiration) {
			authUrl += "&expiration=" + this.expiration;
		}
		loadUrl(authUrl);
	}

	/*
	 * Exchanges the authorization code for a token and builds the user
	 * credentials from it.
	 */
	private UserCredentials fetchCredentials(String sharingUrl,
			String authorizationCode) throws Exception {
		// This blocks on a network request, so it must never run on the UI thread.
		UserCredentials credential = null;
		GetTokenTaskParameters getTokenTaskParameters = new GetTokenTaskParameters(
				authorizationCode, null, this.clientId);

		GetTokenTask task = new GetTokenTask(getTokenTaskParameters,
				sharingUrl);
		TokenResponse token = task.requestToken();

		// The refresh token comes from the response, the client ID from the parameters object.
		credential = CredentialsHandler.createCredentials(sharingUrl, token.getRefreshToken(), getTokenTaskParameters.getClientId(), token);

		return credential;
	}

	/**
	 * Sets callback listener to be called upon completion of login operation.
	 */
	public void setCallbackListener(
			CallbackListener<UserCredentials> callbackListener) {
		this.callbackListener = callbackListener;
	}

	/**
	 * Sets the listener to respond to SSL errors.
	 * <p>
	 * The handler may wish to prompt the user to accept SSL errors such as
	 * self-signed certificates.
	 */
	public void setOnSslErrorListener(OnSslErrorListener listener) {
		this.sslErrorListener = listener;
	}

	/**
	 * Specifies the portal URL.
	 */
	public void setPortalUrl(String portalUrl) {
		// Setters do not reload the page; call refresh() afterwards.
		this.portalUrl = portalUrl;
	}

	/**
	 * Specifies the application ID associated with the ArcGIS application.
	 * 
	 * @deprecated Use {@link #setClientId(String)} instead.
	 * 
	 * @param appID
	 *            Application ID.
	 */
	@Deprecated
	public void setappID(String appID) {
		this.clientId = appID;
	}
	
	/**
	 * Specifies the client ID associated with the ArcGIS application.
	 * 
	 * @param clientId
	 *            client ID.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}


	/**
	 * Sets the expiration of the generated token.
	 * 
	 * @param mins
	 *            The expiration time.
	 */
	public void setExpiration(int mins) {
		this.expiration = mins;
		// Once set, expiration is sent on every later load. No setter turns it off again.
		this.useExpiration = true;
	}

	/**
	 * Called after the portal URL, application ID, and/or expiration have been
	 * changed to reload the portal's authorization page.
	 */
	public void refresh() {
		loadAuthorizePage(getSharingUrl());
	}

	private String getSharingUrl() {
		return portalUrl.endsWith("/sharing/") || portalUrl.endsWith("/sharing") ? portalUrl
				: portalUrl + "/sharing";
	}

	public interface OnSslErrorListener {
		/**
		 * Handle an SSL error.
		 * 
		 * @param webView
		 *            This OAuthView.
		 * @param sslErrorHandler
		 *            Callback for proceeding or canceling the request.
		 * @param sslError
		 *            The error that occurred.
		 */
		public void onReceivedSslError(OAuthView webView,
				SslErrorHandler sslErrorHandler, SslError sslError);
	}

	private boolean useExpiration = false;

	private CallbackListener<UserCredentials> callbackListener;

	private OnSslErrorListener sslErrorListener;

	private String clientId;

	private String portalUrl;

	private int expiration;

	/** Constants for the login operation. */

	private static final String usernameHint = "Username";

	private static final String passwordHint = "Password";

	private static final String authDialogTitle = "Authentication Required";

	private static final String loginButton = "Log in";

	private static final String cancelButton = "Cancel";

	private static final String APPID_ATTR = "clientid";

	private static final String defaultChooserTitle = "Sending to";

	private static final String supportEmail = "support@vendor.example";

	private static final String cancelButtonKey = "ags_http_auth_request_dialog_button2";

	private static final String usernameHintKey = "ags_http_auth_request_dialog_username_hint";

	private static final String passwordHintKey = "ags_http_auth_request_dialog_password_hint";

	private static final String authDialogTitleKey = "ags_http_auth_request_dialog_title";

	private static final String loginButtonKey = "ags_http_auth_request_dialog_button1";

	private static final String emailBodyKey = "oauthview_email_body";

	private static final String chooserTitleKey = "oauthview_action_chooser_title";

	private static final String emailSubjectKey = "oauthview_email_subject";

	private static final String defaultEmailSubject = "Technical support";

	private static final String defaultEmailBody = "What's your problem?";

	private static final String redirectUri = "urn:ietf:wg:oauth:2.0:oob";

	private static final String resourceType = "string";
}
