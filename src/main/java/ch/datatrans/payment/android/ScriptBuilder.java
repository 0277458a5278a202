package ch.datatrans.payment.android;

/**
 * Builds the script that is run after a payment page has loaded: it hands the page the payment
 * method's code and type id and the view's width, for a page that asks for them with a
 * selectPaymentMethod(code, typeId, width) function.
 */
public final class ScriptBuilder {

    private ScriptBuilder() {
    }

    public static String build(int paymentMethodTypeId, float width, String paymentMethodCode) {
        return "if (typeof selectPaymentMethod === 'function') { selectPaymentMethod('"
                + paymentMethodCode.replace("\\", "\\\\").replace("'", "\\'") + "', " + paymentMethodTypeId + ", " + width + "); }";
    }
}
