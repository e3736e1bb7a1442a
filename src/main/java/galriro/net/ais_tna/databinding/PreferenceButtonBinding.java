/*
 * Gives typed access to a layout whose LinearLayout root holds one Button under button_preference.
 * inflate loads the layout, optionally adds it to parent and passes it to bind. bind looks up the
 * button and throws NullPointerException with the id's resource name when it is missing.
 */
package galriro.net.ais_tna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import galriro.net.ais_tna.R;

public final class PreferenceButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonPreference;

  private PreferenceButtonBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonPreference) {
    this.rootView = rootView;
    this.buttonPreference = buttonPreference;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the inflated LinearLayout rather than parent; a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.preference_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceButtonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break skips the constructor call and leaves id at the button's id for the message below.
    missingId: {
      id = R.id.button_preference;
      Button buttonPreference = ViewBindings.findChildViewById(rootView, id);
      if (buttonPreference == null) {
        break missingId;
      }

      // The root is cast only after the lookup succeeds, so a root that holds the button but is
      // not a LinearLayout raises ClassCastException here.
      return new PreferenceButtonBinding((LinearLayout) rootView, buttonPreference);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
