// Stand-in for Google Play in-app billing's Purchase (the IAB v3 helper class the app names): a paid
// product.
package biz.welnorix.jecoguides.billing;

public class Purchase {

	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase: " + mSku;
	}
}
