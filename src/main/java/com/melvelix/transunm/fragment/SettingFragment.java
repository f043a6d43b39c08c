/*
 * Builds the settings screen and wires each of its rows to an action. While a blocking progress
 * dialog is shown, Api.GetStudents fetches the linked students asynchronously. The callback then
 * appends one row per student to the l_content container, and each row opens StudentActivity with
 * that student's JSON. The other rows handle the language choice, the update check, password
 * change, contacts, feedback, logout and the push-notification toggle. getLanguageName turns the
 * stored language code into a display name, both when the screen is built and again after the user
 * picks a new language.
 */
package com.melvelix.transunm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvelix.libs.Updater;
import com.melvelix.transunm.ChangePasswordActivity;
import com.melvelix.transunm.ContactsActivity;
import com.melvelix.transunm.FeedbackActivity;
import com.melvelix.transunm.LoginActivity;
import com.melvelix.transunm.R;
import com.melvelix.transunm.StudentActivity;
import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.Config;
import com.melvelix.transunm.util.LocaleManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingFragment extends Fragment {

	/**
	 * Kept as a field so that the toggle's click listener can read the button's checked state.
	 */
	private ToggleButton checkbutton;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.main_setting, container, false);

		final LinearLayout l = (LinearLayout) v.findViewById(R.id.l_content);
		// The dialog is indeterminate and not cancelable (last argument false), so the user waits
		// until the student request calls back.
		final ProgressDialog dlg = ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, false);
		Api.GetStudents(new Api.IListener() {
			@Override
			public void onResult(boolean success, String msg, Object data) {
				// Dismissed before the success check, so a failed or empty response also closes
				// the dialog.
				dlg.dismiss();
				// On failure the list simply stays empty; the error message in msg is not shown
				// here.
				if(!success || data==null) return;
				JSONArray students=(JSONArray) data;
				for (int i=0;i<students.length();i++) {
					// Declared final so that each row's click listener captures its own student
					// object rather than the loop variable.
					final JSONObject item =students.optJSONObject(i);
					// Inflated with a null root, so the row has no layout params until addView
					// below gives it default LinearLayout params.
					View viewItem = inflater.inflate(R.layout.list_student_item, null);
					// Only the first row gets the top-cell background; the later rows keep the
					// layout's own background.
					if(i==0) viewItem.setBackgroundResource(R.drawable.selector_cell_bg_top);
					viewItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(getActivity(), StudentActivity.class);
							intent.putExtra("student",item.toString());
							startActivity(intent);
						}
					});
					viewItem.setClickable(true);
					viewItem.setFocusable(true);
					// The photo URL is built from the logged-in user's school and the student's
					// rollNo; Glide ties the load to this fragment's lifecycle.
					Glide.with(SettingFragment.this)
									.load(Api.GetPhotoUrl(item.optString("rollNo")))
									.diskCacheStrategy(DiskCacheStrategy.ALL)
									.into((ImageView) viewItem.findViewById(R.id.img_photo));
					((ImageView) viewItem.findViewById(R.id.iv_sex)).setImageResource(item.optBoolean("male")?R.drawable.ic_boy:R.drawable.ic_girl);
					((TextView) viewItem.findViewById(R.id.tv_name)).setText(item.optString("name"));
					((TextView) viewItem.findViewById(R.id.tv_address)).setText(getString(R.string.setting_rollno,item.optString("rollNo")));
					// The bottom margin is set only after addView, because the params cast on the
					// next line exist only once the row is attached; this leaves a 1-pixel gap
					// between rows.
					l.addView(viewItem);

					((LinearLayout.LayoutParams)viewItem.getLayoutParams()).bottomMargin = 1;
				}

			}
		});
		((TextView) v.findViewById(R.id.tv_lang)).setText(getLanguageName(Config.LANGUAGE));
		((TextView) v.findViewById(R.id.tv_version)).setText(Config.APP_VERSION);

		v.findViewById(R.id.l_lang).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.title_lang).setItems(R.array.arr_lang, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The index i chosen in arr_lang is used as an index into arr_lang_code,
						// so both arrays must list languages in the same order.
						String[] langCodes = getResources().getStringArray(R.array.arr_lang_code);
						// The locale is applied through LocaleManager and Config before the
						// activity restarts, so the restarted screen loads resources in the new
						// language.
						LocaleManager.setNewLocale(getContext(), langCodes[i]);
						Config.SetLanguage(new Locale(langCodes[i]));
						((TextView) v.findViewById(R.id.tv_lang)).setText(getLanguageName(Config.LANGUAGE));
						Toast.makeText(getActivity(), R.string.tip_lang_restart, Toast.LENGTH_SHORT).show();
						// Finishing and restarting with the same intent recreates the activity,
						// and the new locale takes effect on all of its views.
						getActivity().finish();
						getActivity().startActivity(getActivity().getIntent());
					}
				}).show();
			}
		});
		v.findViewById(R.id.ly_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Starts an update check through Updater, passing the current language.
				new Updater(getActivity(),null, false,Config.LANGUAGE).checkUpdateWithPermission();
			}
		});

		v.findViewById(R.id.ly_resetpassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(),ChangePasswordActivity.class);
				getActivity().startActivity(intent);
			}
		});

		v.findViewById(R.id.l_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(),ContactsActivity.class);
				getActivity().startActivity(intent);
			}
		});

		v.findViewById(R.id.ly_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), FeedbackActivity.class);
				getActivity().startActivity(intent);

			}
		});

		((Button)v.findViewById(R.id.btnlogout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sent with a null listener, so the server's answer is ignored and the local
				// logout below runs whatever the response.
				Api.Logout(null);
				// If any step throws, the remaining steps are skipped without notice.
				try {
					Config.Exit(getActivity());
					// Push is stopped so that a logged-out device stops receiving notifications.
					JPushInterface.stopPush(getActivity());
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivity(intent);
					getActivity().finish();
				} catch (Exception e) {
				}
			}
		});

		checkbutton = (ToggleButton) v.findViewById(R.id.tBtn_receive);

		// The toggle starts in a state that matches JPush's current stopped or running state.
		if (JPushInterface.isPushStopped(getActivity())){
			checkbutton.setChecked(false);
		}else {
			checkbutton.setChecked(true);
		}

		try{
			checkbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ToggleButton flips its state before onClick runs, so isChecked here is the
					// state the user just chose.
					if (checkbutton.isChecked()) {
						JPushInterface.resumePush(getActivity());
						// Resuming push also registers the user's aid as the alias for this
						// device.
						JPushInterface.setAlias(getActivity().getApplicationContext(),1, Api.GetAid());
					} else {
						// The alias is removed before push is stopped.
						JPushInterface.deleteAlias(getActivity().getApplicationContext(),1);
						JPushInterface.stopPush(getActivity());
					}
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
		}

		return v;
	}

	/**
	 * Returns the arr_lang entry whose code in arr_lang_code is a prefix of langCode; for example,
	 * a code "en" would match "en_US". The first match wins, so order matters if one code is a
	 * prefix of another. If nothing matches, index 0 is used.
	 */
	public String getLanguageName(String langCode) {
		String[] langCodes = getResources().getStringArray(R.array.arr_lang_code);
		int selected = 0;
		for (int i=0;i<langCodes.length;i++) {
			if (langCode.startsWith(langCodes[i])) {
				selected = i; break;
			}
		}
		String[] langs = getResources().getStringArray(R.array.arr_lang);
		return langs[selected];
	}

	/**
	 * Only delegates to the superclass; it does no permission handling of its own.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull  String[] permissions,
										   @NonNull  int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
