/*
 * Callback that ConsentLoadCallback hands to consentForm.a. When it is called, the app moves on
 * only if the consent status reads 3 and AdConsent allows ads for the activity; otherwise
 * showConsentForm loads the form again.
 */
package gmin.app.reservations.hr2g.free;

import app.backup.AdConsent;

class ConsentDismissCallback implements b4.b_2.a_2
{
	final ConsentLoadCallback outer;

	ConsentDismissCallback(ConsentLoadCallback containedIn)
	{
		this.outer = containedIn;
	}

	@Override
	public void a(b4.e_2 formError)
	{
		// 3: consent was obtained
		if (outer.owner.consentInformation.a() == 3)
		{
			AdConsent ads = new AdConsent();

			if (true == ads.canShowAds(outer.activity))
			{
				outer.owner.openNextActivity(outer.activity, "onConsentFormDismissed()");
			}
			else
				outer.owner.showConsentForm(outer.activity);
		}
		else
			outer.owner.showConsentForm(outer.activity);
	}
}
