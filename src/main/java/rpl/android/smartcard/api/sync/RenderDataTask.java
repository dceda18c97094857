/*
 * Supplies a RenderPack whose RenderData holds serialized render definitions. A missing pack or an
 * empty schema name falls back to the CSCS schema. When the pack has no RenderData bytes, the
 * schema's JSON raw resource is parsed with Gson into RenderData and serialized back into the
 * pack. Any exception returns null.
 */
package rpl.android.smartcard.api.sync;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import rpl.android.smartcard.api.obj.RenderData;
import rpl.android.smartcard.api.obj.RenderDataTaskParams;
import rpl.android.smartcard.api.obj.RenderDataTaskResult;
import rpl.android.smartcard.api.obj.RenderPack;

public class RenderDataTask  {

	private Context context;
	
	public RenderDataTask (Context context) {
		this.context = context;
	}
	
	public RenderDataTaskResult execute(RenderDataTaskParams... params){
		
		try {		
			
			RenderPack renderPack = params[0].RenderPack;
			
			if(renderPack == null) {
				renderPack = new RenderPack("CSCS", null);
			}
			
			if(StringUtils.isEmpty(renderPack.SchemaName)) {
				renderPack.SchemaName = "CSCS";
			}			
			
			// A pack that already carries RenderData bytes is returned unchanged, without reading
			// any resource.
			if(renderPack.RenderData == null) {			
				
				// For schema "CSCS" this resolves raw/cscsrenderpack in the app package. An
				// unknown name gives identifier 0, so openRawResource throws and the method
				// returns null.
				String renderMappingFile = renderPack.SchemaName.toLowerCase() + "renderpack";
				int renderMappingResId = context.getResources().getIdentifier("raw/" + renderMappingFile, null, context.getPackageName());
				InputStream eventsInputStream = context.getResources().openRawResource(renderMappingResId);
				try {
				
				RenderData renderData = new GsonBuilder().create().fromJson(new JsonReader(new InputStreamReader(eventsInputStream, "UTF-8")), RenderData.class);			
				
				renderPack.RenderData = SerializationUtils.serialize(renderData);
				} finally {
					eventsInputStream.close();
				}
			}
			
			RenderDataTaskResult result = new RenderDataTaskResult();
			result.RenderPack = renderPack;
			
			return result;
		}
		catch(Exception e){
			return null;
		}
	}
}
