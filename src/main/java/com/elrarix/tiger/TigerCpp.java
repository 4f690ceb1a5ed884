/*
 * Runs the game's activity and connects it to in-app billing. On create it binds the shared
 * BillingManager and loads owned purchases in the background, passing each to JniUtil.b and
 * caching it in mPurchasedList. buyItem fetches a purchase intent off the main thread and launches
 * it with request code 1001, which onActivityResult matches to report the new purchase the same
 * way. doConsumePurchase finds a cached purchase by developer payload and drops it once the
 * service confirms consumption.
 */
package com.elrarix.tiger;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.elrarix.billing.BillingBean;
import com.elrarix.billing.BillingManager;
import com.elrarix.billing.Md5Utils;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class TigerCpp extends Cocos2dxActivity {

    static {
        // Loads the native library once, when the class is first initialized, before any native
        // method can run.
        System.loadLibrary("tiger");
    }

    private static final String TAG = "TIGER";

    private ProgressDialog mProgressDialog;
    /**
     * Cache of known purchases; written on the main thread by result callbacks and read in the
     * background when consuming.
     */
    private ArrayList<BillingBean> mPurchasedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Binding starts here, ahead of getPurchases, whose background wait needs the connection
        // to arrive.
        BillingManager.getInstance().bind(this);
        super.onCreate(savedInstanceState);
        // Published only after super.onCreate returns and cleared in onDestroy, so getJavaActivity
        // yields null outside that span.
        sInstance = this;

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("loading");

        getPurchases();
    }

    @Override
    protected void onDestroy() {
        mProgressDialog.dismiss();
        BillingManager.getInstance().unBind();
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The chooser asks for 5-6-5 RGB with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    /**
     * Both private helpers post to the UI thread, so they can be called from any thread; they
     * assume the dialog already exists.
     */
    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
    }

    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 1001 || data == null) { //not a purchase result
            return;
        }
        // A missing RESPONSE_CODE extra defaults to 0, which equals BILLING_RESPONSE_RESULT_OK, so
        // only the empty-data check below rejects it.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Log.i(TAG, "requestCode=" + requestCode + " responseCode=" + responseCode + " purchaseData=" + purchaseData + " dataSignature=" + dataSignature);
        if (responseCode != BillingManager.BILLING_RESPONSE_RESULT_OK) {
            return;
        }
        if (TextUtils.isEmpty(purchaseData)) {
            return;
        }
        try {
            // The parsed purchase is cached for doConsumePurchase and its fields are passed to
            // native code; any exception is logged and the toast is skipped.
            BillingBean bean = new BillingBean(purchaseData);
            mPurchasedList.add(bean);
            JniUtil.b(bean.productId, bean.developerPayload, bean.purchaseTime, bean.googleId);
            Toast.makeText(this, "Buy success!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getPurchases() {
        // Fetches owned items in the background, where BillingManager may block up to five
        // seconds, then rebuilds the cache on the main thread.
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                return BillingManager.getInstance().getPurchases();
            }

            @Override
            protected void onPostExecute(Bundle ownedItems) {
                super.onPostExecute(ownedItems);
                Log.i(TAG, "====== getPurchases");
                // Cleared even when the fetch fails, so a null bundle leaves the cache empty.
                mPurchasedList.clear();
                if (ownedItems != null) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems
                            .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (!purchaseDataList.isEmpty()) {
                        // Index i pairs the i-th item id with the i-th data entry, so both lists
                        // are expected to be the same length.
                        for (int i = 0; i < ownedSkus.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            Log.i(TAG, "purchaseData : " + purchaseData);
                            if (!TextUtils.isEmpty(purchaseData)) {
                                BillingBean bean = new BillingBean(purchaseData);
                                if (!mPurchasedList.contains(bean)) {
                                    mPurchasedList.add(bean);
                                }
                                // Every non-empty record is passed to native code on each refresh,
                                // including records already reported before.
                                JniUtil.b(bean.productId, bean.developerPayload, bean.purchaseTime, bean.googleId);
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    private static TigerCpp sInstance = null;

    /**
     * Static accessor returning the live activity, or null before onCreate finishes or after
     * onDestroy.
     */
    public static Object getJavaActivity() {
        return sInstance;
    }

    public void buyItem(String productId, String developerPayload) {
        Log.i(TAG, "=== buyItem! id=" + productId + " key=" + developerPayload);
        //refresh owned purchases before buying
        if (!mPurchasedList.isEmpty()) {
            getPurchases();
        }
        doBuy(productId, developerPayload);
    }

    private void doBuy(final String productId, final String developerPayload) {
        new AsyncTask<Void, Void, PendingIntent>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows the dialog before the background call, which can block up to five seconds
                // waiting for the connection.
                showProgressDialog();
            }

            @Override
            protected PendingIntent doInBackground(Void... params) {
                return BillingManager.getInstance().buy(productId, developerPayload);
            }

            @Override
            protected void onPostExecute(PendingIntent pendingIntent) {
                super.onPostExecute(pendingIntent);
                dismissProgressDialog();
                if(null !=pendingIntent){
                    //go to google play activity
                    try {
                        // Request code 1001 is what onActivityResult checks to recognise this
                        // purchase result.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(TigerCpp.this, "GooglePlay Service not found!", Toast.LENGTH_SHORT).show();
                }

            }
        }.execute();
    }

    /**
     * Finds the first cached purchase whose developer payload equals the given one, with two nulls
     * counting as equal, and consumes it by its token.
     */
    public void doConsumePurchase(final String developerPayload) {
        new AsyncTask<Void, Void, Integer>() {
            private BillingBean consumeBean = null;

            @Override
            protected Integer doInBackground(Void... params) {
                Log.i(TAG, "======doConsumePurchase :" + developerPayload);
                for (BillingBean bean : mPurchasedList) {
                    if (TextUtils.equals(developerPayload, bean.developerPayload)) {
                        consumeBean = bean;
                        break;
                    }
                }
                // No match returns -1, which is not BILLING_RESPONSE_RESULT_OK, so the cache is
                // left unchanged.
                if (consumeBean == null) {
                    return -1;
                }
                Log.i(TAG, "======doConsumePurchase Success!");
                return BillingManager.getInstance().consumePurchase(consumeBean.purchaseToken);
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                super.onPostExecute(responseCode);
                //remove consumed item from purchasedList
                if (responseCode == BillingManager.BILLING_RESPONSE_RESULT_OK) {
                    // Removal happens on the main thread and only on an OK code; a failed consume
                    // keeps the entry for another try.
                    mPurchasedList.remove(consumeBean);
                }
            }
        }.execute();
    }

    /**
     * Looks up this app among installed packages and returns the bytes of the Md5Utils string for
     * its first signing certificate, or null if the package is not listed.
     */
    public byte[] getSign() {
        List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo packageInfo : packageInfos) {
            if (packageInfo.packageName.equals(getPackageName())) {
                return Md5Utils.getMD5String(packageInfo.signatures[0].toByteArray()).getBytes();
            }
        }
        return null;
    }

    /**
     * Public variants of the dialog helpers that skip the call if the dialog has not been created
     * yet.
     */
    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
            }
        });

    }

    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });

    }

}
