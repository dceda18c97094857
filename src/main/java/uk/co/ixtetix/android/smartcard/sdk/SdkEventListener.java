package uk.co.ixtetix.android.smartcard.sdk;

import io.reactivex.functions.BiFunction;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.ISDKEvents;

/**
 * Pushes the SDK initialised event to the client and combines the results of the scheme syncs.
 */
public final class SdkEventListener implements ISDKEvents, BiFunction {

    /**
     * sdkEvents serves the initialised event and andCombiner the sync results; the constructor
     * ignores its argument.
     */
    public static final SdkEventListener sdkEvents = new SdkEventListener(0);
    public static final SdkEventListener andCombiner = new SdkEventListener(1);

    public SdkEventListener(int i) {
    }

    /**
     * Handles the client SDK initialised event
     */
    @Override
    public void SDKInitialised() {
        SmartcardClient.onSdkInitialised();
    }

    @Override
    public Object apply(Object t1, Object t2) {
        // The first value is the images sync result, the second the schemes sync result.
        return SchemeUpdateTask.combineAndUnchecked((Boolean) t1, (Boolean) t2);
    }
}
