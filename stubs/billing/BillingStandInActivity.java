/*
 * Stand-in for the app store's billing (not rebuilt): the payment and purchase screens that the
 * app opens (com.ixsarix.SHOW_PAYMENT_ACTIVITY and SHOW_PURCHASE_ACTIVITY) end at once, unpaid
 * (RESULT_CANCELED); the licence is not touched. Only a test's own call to setPaid changes the
 * answer, and even then the screen grants nothing: only the licence server grants a licence.
 */
package billing;

import android.app.Activity;
import android.os.Bundle;

public class BillingStandInActivity extends Activity {
    private static boolean paid = false;

    /** For tests only: the answer the next payment screens give. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(paid ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
