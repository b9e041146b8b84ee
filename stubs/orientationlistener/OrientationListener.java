package orientationlistener;

/**
 * Stand-in for the unserved orientation sensor library's listener: azimuth, pitch and roll in degrees.
 */
public interface OrientationListener {
    void onOrientationChanged(Double azimuth, Double pitch, Double roll);
}
