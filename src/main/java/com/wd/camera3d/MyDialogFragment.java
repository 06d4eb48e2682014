/*
 * Builds one of two alert dialogs from the type and text that newInstance puts in the arguments
 * Bundle, which the framework keeps when it recreates the fragment.
 */
package com.wd.camera3d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * The gallery's dialogs. Type 1 shows the picture info text with a close button; type 2 asks to
 * edit the picture at the given path and starts EditMoveView with it.
 */
public class MyDialogFragment extends DialogFragment {
	static final int TYPE_INFO = 1;
	static final int TYPE_EDIT = 2;

	/**
	 * text is the message in both dialogs. For TYPE_EDIT it must be the picture path, since it is
	 * passed on unchanged as picPath.
	 */
	public static MyDialogFragment newInstance(int type, String text) {
		MyDialogFragment fragment = new MyDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("text", text);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String text = getArguments().getString("text");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Any type other than TYPE_EDIT, not just TYPE_INFO, gets the info dialog.
		if (getArguments().getInt("type") == TYPE_EDIT) {
			return builder.setTitle(R.string.text_pic_Edit_title)
					.setMessage(text)
					.setPositiveButton(R.string.text_pic_edit_move, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getActivity(), EditMoveView.class);
							intent.putExtra("picPath", text);
							startActivity(intent);
						}
					})
					.setNegativeButton(R.string.button_cancel, null).create();
		}
		// The neutral button has no listener, so it only dismisses the dialog.
		return builder.setTitle(R.string.text_pic_info_title)
				.setMessage(text)
				.setNeutralButton(R.string.alert_dialog_close, null).create();
	}
}
