/*
 * Gives typed access to a dialog layout with a RelativeLayout root, a title TextView and an
 * EditText under the platform edit id. The inflate overloads load the layout unattached, add it to
 * parent if requested, and pass it to bind. bind finds both children, returning the binding or
 * throwing NullPointerException with the resource name of whichever is absent. dialogRl and the
 * root field are the same view.
 */
package galriro.net.ais_tna.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import galriro.net.ais_tna.R;

public final class EditPreferencesDialogPasswordFormatBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout dialogRl;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final EditText edit;

  private EditPreferencesDialogPasswordFormatBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout dialogRl, @NonNull TextView dialogTitle, @NonNull EditText edit) {
    this.rootView = rootView;
    this.dialogRl = dialogRl;
    this.dialogTitle = dialogTitle;
    this.edit = edit;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditPreferencesDialogPasswordFormatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditPreferencesDialogPasswordFormatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the inflated RelativeLayout rather than parent, and parent only
    // shapes its layout parameters; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.edit_preferences_dialog_password_format, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditPreferencesDialogPasswordFormatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any break lands on the throw below with id set to the lookup that returned null, so the
    // message pinpoints the missing child.
    missingId: {
      RelativeLayout dialogRl = (RelativeLayout) rootView;

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = android.R.id.edit;
      EditText edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      return new EditPreferencesDialogPasswordFormatBinding((RelativeLayout) rootView, dialogRl,
          dialogTitle, edit);
    }
    // For example, if only the edit field is missing, id is android.R.id.edit and the message ends
    // with "android:id/edit".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
