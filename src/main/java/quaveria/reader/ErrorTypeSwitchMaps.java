/*
 * Builds three int tables, each indexed by the ordinal of an SDK enum constant, that map those
 * constants to small fixed numbers starting at 1. Constants that are not listed keep Java's
 * default of 0, which matches no listed number. The tables are filled from ordinal() when the
 * class loads, so they stay correct even if the SDK reorders its constants. The first and third
 * tables both cover enumSmartcardClientErrorType but number it differently.
 */
package quaveria.reader;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardSyncErrorReasonCode;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;

// Ordinal lookup tables used by switches over the SDK error enums
public final class ErrorTypeSwitchMaps {
    /**
     * Two entries: SERVER_ERROR maps to 1 and UNAUTHORISED to 2; every other error type reads 0.
     */
    public static final int[] $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType = new int[enumSmartcardClientErrorType.values().length];
    public static final int[] $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumCardSyncErrorReasonCode;
    public static final int[] $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$;

    static {
        // This table is created by its field initializer, which runs before the static block, so
        // it exists by the time it is filled here. The two shared constants are kept in locals for
        // reuse in the third table.
        enumSmartcardClientErrorType serverError = enumSmartcardClientErrorType.SERVER_ERROR;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType[serverError.ordinal()] = 1;
        enumSmartcardClientErrorType unauthorised = enumSmartcardClientErrorType.UNAUTHORISED;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType[unauthorised.ordinal()] = 2;
        // Six sync reason codes numbered 1 to 6 in this order: UNKNOWN_CARD_TYPE, UNKNOWN_CARD,
        // CARD_IN_WRONG_STATE, UPSTREAM_DATA_UNAVAILABLE, SERVICE_FAILURE, SYNC_TIMED_OUT.
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumCardSyncErrorReasonCode = new int[enumCardSyncErrorReasonCode.values().length];
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumCardSyncErrorReasonCode[enumCardSyncErrorReasonCode.UNKNOWN_CARD_TYPE.ordinal()] = 1;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumCardSyncErrorReasonCode[enumCardSyncErrorReasonCode.UNKNOWN_CARD.ordinal()] = 2;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumCardSyncErrorReasonCode[enumCardSyncErrorReasonCode.CARD_IN_WRONG_STATE.ordinal()] = 3;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumCardSyncErrorReasonCode[enumCardSyncErrorReasonCode.UPSTREAM_DATA_UNAVAILABLE.ordinal()] = 4;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumCardSyncErrorReasonCode[enumCardSyncErrorReasonCode.SERVICE_FAILURE.ordinal()] = 5;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumCardSyncErrorReasonCode[enumCardSyncErrorReasonCode.SYNC_TIMED_OUT.ordinal()] = 6;
        // Nine error types numbered 1 to 9. The same constants get other numbers than in the first
        // table: UNAUTHORISED is 4 here but 2 there, and SERVER_ERROR is 9 here but 1 there.
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$ = new int[enumSmartcardClientErrorType.values().length];
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$[enumSmartcardClientErrorType.READ_CARD_ERROR.ordinal()] = 1;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$[enumSmartcardClientErrorType.INTERNAL_ERROR.ordinal()] = 2;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$[enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME.ordinal()] = 3;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$[unauthorised.ordinal()] = 4;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$[enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD.ordinal()] = 5;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$[enumSmartcardClientErrorType.READ_CARD_NOT_SUPPORTED.ordinal()] = 6;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$[enumSmartcardClientErrorType.SCHEME_CONFIG_ERROR.ordinal()] = 7;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$[enumSmartcardClientErrorType.SDK_NOT_INITIALISED.ordinal()] = 8;
        $SwitchMap$uk$co$referencepoint$android$smartcard$sdk$enums$enumSmartcardClientErrorType$[serverError.ordinal()] = 9;
    }
}
