/*
 * Wraps IabHelper to set up billing, query owned storage subscriptions and launch purchases.
 * setupHelper starts an async setup whose callback builds the SKU list and, only when setup
 * succeeded, queries the inventory. The inventory callback stores the result in inventoryCM, which
 * getPrice, getTitle and getDescription read. It then compares owned subscriptions with the drive
 * quota from getDriveSize and records a tier in accountPurchased. Purchase completion records the
 * bought SKU the same way.
 */
package com.qualerel.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qualerel.android.App;
import com.qualerel.android.inappbilling.util.IabHelper;
import com.qualerel.android.inappbilling.util.IabResult;
import com.qualerel.android.inappbilling.util.Inventory;
import com.qualerel.android.inappbilling.util.Purchase;
import com.qualerel.android.inappbilling.util.SkuDetails;
import com.qualerel.android.objects.Drive;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingCloudMe {
	
	/**
	 * Null until setupHelper runs and again after removeHelper.
	 */
	public IabHelper mHelper;

	public Inventory inventoryCM;

	/**
	 * Set only by a successful setup; it gates inventory queries and dispose.
	 */
	public boolean setUp = false;
	
	public static final int REQUEST_CODE_25 = 1;
	
	public static final int IN_APP_BILLING_REQUEST_CODE = 123456789;
	
	public Activity activ = null;
	
	public  ViewFlipper flipper = null;


	 String accountPurchased = "free";
	 String googleAccountPurchased ="free";
	boolean verified = false;
	/**
	 * Quota in gigabytes. The default of 3 doubles as the threshold below which getDriveSize looks
	 * the drive up again.
	 */
	double driveSizeGB = 3;

	
	/**
	 * This is the setting for testing a non live production application.
	 * 
	 */
	boolean TestViewOff = true;
	
	public  void setupHelper(Context context){
	
		
		
		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = getKeyStart() + "YOUR_LICENSE_KEY_REMAINDER";

		
		
		mHelper = new IabHelper(context, base64EncodedPublicKey);
		mHelper.startSetup(new
		IabHelper.OnIabSetupFinishedListener() {
			public void
			onIabSetupFinished(IabResult result) { 
				if
				(!result.isSuccess()) { 
					LogHelper.d("Problem setting up In-app Billing: " 
					+  result);
				}
				// Hooray, IAB is fully set up. 

	
				else{
					setUp = true;
				}
				// Both run even when setup failed. The SKU list is then still built, but
				// queryInventoryPurchases does nothing because setUp is false.
				buildSkuList();
				
				queryInventoryPurchases();
			} });
		
	}
	
	
	public  void buildSkuList(){
		skus = new ArrayList<String>();
		skus.add(SKU_25);
		skus.add(SKU_100);
		skus.add(SKU_200);
	}
	
	/**
	 * dispose is called only after a successful setup, but the reference is cleared either way.
	 * The purchase methods need a fresh setupHelper after this.
	 */
	public void removeHelper(){
		if (mHelper != null && setUp) mHelper.dispose();
		mHelper = null;	

	}

	/**
	 * mHelper must already exist. The result arrives in mPurchaseFinishedListener, and
	 * App.userName is passed to IabHelper as the final argument.
	 */
	public void makePurchase(String sku, Activity activ, int requestCode){
		LogHelper.d("in app billing make purchase" + " "  + mPurchaseFinishedListener);
		mHelper.launchPurchaseFlow(activ, sku, requestCode, mPurchaseFinishedListener,App.userName);
	}	

	public  void makePurchaseSub(String sku, Activity activ, int requestCode){

		mHelper.launchSubscriptionPurchaseFlow(activ, sku, requestCode, mPurchaseFinishedListener,App.userName);
		
	}	

	
    public  void  queryInventoryPurchases() {
    	
    	LogHelper.d("in app billing queryinventory" + " " + skus + " "  + mGotInventoryListener);
        	// Check for items we own. Notice the "true" parameter, which will cause the inventory
          // query to include prices/descriptions of the purchased items.
    	if(setUp){
    		// The true flag asks for SKU details such as price and title along with owned items.
    		// skus is non-null here because the setup callback builds it first.
    		mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
    	}
    }   


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // When the result is not a failure, the purchase is assumed to be non-null and its SKU
        // becomes accountPurchased.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogHelper.d("in app billing iabPurchase finished" + " " + result + " " + purchase + " ");
            testResponseView("in app billing iabPurchase finished" + " " + result + " " + purchase);
            
            if(purchase!= null){
            	LogHelper.d("in app billing iabPurchase finished" + purchase.getOrderId());
            }
            
            if (result.isFailure()) {
            	LogHelper.d("Error purchasing: " + result);
            	return;
            } else {
            	
            	if(purchase.getSku()!=null)updateAccount(purchase.getSku());
            }
        }
    };

    
    private static final String SKU_25 = "cloudme.25gb.subscription";
    private static final String SKU_100 = "cloudme.100gb.subscription";
    private static final String SKU_200 = "cloudme.200gb.subscription";
    /**
     * Null until buildSkuList runs, so getAvailableItems returns null before setup has finished.
     */
    private ArrayList<String> skus;

    
    // Listener that's called when we finish querying the items and subscriptions we own
    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On a failed query, inventoryCM keeps its previous value and no tier is recorded.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
           
            // Is it a failure?
            if (result.isFailure()) {
            	LogHelper.d("InAppBillingCloudMe failure to get inventory");
            	return;
            }

            inventoryCM = inventory;
            
            //TODO just for test consume
            if(inventory.hasPurchase("android.test.purchased")){
            	LogHelper.d("in app billing " + "android.test.purchased" + " "  + inventory.getPurchase("android.test.purchased").getOrderId());

            	// Passing null means no callback runs when the consume finishes.
            	mHelper.consumeAsync(inventory.getPurchase("android.test.purchased"), null);
            }
            
            if(inventory.hasPurchase("cloudme.test.subscription")){
            	LogHelper.d("in app billing android.test.subscription" + " "  + inventory.getPurchase("cloudme.test.subscription").getOrderId() + " " + inventory.getPurchase("cloudme.test.subscription").getOriginalJson());
            	testResponseView("in app billing android.test.subscription" + " "  + inventory.getPurchase("cloudme.test.subscription").getOrderId() + " " + inventory.getPurchase("cloudme.test.subscription").getOriginalJson());
            }
            
    
            getDriveSize();
            
            // A tier is recorded only when the quota falls outside that tier's range. For example,
            // owning the 25 GB SKU with a 3 GB quota records SKU_25, while a 50 GB quota records
            // nothing. The 100 GB range is 100 to under 200.
            if(inventory.hasPurchase(SKU_25) && ( !(25 <= getDriveSize()) || !(getDriveSize()<100) ) ){
            	updateAccount(SKU_25);

            }else if(inventory.hasPurchase(SKU_100) && ( !(100 <= getDriveSize()) || !(getDriveSize()<200) ) ){
            	updateAccount(SKU_100);
            }

            // This check stands apart from the else-if chain above, so for the 200 GB SKU a quota
            // outside 200 to under 500 overwrites any tier recorded above.
            if(inventory.hasPurchase(SKU_200) && ( !(200 <= getDriveSize()) || !(getDriveSize()<500) ) ){
            	updateAccount(SKU_200);
            }
        }
    };

/**
 * Requires an SKU_25 purchase in the inventory. Its developer payload is parsed as JSON with
 * productId and developerPayload keys, and a parse error is only printed.
 */
public void checkAccount(Inventory inventory){
	Purchase purchase = inventory.getPurchase(SKU_25);
	
	String info = purchase.getDeveloperPayload();
	
	try {
		JSONObject json = new JSONObject(info);
		String productId = json.getString("productId");
		String developerPayload = json.getString("developerPayload");
		
	} catch (JSONException e) {
		e.printStackTrace();
	}
}
	
	public void checkAccountStatus(){
		
	}
	
public void checkAccountStatusResult(){
		
	}


public String getKeyStart(){
	return new String("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCg");
}


/**
 * Once the size exceeds 3 it is returned without a lookup. Otherwise the "xios" drive's quotaLimit
 * is divided by 1073741824 bytes, so 26843545600 gives 25.
 */
public double getDriveSize(){ //don't do this each time
	if(driveSizeGB>3){
		return driveSizeGB;
	}else{
		LogHelper.d("InAppBillingCloudMe drives" + " " + App.drives.drives);
		
		Drive drive = App.drives.drives.get("xios");
		
		// When the drive is missing, the current value, initially 3, is returned unchanged.
		if(drive!=null){
				LogHelper.d("InAppBillingCloudMe drive info " + drive.name + " " + driveSizeGB);
				
				// quota limit is in bytes, whole gigabytes only
				driveSizeGB = drive.quotaLimit / 1073741824L;
		}
	}
	return driveSizeGB;
	
}


public void updateAccount(String paidFor){
	
	accountPurchased = paidFor;
	
}

public ArrayList<String> getAvailableItems(){
	return skus;
}

/**
 * Needs a successful inventory query that included this SKU. Unlike getTitle, there is no null
 * check.
 */
public String getPrice(String sku){
	SkuDetails skuDetail = inventoryCM.getSkuDetails(sku);
	return skuDetail.getPrice();
}

public String getTitle(String sku){
	LogHelper.d("in app billing " + inventoryCM + " " + sku);
	
	// Returns the error text instead of throwing when no inventory has been loaded or the SKU has
	// no details.
	if(inventoryCM!=null && inventoryCM.getSkuDetails(sku)!= null){
		return inventoryCM.getSkuDetails(sku).getTitle();
	}else{
		return "Error getting purchases";
	}

}

public String getDescription(String sku){
	return inventoryCM.getSkuDetails(sku).getDescription();
}

/**
 * The inventory must contain a purchase for the SKU.
 */
public void consumePurchase(Inventory inventory, String sku){
	 mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
}

// Called when consumption is complete
IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    public void onConsumeFinished(Purchase purchase, IabResult result) {

        result.isSuccess();
    }
};

/**
 * Does nothing while TestViewOff is true. Otherwise it needs flipper and App.core to be set, and
 * it adds a page with the text and flips to it.
 */
public void testResponseView(String info){
	if(!TestViewOff){
		LinearLayout parentLayout = new LinearLayout(App.core);
		TextView text = new TextView(App.core);
		text.setText(info);
		parentLayout.addView(text);
		flipper.addView(parentLayout);
		flipper.showNext();
	}
}

}
