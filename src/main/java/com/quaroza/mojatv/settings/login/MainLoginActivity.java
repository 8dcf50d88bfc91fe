/*
 * Signs the user in to a streaming service with the username, password and notification id kept in
 * the default shared preferences, then shows a dialog for the auth code the server returns.
 * onCreate picks the login or signed-in fragment from the stored "is_auth" value. startLogin and
 * startDeviceAuth run one of two background tasks that call the same endpoint; the second adds
 * "f=1". When the server answered, each task stores the auth code and cdn tag, and the preference
 * listener then swaps in the signed-in fragment for any code other than 0 and -1.
 */
package com.quaroza.mojatv.settings.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.resources.AnalyticsTracker;

import com.quaroza.mojatv.AuthService;
import com.quaroza.mojatv.R;
import com.quaroza.mojatv.Start;

import util.AccountUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Listens to the default shared preferences so that a stored auth code can switch the shown
 * fragment while the activity is started.
 */
public class MainLoginActivity extends AppCompatActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Set in onCreate and later used by onSharedPreferenceChanged; the listener is registered only
	 * from onStart onward, so it is already set when used.
	 */
	private FragmentManager fragmentManager;

	/**
	 * Passes the address to the fragment under the "url" argument key. It uses add rather than
	 * replace, so the page sits on top of whatever fragment is already in frameContainer.
	 */
	private void openUrl(String url) {
		Fragment webViewFragment = new WebViewFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		webViewFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.frameContainer, webViewFragment).commit();
	}

	/**
	 * Builds a new task on each call, because an AsyncTask instance can be executed only once.
	 */
	public void startLogin() {
		new LoginTask().execute();
	}

	/**
	 * Runs the variant request with "f=1", the same request the OK button of the one-device dialog
	 * sends.
	 */
	public void startDeviceAuth(){
    	new AuthTask().execute();
	}

	/**
	 * Sends the stored credentials in the background, then shows the matching dialog on the main
	 * thread. The String result is the cdn tag when the server answered and null on any failure;
	 * execute parameters are ignored.
	 */
	private class LoginTask extends AsyncTask<String, Integer, String> {

		SharedPreferences prefs ;
		final String username;
		final String userId;
		/**
		 * Bound to the activity at construction and shown in onPreExecute.
		 */
		private final ProgressDialog progressDialog = new ProgressDialog(MainLoginActivity.this);
		/**
		 * Reads the current stored username and formats it with AccountUtils for the success
		 * message.
		 */
		private String maskedUsername(){
			return AccountUtils.formatUsername(prefs.getString("username", ""));
		}
		/**
		 * Stays 0 after any failure, so a failed request takes the same dialog branch as rejected
		 * credentials; onPostExecute tells them apart by a null result.
		 */
		private int authResult = 0;
		private String cdn = "mob.webtvstream";
		/**
		 * The username and userId captured here, on the creating thread, are the ones later put
		 * into the device management link.
		 */
		public LoginTask() {
			prefs = PreferenceManager.getDefaultSharedPreferences(MainLoginActivity.this);
			username = prefs.getString("username", "");
			userId = prefs.getString("userid", "");
		}
		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection conn = null;
			try {
				// Form encoding keeps the query valid, for example "a b@c" becomes "a+b%40c".
				String encodedusername = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
				Log.d("MainLoginActivity", "LOGIN USERNAME " + encodedusername);
				String encodedpass = URLEncoder.encode(prefs.getString("password", ""), "UTF-8");
				URLEncoder.encode(AccountUtils.getDeviceHash(getApplicationContext()), "UTF-8");
				String ntf_id = prefs.getString("ntf_id", "");
				Log.d("MainLoginActivity", "LOGIN NTF " + ntf_id);
				// The host prefix comes from the previous server answer, or the default when none
				// is stored yet, so each successful reply can move later requests to another host.
				String cdntag = prefs.getString("cdntag", "mob.webtvstream");
				URL url = new URL("https://"+cdntag+".provider.example/uadcm/?u="+encodedusername+"&p="+encodedpass+"&n="+ntf_id);

				conn = (HttpURLConnection) url.openConnection();
				// Read limit 10 s, connect limit 15 s; hitting either throws and ends in the catch
				// with a null result.
				conn.setReadTimeout(10000 /* milliseconds */ );
				conn.setConnectTimeout(15000 /* milliseconds */ );
				conn.setRequestMethod("GET");
				conn.addRequestProperty("Referer", "https://www.developer.example");
				conn.setDoInput(true);

				// Starts the query
				conn.connect();
				// JSON parsing and data saving...
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				// Only the first line is read, so the JSON reply has to fit on one line. An empty
				// body makes the JSON parsing throw, which lands in the catch.
				String returnedStringJSON = reader.readLine();
				reader.close();
				JSONObject obj = new JSONObject(returnedStringJSON);
				// The cast needs "auth" to be a JSON integer. Any other type throws
				// ClassCastException, which is treated as a failed request.
				authResult = (Integer) obj.get("auth");
				Log.d("MainLoginActivity", "Auth res test " + authResult);
				cdn = (String) obj.get("cdn");
				AuthService.AuthStatus.fromCode(authResult);
			} catch (Exception e) {
				// Network errors, HTTP error statuses (getInputStream throws for them) and parse
				// errors all end here identically.
				authResult = 0;
				return null;
			} finally {
				// Runs on both paths, so the connection is released even when parsing fails.
				if (conn != null)
					conn.disconnect();
			}

			// A non-null value tells onPostExecute that the server replied and its answer may be
			// stored.
			return cdn;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread, so the dialog and preference writes below are
			// done there.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			String title = MainLoginActivity.this.getResources().getString(
							R.string.welcome);
			String message;
			// Releases any orientation lock so the screen can rotate again once the request is
			// over.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// without an answer the stored state stays and the dialog says there is no connection
			if (result != null) {
				// is_auth is written before cdntag. The is_auth write is what the activity's
				// preference listener reacts to.
				prefs.edit().putInt("is_auth", authResult).apply();
				prefs.edit().putString("cdntag", cdn).apply();
			}
			// One builder serves every code; the branches below test distinct values, so at most
			// one of them configures it.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainLoginActivity.this);
			// -4: inactive prepaid user; the button opens the purchase page in the web view
			// fragment.
			if (authResult == -4) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.prepaid_user_not_active);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title) 
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton("AKTIVACIJA", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							openUrl("https://account.provider.example/web/guest/kupovina-moja-web-tv");
					}
				});
			}
			// -3: prepaid user without the service; the button opens the same purchase page.
			if (authResult == -3) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.prepaid_user_no_service);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title) 
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton("AKTIVACIJA", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							openUrl("https://account.provider.example/web/guest/kupovina-moja-web-tv");
					}
				});
				}
			// -2: user outside the expected network; the button opens the registration page.
			if (authResult == -2) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.prepaid_user_out_of_bihnet);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title) 
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton("REGISTRACIJA", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							openUrl("https://account.provider.example/registracija");
						}
				});
			}
			// -1: logged out; OK only closes the dialog. onCreate also treats -1 as not signed in.
			if (authResult == -1) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.user_logged_out);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title) 
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
			// 0 covers two cases: a null result, such as a timeout, shows the no-connection text;
			// a server reply with auth 0 shows the wrong-credentials text.
			if (authResult == 0) {
				message = MainLoginActivity.this.getResources().getString(
						result == null ? R.string.no_net : R.string.username_pass_not_correct);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title) 
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
			}
			// 1: service not active; the button opens the sign-in page.
			if (authResult == 1) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.service_not_active);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title) 
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton("AKTIVACIJA", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openUrl("https://signin.provider.example/");
					}
				});
			}
			// 2: a one-device limit. OK repeats the request through AuthTask with "f=1"; the
			// negative button opens device management for the captured userId and username.
			if (authResult == 2) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.dcm_one_device);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title) 
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new AuthTask().execute();
					}
				})
				.setNegativeButton("PROMIJENI POSTAVKE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String dcmMngLink = "https://portal.provider.example/webtv_device_management.html?s="+userId+"&h="+username;
							openUrl(dcmMngLink);
					}
				});
			}
			// 3: a limit of several devices; only the device management page is offered, and the
			// link is logged before opening.
			if (authResult == 3) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.dcm_more_devices);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title) 
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton("PROMIJENI POSTAVKE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String dcmMngLink = "https://portal.provider.example/webtv_device_management.html?s="+userId+"&h="+username;
						Log.d("MainLoginActivity", "DCM MNG LINK: " + dcmMngLink);
						Log.d("MainLoginActivity", "3 SUBSCRIBER HASH: " + username);
							openUrl(dcmMngLink);
					}
				});
			}
			// Any code above 99 counts as success, for example 100 or 250. The dialog cannot be
			// cancelled, so OK, which finishes this activity, is the only way out.
			if (authResult > 99) {

				AnalyticsTracker.logSelectItem("PRIJAVA/LOGIN", "PRIJAVA USPJESNA", "PRIJAVA/LOGIN");
				AnalyticsTracker.setUserName(prefs.getString("username", ""));
				message ="Uspješno ste se prijavili kao: "+maskedUsername()+"\n Sada možete koristi servis!";
				alertDialog.setIcon(R.drawable.ic_launcher)
				.setTitle("Dobro došli") 
				.setCancelable(false)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
			// Skips showing when the activity is going away, because a dialog cannot be attached
			// to a window that is being removed.
			if (!isFinishing() ) {
				alertDialog.show();
			}
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			// Showing is guarded and any exception it throws is swallowed, so the request still
			// runs when the dialog cannot appear.
			if (!isFinishing() )
			{
				try {
				progressDialog.setMessage("Autorizacija u toku...");
				progressDialog.show();
				} catch (Exception ex) {}
			}
		}
	}
	/**
	 * Same request and dialogs as LoginTask, with four differences: "f=1" is appended, preferences
	 * come through the application context and are written with commit, the -3 button label
	 * differs, and success opens Start.
	 */
	public class AuthTask extends AsyncTask<String, Integer, String> {

		SharedPreferences prefs ;
		final String username;
		final String userId;
		
		private String maskedUsername() {
			return AccountUtils.formatUsername(prefs.getString("username", ""));
		}
		private final ProgressDialog progressDialog = new ProgressDialog(
				MainLoginActivity.this);
		private int authResult = 0;
		private String cdn = "mob.webtvstream";
		
		/**
		 * username and userId are captured here for the device management link, as in LoginTask.
		 */
		public AuthTask() {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			username = prefs.getString("username","");
			userId = prefs.getString("userid","");
		}
		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection conn = null;
			try {
				String encodedusername = URLEncoder.encode(
						prefs.getString("username", ""), "UTF-8");
				Log.d("MainLoginActivity", "AUTH LOGIN USERNAME " + encodedusername);
				String encodedpass = URLEncoder.encode(
						prefs.getString("password", ""), "UTF-8");
				URLEncoder.encode(
						AccountUtils.getDeviceHash(getApplicationContext()), "UTF-8");
				String ntf_id = prefs.getString("ntf_id", "");
				Log.d("MainLoginActivity", "AUTH LOGIN NTF " + ntf_id);
				String cdntag = prefs.getString("cdntag", "mob.webtvstream");
				// The added "f=1" parameter is the only difference from the LoginTask request.
				URL url = new URL("https://"+cdntag+".provider.example/uadcm/?u="+encodedusername+"&p="+encodedpass+"&n="+ntf_id+"&f=1"); 

				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.addRequestProperty("Referer",
						"https://www.developer.example");
				conn.setDoInput(true);

				// Starts the query
				conn.connect();

				// JSON parsing and data saving...
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String returnedStringJSON = reader.readLine();
				reader.close();
				JSONObject obj = new JSONObject(returnedStringJSON);
				// As in LoginTask, a non-integer "auth" or non-string "cdn" throws and is treated
				// as a failed request.
				authResult = (Integer) obj.get("auth");
				cdn = (String) obj.get("cdn");
			} catch (Exception e) {
				authResult = 0;
				return null;
			} finally {
				if (conn != null)
					conn.disconnect();
			}

			return cdn;
		}

		@Override
		protected void onPostExecute(String result) {
			// dismisses the progress dialog
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			String title = MainLoginActivity.this.getResources().getString(
					R.string.welcome);
			String message;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// without an answer the stored state stays and the dialog says there is no connection
			if (result != null) {
				// commit writes synchronously on the main thread, so the values are on disk before
				// the dialog is built.
				prefs.edit().putInt("is_auth", authResult).commit();
				prefs.edit().putString("cdntag", cdn).commit();
			}
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					MainLoginActivity.this);
			if (authResult == -4) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.prepaid_user_not_active);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(title)
						.setCancelable(true)
						.setMessage(message)
						.setPositiveButton("AKTIVACIJA",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										openUrl("https://account.provider.example/web/guest/kupovina-moja-web-tv");
									}
								});
			}
			if (authResult == -3) {
					message = MainLoginActivity.this.getResources().getString(
							R.string.prepaid_user_no_service);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(title)
							.setCancelable(true)
							.setMessage(message)
							.setPositiveButton("KUPOVINA",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											openUrl("https://account.provider.example/web/guest/kupovina-moja-web-tv");
										}
									});
			}
			if (authResult == -2) {
					message = MainLoginActivity.this.getResources().getString(
							R.string.prepaid_user_out_of_bihnet);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(title)
							.setCancelable(true)
							.setMessage(message)
							.setPositiveButton("REGISTRACIJA",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											openUrl("https://account.provider.example/registracija");
										}
									});
			}
			if (authResult == -1) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.user_logged_out);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(title)
						.setCancelable(true)
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
			}
			// A null result means no reply and shows the no-connection text; a server reply of 0
			// shows the wrong-credentials text.
			if (authResult == 0) {
				message = MainLoginActivity.this.getResources().getString(
						result == null ? R.string.no_net : R.string.username_pass_not_correct);
				alertDialog
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(title)
						.setCancelable(true)
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (authResult == 1) {
											openUrl("https://signin.provider.example/");
										}
									}
								});
			}
			if (authResult == 1) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.service_not_active);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(title)
						.setCancelable(true)
						.setMessage(message)
						.setPositiveButton("AKTIVACIJA",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// A failure while adding the web view fragment is logged
										// instead of ending the click handler with an exception.
										try {
										openUrl("https://signin.provider.example/");
										} catch (Exception ex) {
											Log.d("MainLoginActivity", "Prijava Webview exception: " + ex);
										}
									}
								});
			}
			if (authResult == 2) {
				message = MainLoginActivity.this.getResources().getString(
						R.string.dcm_one_device);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(title)
						.setCancelable(true)
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Creates a fresh AuthTask, because the running one cannot
										// be executed again, and repeats the same "f=1" request.
										new AuthTask().execute();
									}
								})
						.setNegativeButton("PROMIJENI POSTAVKE",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String dcmMngLink = "https://portal.provider.example/webtv_device_management.html?s="+userId+"&h="+username;
										openUrl(dcmMngLink);

									}
								});
			}
			if (authResult == 3) {
					message = MainLoginActivity.this.getResources().getString(
							R.string.dcm_more_devices);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(title)
							.setCancelable(true)
							.setMessage(message)
							.setPositiveButton("PROMIJENI POSTAVKE",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											String dcmMngLink = "https://portal.provider.example/webtv_device_management.html?s="+userId+"&h="+username;
											openUrl(dcmMngLink);

										}
									});
			}
			if (authResult > 99) {

				AnalyticsTracker.logSelectItem("PRIJAVA/LOGIN", "PRIJAVA USPJESNA", "PRIJAVA/LOGIN");
				AnalyticsTracker.setUserName(prefs.getString("username", ""));
				message = "Uspješno ste se prijavili kao: " + maskedUsername()
						+ "\n Sada možete koristi servis!";
				alertDialog
						.setIcon(R.drawable.ic_launcher)
						.setTitle("Dobro došli")
						.setCancelable(false)
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// finish only marks the activity to close, so
										// startActivity on the next lines still runs and opens
										// Start in its place.
										Intent intent = new Intent(MainLoginActivity.this,
												Start.class);
										finish();
										startActivity(intent);
										
									}
								});
			}
			if (!isFinishing()) {
				alertDialog.show();
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			if (!isFinishing()) {
				progressDialog.setMessage("Autorizacija u toku...");
				progressDialog.show();
			}
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A stored is_auth of 0 or -1, or none at all (read as 0), shows LoginFragment. Any other
		// value shows SignedInFragment, for example 100 and also 2.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activation_main);
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction tx = fragmentManager.beginTransaction();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		int isAuth = prefs.getInt("is_auth", 0);

		if (isAuth == 0 || isAuth == -1) { 
			tx.add(R.id.frameContainer, new LoginFragment(),
					"LoginFragment").commit();
		} else { // already signed in
			tx.add(R.id.frameContainer, new SignedInFragment(),
					"SignedInFragment").commit();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Pairs with the registration done in onResume.
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		Log.d("MainLoginActivity", "On destroy was called");
	}

	/**
	 * Pause activity
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d("MainLoginActivity", "On pause was called");
	}

	/**
	 * Resume activity
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener is registered here and in onStart, and removed in onStop and onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(this);
		Log.d("MainLoginActivity", "On resume was called");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only auth code changes matter. Codes 0 and -1 do nothing here, so a failed login keeps
		// the current fragment.
		if ("is_auth".equals(key)) {
			int isAuth = prefs.getInt(key, 0);
			if (isAuth != 0 && isAuth != -1) { 
				// replace removes every fragment in frameContainer, including web pages added by
				// openUrl, before showing SignedInFragment.
				fragmentManager.beginTransaction().replace(R.id.frameContainer, new SignedInFragment(),
					"SignedInFragment").commit();
			} 
		}
	}

	@Override 
	protected void onStart() { 
		super.onStart();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registering from onStart lets preference writes made while the activity is visible
		// switch the fragment.
		prefs.registerOnSharedPreferenceChangeListener(this); 
	}

	@Override
	protected void onStop() { 
		super.onStop();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stops fragment changes from preference writes once the activity is no longer visible.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

}
