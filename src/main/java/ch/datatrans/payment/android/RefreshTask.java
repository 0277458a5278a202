/*
 * Under the controller's lock, stops the controller's timer and, if a URL is still pending, posts
 * an ErrorReportTask to the controller's handler.
 */
package ch.datatrans.payment.android;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

	final CustomWebViewClient controller;

	RefreshTask(CustomWebViewClient controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void run() {
		synchronized (controller) {
			CustomWebViewClient.stopTimer(controller);
			if (CustomWebViewClient.getPendingUrl(controller) != null) {
				CustomWebViewClient.getHandler(controller).post(new ErrorReportTask(this));
			}
		}
	}
}
