package rpl.android.smartcard.api.obj;

public class RenderDataTaskParams
{
    public RenderPack RenderPack;

    public RenderDataTaskParams(RenderPack renderPack)
    {
        this.RenderPack = renderPack;
    }
}
