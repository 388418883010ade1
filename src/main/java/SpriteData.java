public final class SpriteData
{
    public byte[] flags;
    public byte[][] frameData;
    public byte[][] layerData;
    public byte[][] tileData;


    public final void clear()
    {
        flags = null;
        for (int i = 0; i < frameData.length; i++) frameData[i] = null;
        frameData = null;
        for (int i = 0; i < layerData.length; i++) layerData[i] = null;
        layerData = null;
        for (int i = 0; i < tileData.length; i++) tileData[i] = null;
        tileData = null;
    }


    public final int getFlagType(int flag)
    {
        switch (flags[flag])
        {
            case 0:
                return 1;

            default:
                return 2;
        }
    }
}
