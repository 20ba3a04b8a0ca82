/*
 * Checked exception carrying an ErrorType. The Throwable message joins any caller text with the
 * type's English description as "message; description", while mMessage keeps just the caller's
 * text, or the description when there is none, for toShortString.
 */
package com.raltatro.athome.lib.error;

import android.text.TextUtils;

public class RaltatroErrorTypeException extends Exception {
    private final ErrorType mType;
    private final String mMessage;

    /**
     * TextUtils.isEmpty treats null and "" alike, so both pick the type-only constructor and avoid
     * messages like "null; description".
     */
    public static RaltatroErrorTypeException from(ErrorType errorType, String optionalMessage) {
        if (TextUtils.isEmpty(optionalMessage)) {
            return new RaltatroErrorTypeException(errorType);
        } else {
            return new RaltatroErrorTypeException(optionalMessage, errorType);
        }
    }

    public RaltatroErrorTypeException(String message, ErrorType type, Throwable throwable) {
        super(message+"; "+type.getUntranslated(), throwable);
        mType = type;
        mMessage = message;
    }

    public RaltatroErrorTypeException(ErrorType type, Throwable throwable) {
        super(type.getUntranslated(), throwable);
        mType = type;
        mMessage = type.getUntranslated();
    }

    public RaltatroErrorTypeException(String message, ErrorType type) {
        super(message+"; "+type.getUntranslated());
        mType = type;
        mMessage = message;
    }

    public RaltatroErrorTypeException(ErrorType type) {
        super(type.getUntranslated());
        mType = type;
        mMessage = type.getUntranslated();
    }
    
    public final ErrorType getType() {
        return mType;
    }

    /**
     * Built from mMessage rather than getMessage, so the "; description" suffix is left out. For
     * example, "upload" with an IOException cause gives "upload (java.io.IOException: ...)".
     */
    public String toShortString() {
        StringBuilder stringBuilder = new StringBuilder(mMessage);
        Throwable t = getCause();
        if (t != null) {
            stringBuilder.append(" (").append(t.toString()).append(")");
        }
        return stringBuilder.toString();
    }
}
