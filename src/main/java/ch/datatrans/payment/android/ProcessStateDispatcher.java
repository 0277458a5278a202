/*
 * Adapts the core PaymentListener callback for Android. When the payment process reports a result,
 * it calls paymentProcessStateChanged on the state listeners registered with the
 * PaymentProcessAndroid. It passes that wrapper, not the core process.
 */
package ch.datatrans.payment.android;

import ch.datatrans.payment.PaymentListener;
import ch.datatrans.payment.PaymentProcess;

class ProcessStateDispatcher implements  PaymentListener {
    final PaymentProcessAndroid process;

    ProcessStateDispatcher(PaymentProcessAndroid process) {
        this.process = process;
    }

    @Override
    public void onResult(PaymentProcess paymentProcess) {
        boolean publicDebug = PaymentProcessAndroid.debug;

        for (IPaymentProcessStateListener listener : PaymentProcessAndroid.getStateListeners(process))
        {
            listener.paymentProcessStateChanged(process);
            if (publicDebug) break;
        }
    }
}
