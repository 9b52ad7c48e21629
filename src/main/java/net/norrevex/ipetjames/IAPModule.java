/*
 * Bridges Unity to the billing flow: Create records the Unity callback object and the hosting
 * MainActivity, starts BillingService and registers completed_handler with BillingHelper.
 * TryToBuyPaidShopItem asks BillingHelper for a purchase. The outcome comes back as a message to
 * the handler, which hides the activity indicator and sends a JSON result to the Unity object's
 * IAPModule_Callback method. GetInstance returns the module from the most recent Create, or null
 * before any.
 */
package net.norrevex.ipetjames;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class IAPModule {
	private static final String TAG = "IAPModule";
	private static IAPModule instance = null;

	private String callback_target       = null;
	
	private MainActivity activity = null;
	private Context context       = null;
	
	/**
	 * A what of 0 carries PaymentData in obj, a what of 1 is a failure, and other codes are
	 * ignored.
	 */
	public Handler completed_handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	Log.i(TAG, "handleMessage:" + Integer.toString(msg.what));
            switch(msg.what)
            {
                case 0: // purchase successfully
                	activity.HideActivityIndicator();
                	BillingHelper.PaymentData paymentData = (BillingHelper.PaymentData)msg.obj;
                	
        			Log.i(TAG, "Transaction complete");
        			Log.i(TAG, "Transaction status: " + BillingHelper.latestPurchase.purchaseState);
        			Log.i(TAG, "Item purchased is: " + BillingHelper.latestPurchase.productId);

	             	// The success JSON is sent only when the latest purchase reports purchased;
	             	// otherwise nothing reaches Unity.
	             	if (BillingHelper.latestPurchase.isPurchased()) {
	                    String formatted_json_signedData = paymentData.signedData;
	                    // Escapes double quotes so the signed data can sit inside a JSON string
	                    // value.
	                    formatted_json_signedData = formatted_json_signedData.replace("\"","\\\"");
	                    String result_json = "{\"method\":\"Payment\",\"result\":\"success\",\"signeddata\":\"" + formatted_json_signedData + "\",\"signature\":\"" + paymentData.signature + "\"}";
	        			UnityPlayer.UnitySendMessage(callback_target, "IAPModule_Callback", result_json);
	             	}
                    break;
                case 1: // purchased failure
                	activity.HideActivityIndicator();
               		
               		final String result_json = "{\"method\":\"Payment\",\"result\":\"failed\"}";
        			UnityPlayer.UnitySendMessage(callback_target, "IAPModule_Callback", result_json);
        			
        			Log.i(TAG, "UnitySendMessage:" + callback_target + "::IAPModule_Callback - " + result_json);
		            break;
		            
		        default:
		        	break;

            }
        }
	};
	
	//
	// 初始化
	//
	public void Create(String target, Context c) {
		callback_target = target;
		instance        = this;
		context         = c;
		// The context must be a MainActivity, or this cast throws ClassCastException.
		activity        = (MainActivity)c;
		
		context.startService(new Intent(context, BillingService.class));
		BillingHelper.setCompletedHandler(completed_handler);
	}
	
	//
	// 退出處理
	//
	public void Release() {
		BillingHelper.stopService();
	}
	
	//
	// 取得商店物件
	//
	public static IAPModule GetInstance() {
		return instance;
	}

	//
	// 是否支援
	//
	public int CanMakePayment() {
		if(BillingHelper.isBillingSupported())
			return 1;

		return 0;
	}
	
	//
	// 产品可以购买
	//
	public int PurchaseItemReady() {
		// Always reports ready; no check is made.
		return 1;
	}
	
	//
	// 尝试购买
	//
	public void TryToBuyPaidShopItem(String strSKU) {

        BillingHelper.requestPurchase(context, strSKU);
	}
}
