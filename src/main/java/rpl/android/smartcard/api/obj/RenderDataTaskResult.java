/*
 * Carries the render pack a render data task hands back.
 */
package rpl.android.smartcard.api.obj;

public class RenderDataTaskResult
{
    public RenderPack RenderPack;
}
