package ch.datatrans.payment;

final class BooleanStringPair {

	BooleanStringPair(final boolean flag, final String message) {
		this.flag = flag;
		this.message = message;
	}

	boolean getFlag() {
		return flag;
	}

	String getMessage() {
		return message;
	}

	private boolean flag;

	private String message;

}
