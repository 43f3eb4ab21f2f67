/*
 * Connects LoginActivity's annotated fields to views in the inflated layout and sends clicks on
 * the four buttons to onViewClicked. The constructor finds each required view, casts it to the
 * field's declared type and installs a debouncing click listener. unbind reverses all of this
 * once, clearing both the fields and the listeners.
 */
package ch.nth.cityhighlights.login.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.views.TypefaceButton;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View view2131165330;

  private View view2131165380;

  private View view2131165329;

  private View view2131165375;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // This form binds against the window's decor view, so the content view must already be set
    // when it is called.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.mLoginTitle = Utils.findRequiredViewAsType(source, R.id.textView_login_title, "field 'mLoginTitle'", TextView.class);
    // Each button view is also kept in its own field so unbind can later remove the listener
    // installed on it.
    view = Utils.findRequiredView(source, R.id.button_facebook, "field 'mFacebookButton' and method 'onViewClicked'");
    target.mFacebookButton = Utils.castView(view, R.id.button_facebook, "field 'mFacebookButton'", TypefaceButton.class);
    view2131165330 = view;
    // DebouncingOnClickListener ignores clicks that arrive too soon after a previous one, so a
    // quick double tap does not start two logins.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_twitter, "field 'mTwitterButton' and method 'onViewClicked'");
    target.mTwitterButton = Utils.castView(view, R.id.button_twitter, "field 'mTwitterButton'", Button.class);
    view2131165380 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_email, "field 'mEmailButton' and method 'onViewClicked'");
    target.mEmailButton = Utils.castView(view, R.id.button_email, "field 'mEmailButton'", Button.class);
    view2131165329 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_skip_login, "field 'mSkipLoginButton' and method 'onViewClicked'");
    target.mSkipLoginButton = Utils.castView(view, R.id.button_skip_login, "field 'mSkipLoginButton'", Button.class);
    view2131165375 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second call fails here because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoginTitle = null;
    target.mFacebookButton = null;
    target.mTwitterButton = null;
    target.mEmailButton = null;
    target.mSkipLoginButton = null;

    // Removing the listeners means the views no longer hold the activity through the anonymous
    // listener classes.
    view2131165330.setOnClickListener(null);
    view2131165330 = null;
    view2131165380.setOnClickListener(null);
    view2131165380 = null;
    view2131165329.setOnClickListener(null);
    view2131165329 = null;
    view2131165375.setOnClickListener(null);
    view2131165375 = null;
  }
}
