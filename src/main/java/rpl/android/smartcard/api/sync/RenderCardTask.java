/*
 * Draws front and back card images from field values and a serialized render pack. The pack's
 * RenderData bytes are deserialized once. CardRenderDataBuilder then builds render data twice from
 * the same items and images: flag true for the front, flag false for the back. CardBuilder draws
 * each one with the stored Context. Any exception returns null.
 */
package rpl.android.smartcard.api.sync;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.SerializationUtils;

import rpl.android.cardrendertransform.builder.CardRenderDataBuilder;
import rpl.android.cardrendertransform.models.CardRenderData;
import rpl.android.rendering.CardBuilder;
import rpl.android.smartcard.api.obj.RenderCardTaskParams;
import rpl.android.smartcard.api.obj.RenderCardTaskResult;
import rpl.android.smartcard.api.obj.RenderData;

public class RenderCardTask  {
	/**
	 * The Context passed to CardBuilder for drawing; it is set once in the constructor.
	 */
	private Context context;
	
	public RenderCardTask (Context context) {
		this.context = context;
	}
	
	public RenderCardTaskResult execute(RenderCardTaskParams... params) {
		
		try{
			HashMap<String, String> cardData = params[0].CardData;
			RenderData renderData = (RenderData)SerializationUtils.deserialize(params[0].RenderPack.RenderData);
			
			RenderCardTaskResult result = new RenderCardTaskResult();
			
			CardRenderData cardRenderData = CardRenderDataBuilder.build(
					cardData, 
					Arrays.asList(renderData.RenderItems), 
					Arrays.asList(renderData.RenderImages),
					true);
			
			result.CardFront = CardBuilder.DrawCard(context, cardRenderData);
			
			cardRenderData = CardRenderDataBuilder.build(
					cardData, 
					Arrays.asList(renderData.RenderItems), 
					Arrays.asList(renderData.RenderImages),
					false);
			
			result.CardBack = CardBuilder.DrawCard(context, cardRenderData);
			
			return result;
		}
		catch(Exception e){
			return null;
		}
	}
}
