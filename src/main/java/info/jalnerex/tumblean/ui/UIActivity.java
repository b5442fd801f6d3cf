/*
 * Single activity that hosts every screen in R.id.ui_layout and routes navigation between them.
 * onCreate runs initialize before setContentView. initialize wires the action bar helper and toast
 * helper, loads the Tumblr client credentials from shared preferences, and sets up the session and
 * fonts. onCreate then shows login or the dashboard, depending on a stored user flag. Most screens
 * go through showFragment, which replaces the container and pushes a back stack entry, while login
 * and the dashboard replace it without pushing. The back stack count decides the up button and
 * whether Back needs a second press to quit. Client errors arrive in onError, where flags cleared
 * by delayed handler messages limit each warning toast to one per 10000 ms.
 */
package info.jalnerex.tumblean.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.Post;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.client.ClientCallbacks;
import info.jalnerex.tumblean.client.TumblrClient;
import info.jalnerex.tumblean.helper.MainUiHolder;
import info.jalnerex.tumblean.helper.AppInitializer;
import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.helper.ServiceInitializer;
import info.jalnerex.tumblean.helper.ToastHelper;
import info.jalnerex.tumblean.json.JsonMapper;
import info.jalnerex.tumblean.preferences.PreferenceHostFragment;
import info.jalnerex.tumblean.preferences.SettingsFragment;
import info.jalnerex.tumblean.views.IconTextView;
import info.jalnerex.tumblean.views.Feed.FeedType;

public class UIActivity extends FragmentActivity implements Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener, FragmentManager.OnBackStackChangedListener, ClientCallbacks.ErrorListener,
    PreferenceHostFragment.ScreenListener {
  
  private final static String TAG = UIActivity.class.getSimpleName();
  
  private TumblrClient tumblrClient = TumblrClient.getInstance();
  
  /**
   * Set by the first Back press at the root and cleared by handler message 0 after 3000 ms.
   */
  private boolean backPressedOnce = false;
  
  // HANDLER
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Message 0 ends the back-press window, and -1 and -2 re-enable the auth and network
      // warnings. Each is sent delayed from onKeyDown or onError.
      switch (msg.what) {
        case 0:
          backPressedOnce = false;
          break;
        case -1:
          authWarningShown = false;
          break;
        case -2:
          networkWarningShown = false;
          break;
      }
    }
  };
  
  private ActionBarHelper actionBarHelper;
  
  /**
   * While true, the matching warning toast in onError is suppressed.
   */
  private boolean authWarningShown = false;
  private boolean networkWarningShown = false;
  
  private void initialize() {
    // The helper is created first because updateActionBarMode at the end of this method needs it,
    // and MainUiHolder hands it to fragments such as SettingsFragment.
    actionBarHelper = new ActionBarHelper(this);
    MainUiHolder.setMainUi(actionBarHelper);
    // create toast helper
    ToastHelper.setActivity(this);
    tumblrClient.init();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // When no user has logged in, the token and secret default to empty strings. saveCredentials
    // writes the real values later.
    String token = preferences.getString(getString(R.string.user_token), "");
    String secret = preferences.getString(getString(R.string.user_secret), "");
    String key = getString(R.string.oauth_consumer_key);
    String secretKey = getString(R.string.oauth_secret_key);
    tumblrClient.setCredentials(key, secretKey, token, secret);
    // Client errors are routed to onError below.
    tumblrClient.getCallbacks().setErrorListener(this);
    AppSession.init(this);
    // setup iconic font
    IconTextView.setup(getAssets());
    // initialize app
    AppInitializer.init(this);
    ServiceInitializer.install(this);
    // Registers this activity for back stack changes so onBackStackChanged() can refresh the home
    // button.
    getSupportFragmentManager().addOnBackStackChangedListener(this);
    updateActionBarMode();
  }
  
  @Override
  public void onBackStackChanged() {
    updateActionBarMode();
  }
  
  @Override
  public void onError(int errorCode) {
    // Codes 100 and 200 get an authorization and a connection warning respectively; any other code
    // is ignored.
    switch (errorCode) {
      case 100:
        // Message -1 clears the flag after 10000 ms, so a burst of failures shows one toast per 10
        // seconds.
        if (authWarningShown != true) {
          ToastHelper.showTop("Tumblr authorization failed. Please login again.", R.drawable.toast_shape_warning);
          authWarningShown = true;
          handler.sendEmptyMessageDelayed(-1, 10000);
        }
        break;
      case 200:
        if (networkWarningShown != true) {
          ToastHelper.showTop("Connection failed. Please check your network settings.", R.drawable.toast_shape_warning);
          networkWarningShown = true;
          handler.sendEmptyMessageDelayed(-2, 10000);
        }
        break;
    }
  }
  
  /**
   * Required because PreferenceHostFragment casts its activity to ScreenListener; the screen is
   * not used here.
   */
  @Override
  public void onScreenReady(PreferenceScreen screen, int xmlResId) {
    
  };
  
  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    Logger.debug(TAG, "ON ATTACHE FRAGMENT " + fragment);
  }
  
  public void openBlog(Blog blog) {
    // A null blog or a blog without a name is ignored.
    if (blog != null && blog.getName() != null) {
      showBlogFeed(blog.getName());
    }
    
  }
  
  public void openPost(Post post) {
    // Only these eight post types open DetailFragment; any other type shows a short toast instead.
    if (post.getType().equals("photo") || post.getType().equals("text") || post.getType().equals("video")
        || post.getType().equals("answer") || post.getType().equals("chat") || post.getType().equals("link")
        || post.getType().equals("quote") || post.getType().equals("audio")) {
      DetailFragment fragment = new DetailFragment();
      Bundle argument = new Bundle();
      // The post is passed as JSON under the key "post" in the fragment arguments.
      argument.putString("post", JsonMapper.toJson(post));
      fragment.setArguments(argument);
      showFragment(fragment);
    } else {
      Toast.makeText(this, "not implement yet", Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
   * A double tap on a post's page with its content panel closed shows or hides the action bar.
   */
  public void handleDetailTap() {
    // Toggles the action bar, so two taps restore the original state.
    if (getActionBar().isShowing()) {
      getActionBar().hide();
    } else {
      getActionBar().show();
    }
  }
  
  public void openPostDetail(Post post, int position) {
    // Only video and photo posts open full screen; other types do nothing. The list position is
    // passed under "position".
    if (post.getType().equals("video") || post.getType().equals("photo")) {
      FullScreenFragment fragment = new FullScreenFragment();
      Bundle argument = new Bundle();
      argument.putString("post", JsonMapper.toJson(post));
      argument.putInt("position", position);
      fragment.setArguments(argument);
      showFragment(fragment);
    }
  }
  
  public void saveCredentials(String token, String secret) {
    // commit writes synchronously. Setting user_exists to true makes showInitialScreen open the
    // dashboard on later starts.
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putBoolean(getString(R.string.user_exists), true).putString(getString(R.string.user_token), token)
        .putString(getString(R.string.user_secret), secret).commit();
    Logger.debug(TAG, "token = ***");
    Logger.debug(TAG, "secrect = ***");
    // The client receives the new token directly, so requests work without a restart.
    tumblrClient.setToken(token, secret);
    AppSession.loadUser(this);
    showDashboard();
  }
  
  /**
   * Each screen shown here is added to the back stack with a null name, so Back or Up returns to
   * the previous one.
   */
  public void showFragment(Fragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    transaction.replace(R.id.ui_layout, fragment);
    transaction.addToBackStack(null);
    transaction.commit();
    Logger.debug(TAG, "add fragment: " + fragment);
  }
  
  /**
   * The blog, tag and likes feeds differ only in the FeedType string under "posttype" and the
   * value under "name".
   */
  public void showBlogFeed(String blogName) {
    ThumbViewFragment fragment = new ThumbViewFragment();
    Bundle argument = new Bundle();
    argument.putString("posttype", FeedType.Blog.toString());
    argument.putString("name", blogName);
    fragment.setArguments(argument);
    showFragment(fragment);
  }
  
  public void showTagFeed(String tag) {
    ThumbViewFragment fragment = new ThumbViewFragment();
    Bundle argument = new Bundle();
    argument.putString("posttype", FeedType.Tag.toString());
    argument.putString("name", tag);
    fragment.setArguments(argument);
    showFragment(fragment);
  }
  
  public void showLikesFeed(String name) {
    ThumbViewFragment fragment = new ThumbViewFragment();
    Bundle argument = new Bundle();
    argument.putString("posttype", FeedType.Likes.toString());
    argument.putString("name", name);
    fragment.setArguments(argument);
    showFragment(fragment);
  }
  
  @Override
  public boolean onNavigateUp() {
    // popBackStack runs asynchronously; onBackStackChanged then refreshes the up button.
    getSupportFragmentManager().popBackStack();
    return true;
  }
  
  public void showInitialScreen() {
    // initially, check credentials
    SharedPreferences _preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // new user
    if (_preferences.getBoolean(getString(R.string.user_exists), false) == false) {
      // A missing user_exists flag reads as false, meaning no saved login.
      showLoginFragment();
    } else {
      showDashboard();
    }
  }
  
  /**
   * Login replaces the container without a back stack entry, so Back on the login screen falls to
   * the root double-press handling.
   */
  public void showLoginFragment() {
    LoginFragment loginFragment = new LoginFragment();
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.ui_layout, loginFragment);
    transaction.commit();
  }
  
  public void showDashboard() {
    // The dashboard is tagged "dashboard" and created only once, as a base without a back stack
    // entry. If it already exists, popping the whole back stack inclusively returns to it.
    FragmentManager manager = getSupportFragmentManager();
    // unique dashboard
    if (manager.findFragmentByTag("dashboard") == null) {
      ThumbViewFragment thumbViewFragment = new ThumbViewFragment();
      Bundle argument = new Bundle();
      argument.putString("posttype", FeedType.DashBoard.toString());
      argument.putString("name", "Dashboard");
      thumbViewFragment.setArguments(argument);
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.replace(R.id.ui_layout, thumbViewFragment, "dashboard");
      transaction.commit();
    } else {
      // remove all from backstack
      manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }
  
  public void showPostingFragment() {
    showFragment(new PostingFragment());
  }
  
  public void showSettings() {
    showFragment(new SettingsFragment());
  }
  
  public void showUserFragment() {
    showFragment(new UserFragment());
  }
  
  public void updateActionBarMode() {
    // Zero entries means the root screen, so the up arrow is hidden; one or more entries shows it.
    int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
    boolean showBackButton = backStackCount > 0;
    actionBarHelper.setHomeEnabled(showBackButton);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initialize();
    setContentView(R.layout.activity_ui);
    // With a saved state the fragment manager restores the earlier fragments itself, so only a
    // fresh start picks the initial screen. The lookup here is only logged.
    if (savedInstanceState != null) {
      Fragment fragment = getSupportFragmentManager().getFragment(savedInstanceState, "CurrentFragment");
      Logger.debug(TAG, "get frame: " + fragment);
    } else {
      showInitialScreen();
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Double-back-to-quit applies only at the root: the first press shows a toast and arms a 3000
    // ms window.
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (!backPressedOnce) {
          ToastHelper.showBottom("Press Back Again To Quit");
          backPressedOnce = true;
          handler.sendEmptyMessageDelayed(0, 3000);
          return true;
        } else {
          // A second press inside the 3000 ms window finishes the activity, and the event still
          // reaches the superclass below.
          finish();
        }
      }
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_settings:
        showSettings();
        return true;
      case R.id.action_posting:
        showPostingFragment();
        // Unlike the other cases, the posting action returns the superclass result instead of
        // true.
        return super.onOptionsItemSelected(item);
      case R.id.action_home:
        showDashboard();
        return true;
      case R.id.action_user:
        showUserFragment();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // Accepts every preference change.
    return true;
  }
  
  @Override
  public boolean onPreferenceClick(Preference preference) {
    return true;
  }
  
  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Saves the first fragment the manager lists under "CurrentFragment", which onCreate reads
    // back only to log it. The list can hold null slots, hence the null check.
    if (getSupportFragmentManager().getFragments().size() > 0) {
      Fragment fragment = getSupportFragmentManager().getFragments().get(0);
      if (fragment != null) {
        Logger.debug(TAG, "put frame: " + fragment);
        getSupportFragmentManager().putFragment(bundle, "CurrentFragment", fragment);
      }
    }
  }
  
}
