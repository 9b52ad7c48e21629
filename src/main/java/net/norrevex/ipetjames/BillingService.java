/*
 * Android service whose lifetime brackets the billing connection. onCreate registers a receiver
 * for the store's three billing broadcast actions and binds the store package's billing service.
 * The connection callbacks pass the store's interface, or null, to BillingHelper. onDestroy
 * unregisters, unbinds and clears BillingHelper's service and context.
 */
package net.norrevex.ipetjames;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

/**
 * Binds the store's billing service for BillingHelper and, while it lives, passes the store's
 * broadcasts on to it.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	/**
	 * True only when bindService accepted the intent; onDestroy unbinds only then, since Android
	 * throws when unbinding a connection that was never bound.
	 */
	private boolean mBound = false;

	private final BroadcastReceiver mStoreReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BillingHelper.onStoreBroadcast(intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Sets the context before binding so BillingHelper.stopService works even if no store ever
		// connects; send keeps failing until onServiceConnected.
		BillingHelper.setService(this, null);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.vending.billing.RESPONSE_CODE");
		filter.addAction("com.android.vending.billing.IN_APP_NOTIFY");
		filter.addAction("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		registerReceiver(mStoreReceiver, filter);

		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		// Limits the implicit bind intent to the store's package, which Android requires for
		// binding services.
		bind.setPackage("com.android.vending");
		mBound = bindService(bind, this, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			Log.w(TAG, "no store to bind");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients cannot bind to this service; it is only started and stopped.
		return null;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		BillingHelper.setService(this, IMarketBillingService.Stub.asInterface(service));
	}

	public void onServiceDisconnected(ComponentName name) {
		BillingHelper.setService(this, null);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mStoreReceiver);
		if (mBound) {
			unbindService(this);
		}
		BillingHelper.setService(null, null);
		super.onDestroy();
	}
}
