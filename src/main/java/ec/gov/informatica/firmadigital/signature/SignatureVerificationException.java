/*
 * Checked exception for a CMS signature that fails or an envelope that cannot be processed, built
 * either from a message or from the underlying cause.
 */
package ec.gov.informatica.firmadigital.signature;

/**
 * La firma de un sobre CMS no es valida o el sobre no se puede leer.
 */
public class SignatureVerificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SignatureVerificationException(String mensaje) {
        super(mensaje);
    }

    public SignatureVerificationException(Throwable causa) {
        super(causa);
    }

}
