/*
 * Runnable that chooses how to submit a payment process from the type of its payment method. With
 * no method it sends a plain payment request. A PaymentMethodCreditCard goes to
 * runCreateAliasCard, a card alias is stored and sent through runAliasCard, and any other alias is
 * stored and goes straight to the completion task. Every other method is sent as a method request,
 * and both request paths mark the alias ready before sending.
 */
package ch.datatrans.payment;

/**
 * A task for submitting the payment.
 */
class SubmitTask implements Runnable {

	SubmitTask(final PaymentProcess process) {

		this.process = process;

	}

	@Override
	public void run() {

		// When controlFlag is zero each matched branch returns, so at most one path runs.
		final int flag = PaymentMethod.controlFlag;
		if (PaymentProcess.getPaymentMethod(process) == null) {
			final PostRequest request = PaymentProcess.getClient(process).createRequest(
					PaymentProcess.getPayment(process), PaymentProcess.getOptions(process),
					PaymentProcess.getLanguage(process));
			PaymentProcess.setAliasReady(process, true);
			PaymentProcess.runSendRequest(process, request);
			if (flag == 0) {
				return;
			}
		}

		if (PaymentProcess.getPaymentMethod(process) instanceof PaymentMethodCreditCard) {
			PaymentProcess.runCreateAliasCard(process, PaymentProcess.getPayment(process),
					(PaymentMethodCreditCard) PaymentProcess.getPaymentMethod(process));
			if (flag == 0) {
				return;
			}
		}

		// createAlias returns an AliasPaymentMethodCreditCard as an AliasPaymentMethod, so this
		// test must come before the general alias branch below, or card aliases would skip
		// runAliasCard.
		if (PaymentProcess.getPaymentMethod(process) instanceof AliasPaymentMethodCreditCard) {
			PaymentProcess.setAlias(process,
					(AliasPaymentMethodCreditCard) PaymentProcess.getPaymentMethod(process));
			PaymentProcess.runAliasCard(process, PaymentProcess.getPayment(process),
					(AliasPaymentMethodCreditCard) PaymentProcess.getAlias(process));
			if (flag == 0) {
				return;
			}
		}

		if (PaymentProcess.getPaymentMethod(process) instanceof AliasPaymentMethod) {
			PaymentProcess.setAlias(process, (AliasPaymentMethod) PaymentProcess.getPaymentMethod(process));
			PaymentProcess.triggerCompletionTask(process);
			if (flag == 0) {
				return;
			}
		}

		final PostRequest request = PaymentProcess.getClient(process).createMethodRequest(
				PaymentProcess.getPayment(process), PaymentProcess.getOptions(process),
				PaymentProcess.getPaymentMethod(process), PaymentProcess.getLanguage(process));
		PaymentProcess.setAliasReady(process, true);
		PaymentProcess.runSendRequest(process, request);
	}

	final PaymentProcess process;

}
