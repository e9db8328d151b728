// View binding for res/layout/dialog_panel_settings.xml, written as the view-binding generator writes it.
package cn.jaltavio.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import cn.jaltavio.link.R;

public final class DialogPanelSettingsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnLogoutSheet;

  @NonNull
  public final Button btnStatus;

  @NonNull
  public final Button btnThirdParty;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final TextView buildInfoLine;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final RadioButton themeDark;

  @NonNull
  public final RadioGroup themeGroup;

  @NonNull
  public final RadioButton themeLight;

  @NonNull
  public final RadioButton themeSystem;

  @NonNull
  public final TextView versionLine;

  private DialogPanelSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnLogoutSheet, @NonNull Button btnStatus, @NonNull Button btnThirdParty, @NonNull Button btnUpdate, @NonNull TextView buildInfoLine, @NonNull TextView statusText, @NonNull RadioButton themeDark, @NonNull RadioGroup themeGroup, @NonNull RadioButton themeLight, @NonNull RadioButton themeSystem, @NonNull TextView versionLine) {
    this.rootView = rootView;
    this.btnLogoutSheet = btnLogoutSheet;
    this.btnStatus = btnStatus;
    this.btnThirdParty = btnThirdParty;
    this.btnUpdate = btnUpdate;
    this.buildInfoLine = buildInfoLine;
    this.statusText = statusText;
    this.themeDark = themeDark;
    this.themeGroup = themeGroup;
    this.themeLight = themeLight;
    this.themeSystem = themeSystem;
    this.versionLine = versionLine;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPanelSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPanelSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_panel_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPanelSettingsBinding bind(@NonNull View rootView) {
    int id = 0;
    missingId: {
      id = R.id.btnLogoutSheet;
      Button btnLogoutSheet = rootView.findViewById(id);
      if (btnLogoutSheet == null) {
        break missingId;
      }

      id = R.id.btnStatus;
      Button btnStatus = rootView.findViewById(id);
      if (btnStatus == null) {
        break missingId;
      }

      id = R.id.btnThirdParty;
      Button btnThirdParty = rootView.findViewById(id);
      if (btnThirdParty == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = rootView.findViewById(id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.buildInfoLine;
      TextView buildInfoLine = rootView.findViewById(id);
      if (buildInfoLine == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = rootView.findViewById(id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.themeDark;
      RadioButton themeDark = rootView.findViewById(id);
      if (themeDark == null) {
        break missingId;
      }

      id = R.id.themeGroup;
      RadioGroup themeGroup = rootView.findViewById(id);
      if (themeGroup == null) {
        break missingId;
      }

      id = R.id.themeLight;
      RadioButton themeLight = rootView.findViewById(id);
      if (themeLight == null) {
        break missingId;
      }

      id = R.id.themeSystem;
      RadioButton themeSystem = rootView.findViewById(id);
      if (themeSystem == null) {
        break missingId;
      }

      id = R.id.versionLine;
      TextView versionLine = rootView.findViewById(id);
      if (versionLine == null) {
        break missingId;
      }
      return new DialogPanelSettingsBinding((LinearLayout) rootView, btnLogoutSheet, btnStatus, btnThirdParty, btnUpdate, buildInfoLine, statusText, themeDark, themeGroup, themeLight, themeSystem, versionLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
