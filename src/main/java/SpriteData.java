/**
 * Holds per-layer sprite byte tables: one kind byte per layer plus parallel frame, transform and
 * halves arrays. partCount reports one part for kind 0 and two for any other kind, and clear nulls
 * every row and then each table, so all three tables must be non-null when it runs.
 */
public final class SpriteData
{
    public byte[] layerKinds;
    public byte[][] frameData;
    public byte[][] transforms;
    public byte[][] halves;


    public final void clear()
    {
        layerKinds = null;
        for (int i = 0; i < frameData.length; i++) frameData[i] = null;
        frameData = null;
        for (int i = 0; i < transforms.length; i++) transforms[i] = null;
        transforms = null;
        for (int i = 0; i < halves.length; i++) halves[i] = null;
        halves = null;
    }


    public final int partCount(int layer)
    {
        switch (layerKinds[layer])
        {
            case 0:
                return 1;

            default:
                return 2;
        }
    }
}
