/*
 * Connects in-app billing callbacks to FindMyCarActivity. It creates a PurchaseDatabase and a
 * BillingService and registers with ResponseHandler; the activity must forward onStart, onStop and
 * onDestroy to it. doBuy checks billing support and requests one of four item ids. A PURCHASED or
 * REFUNDED state makes it recheck the purchase database and remove ads once any purchase is
 * recorded. onBillingSupported starts a transaction restore until the DB_INITIALIZED preference is
 * set, and an OK restore response sets it. When BillingService.doDebugLoggin is on, every step is
 * appended to BillingService.logging, and billing problems open an email chooser with that log and
 * device and package details.
 */
package com.zalvodor.android.findmycar.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.zalvodor.android.findmycar.FindMyCarActivity;
import com.zalvodor.android.findmycar.R;
import com.zalvodor.android.findmycar.UI;

import java.util.List;

/**
 * A {@link PurchaseObserver} that listens for purchase events
 * from {@link BillingService} as well as the {@link ResponseHandler}.
 * 
 */
public class FindMyCarPurchaseObserver extends PurchaseObserver {
	
	/**
	 * Developer payload passed to requestPurchase; nothing here assigns it, so it stays null.
	 */
	private String mPayloadContents = null;
	/**
	 * Controls the success dialog for the next purchase; it is cleared after every PURCHASED
	 * state.
	 */
	public boolean showDialogs = false;

	PurchaseDatabase mPurchaseDatabase;
	BillingService mBillingService;
	FindMyCarActivity acitivity;


	/**
	 * Package names that the debug report marks separately from other installed packages.
	 */
	private static final String GooglePlayStorePackageNameOld = "com.google.market";
	private static final String GooglePlayStorePackageNameNew = "com.google.vending";



	/**
	 * Registers at once, so responses arrive even before the first onStart.
	 */
	public FindMyCarPurchaseObserver(FindMyCarActivity ac, Handler handler) {
		super(ac, handler);
		
		
		acitivity = ac;
		
		mPurchaseDatabase = new PurchaseDatabase(ac);
		mBillingService = new BillingService();
		mBillingService.setContext(ac);

		ResponseHandler.register(this);
		
	}
	
	public void onStart()
	{
		// Paired with the unregister in onStop, so callbacks reach this observer only while the
		// activity is started.
		ResponseHandler.register(this);
	}
	
	public void onStop()
	{
		ResponseHandler.unregister(this);
	}
	
	public void onDestroy()
	{
		// Releases the database and the service binding; the observer should not be used after
		// this.
		mPurchaseDatabase.close();
		mBillingService.unbind();
		
	}
	
	/**
	 * Item ids passed to doBuy; each is sent to requestPurchase unchanged.
	 */
	public static final String ITEM_0_99 = "donation_findmycar_099";
	
	public static final String ITEM_2_99 = "donation_findmycar_299";
	
	public static final String ITEM_4_99 = "donation_findmycar_499";
	
	public static final String ITEM_9_99 = "donation_findmycar_999";
	
	
	public void doBuy(String itemID)
	{
		
		if (BillingService.doDebugLoggin)
		{
			BillingService.logging.append("<br/>doBuy:"+itemID);
		}
		
		//no supported, show dialog
			if (!mBillingService.checkBillingSupported("inapp")) 
			{

				//not supported
				if (BillingService.doDebugLoggin)
				{
					BillingService.logging.append("<br/>billing not supported!");
				}
				// Execution continues past this error, so the purchase request below is still
				// attempted.
				UI.showTextDialog( R.string.dialog_error_billing_not_suported);
				
				debugActionBillingProblem("at check billing supported");
				
			} 


			//request purchase
			if (BillingService.doDebugLoggin)
			{
				BillingService.logging.append("<br/>try requestPurchase");
			}

			// A false result means the request could not be sent, and the user gets the buying
			// error dialog.
			boolean success = mBillingService.requestPurchase(itemID, "inapp", mPayloadContents);

			if (BillingService.doDebugLoggin)
			{
				BillingService.logging.append("<br/>requestPurchase:"+success);
			}

			if (!success) {
					
					UI.showTextDialog( R.string.dialog_error_billing_not_suported_buying);
					
					debugActionBillingProblem("at try buying");
				
			}
	}
	
	/**
	 * Does nothing unless debug logging is on. It appends device data and three package scans to
	 * the shared log and then offers to email it with pref as a prefix.
	 */
	private void debugActionBillingProblem(String pref)
	{
		//email log
		if (BillingService.doDebugLoggin)
		{
			// Stays 0 when the reflective read or the number parse fails, since every Throwable is
			// swallowed.
			int sdk = 0;
			
			// read the SDK version string via reflection
	        try {
	        	 // Reads the string field Build.VERSION.SDK by reflection rather than by direct
	        	 // access.
	        	 String sdkS = (String) Build.VERSION.class.getField("SDK").get(null);
	        	
	             sdk=Integer.parseInt(sdkS);
	             
	        } catch (Throwable e) {
	        	
	        }
	        
			BillingService.logging.append("\nsdk_int:"+sdk+";"+Build.DEVICE+";"+Build.MANUFACTURER+";"+Build.MODEL+";"+Build.PRODUCT);
			
			//check market
			try
			{
				PackageManager pm = acitivity.getApplication().getPackageManager();
				
				// Each of the three scans uses a different PackageManager flag. Every package is
				// logged as a store package, as one whose name starts with com.google, or as
				// another app.
				List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
				
				BillingService.logging.append("\nsearching for google play1:"+packages);
				BillingService.logging.append("\nsearching for google play2:"+packages.size());
				
				for(PackageInfo pi: packages)
				{
					if(pi.packageName.equals(GooglePlayStorePackageNameOld) || pi.packageName.equals(GooglePlayStorePackageNameNew))
						BillingService.logging.append("\nGoogle Play: "+pi.packageName+";"+pi.versionCode+";"+pi.versionName);
					else
					{
						// indexOf returning 0 means the name starts with this prefix.
						if(pi.packageName.indexOf("com.google")==0)
							BillingService.logging.append("\ninstalled google app: "+pi.packageName+";"+pi.versionCode+";"+pi.versionName);
						else
							BillingService.logging.append("\ninstalled app: "+pi.packageName+";"+pi.versionCode+";"+pi.versionName);
					}
				}
				
				
				packages = pm.getInstalledPackages(PackageManager.GET_SERVICES);
				
				BillingService.logging.append("\nsearching for google play3:"+packages);
				BillingService.logging.append("\nsearching for google play4:"+packages.size());
				
				for(PackageInfo pi: packages)
				{
					if(pi.packageName.equals(GooglePlayStorePackageNameOld) || pi.packageName.equals(GooglePlayStorePackageNameNew))
						BillingService.logging.append("\nGoogle Play: "+pi.packageName+";"+pi.versionCode+";"+pi.versionName);
					else
					{
						if(pi.packageName.indexOf("com.google")==0)
							BillingService.logging.append("\ninstalled google app: "+pi.packageName+";"+pi.versionCode+";"+pi.versionName);
						else
							BillingService.logging.append("\ninstalled app: "+pi.packageName+";"+pi.versionCode+";"+pi.versionName);					}
				}
				
				
				packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
				
				BillingService.logging.append("\nsearching for google play5:"+packages);
				BillingService.logging.append("\nsearching for google play6:"+packages.size());
				
				for(PackageInfo pi: packages)
				{
					if(pi.packageName.equals(GooglePlayStorePackageNameOld) || pi.packageName.equals(GooglePlayStorePackageNameNew))
						BillingService.logging.append("\nGoogle Play: "+pi.packageName+";"+pi.versionCode+";"+pi.versionName);
					else
					{
						if(pi.packageName.indexOf("com.google")==0)
							BillingService.logging.append("\ninstalled google app: "+pi.packageName+";"+pi.versionCode+";"+pi.versionName);
						else
							BillingService.logging.append("\ninstalled app: "+pi.packageName+";"+pi.versionCode+";"+pi.versionName);					}
				}
				
				
			}
			catch(Exception e1)
			{
				BillingService.logging.append("\nsearching for google play error:"+e1);
			}
			 
									
			// The log uses HTML breaks, so <br/> and <br> are turned into newlines for the
			// plain-text mail body.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			
			String[] recipients = new String[]{"support@app-support.example", ""};
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "In App Payment Debugging" );

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, pref + BillingService.logging.toString().replace("<br/>", "\n").replace("<br>", "\n"));
			emailIntent.setType("text/plain");

			acitivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
	}
	
	/**
	 * Once true, this preference makes restoreDatabase skip the transaction restore.
	 */
	private static final String DB_INITIALIZED = "db_initialized2";



	@Override
	public void onBillingSupported(boolean supported, String type) {
		
		if (BillingService.doDebugLoggin)
		{
			BillingService.logging.append("<br/>onBillingSupported:"+supported+";"+type);
		}
		
		// A null type is treated the same as inapp.
		if (type == null || type.equals("inapp")) 
		{

			if (supported) {
				restoreDatabase();
			} else {
				UI.showTextDialog( R.string.dialog_error_billing_not_suported);
				debugActionBillingProblem("at onBillingSupported");
			}

		} 
		
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload) 
	{
		
		if (BillingService.doDebugLoggin)
		{
			BillingService.logging.append("<br/>onPurchaseStateChange:"+purchaseState+";"+itemId+";"+developerPayload);
		}
    	
		// The developer payload is added to the logged state only when present.
		if (developerPayload == null) 
		{
			logProductActivity(itemId, purchaseState.toString());
			
		} 
		else 
		{
			logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
		}

		if (purchaseState == Consts.PurchaseState.PURCHASED) 
		{
			
			
			System.out.println("produkt has been payed!");
			
			
			// Checks the purchase database rather than itemId, so any recorded purchase of any
			// item removes the ads.
			resetPaymentStatus();
			
			
			if (showDialogs) {
				UI.showTextDialog( 
						R.string.dialog_donation_success);
			}
			showDialogs = false;
			
			
		} 
		else if (purchaseState == Consts.PurchaseState.REFUNDED) 
		{
			System.out.println("produkt has been REFUNDED!");
			
			// Only removes ads when a purchase is still recorded; nothing in this branch brings
			// the ads back.
			resetPaymentStatus();

			
			
		}
		
	}
	
	

	
	private void logProductActivity(String product, String activity) {
		
		if (BillingService.doDebugLoggin)
		{
			BillingService.logging.append("<br/>logProductActivity:"+product+";"+activity);
		}
		
	}

	

	/**
	 * Opens a short-lived database and returns true when no purchase of any item is recorded.
	 */
	public static boolean showAds(Activity a) 
	{
		PurchaseDatabase db = new PurchaseDatabase(a);
		boolean haspayed = db.hasPurchasedAnyItem();
		db.close();
		
		return !haspayed;
	}

	private void resetPaymentStatus() 
	{
		// Exceptions from removeAds are caught and printed, so a failure there doesn't break the
		// billing callback.
		if(!showAds(acitivity))
			try {
				acitivity.removeAds();
			} catch (Exception e) {

				e.printStackTrace();
			}
	}
	
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) 
	{
		
		if (BillingService.doDebugLoggin)
		{
			BillingService.logging.append("<br/>onRequestPurchaseResponse:"+request.mProductId+";"+responseCode);
		}
		
		
		if (responseCode == Consts.ResponseCode.RESULT_OK) 
		{
			logProductActivity(request.mProductId, "sending purchase request");
		} 
		else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) 
		{
			logProductActivity(request.mProductId, "dismissed purchase dialog");
		} 
		else 
		{
			logProductActivity(request.mProductId, "request purchase returned " + responseCode);
		}
		
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) 
	{
		
		if (BillingService.doDebugLoggin)
		{
			BillingService.logging.append("<br/>onRestoreTransactionsResponse:"+responseCode);
		}
		
		if (responseCode == Consts.ResponseCode.RESULT_OK) 
		{

			// getPreferences is private to the activity, so this flag is kept per activity, not
			// app-wide.
			SharedPreferences prefs = acitivity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(DB_INITIALIZED, true);

			edit.commit();
			System.out.println("DB restored!!!");

		} 
		
	}
	
	
	/**
	 * Restore the transactions if the database has not been initialized yet
	 */
	private void restoreDatabase() 
	{

		SharedPreferences prefs = acitivity.getPreferences(Context.MODE_PRIVATE);

		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		
		if (BillingService.doDebugLoggin)
		{
			BillingService.logging.append("<br/>restoreDatabase-initialized:"+initialized);
		}

		// The restore repeats on every billing-supported callback until an OK restore response
		// sets the flag.
		if (!initialized) 
		{

			if (BillingService.doDebugLoggin)
			{
				BillingService.logging.append("<br/>restoring_transactions:");
			}
			
			mBillingService.restoreTransactions();
			
			

			System.out.println("restoring_transactions");

		}

	}
	
	

	/**
	 * Restore the transactions at first start
	 */
	public void doInitFirstInstall()
	{
		
		 
		System.out.println("restoring_transactions first start");
		
		if (BillingService.doDebugLoggin)
		{
			BillingService.logging.append("<br/>restoring_transactions first start:");
		}
		
		// Restores whatever the DB_INITIALIZED flag says, unlike restoreDatabase.
		mBillingService.restoreTransactions();
		
	}
	
	
}
