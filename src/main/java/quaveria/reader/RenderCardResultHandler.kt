/*
 * Receives the result of the SDK's render-card task and passes it on to
 * TapNGoActivity.onRenderResult; progress updates are ignored.
 */
package quaveria.reader

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult
import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo

/**
 * Keeps the card info and card data given at construction, so they reach onRenderResult together
 * with the later render result.
 */
internal class RenderCardResultHandler(private val activity: TapNGoActivity, private val cardInfo: CSCSCardInfo, private val cardData: CardData) :
	ISmartcardClientEventHandler<RenderCardTaskResult> {
	override fun onPostExecute(result: SmartcardClientResult<RenderCardTaskResult>) {
		TapNGoActivity.onRenderResult(activity, result, cardInfo, cardData)
	}

	override fun onProgressUpdate(progressMsg: String) {}
}
