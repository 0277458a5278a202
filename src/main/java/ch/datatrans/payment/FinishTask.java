/*
 * Runnable that puts a payment process into IN_COMPLETION and then runs its completion step.
 */
package ch.datatrans.payment;

/**
 * A task for finishing the payment.
 */
class FinishTask implements Runnable {

	FinishTask(final PaymentProcess process) {

		this.process = process;

	}

	@Override
	public void run() {

		// Listeners hear only about a real state change, so a process already in IN_COMPLETION is
		// not announced twice; runCompletion runs in both cases.
		if (PaymentProcess.getState(process) != PaymentProcessState.IN_COMPLETION) {
			PaymentProcess.setState(process, PaymentProcessState.IN_COMPLETION);
			PaymentProcess.runNotifyListeners(process);
		}
		PaymentProcess.runCompletion(process);

	}

	final PaymentProcess process;

}
