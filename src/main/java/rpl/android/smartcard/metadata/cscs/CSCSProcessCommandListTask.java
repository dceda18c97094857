/*
 * Runs one round of card sync on a background thread. It sends the commands from the given
 * parameters, with the station and reader IDs, to the configured URL with the session token. It
 * then turns the JSON reply into a list of card commands. The result is a SyncResult carrying
 * those commands and a continue flag, or an ErrorResult wrapping any exception. Progress messages
 * and the final result are passed on to the ISyncEvents given at construction.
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

import rpl.android.smartcard.communication.api.SmartCardCommand;
import rpl.android.smartcard.communication.api.SmartCardCommandType;
import rpl.android.smartcard.communication.api.SmartCardCommandWrapper;
import rpl.android.smartcard.communication.api.SmartCardException;
import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IProcessCommandListParams;
import rpl.android.smartcard.interfaces.ISyncEvents;
import rpl.android.smartcard.interfaces.ISyncResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class CSCSProcessCommandListTask extends AsyncTask<IProcessCommandListParams, ITaskProgress, IAsyncTaskResult<ISyncResponse>> {
	private ISyncEvents events = null;
	private String url;
	private String sessionToken;
	
	public CSCSProcessCommandListTask( ISyncEvents events, String url, String sessionToken)
	{
		super();
		this.events = events;
		this.url = url;
		this.sessionToken = sessionToken;
	};
	
	/**
	 * Progress item whose status text is prefixed with the task name whenever it is read.
	 */
	private class TaskProgress2 implements ITaskProgress
	{
		private String status;
		
		public TaskProgress2(String status)
		{
			this.status = status;
		};
		@Override
		public String GetStatus() {
			return "CSCSProcessCommandListTask: " + status; 
		}

		@Override
		public void SetStatus(String status) {
			this.status = status;			
		}
		
	};
	
	@Override
	protected IAsyncTaskResult<ISyncResponse> doInBackground(
			IProcessCommandListParams... data) {
		IAsyncTaskResult<ISyncResponse> returnData = null;
		List<SmartCardCommand> commands;
		
		try
		{
			// Only the first parameter object is used. Calling with none throws, and the catch
			// below turns that into an ErrorResult.
			IProcessCommandListParams params = data[0];
			
			// Do some work
			publishProgress(new TaskProgress2("Generating request..."));
			JSONRequest_ProcessCommandList req = new JSONRequest_ProcessCommandList(params.GetCommands(), params.StationID(), params.CardReaderID());
			ServiceClient svc = new ServiceClient();
			// Pass the given original login token through
			publishProgress(new TaskProgress2("Calling service..."));
			// The reply is cast to a string expected to hold a JSON array. A non-string reply
			// fails the cast and also ends in an ErrorResult.
			String response = (String) svc.callService(url, req, null, sessionToken);
			publishProgress(new TaskProgress2("Analysing response..."));
			boolean cont = true;
			commands = new ArrayList<SmartCardCommand>();
			// When StringUtils.isEmpty(response) holds, the command list stays empty and sync continues.
			if( !StringUtils.isEmpty(response) )
			{
        		JSONArray array = new JSONArray( response );        	
        		Gson gson = new GsonBuilder().create();
		        for( int i = 0; i < array.length(); i++ )
        		{
        			// Each array element is read as a string and deserialised by Gson into a
        			// wrapper, and the wrapper's PostJSON gives the command.
        			SmartCardCommandWrapper cmdw = gson.fromJson(array.getString(i), SmartCardCommandWrapper.class);
        			commands.add(cmdw.PostJSON());
        		}
			}
			// Analyse the returned commands and decide to continue or not
			for( SmartCardCommand cmd : commands )
			{
				// Sync stops when any command ends the conversation or reports the production job
				// OK. The first error message command instead aborts the round with a
				// SmartCardException carrying its message, so no commands are returned.
				if( cmd.CommandType == SmartCardCommandType.EndConversation || cmd.CommandType == SmartCardCommandType.ProductionJobOK )
					cont = false;
				if( cmd.CommandType == SmartCardCommandType.Message_Error )
					throw new SmartCardException(cmd.Message);
			}
			
			returnData = new SyncResult(this, commands, cont);
		} catch( Exception ex )
		{
			returnData = new ErrorResult(this, ex);
		};
		return returnData;
	}

	@Override
	protected void onPostExecute(IAsyncTaskResult<ISyncResponse> result)
	{
		// Runs on the UI thread after doInBackground and hands the result to the caller's events.
		events.onPostExecute(result);
	};
	
	@Override
	protected void onProgressUpdate( ITaskProgress... progress )
	{		
		events.onProgressUpdate( progress );
	}
}
