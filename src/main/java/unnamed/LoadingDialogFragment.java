/*
 * A DialogFragment that shows the loading layout with a message given as a string resource id.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torvera.R;

public class LoadingDialogFragment extends DialogFragment {

	/**
	 * DialogUtils.hideLoadingDialog looks up this tag, so the fragment must be shown under it to
	 * be removable there.
	 */
	public static String dialogTag    = "dialog_id";

	/**
	 * The resource id goes into the arguments bundle so onCreateDialog can restore the text when
	 * the system recreates the fragment.
	 */
	public static LoadingDialogFragment newInstance(int text) {
		LoadingDialogFragment frag = new LoadingDialogFragment();
		Bundle args = new Bundle();
		args.putInt("text", text);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.fragment_dialog_loading, null,false);
		TextView textView = (TextView) layout.findViewById(R.id.text);

		int text = getArguments().getInt("text");
		textView.setText(text);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setView(layout);
		AlertDialog dialog = dialogBuilder.create();

		return dialog;
	}
}
