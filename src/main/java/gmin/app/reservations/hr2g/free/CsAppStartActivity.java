/*
 * Start screen that shows the app version, sets up the database and, when a trial cannot start,
 * runs the ad consent flow before handing over to CsAppMl21Activity. onCreate builds startTask and
 * its thread and asks PermissionHelper for permissions. The thread is started from
 * onRequestPermissionsResult, or from onStart when that request returned false. The task creates
 * the default database and tables, then opens the next activity itself unless consentState is
 * stateOne, in which case the consent callbacks open it. Those callbacks, together with
 * ConsentLoadCallback and ConsentDismissCallback, share consentInformation, consentForm and
 * consentState on this activity.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import app.backup.AdConsent;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.PermissionHelper;
import app.backup.ProductExpiry;
import app.schema.DatabaseMigrator;

public class CsAppStartActivity extends Activity
{
	DatabaseInitializer settings = null;
	DatabaseHelper dataHelper = null;
	/**
	 * Counts completed setups, so database creation runs at most once per instance.
	 */
	int startCount = 0;
	Runnable startTask = null;
	Thread startThread = null;
	Handler handler = new Handler();
	String startLang = null;
	Activity hostActivity = this;		
	private boolean permissionsGranted = false;

	/**
	 * Starts at 0, is set to stateOne by requestConsent and to stateTwo by ConsentLoadCallback.
	 * startTask reads it to decide who opens the next activity.
	 */
	int consentState = 0;
	final int stateOne = 1;
	/*
	 * Consent requested but not finished.
	 * Activity must remain on screen
	 */

	final int stateTwo = 2;
	/*
	 * Consent form is showing. Activity must remain on screen.
	 */

	final int stateThree = 3;

	b4.c_2 consentInformation;
	b4.b_2 consentForm;

	/**
	 * Marks consent as pending, then asks for a consent info update. On success the form is loaded
	 * if the returned check is true, and every failure still moves on, so consent errors do not
	 * block startup.
	 */
	private void requestConsent(Activity activity)
	{
		consentState = stateOne;
		b4.d_2 params = new b4.d_2.a_2()			
			.b(false).a();

		consentInformation = b4.f_2.a(activity);
		consentInformation.c(activity, params, new b4.c_2.b_2()
			{
				@Override
				public void a()
				{
					if (consentInformation.b() == true)
					{
						showConsentForm(activity);
					}
					else
					{
						openNextActivity(activity, "onConsentInfoUpdateSuccess() no form");
					}
				}
			}, new b4.c_2.a_2()
			{
				@Override
				public void a(b4.e_2 error)
				{
					// 2: no network while updating the consent info
					if (error.a() == 2)
					{
						openNextActivity(activity, "onConsentInfoUpdateFailure() INTERNET_ERROR");
					}
					else
					{
						openNextActivity(activity, "onConsentInfoUpdateFailure()");
					}
				}
			});
	}

	/**
	 * Passes the start language, brings an existing CsAppMl21Activity to the front if there is
	 * one, and finishes the given activity. Several callbacks call this, and each call ends the
	 * start screen.
	 */
	final void openNextActivity(Activity activity, String message)
	{
		Intent i = new Intent(hostActivity, CsAppMl21Activity.class);
		i.putExtra("start_lang", startLang);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  
		activity.startActivity(i);
		activity.finish();
	}


	public void showConsentForm(Activity activity)
	{
		AdConsent adConsent = new AdConsent();

		// A load failure skips consent and moves on, as the update failures do.
		b4.f_2.b(activity, new ConsentLoadCallback(CsAppStartActivity.this, activity)
			, new b4.f_2.a_2()
			{
				@Override
				public void b(b4.e_2 error)
				{
					openNextActivity(activity, "onConsentFormLoadFailure()");
				}
			}
		);	
	}

	public boolean prepareData()
	{
		DatabaseMigrator preparer = new DatabaseMigrator();
		preparer.createTables(getApplicationContext(), dataHelper);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned result closes this screen, whatever its code.
		finish();

	}  

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startLang = getIntent().getStringExtra("start_lang");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_start_activity);

		// If the package lookup fails, the version label keeps its layout text.
		PackageManager pm = hostActivity.getPackageManager();
		if (null != pm)
		{
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(hostActivity.getPackageName(), 0);
				TextView tv = (TextView)findViewById(R.id.label2);
				tv.setText("v" + pi.versionName);
			} catch (PackageManager.NameNotFoundException e1) {}
		}

		settings = new DatabaseInitializer(getApplicationContext());
		dataHelper = new DatabaseHelper(hostActivity);

		if (null == startTask)
		{
			startTask = new Runnable()
			{
				@Override public void run()
				{
					if (!ProductExpiry.canStartTrial(hostActivity))
					{
						// requestConsent sets consentState to stateOne before it returns, so the
						// check below skips the direct hand-over and the consent callbacks open
						// the next activity instead.
						requestConsent(hostActivity);
					}
					System.currentTimeMillis();

					if (startCount == 0)
					{
						// A missing start language becomes an empty string, which openNextActivity
						// then passes on.
						if (null == startLang)
							startLang = "";

						settings.createDefaultDatabase(startLang);
						prepareData();
						startCount++;
					}

					// onDestroy closes the helper again, so it is closed on both paths.
					dataHelper.close();

					if (consentState != stateOne)
					{
						openNextActivity(hostActivity, "onCreate()");
					}
				}
			};
		}

		if (null == startThread)
			startThread = new Thread(startTask);

		// The result decides whether onStart starts the task without waiting for
		// onRequestPermissionsResult.
		permissionsGranted = PermissionHelper.requestPermissions(this, handler, 0);
	}

	@Override
	protected void onDestroy()
	{
		if (null != dataHelper)
			dataHelper.close();

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A result of 1 from PermissionHelper ends the screen without running setup.
		if (1 == PermissionHelper.onPermissionResult(this, handler, requestCode, permissions, grantResults))
		{
			finish();
			return;
		}

		// Start is tried only from NEW or TERMINATED. A terminated thread cannot restart, so start
		// throws and the catch finishes the activity, for example after onStart has already run
		// the task to completion.
		if (startThread.getState() != Thread.State.RUNNABLE
		  && startThread.getState() != Thread.State.WAITING
		  && startThread.getState() != Thread.State.TIMED_WAITING
		  && startThread.getState() != Thread.State.BLOCKED)
		{
			try
			{
				startThread.start();
			}
			catch (Exception ex)
			{
				finish();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// When the permission request returned false, the task starts here. If it has already
		// started elsewhere, the state check or the catch below handles the second attempt.
		if (!this.permissionsGranted)
		{
			if (startThread.getState() != Thread.State.RUNNABLE
			  && startThread.getState() != Thread.State.WAITING
			  && startThread.getState() != Thread.State.TIMED_WAITING
			  && startThread.getState() != Thread.State.BLOCKED)
			{
				try
				{
					startThread.start();
				}
				catch (Exception ex)
				{
					finish();
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
}
