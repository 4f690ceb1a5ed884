/*
 * Wraps a bound in-app billing service behind one shared instance. bind starts the connection and
 * keeps the context, and the connection callback stores the service proxy and raises a connected
 * flag. The query and buy methods block the caller, polling that flag once a second for up to five
 * seconds, then call the service with API version 3 and item type inapp. consumePurchase calls the
 * service directly. Failure comes back as an empty string, null or -1, depending on the method.
 */
package com.elrarix.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingManager {

    public static final String TAG = "BillingService";
    // 购买结果:
    public static final int BILLING_RESPONSE_RESULT_OK = 0;  // 成功.
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;  // 用户取消.
    public static final int BILLING_RESPONSE_RESULT_TIMEOUT = 2;  // 交易超时.
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;  // 计费API不可用.
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;  // 检查产品id是否存在
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;  // 开发者ERROR.
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;  // 发生一个错误，此处是android服务有关
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;  // 购买的item已经被拥有.
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;  // 购买的item，不为拥有.

    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static BillingManager sInstance = null;

    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;
    private Context mContext = null;
    /**
     * Set true once the service connects and never cleared on disconnect, so callers also check
     * mService for null.
     */
    private boolean mIsServiceConnected = false;

    public boolean isServiceConnected() {
        return mIsServiceConnected;
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized BillingManager getInstance(){
        if(sInstance == null){
            sInstance = new BillingManager();
        }
        return sInstance;
    }

    /**
     * Private so getInstance is the only way in; the one connection object built here is reused by
     * bind and unBind.
     */
    private BillingManager() {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                Log.i(TAG, "onServiceDisconnected");
            }
            @Override
            public void onServiceConnected (ComponentName name, IBinder service) {
                Log.i(TAG, "onServiceConnected");
                // Turns the raw binder into a typed proxy; calls through it cross into another
                // process and may throw RemoteException.
                mService = IInAppBillingService.Stub.asInterface(service);
                mIsServiceConnected = true;
            }
        };
    }

    public void bind(Context context) {
        // The explicit package aims the bind intent at the store app; the stored context later
        // supplies the package name and releases the connection.
        context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
        mContext = context;
        Log.i(TAG ,"bind");
    }

    public void unBind(){
        // Does nothing if bind was never called, because no context was stored.
        if(null !=mContext){
            mContext.unbindService(mServiceConn);
        }
    }

    /**
     * 获取所有的商品详细信息
     * @param ids 要请求的商品的id数组
     * @return 商品详情,每条一行;失败时为空字符串
     */
    public String getGoodsDetail(ArrayList<String> ids) {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", ids);
        Bundle skuDetails = null;
        // Waits through up to five one-second sleeps; the query runs only if the flag was seen
        // true while the counter was still above zero.
        int serviceConnectedTime = 5;
        try {
            /* BILLING_API_VERSION = 3 */
            while (serviceConnectedTime > 0 && !mIsServiceConnected) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                --serviceConnectedTime;
            }
            if (serviceConnectedTime != 0 && mService != null) {
                skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
            } else {
                return "";
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Any RESPONSE_CODE other than BILLING_RESPONSE_RESULT_OK yields an empty string.
        int response = skuDetails.getInt("RESPONSE_CODE");
        Log.i(TAG, "getGoodsDetail response"+response);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            Log.i(TAG, "size = " + responseList.size());
            // Each detail entry gets a trailing newline, so two items give two lines and an empty
            // list gives an empty string.
            StringBuffer respString = new StringBuffer();
            for (String thisResponse : responseList) {
                Log.i(TAG, thisResponse);
                respString.append(thisResponse).append("\n");
            }
            return respString.toString();
        }
        return "";
    }

    /**
     * 获取购买信息
     * @return 购买信息,失败时为null
     */
    public Bundle getPurchases() {
        Bundle ownedItems = null;
        // Uses the same five-second wait as getGoodsDetail; on timeout or no service the
        // still-null bundle is returned.
        int serviceConnectedTime = 5;
        try {
            while (serviceConnectedTime > 0 && !mIsServiceConnected) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                --serviceConnectedTime;
            }
            if(serviceConnectedTime !=0 && mService!=null){
                ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
            }else{
                return ownedItems;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        int response = ownedItems.getInt("RESPONSE_CODE");
        Log.i(TAG, "getPurchases :response=" + response);
        // The whole bundle is returned only on an OK code, leaving its item and data lists for the
        // caller to read.
        if (response == BILLING_RESPONSE_RESULT_OK) {
            return ownedItems;
        }
        return null;
    }

    /**
     * Waits like the query methods, then returns the BUY_INTENT entry of the service's bundle for
     * the caller to launch; null means no connection or no bundle.
     */
    public PendingIntent buy(String productId, String developerPayload) {
        Bundle buyIntentBundle = null;
        try {
            int count = 5;
            while (count > 0 && !mIsServiceConnected) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                --count;
            }
            if (count == 0 || null == mService) {
                Log.i(TAG, "buy connect fail!");
                return null;
            }
            buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), productId, "inapp", developerPayload);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        PendingIntent buyIntent = null;
        if(buyIntentBundle == null){
            Log.i(TAG, "buy intent null");
        }else{
            Log.i(TAG, "buy code:" + buyIntentBundle.getInt("RESPONSE_CODE"));
            buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        }
        return buyIntent;
    }

    /**
     * Does not wait for the connection; any exception, including one from an unset service, is
     * logged and -1 is returned.
     */
    public int consumePurchase(String purchaseToken) {
        int response = -1;
        try {
            response = mService.consumePurchase(3, mContext.getPackageName(), purchaseToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "consumePurchase code = " + response);
        return response;
    }

}
