package ch.datatrans.payment.android;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

	final PaymentWebViewClient2 controller;

	RefreshTask(PaymentWebViewClient2 contoller) {
		super();
		this.controller = contoller;
	}

	@Override
	public void run() {
		synchronized (controller) {
			PaymentWebViewClient2.stopTimer(controller);
			if (PaymentWebViewClient2.getPendingUrl(controller) != null) {
				ErrorReportTask errReport = new ErrorReportTask(this);
				PaymentWebViewClient2.getHandler(controller).post(errReport);
			}
		}
	}
}
