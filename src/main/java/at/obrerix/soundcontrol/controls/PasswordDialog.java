/*
 * Shows an alert dialog with password and name fields, the name prefilled from setNameText. On OK
 * it hands both texts to the host activity's onFinishEditPasswordDialog; cancel just closes the
 * dialog.
 */
package at.obrerix.soundcontrol.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import at.obrerix.soundcontrol.R;

/**
 * Asks for the controller password and an optional name. The host activity must implement
 * EditPasswordDialogListener; it gets both texts on OK.
 */
public class PasswordDialog extends DialogFragment {

	private String nameText;

	public void setNameText(String nameText) {
		this.nameText = nameText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated once and captured by the OK handler, so the handler reads the same fields the
		// user typed into.
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);
		((EditText) view.findViewById(R.id.name)).setText(nameText);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.passwordDialogTitle)
				.setView(view)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Read when OK is clicked; an empty field is passed on as an empty string.
						String password = ((EditText) view.findViewById(R.id.password)).getText().toString();
						String name = ((EditText) view.findViewById(R.id.name)).getText().toString();
						((EditPasswordDialogListener) getActivity()).onFinishEditPasswordDialog(password, name);
					}
				});
		return builder.create();
	}

	public interface EditPasswordDialogListener {
		void onFinishEditPasswordDialog(String password, String name);
	}
}
