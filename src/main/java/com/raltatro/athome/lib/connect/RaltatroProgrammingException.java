/*
 * Exception for misuse of the code, always tagged ErrorType.WTF, plus static guards that throw it.
 * Each guard first checks that the caller supplied a name for the message, then checks the value,
 * and returns the value unchanged so the call can wrap an expression inline.
 */
package com.raltatro.athome.lib.connect;

import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;

public class RaltatroProgrammingException extends RaltatroErrorTypeException {

    private static final long serialVersionUID = -8898386292418441048L;

    public RaltatroProgrammingException(String message, Throwable nested) {
        super(message, ErrorType.WTF, nested);
    }

    public RaltatroProgrammingException(String message) {
        super(message, ErrorType.WTF);
    }

    /**
     * Throws "<name> is null" for a null object; a null or empty objectName is itself reported as
     * misuse before the object is looked at.
     */
    public static <T> T assertNotNull(T object, String objectName) throws RaltatroProgrammingException {
        if ((objectName == null) || objectName.isEmpty()) {
            throw new RaltatroProgrammingException("Wrong use of assertNotNull: objectName must be set.");
        }

        if (object == null) {
            throw new RaltatroProgrammingException(objectName + " is null");
        }

        return object;
    }

    /**
     * Like assertNotNull but also rejects the empty string, e.g. stringName "token" with value ""
     * throws "token is empty".
     */
    public static String assertNotEmpty(String string, String stringName) throws RaltatroProgrammingException {
        if ((stringName == null) || stringName.isEmpty()) {
            throw new RaltatroProgrammingException("Wrong use of assertNotEmpty: stringName must be set.");
        }

        if (string == null) {
            throw new RaltatroProgrammingException(stringName + " is null");
        }
        if (string.isEmpty()) {
            throw new RaltatroProgrammingException(stringName + " is empty");
        }

        return string;
    }
}
