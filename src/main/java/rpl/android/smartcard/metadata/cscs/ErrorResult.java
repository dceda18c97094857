/*
 * Failed outcome of a command-list sync round. getError returns the exception caught by
 * CSCSProcessCommandListTask and getResult always returns null, so callers must check the error
 * first.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ISyncResponse;

class ErrorResult implements IAsyncTaskResult<ISyncResponse> {
	final CSCSProcessCommandListTask task;
	final Exception error;
	
	ErrorResult(CSCSProcessCommandListTask task, Exception error )
	{
		this.task = task;
		this.error = error;
	};
	
	public ISyncResponse getResponse()
	{
		return null;
	}
	
	@Override
	public Exception getError() {
		return error;
	}

	@Override
	public ISyncResponse getResult() {
		return getResponse();
	}
}
