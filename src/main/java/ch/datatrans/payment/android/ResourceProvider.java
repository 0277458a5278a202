package ch.datatrans.payment.android;

import android.content.Context;

import ch.datatrans.payment.android.lib.R;

/**
 * Takes the texts and the payment server's address from the library's resources.
 */
public class ResourceProvider implements IResourceProvider {

	@Override
	public String getNWErrorDialogTitleText(Context context) {
		return context.getString(R.string.nw_error_title);
	}

	@Override
	public String getNWErrorDialogMessageText(Context context) {
		return context.getString(R.string.nw_error_message);
	}

	@Override
	public String getNWErrorButtonRetryText(Context context) {
		return context.getString(R.string.nw_error_button_retry);
	}

	@Override
	public String getNWErrorButtonCancelText(Context context) {
		return context.getString(R.string.nw_error_button_cancel);
	}

	@Override
	public String getNWIndicatorMessageText(Context context) {
		return context.getString(R.string.nw_indicator_message);
	}

	@Override
	public String getServerUrl(Context context) {
		return context.getString(R.string.payment_server_url);
	}
}
