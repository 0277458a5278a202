/*
 * Pairs a needsPage flag with a reference string, both set once in the constructor and read
 * through the two getters.
 */
package ch.datatrans.payment;

final class BooleanStringPair {

	BooleanStringPair(final boolean needsPage, final String reference) {
		this.needsPage = needsPage;
		this.reference = reference;
	}

	boolean needsPage() {
		return needsPage;
	}

	String getReference() {
		return reference;
	}

	private boolean needsPage;

	private String reference;

}
