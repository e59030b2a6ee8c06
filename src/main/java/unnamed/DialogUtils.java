/*
 * Builds AlertDialogs wrapped in the app's light dialog theme, shows a few ready-made prompts, and
 * launches the login and welcome activities. The create methods only build a dialog and leave
 * show() to the caller, while the show methods build and display in one call. The message builders
 * differ in whether a title is set, how many buttons there are, and whether back or outside taps
 * may cancel the dialog. The download-mode and rate prompts read shared preferences to decide what
 * to display, and their button handlers write those preferences back.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvera.R;
import com.torvera.activities.LoginDialogActivity;
import com.torvera.activities.WelcomeDialogActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 * Helper methods for creating and showing dialogs
 * 
 */
public class DialogUtils {

	/**
	 * Removes the fragment that LoadingDialogFragment shows under its dialogTag, and does nothing
	 * for a null activity. The transaction is committed even when no such fragment is found.
	 * commitAllowingStateLoss lets this run after the activity has saved its state without
	 * throwing, but the removal is not kept if that saved state is later restored. No commit
	 * happens once the activity is destroyed.
	 */
	public static void hideLoadingDialog(BaseDrawerActivity activity) {
		if(activity != null){	
			FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

			LoadingDialogFragment diFra = (LoadingDialogFragment)activity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.dialogTag);
			if(diFra!=null)
				fragmentTransaction.remove(diFra);
			if(activity!=null && !activity.isDestroyed())
				fragmentTransaction.commitAllowingStateLoss();


		}
	}

	/**
	 * Titled single-button dialog that back and outside taps cannot cancel, so its button, which
	 * only dismisses, is the only way to close it.
	 */
	public static AlertDialog createAlertDialog(Context context, int title, int message) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_TorveRa_Light_Dialog));

		builder.setMessage(message)
		.setCancelable(false)
		.setTitle(title)
		.setPositiveButton(R.string.error_msg_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface  dialog, int i) {
				dialog.dismiss();		
			}
		});

		return builder.create();
	}

	/**
	 * Wraps a caller-supplied view with no buttons, title or message, so the caller must dismiss
	 * it, for example from listeners on that view.
	 */
	public static AlertDialog createViewDialog(Context context, View view) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_TorveRa_Light_Dialog));

		builder.setView(view);
		builder.setInverseBackgroundForced(true);
		return builder.create();
	}

	/**
	 * Non-cancelable dialog with one positive button whose label and action both come from the
	 * caller.
	 */
	public static AlertDialog createConfirmDialog(Context context, int title, int message, int confirmTitle, android.content.DialogInterface.OnClickListener onClickListener) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_TorveRa_Light_Dialog));

		builder.setMessage(message)
		.setTitle(title)
		.setCancelable(false)
		.setPositiveButton(confirmTitle, onClickListener);

		return builder.create();
	}

	/**
	 * Same as createAlertDialog except that no title is set.
	 */
	public static AlertDialog createErrorDialog(Context context, int message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_TorveRa_Light_Dialog));

		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.error_msg_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface  dialog, int i) {
				dialog.dismiss();		
			}
		});
		return builder.create();
	}

	/**
	 * Resolves the message resource to a string, then delegates, so this and
	 * createTitledMessageDialog produce the same cancelable two-button dialog.
	 */
	public static AlertDialog createTitledDialog(
			final Context context, 
			int title, 
			int message, 
			int b1, 
			int b2, 
			android.content.DialogInterface.OnClickListener onClickListenerB1,
			android.content.DialogInterface.OnClickListener onClickListenerB2
			) {

		return createTitledMessageDialog(
				context,
				title,
				context.getString(message),
				b1,
				b2,
				onClickListenerB1,
				onClickListenerB2
				);
	}

	/**
	 * Cancelable and untitled: b1 with its listener becomes the positive button, and b2 with its
	 * listener the negative one. The message is taken as a ready string, not a resource id.
	 */
	public static AlertDialog createYesNoDialog(
			final Context context, 
			String message, 
			int b1, 
			int b2, 
			android.content.DialogInterface.OnClickListener onClickListenerB1,
			android.content.DialogInterface.OnClickListener onClickListenerB2
			) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_TorveRa_Light_Dialog));
		builder.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(b1, onClickListenerB1)
		.setNegativeButton(b2, onClickListenerB2);
		return builder.create();
	}

	/**
	 * Same as createYesNoDialog but with a title resource.
	 */
	public static AlertDialog createTitledMessageDialog(
			final Context context, 
			int title, 
			String message, 
			int b1, 
			int b2, 
			android.content.DialogInterface.OnClickListener onClickListenerB1,
			android.content.DialogInterface.OnClickListener onClickListenerB2
			) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_TorveRa_Light_Dialog));
		builder.setMessage(message)
		.setCancelable(true)
		.setTitle(title)
		.setPositiveButton(b1, onClickListenerB1)
		.setNegativeButton(b2, onClickListenerB2);
		return builder.create();
	}

	/**
	 * b1 is positive, b2 negative and b3 neutral, each paired with the listener of the same
	 * number.
	 */
	public static AlertDialog createThreeButtonDialog(
			final Context context, 
			int title, 
			int message, 
			int b1, 
			int b2, 
			int b3, 
			android.content.DialogInterface.OnClickListener onClickListenerB1,
			android.content.DialogInterface.OnClickListener onClickListenerB2,
			android.content.DialogInterface.OnClickListener onClickListenerB3
			) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_TorveRa_Light_Dialog));

		builder.setMessage(message)
		.setCancelable(true)
		.setTitle(title)
		.setPositiveButton(b1, onClickListenerB1)
		.setNegativeButton(b2, onClickListenerB2)
		.setNeutralButton(b3, onClickListenerB3);
		return builder.create();
	}


	// Shows a download mode dialog with the different download offline options
	public static void showDownloadModeDialog(final Context context, boolean connected) {

		/*  
		 * When not connected: if the download mode is "0" let the user pick 3G or wifi only,
		 * otherwise show a connection error.
		 */
		if(!connected) {

			// When the stored "downloadmode" equals "0", the user picks an option. The positive
			// button stores "2", the neutral button stores "1", and cancel stores nothing, so the
			// same prompt appears on the next offline call. Any other stored value gets the plain
			// connection error instead.
			if (AppUtils.getStringPreference(context, "downloadmode", "").compareTo("0")==0) {
				DialogUtils.createThreeButtonDialog(
						context, 
						R.string.dialog_title_atention,
						R.string.dialog_offline_mode,
						R.string.dialog_3g,
						R.string.dialog_cancel, 
						R.string.dialog_only_wifi,		   
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {					    			   
								AppUtils.setStringPreference(context, "downloadmode","2");
							}
						}, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}                                 
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								AppUtils.setStringPreference(context, "downloadmode", "1");
							}
						}
						).show();
			} else {
				DialogUtils.createAlertDialog(
						context,
						R.string.dialog_title_error,
						R.string.error_connection).show();
			}
		}	
	}

	/**
	 * Does nothing for a null fragment. The fragment's activity is the context. Back cannot cancel
	 * the dialog, so the user must choose OK, which hands the fragment to
	 * AppUtils.openLocationSettings, or Cancel.
	 */
	public static void showGpsDialog(final Fragment fragment) {
		if (fragment != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(fragment.getActivity(),R.style.Theme_TorveRa_Light_Dialog));
			builder.setMessage(R.string.label_nogps)
			.setCancelable(false)
			.setPositiveButton(R.string.label_ok,
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					AppUtils.openLocationSettings(fragment);

				}
			})
			.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Passes an empty message and no Facebook request id.
	 */
	public static void startLoginActivityWithTitle(Context context, int origin, String title) {
		startLoginActivityWithExtras(context, origin, title, "",null);
	}

	/**
	 * Passes an empty title and message.
	 */
	public static void startLoginActivity(Context context, int origin) {
		startLoginActivityWithExtras(context, origin, "", "",null);
	}

	/**
	 * Logs a "Connect"/"Open" event tagged with origin before launching. LoginDialogActivity
	 * receives "comesFrom", "title" and "text" on every launch, but "facebook_request_id" only
	 * when it is non-null, so the receiver must treat that extra as optional.
	 */
	public static void startLoginActivityWithExtras(Context context, int origin, String title, String message,String requestIdFacebook) {
		AppUtils.logEventFromResource(context, "Connect", "Open", origin);
		Intent intent = new Intent(context, LoginDialogActivity.class);
		intent.putExtra("comesFrom",origin);
		intent.putExtra("title",title);
		intent.putExtra("text",message);
		if(requestIdFacebook != null){
			intent.putExtra("facebook_request_id", requestIdFacebook);
		}
		context.startActivity(intent);

	}

	public static void startWelcomeActivity(Context context) {
		Intent intent = new Intent(context,WelcomeDialogActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Shown only when the network is available, "dont_rate_again" is not true, and the
	 * "remind_later" time in the "Settings" file has been reached. With no stored time the default
	 * is now, so diff is 0 and the dialog appears. A stored time still in the future makes diff
	 * negative and skips the dialog.
	 */
	public static void showRateDialog(final Context context) {
		final SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		Date currentDate = new Date();
		long now = currentDate.getTime();
		
		if (AppUtils.isNetworkAvailable(context) && !settings.getBoolean("dont_rate_again", false)) {
			long dateRemindLater = settings.getLong("remind_later", now);
			long diff = now - dateRemindLater;
			if (diff >= 0){
				
				LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(context,R.style.Theme_TorveRa_Light_Dialog));
				final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.dialog_google_play_rate, null, false);
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_TorveRa_Light_Dialog));
				builder.setInverseBackgroundForced(true);
				builder.setTitle(R.string.dialog_rate_market_title);
				builder.setView(view);
				
				// The dialog is created before the layout's buttons are wired so that their
				// listeners can dismiss it.
				final Dialog dialog = builder.create();
				
				View rate = view.findViewById(R.id.bt_rate);
				rate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the rating page and dismisses; this listener writes no preference.
						AppUtils.openRatingPage(context);
						dialog.dismiss();
					}
				});
				View problem = view.findViewById(R.id.bt_problem);
				problem.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens a feedback email and moves the next reminder 30 days ahead of now.
						AppUtils.sendFeedbackEmail(context);
						SharedPreferences.Editor edit = settings.edit();
						if (edit != null) {
							Calendar calendar = Calendar.getInstance();
							calendar.add(Calendar.DATE, 30);
							edit.putLong("remind_later", calendar.getTime().getTime());
							edit.commit();
						}
						dialog.dismiss();
					}
				});
				// Cancelling with back or an outside tap postpones the reminder by
				// "num_days_to_remain" days, which defaults to 2. The first cancel uses 2 days and
				// then stores 30 for later cancels. For example, cancel today and the dialog
				// returns in 2 days; cancel again and it returns 30 days after that.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						SharedPreferences.Editor edit = settings.edit();
						if (edit != null) {
							int numDayToRemember = AppUtils.getIntPreference(context, "num_days_to_remain", 2);
							if(numDayToRemember == 2) {
								AppUtils.setIntPreference(context, "num_days_to_remain", 30);
							}
							Calendar calendar = Calendar.getInstance();
							calendar.add(Calendar.DATE, numDayToRemember);
							edit.putLong("remind_later", calendar.getTime().getTime());
							edit.commit();
						}
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		}// End if of the dialog rate
		
		
		
	}
	
	
}
