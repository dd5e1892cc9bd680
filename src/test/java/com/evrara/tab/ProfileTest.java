/*
 * Exercises the profile screens end to end: the email check, registration across tabs, login by
 * email or card number, choosing among profiles that share an email, editing, forgotten password,
 * remember me and the why-register page. Each test starts each activity with the intent the
 * previous one launched. Passwords the server mails out are read back through Profiles.mail. The
 * helpers submitTabs, fillStepOne and logIn hold the steps several tests repeat.
 */
package com.evrara.tab;

import static com.evrara.tab.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import com.evrara.tab.feeds.ProfileParser;
import com.evrara.tab.stub.Profiles;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class ProfileTest {
  @Before
  public void setUp() throws Exception {
    reset();
  }

  /** J10 + J9 + J19: sign up, log in with the mailed password, edit, log in again and see the edit. */
  @Test
  public void registerLogInEditAndLogInAgain() throws Exception {
    ProfileCheckEmailActivity check = start(ProfileCheckEmailActivity.class, null);
    type(check, R.id.editProfileCheckEmail, "eve@example.org");
    check.findViewById(R.id.btnProfileCheckEmailSubmit).performClick();
    // An email that is not yet registered leads on to the register form, which is started from the
    // check screen's next intent.
    ProfileRegisterActivity register = start(ProfileRegisterActivity.class, next(check));
    fillStepOne(register);
    submitTabs(register, "Details saved succesfully. Check your email for login details.");
    // The negative button of the success dialog leads to the login screen, as checked next.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

    assertEquals(ProfileLoginActivity.class.getName(), next(register).getComponent().getClassName());
    // The password is the one mailed to the new address at registration.
    ProfileEditActivity edit = start(ProfileEditActivity.class,
        next(logIn("eve@example.org", Profiles.mail.get("eve@example.org"))));
    // The edit screen loads the profile in the background, so the test waits for the first name
    // entered in step one.
    await(() -> "Eve".equals(text(edit, R.id.editProfileEditName)));
    type(edit, R.id.editProfileEditSurname, "Ngubane");
    // A second onResume must not overwrite the surname typed before it with the stored one; the
    // assertion below checks that.
    edit.onResume();
    await(() -> !edit.progressDialog.isShowing());
    assertEquals("Ngubane", text(edit, R.id.editProfileEditSurname));
    type(edit, R.id.editProfileEditPassword, "newpass1");
    type(edit, R.id.editProfileEditConfirmPassword, "newpass1");
    submitTabs(edit, "Your profile has been saved.");

    // Logging in with the new password and seeing the new surname proves that both edits were
    // saved on the server.
    ProfileEditActivity again = start(ProfileEditActivity.class, next(logIn("eve@example.org", "newpass1")));
    await(() -> "Ngubane".equals(text(again, R.id.editProfileEditSurname)));
    assertEquals("Ngubane", text(again, R.id.editProfileEditSurname));
  }

  /** J9: a club-card login opens the dashboard; an email with several profiles offers a choice. */
  @Test
  public void cardLoginOpensDashboardAndSharedEmailOffersAChoice() throws Exception {
    // A club-card number in place of an email logs in and opens the dashboard.
    Intent dashboard = next(logIn("60012345678", "secret2"));
    assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
    ProfileSelectActivity select = start(ProfileSelectActivity.class, next(logIn("family@example.org", "family1")));
    ListView list = (ListView) select.findViewById(R.id.listProfileSelect);
    // The adapter count includes footer views, so they are subtracted to count the 2 profiles.
    assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
    select.onResume();
    // After a further onResume there is still 1 footer, not a second one.
    assertEquals(1, list.getFooterViewsCount());
    // Row 1 is built directly and its login button clicked; that selects profile 104.
    list.getAdapter().getView(1, null, list).findViewById(R.id.btnProfileSelectLogin).performClick();
    assertEquals(ProfileEditActivity.class.getName(), next(select).getComponent().getClassName());
    assertEquals(104, SkApplication.profileId);
  }

  /** The second password is the right one with more after an ampersand: the server gets it whole. */
  @Test
  public void wrongPasswordIsRefused() throws Exception {
    // The second password is ann's right password followed by "&x=1"; it is refused only if the
    // server receives the whole string.
    for (String password : new String[] {"wrong", "secret1&x=1"}) {
      // The dialogs are cleared each time round, so the previous round's error cannot satisfy the
      // wait.
      ShadowAlertDialog.reset();
      ProfileLoginActivity login = logIn("ann@example.org", password);
      await(() -> dialog().startsWith("Sorry an error occurred"));
      assertNull(shadowOf(login).getNextStartedActivity());
    }
  }

  /** Remember me fills in the user name on the next visit; the password is not stored. */
  @Test
  public void rememberMeKeepsTheUserNameOnly() throws Exception {
    ProfileLoginActivity login = start(ProfileLoginActivity.class, null);
    type(login, R.id.editProfileLoginEmail, "ben@example.org");
    type(login, R.id.editProfileLoginPassword, "secret2");
    ((CheckBox) login.findViewById(R.id.checkRememberMe)).setChecked(true);
    login.findViewById(R.id.btnProfileLoginSubmit).performClick();
    assertEquals(DashboardActivity.class.getName(), next(login).getComponent().getClassName());
    // No "pass" key may be in the preferences after a remembered login.
    assertFalse(prefs().contains("pass"));
    ProfileLoginActivity again = start(ProfileLoginActivity.class, null);
    assertEquals("ben@example.org", text(again, R.id.editProfileLoginEmail));
    assertTrue(((CheckBox) again.findViewById(R.id.checkRememberMe)).isChecked());
  }

  /** An edit screen opened with no profile loaded sends the user to log in, and loads nothing. */
  @Test
  public void editWithoutAProfileGoesToLogIn() throws Exception {
    // With no profile loaded, the edit screen's next intent is the login screen.
    ProfileEditActivity edit = start(ProfileEditActivity.class, null);
    assertEquals(ProfileLoginActivity.class.getName(), next(edit).getComponent().getClassName());
    // The wait ends whether or not a dialog was made; the null check that follows shows that no
    // load started.
    await(() -> edit.progressDialog == null || !edit.progressDialog.isShowing());
    assertNull(edit.progressDialog);
  }

  /** Coming back to the register form keeps its choices; ticking a genre on step three keeps unsubscribe. */
  @Test
  public void registerFormKeepsItsChoices() throws Exception {
    // The email extra lets the register form start without the check screen.
    ProfileRegisterActivity register = start(ProfileRegisterActivity.class,
        new Intent().putExtra("email", "new@example.org"));
    fillStepOne(register);
    // Submitting step one passes its check and moves the form on.
    register.findViewById(R.id.btnProfileEditSubmit).performClick();
    TabHost tabs = (TabHost) register.findViewById(R.id.tabhostProfileRegister);
    tabs.setCurrentTab(1);
    ((CheckBox) register.findViewById(ProfileRegisterActivity.VIEW_CB_UNSUBSCRIBE)).setChecked(true);
    tabs.setCurrentTab(2);
    CheckBox genre = (CheckBox) ((ViewGroup) register.findViewById(R.id.scrollProfileEditCommOptions)
        .findViewById(R.id.layoutScrollArea)).getChildAt(1);
    // Unchecking and then checking the genre fires its listener twice, and the test then checks
    // that unsubscribe is still ticked.
    genre.setChecked(false);
    genre.setChecked(true);
    register.onResume();
    // Position 1 is the cinema fillStepOne chose; it must survive onResume.
    assertEquals(1, ((Spinner) register.findViewById(R.id.spinnerProfileFavouriteCinema1)).getSelectedItemPosition());
    assertTrue(((CheckBox) register.findViewById(ProfileRegisterActivity.VIEW_CB_UNSUBSCRIBE)).isChecked());
  }

  @Test
  public void registeredEmailIsRefused() throws Exception {
    ProfileCheckEmailActivity check = start(ProfileCheckEmailActivity.class, null);
    type(check, R.id.editProfileCheckEmail, "ann@example.org");
    check.findViewById(R.id.btnProfileCheckEmailSubmit).performClick();
    await(() -> dialog().startsWith("The email address ann@example.org is already registered"));
    assertNull(shadowOf(check).getNextStartedActivity());
  }

  @Test
  public void emptyFirstNameIsRefused() throws Exception {
    ProfileRegisterActivity register = start(ProfileRegisterActivity.class,
        new Intent().putExtra("email", "new@example.org"));
    register.findViewById(R.id.btnProfileEditSubmit).performClick();
    assertEquals("Please enter a first name.", dialog());
    // The dialogs are cleared so the final assertion reads a new message, not this one.
    ShadowAlertDialog.reset();
    fillStepOne(register);
    register.findViewById(R.id.btnProfileEditSubmit).performClick();
    // The name is cleared after step one has passed its check.
    type(register, R.id.editProfileEditName, "");
    ((TabHost) register.findViewById(R.id.tabhostProfileRegister)).setCurrentTab(2);
    register.findViewById(R.id.btnProfileEditSubmit).performClick();
    await(() -> !register.progressDialog.isShowing());
    assertEquals("Please enter a first name.", dialog());
  }

  /** J10: forgotten password from the login screen (and the check-email screen's button). */
  @Test
  public void forgottenPasswordIsMailed() throws Exception {
    ProfileCheckEmailActivity check = start(ProfileCheckEmailActivity.class, null);
    check.findViewById(R.id.btnProfileCheckEmailForgotPassword).performClick();
    assertEquals(ProfileForgotPasswordActivity.class.getName(), next(check).getComponent().getClassName());
    ProfileLoginActivity login = start(ProfileLoginActivity.class, null);
    login.findViewById(R.id.textProfileLoginForgotPassword).performClick();
    ProfileForgotPasswordActivity forgot = start(ProfileForgotPasswordActivity.class, next(login));
    type(forgot, R.id.editProfileForgotPassword, "ben@example.org");
    forgot.findViewById(R.id.btnProfileForgotPasswordSubmit).performClick();
    await(() -> text(forgot, R.id.textProfileForgotPasswordInstruction).startsWith("Thank you"));
    // The forgotten-password request mails ben the existing password, secret2.
    assertEquals("secret2", Profiles.mail.get("ben@example.org"));
  }

  @Test
  public void whyRegisterLoadsItsPage() throws Exception {
    ProfileLoginActivity login = start(ProfileLoginActivity.class, null);
    login.findViewById(R.id.textWhyRegister).performClick();
    WhyRegisterActivity why = start(WhyRegisterActivity.class, next(login));
    assertEquals("https://www.cinema.example/html/whyregister.php",
        shadowOf((WebView) why.findViewById(R.id.webview)).getLastLoadedUrl());
    assertTrue(page(why).contains("<h1>Why set up a profile?</h1>"));

    // A load not finished in 30 seconds is reported
    WebView web = (WebView) why.findViewById(R.id.webview);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // After onPageStarted the clock is moved 30 seconds on, which runs any timers due by then; the
    // page finishing after that must still be reported as a failed load.
    client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    assertEquals("Failed to load the why setup a profile page.", dialog());
  }

  @Test
  public void passwordChangeNeedsTheCurrentOne() throws Exception {
    // The parser is called directly, with no activity, to test the server calls alone.
    ProfileParser parser = new ProfileParser(RuntimeEnvironment.getApplication());
    parser.loginUser("ann@example.org", "secret1");
    SkApplication.profileId = 101;
    parser.loginProfileId(101);
    // A wrong current password makes editPassword return false.
    assertFalse(parser.editPassword("ann@example.org", "wrong", "newpass1", "newpass1"));
    // The old password still logs in, giving one profile, so nothing was changed.
    assertEquals(1, parser.loginUser("ann@example.org", "secret1").size());
  }

  /**
   * Next on the details tab (it checks the fields), then the last tab and its submit button. Robolectric's
   * TabHost ignores clicks on tab indicators, so the tab is chosen as the indicator's click would.
   */
  private static void submitTabs(Activity activity, String message) throws Exception {
    activity.findViewById(R.id.btnProfileEditSubmit).performClick();
    ((TabHost) activity.findViewById(R.id.tabhostProfileRegister)).setCurrentTab(2);
    activity.findViewById(R.id.btnProfileEditSubmit).performClick();
    // The wait ends only on this exact message, so a different dialog leaves it waiting.
    await(() -> message.equals(dialog()));
    assertEquals(message, dialog());
  }

  /** The register form's step one, filled in as it passes its check. */
  private static void fillStepOne(ProfileRegisterActivity register) {
    // These values pass step one's check; the cinema at position 1 is what
    // registerFormKeepsItsChoices expects back.
    type(register, R.id.editProfileEditName, "Eve");
    type(register, R.id.editProfileEditSurname, "Ng");
    ((RadioButton) register.findViewById(R.id.radioProfileEditFemale)).setChecked(true);
    type(register, R.id.editProfileEditCell, "0821112222");
    ((Spinner) register.findViewById(R.id.spinnerProfileFavouriteCinema1)).setSelection(1);
  }

  /**
   * Starts a fresh login screen, types both fields and clicks submit; the activity is returned so
   * callers can read its next started intent or wait for its dialog.
   */
  private static ProfileLoginActivity logIn(String user, String password) {
    ProfileLoginActivity login = start(ProfileLoginActivity.class, null);
    type(login, R.id.editProfileLoginEmail, user);
    type(login, R.id.editProfileLoginPassword, password);
    login.findViewById(R.id.btnProfileLoginSubmit).performClick();
    return login;
  }
}
