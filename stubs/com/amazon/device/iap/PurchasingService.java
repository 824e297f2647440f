// Stand-in for Amazon in-app purchasing's PurchasingService: no Appstore runs on this host, so
// every request gets a RequestId and is answered later, on the main thread, to the registered
// listener with NOT_SUPPORTED; nothing is ever paid.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        return answer(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(
                        UserDataResponse.RequestStatus.NOT_SUPPORTED, null));
            }
        });
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        return answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                        PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, null, null, false));
            }
        });
    }

    public static RequestId getProductData(Set<String> skus) {
        return answer(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(
                        ProductDataResponse.RequestStatus.NOT_SUPPORTED, null, null));
            }
        });
    }

    public static RequestId purchase(String sku) {
        return answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(
                        PurchaseResponse.RequestStatus.NOT_SUPPORTED, null, null));
            }
        });
    }

    /** Nothing is ever bought here, so there is nothing to report. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    /** Posts the answer to the main thread; with no listener registered by then it is dropped. */
    private static RequestId answer(final Runnable response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    response.run();
                }
            }
        });
        return new RequestId();
    }
}
