/*
 * Gives typed access to a dialog layout made of a RelativeLayout root, a title TextView and an
 * EditText under the platform edit id. inflate loads the layout without attaching it, optionally
 * adds it to parent, then calls bind. bind checks that both children exist and throws
 * NullPointerException carrying the missing view's resource name if one does not. dialogRl and the
 * root field are one view.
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

public final class EditPreferencesDialogNumberFormatBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout dialogRl;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final EditText edit;

  private EditPreferencesDialogNumberFormatBinding(@NonNull RelativeLayout rootView,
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
  public static EditPreferencesDialogNumberFormatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditPreferencesDialogNumberFormatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the RelativeLayout itself rather than parent, so
    // bind gets the right root; passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.edit_preferences_dialog_number_format, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditPreferencesDialogNumberFormatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this block bypasses the return, leaving id at the id that was not found for
    // use in the error message.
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

      return new EditPreferencesDialogNumberFormatBinding((RelativeLayout) rootView, dialogRl,
          dialogTitle, edit);
    }
    // For example, a missing title leaves id at R.id.dialog_title, so its resource name ends the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
