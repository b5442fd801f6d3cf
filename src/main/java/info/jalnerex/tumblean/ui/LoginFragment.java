package info.jalnerex.tumblean.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.MainUiHolder;
import info.jalnerex.tumblean.helper.TumblrLoader;
import info.jalnerex.tumblean.views.CustomWebView;

import org.scribe.model.Token;
import org.scribe.model.Verifier;

/**
 * Runs the OAuth web login in a WebView and hands the access token to the activity.
 */
public class LoginFragment extends Fragment {

  private final static String tag = LoginFragment.class.getSimpleName();

  // back reference to activity so we can save user tokens once
  // authorization is done
  private UIActivity activity;
  private CustomWebView webView;
  private Token requestToken;

  // values we need to store between steps
  private String consumerKey;
  private String consumerSecret;

  // one-time flag: the verifier is handled only once, whether it arrives
  // through onPageStarted or shouldOverrideUrlLoading
  private boolean tokenReceived = false;

  @SuppressLint("SetJavaScriptEnabled")
  @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

    activity = (UIActivity) getActivity();

    View coreView = inflater.inflate( R.layout.custom_webview, container, false );
    MainUiHolder.getMainUi().setNavigation( "Please Login", null, null );

    CookieSyncManager.createInstance(activity);
    // Clears old session cookies so the login page always asks for credentials.
    CookieManager.getInstance().removeAllCookie();

    webView = (CustomWebView) coreView.findViewById( R.id.custom_webview );
    webView.getSettings().setJavaScriptEnabled( true );
    webView.getSettings().setSaveFormData( false );
    webView.setWebViewClient( new OAuthRedirectClient() );

    ProgressBar pb = (ProgressBar) coreView.findViewById( R.id.custom_webview_pb );
    webView.setProgressBar( pb );

    // The consumer key and secret are kept because the access-token exchange needs them again.
    consumerKey = getString( R.string.oauth_consumer_key );
    consumerSecret = getString( R.string.oauth_secret_key );

    // request an OAuth request token and authorization URL, then open the URL
    TumblrLoader.loadRequestToken( consumerKey, consumerSecret, new TumblrLoader.RequestTokenCallback() {
      @Override
      public void onRequestToken( Token token, String url ) {
        // The request token must be set before a verifier arrives, since the exchange below uses
        // it.
        requestToken = token;
        webView.loadUrl( url );
      }
    });

    return coreView;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // All menu items stay disabled while the login is showing.
    for( int i = 0; i < menu.size(); ++i ) {
      menu.getItem( i ).setEnabled( false );
    }
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu( true );
  }

  // ---------------------------------------------------------------------------
  // OAuth redirect client -- handles the redirect, grabs the oauth verifier
  // and passes the access token to the activity
  // ---------------------------------------------------------------------------
  public class OAuthRedirectClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if( !tokenReceived ) {
        Uri uri = Uri.parse( url );
        // Opaque URIs (for example mailto:) have no query parameters and are skipped.
        if( uri.isHierarchical() ) {
          String oauthVerifier = uri.getQueryParameter( "oauth_verifier" );
          if( oauthVerifier != null ) {

            tokenReceived = true;

            // load user credentials and save
            TumblrLoader.loadAccessToken( consumerKey, consumerSecret, requestToken, new Verifier( oauthVerifier ), new TumblrLoader.AccessTokenCallback() {
              @Override
              public void onAccessToken( Token accessToken ) {
                if( activity != null ) {
                  activity.saveCredentials( accessToken.getToken(), accessToken.getSecret() );
                }
              }
            });
          }
        }
      }
    }

    //
    // When the user is authorized we receive a URL carrying the
    // oauth verifier; it is handled here as well as in onPageStarted
    //
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if( !tokenReceived ) {
        Uri uri = Uri.parse( url );
        if( uri.isHierarchical() ) {
          String oauthVerifier = uri.getQueryParameter( "oauth_verifier" );
          if( oauthVerifier != null ) {

            tokenReceived = true;

            // load user credentials and save
            TumblrLoader.loadAccessToken( consumerKey, consumerSecret, requestToken, new Verifier( oauthVerifier ), new TumblrLoader.AccessTokenCallback() {
              @Override
              public void onAccessToken( Token accessToken ) {
                if( activity != null ) {
                  activity.saveCredentials( accessToken.getToken(), accessToken.getSecret() );
                }
              }
            });
            // Returning true stops the WebView from loading the redirect URL itself.
            return true;
          }
        }
      }
      return false;
    }
  }
}
