package com.talralio.strukpom.pos;

import android.content.Context;

/**
 * Forwards its constructors only and overrides nothing, so printing behaves exactly as in
 * AsyncEscPosPrint.
 */
public class AsyncTcpEscPosPrint extends AsyncEscPosPrint {

    /**
     * Constructor
     * @param context Application context
     */
    public AsyncTcpEscPosPrint(Context context){
        super(context);
    }

    /**
     * Constructor
     * @param context Application context
     * @param listener Event to validate the end of the print
     */
    public AsyncTcpEscPosPrint(Context context, OnPrintFinished listener){
        super(context, listener);
    }
}
