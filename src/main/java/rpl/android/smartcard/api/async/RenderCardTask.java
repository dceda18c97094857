package rpl.android.smartcard.api.async;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.SerializationUtils;

import rpl.android.cardrendertransform.builder.CardRenderDataBuilder;
import rpl.android.cardrendertransform.models.CardRenderData;
import rpl.android.rendering.CardBuilder;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.RenderCardTaskParams;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.api.obj.RenderData;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.communication.api.SmartCardException;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class RenderCardTask extends AsyncTask<RenderCardTaskParams, ITaskProgress, AsyncTaskResult<RenderCardTaskResult>>
{
    private IRenderCardTaskEvents listener = null;
    private Context context;
    
    public RenderCardTask(IRenderCardTaskEvents listener, Context context)
    {
        this.listener = listener;
        this.context = context;
    }
    
    // Internal methods for binary serialization
    /*
     * This method converts byte[] array to Object
     */
    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object o = ois.readObject();
        return o;
    }
    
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
    protected AsyncTaskResult<RenderCardTaskResult> doInBackground(RenderCardTaskParams... params)
    {
        try
        {
            HashMap<String, String> cardData;
            RenderPack rp;
            
            // Retrieve the parameters passed on from the calling code
            cardData = params[0].CardData;
            rp = params[0].RenderPack;
            
            publishProgress(new TaskProgress("Unpacking render pack..."));
            
            // Deserialize the render data from the RenderData property of the conveyed render pack
            RenderData rd;
            
            rd = (RenderData)SerializationUtils.deserialize(rp.RenderData);
            
            // Initialize the rpl.android.smartcard.api.obj.RenderCardTaskResult object to hold the rendered bitmaps
            RenderCardTaskResult rctr = new RenderCardTaskResult();
            
            // Generate Render Data for the front of the card using the
            // CardRenderDataBuilder and pass to the rpl.android.rendering.CardBuilder to
            // generate a bitmap of the effective image. Set the CardFront property of the
            // result to this.
            publishProgress(new TaskProgress("Generating card front data..."));
            
            CardRenderData crd;
            
            crd = CardRenderDataBuilder.build(cardData, Arrays.asList(rd.RenderItems),
                                                    Arrays.asList(rd.RenderImages), true);
            
            publishProgress(new TaskProgress("Drawing card front..."));
            
            rctr.CardFront = CardBuilder.DrawCard(this.context, crd);
            
            // Generate Render Data for the back of the card using the
            // CardRenderDataBuilder and pass to the rpl.android.rendering.CardBuilder to
            // generate a bitmap of the effective image. Set the CardBack property of the
            // result to this.
            publishProgress(new TaskProgress("Generating card back data..."));
            
            crd = CardRenderDataBuilder.build(cardData, Arrays.asList(rd.RenderItems),
                                                    Arrays.asList(rd.RenderImages), false);
            
            publishProgress(new TaskProgress("Drawing card back..."));
            
            rctr.CardBack = CardBuilder.DrawCard(this.context, crd);
            
            return new AsyncTaskResult<RenderCardTaskResult>(rctr);
        }
        catch (Exception ex)
        {
            return new AsyncTaskResult<RenderCardTaskResult>(new SmartCardException(ex));
        }
    }
    
    @Override
    protected void onPostExecute(AsyncTaskResult<RenderCardTaskResult> result)
    {
        this.listener.onPostExecute(result);
    }
    
    @Override
    protected void onProgressUpdate(ITaskProgress... progress)
    {
        this.listener.onProgressUpdate(progress);
    }
    
    public interface IRenderCardTaskEvents
    {
        void onPostExecute(AsyncTaskResult<RenderCardTaskResult> result);
        
        void onProgressUpdate(ITaskProgress... progress);
    }
}
