package com.evrara.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.evrara.tab.feeds.ProfileParser;
import com.evrara.tab.stub.Profiles;
import com.evrara.tab.stub.StandInServer;
import com.evrara.tab.tasks.ProfileEditTask;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class ProfileTest {
  @Before
  public void setUp() throws Exception {
    StandInServer.start();
    SkApplication.profileId = 0;
    SkApplication.profileSessionId = "";
    SkApplication.userProfiles = null;
    SkApplication.selectedProfile = null;
    ProfileEditTask.profile = null;
  }

  /** J10 + J9 + J19: sign up, log in with the mailed password, edit, log in again and see the edit. */
  @Test
  public void registerLogInEditAndLogInAgain() throws Exception {
    ProfileCheckEmailActivity check = start(ProfileCheckEmailActivity.class, null);
    type(check, R.id.editProfileCheckEmail, "eve@example.org");
    check.findViewById(R.id.btnProfileCheckEmailSubmit).performClick();
    ProfileRegisterActivity register = start(ProfileRegisterActivity.class, next(check));
    type(register, R.id.editProfileEditName, "Eve");
    type(register, R.id.editProfileEditSurname, "Ng");
    ((RadioButton) register.findViewById(R.id.radioProfileEditFemale)).setChecked(true);
    type(register, R.id.editProfileEditCell, "0821112222");
    ((Spinner) register.findViewById(R.id.spinnerProfileFavouriteCinema1)).setSelection(1);
    submitThreeTabs(register, "Details saved succesfully. Check your email for login details.");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

    ProfileEditActivity edit = logIn(start(ProfileLoginActivity.class, next(register)), "eve@example.org",
        Profiles.mail.get("eve@example.org"));
    await(() -> "Eve".equals(text(edit, R.id.editProfileEditName)));
    type(edit, R.id.editProfileEditSurname, "Ngubane");
    type(edit, R.id.editProfileEditPassword, "newpass1");
    type(edit, R.id.editProfileEditConfirmPassword, "newpass1");
    submitThreeTabs(edit, "Your profile has been saved.");

    ProfileEditActivity again = logIn(start(ProfileLoginActivity.class, null), "eve@example.org", "newpass1");
    await(() -> "Ngubane".equals(text(again, R.id.editProfileEditSurname)));
    assertEquals("Ngubane", text(again, R.id.editProfileEditSurname));
  }

  /** J9: a club-card login opens the dashboard; an email with several profiles offers a choice. */
  @Test
  public void cardLoginOpensDashboardAndSharedEmailOffersAChoice() throws Exception {
    ProfileLoginActivity login = start(ProfileLoginActivity.class, null);
    type(login, R.id.editProfileLoginEmail, "60012345678");
    type(login, R.id.editProfileLoginPassword, "secret2");
    login.findViewById(R.id.btnProfileLoginSubmit).performClick();
    assertEquals(DashboardActivity.class.getName(), next(login).getComponent().getClassName());

    login = start(ProfileLoginActivity.class, null);
    type(login, R.id.editProfileLoginEmail, "family@example.org");
    type(login, R.id.editProfileLoginPassword, "family1");
    login.findViewById(R.id.btnProfileLoginSubmit).performClick();
    ProfileSelectActivity select = start(ProfileSelectActivity.class, next(login));
    ListView list = (ListView) select.findViewById(R.id.listProfileSelect);
    assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
    list.getAdapter().getView(1, null, list).findViewById(R.id.btnProfileSelectLogin).performClick();
    assertEquals(ProfileEditActivity.class.getName(), next(select).getComponent().getClassName());
    assertEquals(104, SkApplication.profileId);
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    ProfileLoginActivity login = start(ProfileLoginActivity.class, null);
    type(login, R.id.editProfileLoginEmail, "ann@example.org");
    type(login, R.id.editProfileLoginPassword, "wrong");
    login.findViewById(R.id.btnProfileLoginSubmit).performClick();
    await(() -> dialog().startsWith("Sorry an error occurred"));
    assertNull(shadowOf(login).getNextStartedActivity());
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
    assertEquals(0, register.mTabHost.getCurrentTab());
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
    assertEquals("secret2", Profiles.mail.get("ben@example.org"));
  }

  @Test
  public void whyRegisterLoadsItsPage() throws Exception {
    ProfileLoginActivity login = start(ProfileLoginActivity.class, null);
    login.findViewById(R.id.textWhyRegister).performClick();
    WhyRegisterActivity why = start(WhyRegisterActivity.class, next(login));
    assertEquals("https://www.cinema.example/html/whyregister.php",
        shadowOf((WebView) why.findViewById(R.id.webview)).getLastLoadedUrl());
  }

  @Test
  public void passwordChangeNeedsTheCurrentOne() throws Exception {
    ProfileParser parser = new ProfileParser(RuntimeEnvironment.getApplication());
    parser.loginUser("ann@example.org", "secret1");
    SkApplication.profileId = 101;
    parser.loginProfileId(101);
    assertFalse(parser.editPassword("ann@example.org", "wrong", "newpass1", "newpass1"));
    assertEquals(1, parser.loginUser("ann@example.org", "secret1").size());
  }

  /** Presses the bottom button on each of the three tabs (next, next, submit) and awaits the dialog. */
  private static void submitThreeTabs(Activity activity, String message) throws Exception {
    for (int i = 0; i < 3; i++) {
      activity.findViewById(R.id.btnProfileEditSubmit).performClick();
    }
    await(() -> message.equals(dialog()));
    assertEquals(message, dialog());
  }

  private static ProfileEditActivity logIn(ProfileLoginActivity login, String user, String password) throws Exception {
    type(login, R.id.editProfileLoginEmail, user);
    type(login, R.id.editProfileLoginPassword, password);
    login.findViewById(R.id.btnProfileLoginSubmit).performClick();
    return start(ProfileEditActivity.class, next(login));
  }

  private static <T extends Activity> T start(Class<T> cls, Intent intent) {
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /** The intent of the next activity the given one starts, once its background task is done. */
  private static Intent next(Activity activity) throws Exception {
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    return shadowOf(activity).getNextStartedActivity();
  }

  private static void await(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 250 && !done.call(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static String dialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
  }

  private static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
