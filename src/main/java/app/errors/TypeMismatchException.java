/*
 * A ClassCastException subtype that carries only a caller-supplied detail message.
 */
package app.errors;

public class TypeMismatchException extends ClassCastException {

    public TypeMismatchException(String detailMessage) {
        super(detailMessage);
    }


}
