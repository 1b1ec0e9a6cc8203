/**
 * Progress of a long load that paints while it runs, such as a level picture: Animation counts
 * the images it decodes while loading is set, and BPGameCanvas draws progress of progressMax.
 */
public final class RenderState {

    public static boolean loading;

    public static int loadStep;

    public static int progress;

    // Never 0, since the progress bar divides by it.
    public static int progressMax = 1;
}
