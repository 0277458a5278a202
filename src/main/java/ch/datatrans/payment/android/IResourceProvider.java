package ch.datatrans.payment.android;

import android.content.Context;

/**
 * Gives the payment process its texts and the payment server's address.
 */
public interface IResourceProvider {

	String getNWErrorDialogTitleText(Context context);

	String getNWErrorDialogMessageText(Context context);

	String getNWErrorButtonRetryText(Context context);

	String getNWErrorButtonCancelText(Context context);

	String getNWIndicatorMessageText(Context context);

	String getServerUrl(Context context);
}
