/*
 * Keeps the last ten fixes in a static ring buffer that every instance shares, so fixes outlive
 * any one activity, and Gps_avg returns the mean of each of the four columns over the filled
 * slots. With no fix yet, n is 0 and every mean is 0.0/0, which is NaN.
 */
package indus.silk.wi_fiscanner;

/**
 * Averages GPS fixes. Gps_avg gives latitude, longitude, altitude and accuracy, each the mean of
 * the last 10 fixes taken, or of all of them while there are fewer than 10.
 */
public class Gps_coord {

    private static final int numAvg = 10;
    /**
     * The number of fixes taken. Like the fixes themselves, it is kept across ScanTrack instances.
     */
    public static int coordsPos = 0;
    private static double[][] coords = new double[numAvg][4];

    public void Gps_update(double latitude, double longitude, double altitude, float accuracy) {
        // The slot wraps: the eleventh fix (coordsPos 10) goes to slot 0 and replaces the oldest
        // one.
        int i = coordsPos % numAvg;
        coords[i][0] = latitude;
        coords[i][1] = longitude;
        coords[i][2] = altitude;
        coords[i][3] = accuracy;
        coordsPos++;
    }

    public double[] Gps_avg() {
        int n = Math.min(coordsPos, numAvg);
        double[] avg = new double[4];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < 4; j++)
                avg[j] += coords[i][j];
        for (int j = 0; j < 4; j++)
            avg[j] /= n;
        return avg;
    }
}
