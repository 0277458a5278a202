/*
 * Runnable that releases its payment process and then either announces BEFORE_COMPLETION to
 * listeners, for a deferred process, or calls runBeforeCompletion.
 */
package ch.datatrans.payment;

/**
 * Task is used for completing the payment process.
 */
class CompletionTask implements Runnable {

	CompletionTask(final PaymentProcess process) {
		this.process = process;
	}

	@Override
	public void run() {
		process.release();
		if (PaymentProcess.isDeferred(process)) {
			PaymentProcess.setState(process, PaymentProcessState.BEFORE_COMPLETION);
			PaymentProcess.runNotifyListeners(process);
			// With controlFlag at zero a deferred process stops after the listeners are notified,
			// so runBeforeCompletion then runs only for processes that are not deferred.
			if (PaymentMethod.controlFlag == 0) {
				return;
			}
		}
		PaymentProcess.runBeforeCompletion(process);
	}

	final PaymentProcess process;

}
