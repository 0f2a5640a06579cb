/*
 * Receives the loaded form requested by showConsentForm and stores it on CsAppStartActivity. If
 * the status reads 2 or AdConsent refuses ads, consentState becomes stateTwo and the form's a
 * method gets a ConsentDismissCallback to decide the next step. Otherwise the start screen goes
 * straight to openNextActivity.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;

import app.backup.AdConsent;

class ConsentLoadCallback implements b4.f_2.b_2
{
	final Activity activity;
	final CsAppStartActivity owner;

	ConsentLoadCallback(CsAppStartActivity parent, Activity creator)
	{
		this.owner = parent;
		this.activity = creator;
	}

	@Override
	public void a(b4.b_2 consentFormArg)
	{
		AdConsent adConsent = new AdConsent();
		owner.consentForm = consentFormArg;

		// 2: consent is required
		if ((owner.consentInformation.a() == 2)
		  || (adConsent.canShowAds(activity) == false))
		{
			owner.consentState = owner.stateTwo;
			owner.consentForm.a(activity, new ConsentDismissCallback(this));
		}
		else
		{
			owner.openNextActivity(activity, "onConsentFormLoadSuccess() ConsentStatus != REQUIRED");
		}
	}
}
