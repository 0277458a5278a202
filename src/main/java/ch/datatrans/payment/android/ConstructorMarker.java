package ch.datatrans.payment.android;

/**
 * Marks the package-visible constructor of PaymentWebViewClient2.
 */
final class ConstructorMarker {

    private ConstructorMarker() {
    }
}
