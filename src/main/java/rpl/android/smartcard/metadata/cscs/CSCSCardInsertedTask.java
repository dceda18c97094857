/*
 * Reports an inserted card to a web service off the UI thread and turns the reply into card
 * commands. doInBackground builds a request from the card's serial, ATR, station ID and reader ID,
 * and posts it to url with apiKey. It then parses the JSON array reply into commands and scans
 * them for stop or error commands. Progress messages and the final result reach the ISyncEvents
 * listener through onProgressUpdate and onPostExecute, and any exception in doInBackground comes
 * back as a result carrying that error.
 */
package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;
import android.webservice.client.ServiceClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

import quaveria.reader.sync.JSONRequest_CardInserted;

import rpl.android.smartcard.communication.api.SmartCardCommand;
import rpl.android.smartcard.communication.api.SmartCardCommandType;
import rpl.android.smartcard.communication.api.SmartCardCommandWrapper;
import rpl.android.smartcard.communication.api.SmartCardException;
import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ICardInsertedParams;
import rpl.android.smartcard.interfaces.ISyncEvents;
import rpl.android.smartcard.interfaces.ISyncResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class CSCSCardInsertedTask extends AsyncTask<ICardInsertedParams, ITaskProgress, IAsyncTaskResult<ISyncResponse>> {

    /**
     * Used on every progress update and at completion without a null check, so it must be
     * non-null.
     */
    private ISyncEvents listener = null;
    private String url;
    private String apiKey;
    private class ProgressMessage implements ITaskProgress
    {
        private String message;

        public ProgressMessage(String message)
        {
            this.message = message;
        }

        @Override
        public String GetStatus() {
            // Every status gets the task-name prefix, e.g. "CSCSCardInsertedTask: Calling
            // service...".
            return "CSCSCardInsertedTask: " + message;
        }

        @Override
        public void SetStatus(String status) {
            message = status;
        }
    }

    @Override
    protected void onProgressUpdate(ITaskProgress ... values) {
        listener.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(IAsyncTaskResult<ISyncResponse> result) {
        listener.onPostExecute(result);
    }

    public CSCSCardInsertedTask(ISyncEvents listener, String url, String apiKey)
    {
        this.listener = listener;
        this.url = url;
        this.apiKey = apiKey;
    }

    @Override
    protected IAsyncTaskResult<ISyncResponse> doInBackground(ICardInsertedParams... inputCard) {
    	
    	IAsyncTaskResult<ISyncResponse> result = null;
    	try
    	{
	        // Only the first parameter is used. A call with no parameters throws here and comes
	        // back as an error result.
	        ICardInsertedParams card = inputCard[0];
	        
	        publishProgress(new ProgressMessage("Generating request..."));
	        
	        JSONRequest_CardInserted request = new JSONRequest_CardInserted(card.GetCardSerialNo(), card.GetCardATR(), card.StationID(), card.CardReaderID());
	
	        ServiceClient service = new ServiceClient();
	
	        publishProgress(new ProgressMessage("Calling service..."));
	        String response = (String) service.callService(url, request, null, apiKey);
	        
	        List<SmartCardCommand> commands = new ArrayList<SmartCardCommand>();
	
	        publishProgress(new ProgressMessage("Analysing response..."));
	        // A null or empty reply gives no commands and leaves continueSync true.
	        if (!StringUtils.isEmpty(response))
	        {
	            JSONArray commandList = new JSONArray(response);
	            Gson wrapper = new GsonBuilder().create();
	            for (int i = 0; i < commandList.length(); i++)
	            {
	                // Each array element is read as a string and deserialised by Gson into a
	                // wrapper, whose PostJSON yields the command.
	                String commandData = commandList.getString(i);
	                SmartCardCommandWrapper newCommand = wrapper.fromJson(commandData, SmartCardCommandWrapper.class);
	                commands.add(newCommand.PostJSON());
	            }
	        }
	
	        boolean continueSync = true;
	
	        for (SmartCardCommand command : commands)
	        {
	            if (command.Message != null)
	            {
	                publishProgress(new ProgressMessage(command.Message));
	            }
	
	            // A stop command clears continueSync, but the loop keeps publishing later
	            // messages. Message_Error throws at once and discards every parsed command, so the
	            // caller sees only the error.
	            if ((command.CommandType == SmartCardCommandType.EndConversation) || (command.CommandType == SmartCardCommandType.AbortProcessing))
	            {
	                continueSync = false;
	            }
	            if (command.CommandType == SmartCardCommandType.Message_Error)
	            {
	                // This is the communication.api SmartCardException imported above, not the one
	                // in the cscs package.
	                SmartCardException exception = new SmartCardException(command.Message);
	                throw exception;
	            }
	        }
	        
	        // Copied into final locals so that the anonymous result can capture them.
	        final List finalCommands = commands;
	        final boolean finalContinueSync = continueSync;
	        result = new IAsyncTaskResult() {
				
				private final List commands = finalCommands;
				private final boolean continueSync = finalContinueSync;

				@Override
				public Exception getError() {
					return null;
				}

				// Each call wraps the same command list in a new ISyncResponse. getResult returns
				// it as Object, so callers must cast it.
				public ISyncResponse getSyncResponse() {
		            return new ISyncResponse()
		            {
		                @Override
		                public List<SmartCardCommand> GetCommands() { return commands; }

		                @Override
		                public boolean GetContinueSync() { return continueSync; }
		            };
				}
				
				@Override
				public Object getResult() {
					return getSyncResponse();
				}
			};
    	}
    	catch (Exception e)
    	{
    		final Exception error = e;
    		
    		// In the error result, getError returns the caught exception and getResult returns
    		// null.
    		result = new IAsyncTaskResult() {

				@Override
				public Exception getError() {
					return error;
				}

				public ISyncResponse getSyncResponse() {
					return null;
				}
				
				@Override
				public Object getResult() {
					return getSyncResponse();
				}
			};
    	}
    	
    	return result;
    }
}
