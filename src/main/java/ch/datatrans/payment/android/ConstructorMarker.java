package ch.datatrans.payment.android;

/**
 * Marks the package-visible constructor of CustomWebViewClient.
 */
final class ConstructorMarker {

    private ConstructorMarker() {
    }
}
