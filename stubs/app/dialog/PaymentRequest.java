// Stand-in for the payment library's PaymentRequest: no payment service runs on this host, so the
// service id and secret are not kept; toIntent opens the MpActivity stand-in, which ends unpaid.
package app.dialog;

import android.content.Context;
import android.content.Intent;

public final class PaymentRequest {
	static final String EXTRA_DISPLAY_STRING = "displayString";
	static final String EXTRA_PRODUCT_NAME = "productName";
	static final String EXTRA_TYPE = "type";

	private final String displayString;
	private final String productName;
	private final int type;

	private PaymentRequest(String displayString, String productName, int type) {
		this.displayString = displayString;
		this.productName = productName;
		this.type = type;
	}

	public Intent toIntent(Context context) {
		Intent intent = new Intent(context, MpActivity.class);
		intent.putExtra(EXTRA_DISPLAY_STRING, displayString);
		intent.putExtra(EXTRA_PRODUCT_NAME, productName);
		intent.putExtra(EXTRA_TYPE, type);
		return intent;
	}

	public static class PaymentRequestBuilder {
		private String displayString;
		private String productName;
		private int type;

		public void setService(String serviceId, String appSecret) {
		}

		public void setDisplayString(String displayString) {
			this.displayString = displayString;
		}

		public void setProductName(String productName) {
			this.productName = productName;
		}

		public void setType(int type) {
			this.type = type;
		}

		public PaymentRequest build() {
			return new PaymentRequest(displayString, productName, type);
		}
	}
}
