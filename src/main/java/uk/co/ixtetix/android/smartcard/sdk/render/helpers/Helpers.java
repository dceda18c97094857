/*
 * Flattens a throwable and its chain of causes into one string of bracketed messages, outermost
 * first, such as "[outer],[inner]".
 */
package uk.co.ixtetix.android.smartcard.sdk.render.helpers;

import java.util.ArrayList;

public class Helpers {
    public static String getExceptionDetails(Throwable t){
        ArrayList<String> nestedExceptionsFlat = new ArrayList<>();
        Throwable ex = t;
        while(ex != null){
            nestedExceptionsFlat.add(ex.getMessage());
            ex = ex.getCause();
        }
        String errorDetails = "";
        for (String exMessage : nestedExceptionsFlat){
            // The empty test spots the first entry, so it gets no leading comma; a null message
            // formats as "[null]", and a null throwable returns "".
            if (errorDetails.equals("")){
                errorDetails = String.format("[%s]", exMessage);
            }
            else{
                errorDetails = String.format("%s,[%s]", errorDetails,exMessage);
            }
        }

        return errorDetails;
    }
}
