package ch.datatrans.payment;

final class AliasParams {

	AliasParams(String alias, String value) {
		this.alias = alias;
		this.value = value;
	}

	String getAlias() {
		return alias;
	}

	String getValue() {
		return value;
	}

	private String alias;

	private String value;

}
