package com.oblazo.oldphoto;

/**
 * The result of an in-app billing operation, as IabException carries it.
 */
public class IabResult {
    String mMessage;

    public IabResult(int response, String message) {
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
}
