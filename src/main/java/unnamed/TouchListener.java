/*
 * Receives scale with focus point, rotation between two points, and movement deltas.
 */
package unnamed;

public interface TouchListener
{
    void onScale(float scale, float focusX, float focusY);
    void onRotate(float startX, float startY, float endX, float endY);
    void onMove(float dx, float dy);
}
