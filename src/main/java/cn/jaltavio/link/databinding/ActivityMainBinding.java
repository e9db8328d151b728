// View binding for res/layout/activity_main.xml, written as the view-binding generator writes it.
package cn.jaltavio.link.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import cn.jaltavio.link.R;

public final class ActivityMainBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView appsGrid;

  @NonNull
  public final ImageView brandMark;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final LinearLayout dshCard;

  @NonNull
  public final TextView dshDesc;

  @NonNull
  public final ImageView dshIcon;

  @NonNull
  public final Button dshPill;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final TextView greeting;

  @NonNull
  public final LinearLayout netbar;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final TextView sectionCount;

  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView versionText;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView appsGrid, @NonNull ImageView brandMark, @NonNull Button btnLogout, @NonNull Button btnSettings, @NonNull LinearLayout dshCard, @NonNull TextView dshDesc, @NonNull ImageView dshIcon, @NonNull Button dshPill, @NonNull LinearLayout emptyView, @NonNull TextView greeting, @NonNull LinearLayout netbar, @NonNull Button retryButton, @NonNull TextView sectionCount, @NonNull View statusDot, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.appsGrid = appsGrid;
    this.brandMark = brandMark;
    this.btnLogout = btnLogout;
    this.btnSettings = btnSettings;
    this.dshCard = dshCard;
    this.dshDesc = dshDesc;
    this.dshIcon = dshIcon;
    this.dshPill = dshPill;
    this.emptyView = emptyView;
    this.greeting = greeting;
    this.netbar = netbar;
    this.retryButton = retryButton;
    this.sectionCount = sectionCount;
    this.statusDot = statusDot;
    this.versionText = versionText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id = 0;
    missingId: {
      id = R.id.appsGrid;
      RecyclerView appsGrid = rootView.findViewById(id);
      if (appsGrid == null) {
        break missingId;
      }

      id = R.id.brandMark;
      ImageView brandMark = rootView.findViewById(id);
      if (brandMark == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = rootView.findViewById(id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      Button btnSettings = rootView.findViewById(id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.dshCard;
      LinearLayout dshCard = rootView.findViewById(id);
      if (dshCard == null) {
        break missingId;
      }

      id = R.id.dshDesc;
      TextView dshDesc = rootView.findViewById(id);
      if (dshDesc == null) {
        break missingId;
      }

      id = R.id.dshIcon;
      ImageView dshIcon = rootView.findViewById(id);
      if (dshIcon == null) {
        break missingId;
      }

      id = R.id.dshPill;
      Button dshPill = rootView.findViewById(id);
      if (dshPill == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.greeting;
      TextView greeting = rootView.findViewById(id);
      if (greeting == null) {
        break missingId;
      }

      id = R.id.netbar;
      LinearLayout netbar = rootView.findViewById(id);
      if (netbar == null) {
        break missingId;
      }

      id = R.id.retryButton;
      Button retryButton = rootView.findViewById(id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.sectionCount;
      TextView sectionCount = rootView.findViewById(id);
      if (sectionCount == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = rootView.findViewById(id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = rootView.findViewById(id);
      if (versionText == null) {
        break missingId;
      }
      return new ActivityMainBinding((LinearLayout) rootView, appsGrid, brandMark, btnLogout, btnSettings, dshCard, dshDesc, dshIcon, dshPill, emptyView, greeting, netbar, retryButton, sectionCount, statusDot, versionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
