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
			controller.stopTimer();
			if (controller.getPendingUrl() != null) {
				ErrorReportTask errReport = new ErrorReportTask(this);
				controller.getHandler().post(errReport);
			}
		}
	}
}
