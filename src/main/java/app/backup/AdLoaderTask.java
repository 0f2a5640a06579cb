/*
 * Loads a banner ad and an interstitial ad on the thread of the supplied Handler, and later lets
 * the host activity show the interstitial on demand. doInBackground only posts one Runnable to
 * that handler, so every ads SDK call here runs on the handler's looper and not on the AsyncTask
 * worker. The interstitialAd field is filled later by the load callback and read by
 * showInterstitial, so a call made before loading finishes returns 1. Loading and showing both
 * require a non-zero long stored in the app's private preferences under a key taken from a string
 * resource.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import ads.init.InitListener;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import gmin.app.reservations.hr2g.free.R;

/**
 * Raw AsyncTask, so parameters, progress and result are all typed Object; doInBackground's Integer
 * reaches onPostExecute as an Object.
 */
public class AdLoaderTask extends AsyncTask {
    Handler handler;
    Activity activity;
    Handler.Callback callback;
    private AdView adView;
    private InterstitialAd interstitialAd;
    final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private boolean loaded;
    LinearLayout contentLayoutA =null;
    LinearLayout contentLayoutB =null;
    private boolean active;

    public AdLoaderTask(Activity act, Handler handler) {
        // Handed to RemoteConfigManager in resume(). arg1 0 clears active, arg1 1 sets it, and any
        // other value leaves it unchanged. Returning false marks the message as not consumed.
        callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg == null) return false;
                if(msg.arg1 == 0){
                    active = false;
                } else if(msg.arg1 == 1){
                    active = true;
                }
                return false;
            }
        };
        loaded = false;
        active = true;
        this.activity = act;
        adView = null;
        interstitialAd = null;
        this.handler = handler;
        // findViewById returns null when the activity's current layout lacks these ids, so
        // construct this task only after the activity has set its content view.
        contentLayoutA =(LinearLayout) act.findViewById(R.id.content_A_ll);
        contentLayoutB =(LinearLayout) act.findViewById(R.id.content_B_ll);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(Object... arg0) {

        // The body runs later on the handler's thread, so doInBackground returns without waiting
        // for any ad request to complete.
        handler.post(new Runnable() {
            public void run() {

                // The listener ignores the status it receives, and the loading below does not wait
                // for it to be called.
                MobileAds.a(activity, new InitListener() {
                    @Override
                    public void onInitialized(ads.init.InitStatus initializationStatus) {}
                });

                // createAdRequest may return null; both the banner load and the interstitial load
                // are skipped in that case.
                AdConsent consent= new AdConsent();

                if(adView!=null) {
                    // Each override only forwards to super, so this listener behaves the same as
                    // the base AdListener.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void Y() {
                            super.Y();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError i) {
                            super.onAdFailedToLoad(i);
                        }

                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                        }

                        @Override
                        public void g() {
                            super.g();
                        }

                        @Override
                        public void n() {
                            super.n();
                        }
                    });


                    AdRequest adRequest = consent.createAdRequest(activity);
                    if(adRequest!=null) adView.loadAd(adRequest);
                }

                try {
                    // A second request is built for the interstitial instead of reusing the
                    // banner's.
                    AdRequest adRequest = consent.createAdRequest(activity);
                    SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
                    // A missing preference reads as 0 and blocks the interstitial load, in the
                    // same way as a stored zero.
                    if(adRequest != null && sp.getLong(activity.getString(R.string.FCMRC_CMTX_7112),0) != 0) {
                        InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Leaves the field null, so showInterstitial returns 1 after a
                                // failed load.
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd ad) {
                                // Stored so that showInterstitial can display it; the content
                                // callback is attached here, before any show can happen.
                                interstitialAd = ad;
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                    @Override
                                    public void b() {
                                        // Schedules the host activity to finish 600 ms later on
                                        // the same handler; any exception thrown while posting is
                                        // ignored.
                                        if(activity!=null) {
                                            try {
                                                handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        activity.finish();
                                                    }
                                                }, 600);
                                            } catch (Exception e){}
                                        }
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    }

                                    @Override
                                    public void e() {
                                        // Drops the reference once this override runs, so
                                        // showInterstitial returns 1 until another load succeeds.
                                        interstitialAd = null;
                                    }
                                });
                            }
                        });
                    }
                }catch (Exception e) {}
            }});
        // Always 1, whether or not any ad loaded, because loading finishes asynchronously after
        // this return.
        return 1;
    }

    /**
     * Only clears the flag; any load that is already running continues.
     */
    public void pause() {
        active = false;
    }
    /**
     * The fetch reports back through callback, so a reply with arg1 == 0 clears active again right
     * after this method set it.
     */
    public void resume() {
        active = true;
        new RemoteConfigManager().fetchRemoteConfig(activity, callback);
    }

    /**
     * Returns 0 after passing the loaded ad to the SDK. Returns 1 when no ad has loaded, when
     * activity is null, when the preference is zero, or when reading the preference or showing
     * throws.
     */
    public int showInterstitial(){
        if(interstitialAd != null && activity != null) {
            try {
                SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
                // Checked again at show time because the preference may have become zero after the
                // ad loaded.
                if(sp.getLong(activity.getString(R.string.FCMRC_CMTX_7112),0) != 0) {
                    interstitialAd.show(activity);
                    return 0;
                }
            }catch (Exception e){}
        }
        return 1;
    }
}
