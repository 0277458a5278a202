package ch.datatrans.payment;

/**
 * This task is used to reset payment process.
 */
class ResetTask implements Runnable {

	ResetTask(final PaymentProcess process) {
		this.process = process;
	}

	@Override
	public void run() {
		PaymentProcess.runNotifyBusy(process, false);
		PaymentProcess.runNotifyResult(process, true);
	}

	final PaymentProcess process;

}
