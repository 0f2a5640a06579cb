/*
 * Shows the in-app products from the billing library as rows, each with a description and either a
 * price with an active buy button or an expiry date with a disabled one. onCreate registers a
 * local broadcast receiver, builds the BillingClient and starts its connection. Once setup reports
 * OK, queryProducts fetches product details and then purchase history, and passes every SKU string
 * of every record to acknowledgePurchase. Only after both queries finish does it send the local
 * broadcast that makes buildSkuRows post one row per product to the UI thread. A five-second
 * CountDownTimer restarts the activity through the reload button unless buildSkuRows has zeroed
 * startTime first.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.drive.backup.NetworkChecker;
import app.backup.ProductExpiry;
import app.backup.ThemeUtils;

public class PurchaseProdAct extends Activity {
	private Handler uiHandler;
	private CountDownTimer reloadTimer;
	private LocalBroadcastManager localBroadcastManager;
	private IntentFilter reloadFilter;
	private BroadcastReceiver reloadReceiver;
	/**
	 * Incremented before each buy button takes it as its id, so the first row's button gets 2019;
	 * the row's text column refers to that id through LEFT_OF.
	 */
	private int nextViewId = 2018;
	/**
	 * Static, so these lists and flags outlive the activity restarts done by the reload button;
	 * queryProducts resets them and the billing callbacks refill them.
	 */
	private static List<com.android.billingclient.api.SkuDetails> skuDetailsList;
	private static List<com.android.billingclient.api.PurchaseHistoryRecord> purchaseHistoryList;
	private static boolean skuDetailsLoaded , historyLoaded;
	/**
	 * Non-zero while the auto-reload is armed; buildSkuRows sets it to 0 so the timer's onFinish
	 * no longer clicks reload.
	 */
	private long startTime = 0l;
	
	private BillingClient billingClient;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchases_act);
		uiHandler = new Handler();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The action string must match the one built in sendReloadBroadcast, or the rows are never
		// drawn.
		reloadFilter = new IntentFilter( getPackageName()+".pu");
		reloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reached only after both billing queries have stored their lists, because
				// sendReloadBroadcast is called at that point alone.
				buildSkuRows();
			}
		};
		localBroadcastManager.registerReceiver(reloadReceiver, reloadFilter);
		
		// /////////////////// Set Behaviour for
		// "Reload - OK" button & "Cancel"
		findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a 300 ms delay the activity finishes and starts a fresh instance of its
				// own class with no transition, which reruns onCreate and so the whole billing
				// connection and query chain.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
						finish();
						Intent intentR = new Intent(PurchaseProdAct.this, PurchaseProdAct.this.getClass()); 
						intentR.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentR.putExtra("rst", 1);    // Re-start
						startActivity(intentR);
						overridePendingTransition(0, 0);
					}
				}, 300);
			}
		});

		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The purchase listener set here receives the outcome of every billing flow launched from
		// a buy button.
		billingClient = BillingClient.newBuilder(this)
				.setListener(purchaseUpdateListener)
				.b()
				.a();
		// Product queries are not started here; queryProducts runs from connectionListener only
		// when setup succeeds.
		billingClient.startConnection(connectionListener);
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
			}
		});	
		// Started at once, so if no rows are built within five seconds the activity reloads
		// itself.
		startReloadTimer();
	}   // END onCreate
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( billingClient != null)
			billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				}
			});
		// A connection type of 0 is the no-network case also used in queryProducts; the message
		// replaces the spinner.
		if (NetworkChecker.getConnectionType(this) == 0) {
			((TextView)findViewById(R.id.progress_spinner_tv)).setText(getString(R.string.text_NoNetworkConn));
			((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);
			findViewById(R.id.progress_spinner).setVisibility(View.GONE);
		}
		else {
			((TextView)findViewById(R.id.progress_spinner_tv)).setText("");
			((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() 	   {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling here keeps a stopped activity from auto-reloading; any exception from cancel
		// is ignored.
		if (reloadTimer != null) {
			try {
				reloadTimer.cancel();
			} catch (Exception e) {}
		}
	}

	@Override
	protected void onDestroy() 	{
		super.onDestroy();
		if (reloadTimer != null) {
			try {
				reloadTimer.cancel();
			} catch (Exception e) {}
		}
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		if (reloadReceiver != null) {
			try {
				localBroadcastManager.unregisterReceiver(reloadReceiver);
			} catch (Exception e) {}
		}
	}
 
	private void startReloadTimer() {
		startTime = System.currentTimeMillis();
		// Runs 5000 ms with 1000 ms ticks; the ticks do nothing, only onFinish matters.
		reloadTimer= new CountDownTimer( 5000, 1000) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				// startTime is 0 once buildSkuRows has run, so a successful load suppresses the
				// click.
				if (startTime != 0l)
					findViewById(R.id.reload_btn).callOnClick();
			}
		}.start();
	}
	
	/**
	 * Consumes a purchase asynchronously and, on an OK result, records purchaseTime under
	 * purchaseToken if that string is non-empty and ProductExpiry does not report it expired. The
	 * first argument is what goes into ConsumeParams. Callers pass a SKU string as purchaseToken,
	 * so the stored key is the same one addSkuRow uses with savePurchaseTime.
	 */
	synchronized void acknowledgePurchase(String productId, String purchaseToken,  long purchaseTime) {
		if ( billingClient == null) return;
		ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(productId)
                .build();

		ConsumeResponseListener ackPurchaseResponseListener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String consumedToken) {
				if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
					ProductExpiry productExpiry = new ProductExpiry();   
					// purchaseToken and purchaseTime are captured from the call, so each consume
					// callback saves the values of its own call.
					if ( (purchaseToken != null) && !purchaseToken.isEmpty() && !productExpiry.isExpired( purchaseToken, purchaseTime )) 
						 savePurchaseTime( purchaseToken, purchaseTime);  
				}
			}
		};
		billingClient.consumeAsync( params, ackPurchaseResponseListener);
	}

	/**
	 * Called from billing callbacks, so every view change is posted to uiHandler rather than made
	 * directly.
	 */
	private synchronized void queryProducts() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				((LinearLayout)findViewById(R.id.sku_list)).removeAllViews();
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
			}
		});
		// Returns before any query is made, so nothing is broadcast and the still-armed timer is
		// what retries via a reload.
		if (NetworkChecker.getConnectionType(this) == 0) {  //NO Internet Connection
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					((TextView)findViewById(R.id.progress_spinner_tv)).setText(getString(R.string.text_NoNetworkConn));
					((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);
				}
			});
			return;
		} else {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					((TextView)findViewById(R.id.progress_spinner_tv)).setText("");
					((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE);
					findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
				}
			});
		}
		// Both flags drop to false so that a stale earlier load cannot satisfy the check before
		// the broadcast.
		skuDetailsLoaded = false;
		historyLoaded = false;
		if (skuDetailsList != null)	skuDetailsList.clear();
        if (purchaseHistoryList != null) purchaseHistoryList.clear();
		ProductExpiry expiry = new ProductExpiry();
		// The product keys from ProductExpiry are the only products requested, so only they can
		// get a row.
		List<String> skuList = expiry.getProductKeys();
    	SkuDetailsParams.Builder detailsPmtnBuilder = SkuDetailsParams.newBuilder();
        detailsPmtnBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // The history query is started inside this callback, so it runs strictly after the details
        // arrive and skuDetailsLoaded is already true when it completes.
        billingClient.querySkuDetailsAsync(detailsPmtnBuilder.build(),new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList_) {
                skuDetailsList = skuDetailsList_;
                if (skuDetailsList != null) {
					for (SkuDetails skuDetails : skuDetailsList){
					}
				}
                skuDetailsLoaded = true;
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                	@Override
                	public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseRecords) {
                		// On a disconnected, unavailable or timed-out service the progress view is
                		// hidden and a message is shown. The method returns without setting
                		// historyLoaded or broadcasting, so no rows are built.
                		if ((billingResult.b() ==  BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) || 
                			(billingResult.b() ==  BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) ||
                			(billingResult.b() ==  BillingClient.BillingResponseCode.SERVICE_TIMEOUT)) {
                			uiHandler.post(new Runnable() {
                    			@Override
                    			public void run() {
                    				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);;
                    			}
                    		});
                			ThemeUtils.showMessage(PurchaseProdAct.this, PurchaseProdAct.this.getString(R.string.text_ServerProblem_TryLater));
                    		return;
                    	}
                		// A null history becomes an empty list, so buildSkuRows' inner loop simply
                		// finds no match.
                		if (purchaseRecords == null) 
                			purchaseHistoryList = new ArrayList<PurchaseHistoryRecord>();
                		else purchaseHistoryList = purchaseRecords;
                			
                		if ( (purchaseRecords != null) && !purchaseRecords.isEmpty())
                			for (PurchaseHistoryRecord purchase : purchaseRecords){
						// Every SKU string of the record is passed separately along with the
						// record's other two values, so a record with two strings causes two
						// consume calls.
						for (String sku : purchase.e()) {
							acknowledgePurchase( purchase.c(), sku, purchase.b());
						}
                			}  // repeat for list of Purchases
                		historyLoaded = true;
                		// The broadcast is received by reloadReceiver, which calls buildSkuRows.
                		if (skuDetailsLoaded)	sendReloadBroadcast();   // both queries are done here
                	}
                });
            }
        });
	}

	/**
	 * For each product, scans the history for the first record whose SKU strings all equal
	 * skuDetails.c(). A record holding "x" and "y" is skipped for product "x" because "y" differs,
	 * while a record holding only "x" matches. A record with no strings also matches, since the
	 * flag stays false. Each row is then posted to the UI thread.
	 */
	private synchronized void buildSkuRows() {
		Calendar calendarD = Calendar.getInstance();
		final ProductExpiry expiry = new ProductExpiry();
		for (final SkuDetails skuDetails : skuDetailsList) {
				PurchaseHistoryRecord expHistRec = null;
				for (int p=0; p<purchaseHistoryList.size(); p++){
					boolean notThisPurchaseFound = false;
					for (String sku : purchaseHistoryList.get(p).e()) {
						  if ( !sku.equals(skuDetails.c())) notThisPurchaseFound = true;
					}
					if ( notThisPurchaseFound == false) {
						expHistRec = purchaseHistoryList.get(p);
						calendarD.setTimeInMillis( purchaseHistoryList.get(p).b());
						calendarD.setTimeInMillis( expHistRec.b());
						break;
					}
				}
				// A final copy is needed so the posted Runnable can capture this product's match.
				final PurchaseHistoryRecord matchPurchase =  expHistRec;
				uiHandler.post(new Runnable() {
            		@Override
            		public void run() {
            			addSkuRow(skuDetails, skuDetails.c(), matchPurchase);
            		}
            });
			}  // for
		
		// uiHandler runs posts in order, so the progress view is hidden only after every row has
		// been added.
		uiHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);;
    		}
    	});
    	startTime = 0l;  // stops the timer-driven reload
    	// Cancelling as well as zeroing startTime stops the five-second reload once rows exist.
    	if (reloadTimer != null)  {
			try {
				reloadTimer.cancel();      
			} catch (Exception e) {}
		}
	}  
	
	/**
	 * Builds one product row: the description, then either the price or the expiry text, next to a
	 * buy button. With no matching record, or an expired one, the price is shown and the button
	 * launches the billing flow. Otherwise the button is disabled and the record's time is saved
	 * under sku.
	 */
	private synchronized void addSkuRow( final SkuDetails skuDetails, String sku, final PurchaseHistoryRecord matchPurchase) {
				skuDetails.c();
				TextView descriptionTV = new TextView(getApplicationContext() );
				ThemeUtils.setTextStyle(getApplicationContext(), descriptionTV, R.style.dataForm_labelStyle);
				descriptionTV.setTextColor( ThemeUtils.getAttrColor(this, R.attr.textWhiteColor));
				descriptionTV.setText( skuDetails.a());

				TextView priceTV = new TextView(getApplicationContext() );
				ThemeUtils.setTextStyle(getApplicationContext(), priceTV, R.style.dataForm_labelStyle);
				priceTV.setTextColor( ThemeUtils.getAttrColor(this, R.attr.textBlueColor));
				priceTV.setPadding( getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
							getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),    
							getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
							getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
				priceTV.setText( getString(R.string.text_PriceC) + "  " + skuDetails.b());
				
				// Stays empty when no history record matched; then the text is only used if the
				// row is not purchasable, which needs a match.
				String toDateTxt = "";
				if ( matchPurchase != null) {
					toDateTxt = ProductExpiry.formatExpiry(this, sku, matchPurchase.b());
				}
				TextView toDateTV = new TextView(getApplicationContext() );
				ThemeUtils.setTextStyle(getApplicationContext(), toDateTV, R.style.dataForm_labelStyle);
				toDateTV.setTextColor( ThemeUtils.getAttrColor(this, R.attr.textGreenColor));
				toDateTV.setText(getString(R.string.text_ToDateC) + "  " + toDateTxt);
				toDateTV.setPadding( getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),    
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

			
				// Each row needs its own id because leftLayoutParams positions the text column
				// left of this exact button.
				nextViewId++;
				ImageButton buyBtn = new ImageButton(getApplicationContext() );
				buyBtn.setId(nextViewId);
				// Theme indices below 4 get one basket icon and all others the other.
				if ( ThemeUtils.getThemeIndex( this) < 4) 
					buyBtn.setImageResource(R.drawable.ic_shop_basket);
				else buyBtn.setImageResource(R.drawable.ic_shop_basket_thl);
				buyBtn.setBackgroundResource( ThemeUtils.getAttrResId ( this, R.attr.actFotterBtnBg));  
				buyBtn.setPadding( getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),    
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
				
				final ProductExpiry productExpiry = new ProductExpiry();
				// Same condition as the price/expiry choice below; when it is false no listener is
				// attached, so the button does nothing even before it is disabled.
				if ( (matchPurchase == null) || 
					 productExpiry.isExpired(sku, matchPurchase.b()) )
				buyBtn.setOnClickListener( new View.OnClickListener() {  // only purchasable when not bought or expired
					@Override
					public void onClick(View v) {
						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
								.setSkuDetails(skuDetails)
                            	.build();
                    	// The outcome arrives in purchaseUpdateListener, which acknowledges it and
                    	// rebuilds the list.
                    	billingClient.launchBillingFlow( PurchaseProdAct.this, billingFlowParams).b();
					}
				});
				
				LinearLayout.LayoutParams paramsSKU = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT ,  ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsSKU.setMargins( 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) , 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)); 
				LinearLayout skuTableTR = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams paramsR = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT ,  ViewGroup.LayoutParams.WRAP_CONTENT);
				skuTableTR.setLayoutParams( paramsR);
				skuTableTR.setOrientation( LinearLayout.VERTICAL);   
					
				RelativeLayout skuMainLL = new RelativeLayout(getApplicationContext());
				skuMainLL.setBackgroundColor( 0x44AAAAAA);
				skuMainLL.setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT ,  ViewGroup.LayoutParams.WRAP_CONTENT));
				skuMainLL.setPadding( getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
							getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),   
							getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
							getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
							);
				
				RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT ,  ViewGroup.LayoutParams.WRAP_CONTENT);
				leftLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				leftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				// Keeps the text column from running under the button on the right.
				leftLayoutParams.addRule(RelativeLayout.LEFT_OF, nextViewId );
				RelativeLayout.LayoutParams rightLayoutParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT ,  ViewGroup.LayoutParams.MATCH_PARENT );
				rightLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				rightLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					skuTableTR.addView(descriptionTV, paramsR);
					if ( (matchPurchase == null)  || 
						 productExpiry.isExpired(sku, matchPurchase.b())  )
						skuTableTR.addView(priceTV, paramsR);
					else { 
						skuTableTR.addView(toDateTV, paramsR);
						buyBtn.setEnabled( false);
						// Stores the matched record's time under the SKU each time the row is
						// drawn for an unexpired purchase.
						savePurchaseTime(sku , matchPurchase.b());
					}
				skuMainLL.addView(skuTableTR, leftLayoutParams);
				skuMainLL.addView(buyBtn, rightLayoutParams);   
				((LinearLayout) findViewById(R.id.sku_list)).addView(skuMainLL, paramsSKU);
			}			
				
	/**
	 * Writes to the preferences file named after the package in mode 0 (private). commit writes
	 * synchronously before returning, which runs on the UI thread when reached from addSkuRow.
	 */
	private synchronized void savePurchaseTime(String purchaseToken, long purchaseTime) {
		SharedPreferences purchasesSettings = getSharedPreferences(getPackageName(), 0);
		SharedPreferences.Editor purchasesSettingsEditor = purchasesSettings.edit();
		purchasesSettingsEditor.putLong( purchaseToken, purchaseTime);   
		purchasesSettingsEditor.commit();
	}
   
    private void sendReloadBroadcast() {
		if ( localBroadcastManager != null) {
			Intent intent = new Intent();
			// Must equal the action in reloadFilter for reloadReceiver to fire.
			intent.setAction(  getPackageName() + ".pu");
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	  /**
	   * Only a successful setup starts queryProducts; a disconnect is ignored and no reconnection
	   * is attempted.
	   */
	  private final BillingClientStateListener connectionListener = new BillingClientStateListener() {
		  	@Override
			public void onBillingServiceDisconnected() {}
			
		   @Override public void onBillingSetupFinished(BillingResult billingResult) {
			   if (billingResult.b() ==  BillingClient.BillingResponseCode.OK)
				   	queryProducts();
			}
		};
		 
		/**
		 * On an OK result with a purchase list, passes every SKU string of each purchase to
		 * acknowledgePurchase and then calls queryProducts so the rows show the new state. Any
		 * other result changes nothing.
		 */
		private final PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
		   	@Override public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		   	if ((billingResult.b() ==  BillingClient.BillingResponseCode.OK) &&
					purchases != null) {
                for (Purchase purchase : purchases) {
					for (String sku : purchase.e()) {
						acknowledgePurchase( purchase.c(), sku, purchase.b());
					}
				}
		   		queryProducts();
           	}
		   	else {
		   		billingResult.b();
		    }
	   }};   
	 
	 
   @Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent)   {
		super.onActivityResult( requestCode, resultCode, intent);
	}
  
	
	
}
