// View binding for res/layout/activity_login.xml, written as the view-binding generator writes it.
package cn.jaltavio.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import cn.jaltavio.link.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityLoginBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView agreementText;

  @NonNull
  public final ImageView brandMark;

  @NonNull
  public final TextView checkUpdate;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final MaterialButton passwordButton;

  @NonNull
  public final LinearLayout passwordForm;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final EditText phone;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final CheckBox rememberAccount;

  @NonNull
  public final CheckBox rememberPhone;

  @NonNull
  public final LinearLayout smsForm;

  @NonNull
  public final MaterialButton ssoButton;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView tabPassword;

  @NonNull
  public final TextView tabSms;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextInputEditText username;

  @NonNull
  public final TextInputLayout usernameLayout;

  @NonNull
  public final TextView version;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView agreementText, @NonNull ImageView brandMark, @NonNull TextView checkUpdate, @NonNull TextView errorText, @NonNull TextInputEditText password, @NonNull MaterialButton passwordButton, @NonNull LinearLayout passwordForm, @NonNull TextInputLayout passwordLayout, @NonNull EditText phone, @NonNull ProgressBar progress, @NonNull CheckBox rememberAccount, @NonNull CheckBox rememberPhone, @NonNull LinearLayout smsForm, @NonNull MaterialButton ssoButton, @NonNull TextView subtitle, @NonNull TextView tabPassword, @NonNull TextView tabSms, @NonNull TextView title, @NonNull TextInputEditText username, @NonNull TextInputLayout usernameLayout, @NonNull TextView version) {
    this.rootView = rootView;
    this.agreementText = agreementText;
    this.brandMark = brandMark;
    this.checkUpdate = checkUpdate;
    this.errorText = errorText;
    this.password = password;
    this.passwordButton = passwordButton;
    this.passwordForm = passwordForm;
    this.passwordLayout = passwordLayout;
    this.phone = phone;
    this.progress = progress;
    this.rememberAccount = rememberAccount;
    this.rememberPhone = rememberPhone;
    this.smsForm = smsForm;
    this.ssoButton = ssoButton;
    this.subtitle = subtitle;
    this.tabPassword = tabPassword;
    this.tabSms = tabSms;
    this.title = title;
    this.username = username;
    this.usernameLayout = usernameLayout;
    this.version = version;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id = 0;
    missingId: {
      id = R.id.agreementText;
      TextView agreementText = rootView.findViewById(id);
      if (agreementText == null) {
        break missingId;
      }

      id = R.id.brandMark;
      ImageView brandMark = rootView.findViewById(id);
      if (brandMark == null) {
        break missingId;
      }

      id = R.id.checkUpdate;
      TextView checkUpdate = rootView.findViewById(id);
      if (checkUpdate == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.passwordButton;
      MaterialButton passwordButton = rootView.findViewById(id);
      if (passwordButton == null) {
        break missingId;
      }

      id = R.id.passwordForm;
      LinearLayout passwordForm = rootView.findViewById(id);
      if (passwordForm == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = rootView.findViewById(id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.phone;
      EditText phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rememberAccount;
      CheckBox rememberAccount = rootView.findViewById(id);
      if (rememberAccount == null) {
        break missingId;
      }

      id = R.id.rememberPhone;
      CheckBox rememberPhone = rootView.findViewById(id);
      if (rememberPhone == null) {
        break missingId;
      }

      id = R.id.smsForm;
      LinearLayout smsForm = rootView.findViewById(id);
      if (smsForm == null) {
        break missingId;
      }

      id = R.id.ssoButton;
      MaterialButton ssoButton = rootView.findViewById(id);
      if (ssoButton == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = rootView.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.tabPassword;
      TextView tabPassword = rootView.findViewById(id);
      if (tabPassword == null) {
        break missingId;
      }

      id = R.id.tabSms;
      TextView tabSms = rootView.findViewById(id);
      if (tabSms == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.username;
      TextInputEditText username = rootView.findViewById(id);
      if (username == null) {
        break missingId;
      }

      id = R.id.usernameLayout;
      TextInputLayout usernameLayout = rootView.findViewById(id);
      if (usernameLayout == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = rootView.findViewById(id);
      if (version == null) {
        break missingId;
      }
      return new ActivityLoginBinding((ScrollView) rootView, agreementText, brandMark, checkUpdate, errorText, password, passwordButton, passwordForm, passwordLayout, phone, progress, rememberAccount, rememberPhone, smsForm, ssoButton, subtitle, tabPassword, tabSms, title, username, usernameLayout, version);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
