/*
 * A Callable that takes a validated-card result and passes it to
 * SmartcardClient.getValidatedCardData, with a TapNGoCardCallback for the activity.
 */
package quaveria.reader

import java.util.concurrent.Callable
import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult

internal class ValidateCardCallable<V>(private val activity: TapNGoActivity, private val result: SmartcardClientResult<*>) : Callable<Any> {
	override fun call(): Any {
		// Casts the wrapped result; a result of any other type throws ClassCastException.
		val validateCardTaskResult = result.result as ValidateCardTaskResult
		SmartcardClient.getValidatedCardData(
			activity.applicationContext,
			TapNGoCardCallback(activity),
			validateCardTaskResult
		)
		// Returns true whatever getValidatedCardData does.
		return true
	}
}
