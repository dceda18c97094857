package rpl.android.smartcard.api.obj;

/**
 * A scheme's render pack: RenderData holds a serialised RenderData, or null until loaded.
 */
public class RenderPack
{
    public String SchemaName;
    public byte[] RenderData;

    public RenderPack(String schemaName, byte[] renderData)
    {
        this.SchemaName = schemaName;
        this.RenderData = renderData;
    }
}
