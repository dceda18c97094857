/*
 * Static helpers that flatten an exception cause chain into one bracketed message, append a
 * SmartcardClientResult's error details to a message, check network connectivity, and turn JSON
 * into objects or render-item lists with a new Gson per call. getSmartcardClientResultErrMsg
 * builds on getExceptionDetails, and getRenderItemsCount builds on getRenderItems.
 */
package uk.co.ixtetix.android.smartcard.sdk.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientError;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderItem;

public class Helpers {
    /**
     * Follows getCause links until null, collecting each message, then joins them as [m1],[m2]; a
     * null message prints as "null", and a null e gives an empty string.
     */
    public static String getExceptionDetails(Throwable e) {
        ArrayList<String> _messageList = new ArrayList<>();
        Throwable curE = e;
        while (curE != null) {
            _messageList.add(curE.getMessage());
            curE = curE.getCause();
        }
        String _messages = "";
        for (String str : _messageList) {
            if (_messages.equals("")) {
                _messages = String.format("[%s]", str);
            } else {
                _messages = String.format("%s,[%s]", _messages, str);
            }
        }
        return _messages;
    }

    public static String getSmartcardClientResultErrMsg(SmartcardClientResult smartcardClientResult, String originalMessage) {
        String result = originalMessage == null ? "" : originalMessage;

        do // do..while for breaking
        {
            if (smartcardClientResult == null) {
                break;
            }

            SmartcardClientError sce = smartcardClientResult.getError();

            if (sce == null) {
                break;
            }

            SmartcardClientException sclientEx = sce.getSmartcardClientException();

            if (sclientEx == null) {
                break;
            }

            // Reached only when the result, its error and its exception are all present. The
            // details are appended after a space, so a null original message gives a leading
            // space, as in " [a]".
            result = String.format("%s %s", result, getExceptionDetails(sclientEx));
        } while (false);

        return result;
    }

    /**
     * Reports offline unless the active network is CONNECTED or CONNECTING, and having no active
     * network counts as offline.
     */
    public static boolean isOffline(Context context) {
        boolean result = true;

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return true;
        }

        NetworkInfo.State networkConnectionState = activeNetwork.getState();

        if (networkConnectionState == NetworkInfo.State.CONNECTED || networkConnectionState == NetworkInfo.State.CONNECTING) {
            result = false;
        }
        return result;
    }

    /**
     * Any Gson failure is caught and returned as null, so a null result can mean either null input
     * or JSON that failed to parse.
     */
    public static <T> T rehydrateJSONString(String schemaJSON, Class<T> schemaClass) {
        if (schemaJSON == null) {
            return null;
        }
        try {
            Gson jsonMapper = new Gson();
            return (T) jsonMapper.fromJson(schemaJSON, schemaClass);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Appends "_render_items" to the reference, so "abc" gives "abc_render_items", and a null
     * reference gives null.
     */
    public static String getSchemeRenderItemsSyncId(String schemeSPRef) {
        String result = null;
        if (schemeSPRef != null) {
            result = String.format("%s_render_items", schemeSPRef);
        }
        return result;
    }

    /**
     * Parses a JSON array of CardRenderItem into a modifiable ArrayList; Gson parse errors
     * propagate to the caller through the throws clause.
     */
    public static List<CardRenderItem> getRenderItems(String renderItemsJSON) throws Exception {
        Gson jsonMapper = new Gson();
        CardRenderItem[] renderItemList = jsonMapper.fromJson(renderItemsJSON, CardRenderItem[].class);
        ArrayList<CardRenderItem> renderItems = new ArrayList<>(Arrays.asList(renderItemList));
        return renderItems;
    }

    /**
     * Parses the whole list in order to count it.
     */
    public static int getRenderItemsCount(String renderItemsJSON) throws Exception {
        return getRenderItems(renderItemsJSON).size();
    }
}
