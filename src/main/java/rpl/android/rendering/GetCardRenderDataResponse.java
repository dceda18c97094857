/*
 * Reply with a success flag, last-updated text, images and render items.
 */
package rpl.android.rendering;

public class GetCardRenderDataResponse {

    public boolean Success;
    public String LastUpdated;
    public RenderImage[] RenderImages;
    public RenderItem[] RenderItems;
}
