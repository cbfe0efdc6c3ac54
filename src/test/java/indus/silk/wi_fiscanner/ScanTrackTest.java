/*
 * Drives ScanTrack under Robolectric, feeding it GPS fixes through the shadow LocationManager and
 * Wi-Fi results through the shadow WifiManager, then checking its views, the map's camera and
 * polylines, and the files it writes. Each test calls open first. After that, scan only sets what
 * later scans return, and fixes delivers locations one at a time, so the results set by scan are
 * the ones seen at the saves that the following fixes trigger.
 */
package indus.silk.wi_fiscanner;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTrackTest {

    private static final String BSSID = "00:11:22:33:44:55";
    // The network stands at 45,15. Each sample's level puts it, by the free-space formula at
    // 2412 MHz, at a whole number of dB: A lies south of it, B east, C north-west.
    private static final double N_LAT = 45, N_LON = 15, M_PER_LAT = 111133, M_PER_LON = 78847;
    /**
     * A lies metres(80), about 98.9 m, south of the network, and B lies metres(85), about 175.8 m,
     * east of it.
     */
    private static final double A_LAT = N_LAT - metres(80) / M_PER_LAT, B_LON = N_LON + metres(85) / M_PER_LON;
    /**
     * Splitting metres(90), about 312.7 m, into equal north and west parts by √0.5 keeps C's
     * straight-line distance at that value.
     */
    private static final double C_LAT = N_LAT + metres(90) * Math.sqrt(0.5) / M_PER_LAT;
    private static final double C_LON = N_LON - metres(90) * Math.sqrt(0.5) / M_PER_LON;

    private Application app;
    private LocationManager locationManager;
    /**
     * Kept so that leavingRemovesUpdates can take the same activity on through pause, stop and
     * destroy.
     */
    private ActivityController<ScanTrack> controller;
    private ScanTrack activity;

    @Before
    public void setUp() {
        // Only the count needs resetting: at 0, new fixes fill the slots from 0 again and Gps_avg
        // reads only the first min(count, 10) slots, so values left by an earlier test are never
        // averaged.
        Gps_coord.coordsPos = 0;
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Inverts free-space path loss, L = 20·log10(d) + 20·log10(f) − 27.55 with f in MHz, solved
     * for d at f = 2412. Level 80 gives 10^(39.90/20), about 98.9 m. The argument is the loss, the
     * sample's signal level with its sign flipped.
     */
    private static double metres(int level) {
        return Math.pow(10, (level + 27.55 - 20 * Math.log10(2412)) / 20);
    }

    private void open(boolean granted) {
        // Permissions must be granted before create, since the activity asks for them in onCreate
        // when they are missing.
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(ScanTrack.class).create();
        activity = controller.get();
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fixes(int n, double lat, double lon) {
        for (int i = 0; i < n; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lon);
            // Each fix carries a wall-clock time and an elapsed-realtime stamp taken from the test
            // clock.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            // Advancing the main looper by 200 ms runs what falls due before the next fix is sent,
            // and moves the clock on so successive fixes get distinct times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private static ScanResult net(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        // The semicolon is the index file's field separator; stopSavesSamplesAndEstimatedPosition
        // expects it to be stored as a comma.
        result.SSID = "my;net";
        result.level = level;
        result.frequency = 2412;
        return result;
    }

    private void scan(ScanResult... results) {
        // Called with no arguments, it makes later scans empty until it is called again.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int resId(Drawable drawable) {
        // Robolectric records which resource a drawable was loaded from, so backgrounds and icons
        // can be compared with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private int startLook() {
        return resId(activity.findViewById(R.id.start).getBackground());
    }

    private int startIcon() {
        return resId(((ImageView) activity.findViewById(R.id.start_ic)).getDrawable());
    }

    private GoogleMap map() {
        // A one-element array lets the anonymous callback hand the map out, since the callback can
        // only capture effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapViewRecord)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The map arrives through a posted task, so map[0] stays null until the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private List<Polyline> lines(int color) {
        List<Polyline> lines = new ArrayList<>();
        // DKGRAY picks out the trail drawn from fixes and BLUE the track between recorded samples,
        // as the tests below use them.
        for (Polyline line : map().getPolylines())
            if (line.getColor() == color)
                lines.add(line);
        return lines;
    }

    private List<String> read(String name) throws Exception {
        List<String> lines = new ArrayList<>();
        // Sample files are named after the BSSID and sit in the activity's private files directory
        // beside the index file.
        BufferedReader br = new BufferedReader(new FileReader(new File(activity.getFilesDir(), name)));
        for (String line; (line = br.readLine()) != null; )
            lines.add(line);
        br.close();
        return lines;
    }

    private static void assertPoint(LatLng point, double lat, double lon) {
        // 1e-6° is about 0.1 m, tight enough to tell a raw fix from a mean of ten.
        assertEquals(lat, point.latitude, 1e-6);
        assertEquals(lon, point.longitude, 1e-6);
    }

    /** Samples the network at A, B and C, with only empty scans at the saves in between. */
    private void walkPastNetwork() {
        // Ten fixes fill the averaging window, which start needs before it will record.
        fixes(10, A_LAT, N_LON);
        click(R.id.start);
        scan(net(BSSID, -80));
        // With all ten fixes at A, the mean is exactly A when the −80 sample is saved.
        fixes(1, A_LAT, N_LON);
        scan();
        // These nine fixes leave one A in the window; the saves that the moving mean triggers on
        // the way find no networks.
        fixes(9, N_LAT, B_LON);
        scan(net(BSSID, -85));
        // The tenth fix at B pushes the last A out, so the −85 sample is taken exactly at B; C
        // follows the same pattern.
        fixes(1, N_LAT, B_LON);
        scan();
        fixes(9, C_LAT, C_LON);
        scan(net(BSSID, -90));
        fixes(1, C_LAT, C_LON);
        scan();
        click(R.id.stop);
    }

    @Test
    public void opensScanScreen() {
        open(true);
        assertEquals("GPS Coordinates", text(R.id.suradnica));
        assertEquals(R.drawable.btn_rec_inactive, startLook());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, startIcon());
        assertEquals(R.drawable.ic_kruz_gps_off, resId(activity.findViewById(R.id.track_position).getBackground()));
    }

    @Test
    public void withoutPermissionAsksAndLeavesStartWithoutHandler() {
        open(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without a rationale, the last request has code 1 and asks for fine location alone.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Updates are not requested, which on a device would throw without the permission.
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
        // Start gets no click listener, so recording cannot begin without the permission.
        assertFalse(activity.findViewById(R.id.start).hasOnClickListeners());
    }

    @Test
    public void mapAsksForFineLocationThroughRationale() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        open(false);
        // The dialog holds back the map's request, so onCreate's is still the last one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET}, request.requestedPermissions);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog sends the held-back request, which then becomes the last one, with
        // code 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void averagesFixesAndGetsReadyAtTenth() {
        open(true);
        // One fix at 44,14 and nine at 45,15 average to (44 + 9·45)/10 = 44.9 and (14 + 9·15)/10 =
        // 14.9, shown to one decimal.
        fixes(1, 44, 14);
        fixes(8, 45, 15);
        assertEquals(R.drawable.btn_rec_inactive, startLook());
        fixes(1, 45, 15);
        // Only the tenth fix turns start from inactive to ready.
        assertEquals(R.drawable.btn_rec, startLook());
        assertEquals("Lat:44.9 Lon:14.9", text(R.id.suradnica));
        // The 11th fix pushes the first out of the mean.
        fixes(1, 45, 15);
        assertEquals("Lat:45.0 Lon:15.0", text(R.id.suradnica));
    }

    @Test
    public void showsMapAndGreyTrailFromTenthFix() {
        open(true);
        GoogleMap map = map();
        assertEquals(40, map.getCameraPosition().target.latitude, 0);
        assertEquals(25, map.getCameraPosition().target.longitude, 0);
        assertEquals(1, map.getCameraPosition().zoom, 0);
        assertTrue(map.getUiSettings().isCompassEnabled());
        assertTrue(map.getUiSettings().isRotateGesturesEnabled() && map.getUiSettings().isScrollGesturesEnabled());
        assertTrue(map.isMyLocationEnabled());

        fixes(9, 45, 15);
        assertEquals(0, map.getPolylines().size());
        fixes(1, 45.001, 15);
        fixes(1, 45.002, 15);
        List<Polyline> grey = lines(Color.DKGRAY);
        assertEquals(2, grey.size());
        // The grey segments join raw fixes, not means: the first runs from the ninth fix at 45 to
        // the tenth at 45.001, while the mean after the tenth is 45.0001.
        assertPoint(grey.get(0).getPoints().get(0), 45, 15);
        assertPoint(grey.get(0).getPoints().get(1), 45.001, 15);
        assertPoint(grey.get(1).getPoints().get(1), 45.002, 15);
    }

    @Test
    public void followModeFitsCameraToFixes() {
        open(true);
        click(R.id.track_position);
        assertEquals(R.drawable.ic_kruz_gps_on, resId(activity.findViewById(R.id.track_position).getBackground()));
        fixes(10, 45, 15);
        fixes(1, 45.01, 15.01);
        // The box is about 1112 m by 786 m, so 2.3 diagonals are 3133 m. At 45.005° a 320 px
        // screen spans 320 × 110678 / 2^z m: 4323 m at zoom 13, 2162 m at zoom 14.
        GoogleMap map = map();
        assertEquals(13, map.getCameraPosition().zoom, 0);
        // The camera centres on the box the fixes span, halfway between 45,15 and 45.01,15.01.
        assertEquals(45.005, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(15.005, map.getCameraPosition().target.longitude, 1e-5);

        click(R.id.track_position);
        assertEquals(R.drawable.ic_kruz_gps_off, resId(activity.findViewById(R.id.track_position).getBackground()));
        // With follow off, a fix a whole degree away leaves the zoom where it was.
        fixes(1, 46, 16);
        assertEquals(13, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void startsPausesAndResumes() {
        open(true);
        fixes(9, 45, 15);
        // Start does nothing before the tenth fix.
        click(R.id.start);
        assertEquals(R.drawable.btn_rec_inactive, startLook());
        fixes(1, 45, 15);
        click(R.id.start);
        assertEquals(R.drawable.btn_rec_active, startLook());
        assertEquals(R.drawable.ic_pause_black_24dp, startIcon());
        click(R.id.start);
        assertEquals(R.drawable.btn_rec_pause, startLook());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, startIcon());
        // While paused, a fix is not averaged.
        fixes(1, 46, 16);
        // Had the fix counted, the mean latitude would be (9·45 + 46)/10 = 45.1.
        assertEquals("Lat:45.0 Lon:15.0", text(R.id.suradnica));
        click(R.id.start);
        assertEquals(R.drawable.btn_rec_active, startLook());
        assertEquals(R.drawable.ic_pause_black_24dp, startIcon());
    }

    @Test
    public void recordsSamplesEveryTenMetres() throws Exception {
        open(true);
        fixes(10, 45, 15);
        click(R.id.start);
        ScanResult other = net("66:77:88:99:aa:bb", -75);
        // Both networks are in one scan, so each gets its own sample file.
        scan(net(BSSID, -70), other);
        fixes(1, 45, 15);
        // The first fix after start saves a sample at once, at zero distance.
        assertEquals("1", text(R.id.checkpoints));
        assertEquals("0 m", text(R.id.distance));
        // Each fix 0.0005° north moves the mean of 10 by 0.00005°, about 5.6 m.
        fixes(1, 45.0005, 15);
        // A single step of about 5.6 m is too short for a save.
        assertEquals("1", text(R.id.checkpoints));
        fixes(1, 45.0005, 15);
        // The second step puts the mean 0.0001° north, about 11.1 m away, so a second sample is
        // saved.
        assertEquals("2", text(R.id.checkpoints));
        float[] moved = new float[1];
        Location.distanceBetween(45, 15, 45.0001, 15, moved);
        // The distance is shown in whole metres, truncated rather than rounded.
        assertEquals((long) moved[0] + " m", text(R.id.distance));
        List<Polyline> blue = lines(Color.BLUE);
        assertEquals(1, blue.size());
        assertPoint(blue.get(0).getPoints().get(0), 45, 15);
        assertPoint(blue.get(0).getPoints().get(1), 45.0001, 15);

        // A walk of 1000 more saves keeps every sample, and the blue track keeps up.
        for (int i = 1; i <= 1000; i++)
            fixes(1, 45 + i * 0.001, 15);
        // This is one segment from before the walk plus one per fix in it, since each walk fix
        // moves the mean by at least 0.0001°, about 11 m.
        assertEquals(1001, lines(Color.BLUE).size());
        // Stop adds a final sample: 1003 for each network.
        click(R.id.stop);
        // That is 2 saves before the walk, 1000 during it and 1 at stop.
        assertEquals(1003, read(BSSID).size());
        assertEquals(1003, read(other.BSSID).size());
    }

    @Test
    public void stopSavesSamplesAndEstimatedPosition() throws Exception {
        open(true);
        walkPastNetwork();
        // Each sample line is latitude;longitude;altitude;level, and altitude is 0 because the
        // fixes carry none.
        assertEquals(Arrays.asList(
                String.format("%f;%f;%f;%d", A_LAT, N_LON, 0.0, -80),
                String.format("%f;%f;%f;%d", N_LAT, B_LON, 0.0, -85),
                String.format("%f;%f;%f;%d", C_LAT, C_LON, 0.0, -90)), read(BSSID));
        List<String> index = read(ScanTrack.index);
        // There is one record per network: BSSID, SSID, estimated latitude and longitude, and
        // sample count.
        assertEquals(1, index.size());
        String[] record = index.get(0).split(";");
        assertEquals(BSSID, record[0]);
        // The SSID's semicolon comes back as a comma, which keeps the record at five fields.
        assertEquals("my,net", record[1]);
        // The estimate from the three levels must land within 5 m of the network.
        assertEquals(N_LAT, Double.parseDouble(record[2]), 5 / M_PER_LAT);
        assertEquals(N_LON, Double.parseDouble(record[3]), 5 / M_PER_LON);
        assertEquals("3", record[4]);

        assertEquals(R.drawable.btn_rec_inactive, startLook());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, startIcon());
        // Stop is expected to send a broadcast aimed at this settings component.
        assertEquals("com.android.settings.widget.SettingsAppWidgetProvider",
                shadowOf(app).getBroadcastIntents().get(0).getComponent().getClassName());
        // Location updates are removed, and a later click on start leaves it inactive.
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
        click(R.id.start);
        assertEquals(R.drawable.btn_rec_inactive, startLook());
    }

    @Test
    public void stopMergesIntoIndexByCount() throws Exception {
        open(true);
        FileOutputStream fos = activity.openFileOutput(ScanTrack.index, Context.MODE_PRIVATE);
        // The index starts with a record for the same BSSID (5 samples at 45.001,15) and one for
        // another network.
        fos.write((BSSID + ";net;45.001000;15.000000;5\nother;x;1.000000;2.000000;4\n").getBytes());
        fos.close();
        walkPastNetwork();
        List<String> index = read(ScanTrack.index);
        assertEquals(2, index.size());
        String[] record = index.get(0).split(";");
        // Five stored against three new estimates of 45.
        assertEquals((45.001 * 5 + 45 * 3) / 8, Double.parseDouble(record[2]), 2 / M_PER_LAT);
        assertEquals("8", record[4]);
        // The other network's record is left as it was and stays second.
        assertEquals("other;x;1.000000;2.000000;4", index.get(1));
    }

    @Test
    public void stopBeforeAnySampleOnlyShowsMessage() {
        open(true);
        fixes(10, 45, 15);
        click(R.id.start);
        click(R.id.stop);
        assertEquals(activity.getString(R.string.notsavedfilename), text(R.id.status));
        // Recording stays active and updates stay on; only the status message changes.
        assertEquals(R.drawable.btn_rec_active, startLook());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void providerOffOpensLocationSettings() {
        open(true);
        // Turning the GPS provider off should send the user to the location source settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void leavingRemovesUpdates() {
        open(true);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        // Going through pause, stop and destroy removes the location listener.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }
}
