/*
 * Immutable holder that pairs fetched CardData with a flag telling the caller whether a card sync
 * is required; both values are fixed once in the constructor.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;

public final class GetValidatedCardDataTaskResult
{
	private final CardData cardData;
	private final boolean isCardSyncRequired;

	public GetValidatedCardDataTaskResult(CardData cardData, boolean isCardSyncRequired)
	{
		this.cardData = cardData;
		this.isCardSyncRequired = isCardSyncRequired;
	}

	public final CardData getCardData()
	{
		return this.cardData;
	}

	public final boolean isCardSyncRequired()
	{
		return this.isCardSyncRequired;
	}
}
