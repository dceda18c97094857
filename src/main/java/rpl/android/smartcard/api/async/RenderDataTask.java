package rpl.android.smartcard.api.async;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.RenderData;
import rpl.android.smartcard.api.obj.RenderDataTaskParams;
import rpl.android.smartcard.api.obj.RenderDataTaskResult;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.communication.api.SmartCardException;

public class RenderDataTask extends
        AsyncTask<RenderDataTaskParams, TaskProgress, AsyncTaskResult<RenderDataTaskResult>>
{
    private IRenderDataTaskEvents listener = null;
    private Context context;
    
    public RenderDataTask(IRenderDataTaskEvents listener, Context context)
    {
        this.listener = listener;
        this.context = context;
    }
    
    // Internal methods for binary serialization
    /*
     * This method converts object to a byte[] array
     */
    public static byte[] serialize(Object obj) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }
    
    @Override
    protected AsyncTaskResult<RenderDataTaskResult> doInBackground(RenderDataTaskParams... params)
    {
        try
        {
            RenderPack rp;
            
            // Retrieve the parameters passed on from the calling code
            rp = params[0].RenderPack;
            
            if (rp == null)
            {
                rp = new RenderPack("CSCS", null);
            }
            
            // Make sure the render pack name is set
            if (StringUtils.isEmpty(rp.SchemaName))
            {
                rp.SchemaName = "CSCS";
            }
            
            publishProgress(new TaskProgress("Loading " + rp.SchemaName + " Render Pack..."));
            
            // Retrieve the Render Data as the provided Render Pack.
            // If the RenderData section is null then read from a sample
            // definition file contained as a resource in the APK.
            if (rp.RenderData == null)
            {
                publishProgress(new TaskProgress("Populating default pack data..."));
                
                // Load sample values in to the RenderData definition object
                RenderData rd;
                
                // Get the config file from resources
                int fileId = context.getResources().getIdentifier(
                        "raw/" + rp.SchemaName.toLowerCase() + "renderpack", null,
                        context.getPackageName());
                InputStream sourceStream = context.getResources().openRawResource(fileId);
                try
                {
                
                // Use Gson to deserialize the JSON config data in to a RenderData
                // object. Because the file is contained in resources, it is read-only,
                // and cannot be edited under run time, therefore there is no
                // possibility of permanent corruption.
                rd = new GsonBuilder().create()
                        .fromJson(new JsonReader(new InputStreamReader(sourceStream, "UTF-8")), RenderData.class);
                }
                finally
                {
                    sourceStream.close();
                }
                
                // Serialise the RenderData to a byte array
                publishProgress(new TaskProgress("Serialising render data..."));
                byte[] serialisedData = SerializationUtils.serialize(rd);
                
                rp.RenderData = serialisedData;
            }
            
            RenderDataTaskResult rdtr;
            
            // Encapsulate the resolved render pack as the required data
            rdtr = new RenderDataTaskResult();
            rdtr.RenderPack = rp;
            
            // Return result
            return new AsyncTaskResult<RenderDataTaskResult>(rdtr);
        }
        catch (Exception ex)
        {
            return new AsyncTaskResult<RenderDataTaskResult>(new SmartCardException(ex));
        }
    }
    
    @Override
    protected void onPostExecute(AsyncTaskResult<RenderDataTaskResult> result)
    {
        this.listener.onPostExecute(result);
    }
    
    @Override
    protected void onProgressUpdate(TaskProgress... progress)
    {
        this.listener.onProgressUpdate(progress);
    }
    
    /*
     * This method reads from an input stream and returns the content as a byte array.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException
    {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        
        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        
        // we need to know how may bytes were read to write them to the
        // byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1)
        {
            byteBuffer.write(buffer, 0, len);
        }
        
        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }
    
    public interface IRenderDataTaskEvents
    {
        void onPostExecute(AsyncTaskResult<RenderDataTaskResult> result);
        
        void onProgressUpdate(TaskProgress... progress);
    }
}
