/*
 * Carries the render pack a render data task works on.
 */
package rpl.android.smartcard.api.obj;

public class RenderDataTaskParams
{
    public RenderPack RenderPack;
}
