package viewport;

/**
 * Stand-in for the unserved viewport helper: holds a viewport's bounds, the only part the app uses.
 */
public class ViewportTool {

    public static class ViewportBounds {
        public final int width, height, x, y;

        public ViewportBounds(int width, int height, int x, int y) {
            this.width = width;
            this.height = height;
            this.x = x;
            this.y = y;
        }
    }
}
