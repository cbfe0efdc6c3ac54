/*
 * Records a Wi-Fi survey track. Each GPS fix goes into a Gps_coord averager. While recording, each
 * averaged position more than 10 m from the last saved one is stored, drawn on the map in blue and
 * paired with the current Wi-Fi scan results in the per-network data table. Pressing stop turns
 * each network's samples into position estimates by three-circle trilateration from signal-based
 * distances. It appends the raw samples to a file named by the BSSID and merges the estimates into
 * the semicolon-separated index file. Start cycles record, pause and resume, and after a stop this
 * activity instance will not record again.
 */
package indus.silk.wi_fiscanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps all track state in fields shared by the location listener and the start and stop click
 * handlers that onCreate creates.
 */
public class ScanTrack extends AppCompatActivity {

    private LocationManager locationManager;
    private LocationListener listener;
    /**
     * Latest averaged fix as returned by Gps_avg, read by index as latitude, longitude, altitude
     * and accuracy.
     */
    private double[] gps_current = new double[4];
    /**
     * The three sample rows of the current trilateration window; each row is a data entry holding
     * latitude, longitude, altitude, level and frequency strings.
     */
    private String[][] points = new String[3][3];

    private double maxAlt  = -10000, minAlt = 10000;

    private ImageView start_ic;
    private LinearLayout start, stop;
    private TextView status,suradnica,Ddistance;
    private ToggleButton trackPos;
    private TextView Checkpoints;
    /**
     * Fed with every fix the listener handles; its static coordsPos counter gates the start
     * button, which looks ready at 9 and works from 10 on.
     */
    private Gps_coord mGPS = new Gps_coord();
    /**
     * recording is set by start and cleared by stop; pause makes the listener drop fixes;
     * forbiden, set after a stop, blocks start; trackPosition follows the toggle and makes the
     * camera follow the track.
     */
    private boolean recording = false, forbiden = false, stopped = false, pause = false, trackPosition=false;
    /**
     * Running track length in metres, summed only between saved points.
     */
    private double distance;
    /**
     * prevLoc is the last saved averaged point and starts at 0,0; curLoc is the current averaged
     * point; prevLocation is the previous raw fix, the start of each gray raw-path segment.
     */
    private Location prevLoc = new Location(""), curLoc = new Location(""), prevLocation = new Location("");
    /**
     * Averaged positions within this many metres of the last saved point are not saved.
     */
    private final float minDistance = 10;
    /**
     * Number of points saved in the current recording and the next index into arr_to_send; zero
     * means nothing is saved yet and forces the next save.
     */
    private int curSave = 0;
    /**
     * Per-network table: data[k][0] holds BSSID, SSID and the sample count as a string, and
     * data[k][1..count] each hold latitude, longitude, altitude, signal level and frequency as
     * strings. numPoints is a static constant, so it is set before this instance initializer runs.
     */
    private String[][][] data = new String[numPoints][100][5];
    /**
     * Initial capacity of data, arr_to_send, TrackNames and indexData, and the step by which data
     * and arr_to_send grow.
     */
    public static final int numPoints = 1000;
    public static int tracksInFile;
    /**
     * Count of distinct BSSIDs in data; entries 0 to numOfNetworks-1 are in use.
     */
    private int numOfNetworks = 0;
    /**
     * Field separator for the index and per-network files; SSIDs get it replaced with commas
     * before the index is written.
     */
    private String delimiter = ";";
    /**
     * First field of each line of the trackindex file, filled by getInfoFile, with curPoint
     * counting the lines read.
     */
    private String[] TrackNames = new String[numPoints];
    private int curPoint;
    /**
     * Name of the private file holding one line per known network: BSSID, SSID, latitude,
     * longitude and count.
     */
    static public String index = "index";
    /**
     * Index rows held column-first as indexData[column][row], columns in the index file's order;
     * numOfRecordsInIndex counts the rows in use.
     */
    private String[][] indexData = new String[5][numPoints];
    private int numOfRecordsInIndex = 0;
    private AdView mAdView;
    private MapView mMapView;
    private GoogleMap googleMap;
    /**
     * Most recent polyline; each segment is its own polyline and is reachable only through this
     * reference until replaced.
     */
    private Polyline line;
    /**
     * Bounding box of raw fixes since coordsPos reached 10, used to centre and zoom the camera
     * while tracking.
     */
    private float LatMax,LatMin,LngMax,LngMin;
    /**
     * mperpix is scratch space for the zoom search; zoomlevel keeps its last chosen value when no
     * level fits the box.
     */
    float mperpix=0;
    int zoomlevel=10;
    /**
     * The screen width must cover this many times the bounding-box diagonal for a zoom level to be
     * accepted.
     */
    float zoomKoef=(float) 2.3;



    /**
     * Binds views, starts ads and the map, builds the location listener, and requests GPS updates
     * and wires start and stop only when a location permission is already held.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_track);

        start = findViewById(R.id.start);
        start_ic = findViewById(R.id.start_ic);
        stop = findViewById(R.id.stop);

        status = findViewById(R.id.status);
        suradnica = findViewById(R.id.suradnica);
        Ddistance = findViewById(R.id.distance);
        Checkpoints = findViewById(R.id.checkpoints);
        trackPos = findViewById(R.id.track_position);

        suradnica.setText("GPS Coordinates");


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        curSave = 0;

        // The first save is forced by curSave == 0 and its distance is then zeroed, so the jump
        // from this 0,0 start never counts.
        prevLoc.setAltitude(0);
        prevLoc.setLongitude(0);
        prevLoc.setLatitude(0);

        //započet inicijalizacijom Google Mobile Ads SDK uporabom appID  s thread na  startup Google AdMob SDK.
        MobileAds.initialize(getApplicationContext(), getString(R.string.bannerApplicationID));
        //Prikup banner reklama
        mAdView = findViewById(R.id.adView);
        //pripravi reklamni zahtjev
        AdRequest adRequest = new AdRequest.Builder().build();
        //Pokreni učitavanje reklame u pozadini
        mAdView.loadAd(adRequest);

        // Only flips trackPosition and the icon; the camera moves on the next fix that is not
        // dropped while paused, not here.
        trackPos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    trackPosition = true;
                    trackPos.setBackgroundResource(R.drawable.ic_kruz_gps_on);
                }
                else{
                    trackPosition = false;
                    trackPos.setBackgroundResource(R.drawable.ic_kruz_gps_off);
                }
            }
        });

        // Loads track names from trackindex; a missing file is only logged.
        getInfoFile();

        // Dohvati MapView
        mMapView = findViewById(R.id.mapViewRecord);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume(); // needed to get the map to display immediately

        // Initialisation failures are printed and ignored, and getMapAsync is still called.
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Učitaj kartu
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                // googleMap is assigned only here, once the map is ready.
                googleMap= mMap;
                // The my-location layer is enabled only when fine location is already granted;
                // otherwise checkLocationPermission starts a request and returns false.
                if (checkLocationPermission() &&
                        ContextCompat.checkSelfPermission(ScanTrack.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);

                // Postavi kameru
                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(40, 25)).zoom(1).build();
                // Starts zoomed out to a world view; tracking mode later replaces this camera.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }

        });


        // Handles each GPS fix: updates the averager, draws raw and saved path segments, moves the
        // camera when tracking, and saves a point with a Wi-Fi sample when recording and far
        // enough from the last save.
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // At exactly coordsPos 9 the start button switches to its record look; the click
                // handler accepts presses from 10 on.
                if(Gps_coord.coordsPos == 9){
                    start.setBackgroundResource(R.drawable.btn_rec);
                    start_ic.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
                // While paused, each fix is dropped entirely, including the averager update, the
                // map and the coordinate label.
                if (!pause) {
                    //animacija mrijre i zapisivanje koordinate u traker
                    mGPS.Gps_update(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy());
                    gps_current = mGPS.Gps_avg();
                    curLoc.setLatitude(gps_current[0]);
                    curLoc.setLongitude(gps_current[1]);
                    curLoc.setAltitude(gps_current[2]);
                    curLoc.setAccuracy((float)gps_current[3]);
                    // Screen width in pixels feeds the zoom search below.
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    // From coordsPos 10 on, each raw fix adds a thin gray segment from the
                    // previous raw fix and widens the box; before that the box collapses to the
                    // current fix, so early fixes never stretch it.
                    if (Gps_coord.coordsPos >= 10) {
                        line = googleMap.addPolyline(new PolylineOptions()
                                .add(new LatLng(prevLocation.getLatitude(), prevLocation.getLongitude()), new LatLng(location.getLatitude(), location.getLongitude()))
                                .width(2).color(Color.DKGRAY).zIndex(0));
                        if (LatMax < (float)location.getLatitude())
                            LatMax = (float)location.getLatitude();
                        if (LatMin > (float)location.getLatitude())
                            LatMin = (float)location.getLatitude();
                        if (LngMax < (float)location.getLongitude())
                            LngMax = (float)location.getLongitude();
                        if (LngMin > (float)location.getLongitude())
                            LngMin = (float)location.getLongitude();
                    } else {
                        LatMax = (float) location.getLatitude();
                        LatMin = (float) location.getLatitude();
                        LngMax = (float) location.getLongitude();
                        LngMin = (float) location.getLongitude();
                    }
                    // The raw fix, not the average, becomes the start of the next gray segment.
                    prevLocation = location;

                    if(trackPosition) {
                        Location loc = new Location("");
                        Location loc2 = new Location("");
                        loc.setLatitude(LatMin);
                        loc.setLongitude(LngMin);
                        loc2.setLatitude(LatMax);
                        loc2.setLongitude(LngMax);
                        // 156543.03392 m/px is the Web Mercator ground resolution at zoom 0 on the
                        // equator; it is scaled by the cosine of the box's mid-latitude in radians
                        // and halved per level. Metres per pixel falls as j grows, so the last j
                        // that still fits wins. Example at 45 degrees, 1080 px, 1000 m diagonal:
                        // j=15 gives about 3.38 m/px, 3648 m > 2300 m; j=16 gives 1824 m, so zoom
                        // 15. A zero-size box accepts every level, ending at 19.
                        for (int j = 1; j < 20; j++) {
                            mperpix = (float) (156543.03392 * Math.cos((LatMax + LatMin) * Math.PI / 360) / Math.pow(2, j));
                            if (mperpix * width > zoomKoef * loc.distanceTo(loc2))
                                zoomlevel = j;
                        }
                        // Centre is the box midpoint in degrees.
                        LatLng new_center = new LatLng((LatMax + LatMin) / 2, (LngMax + LngMin) / 2);
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(new_center).zoom(zoomlevel).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                    // zapis kooordinate ako je udaljenost veća od minimalne zadane koja iznosi 10 metara
                    if ((curLoc.distanceTo(prevLoc) > minDistance || curSave == 0) && recording) {
                        distance += curLoc.distanceTo(prevLoc);
                        // The first save measures from prevLoc's 0,0 start, so that distance is
                        // discarded.
                        if (curSave == 0)
                            distance = 0;
                        // The outer data array grows by numPoints when curSave reaches its length.
                        if (curSave == data.length) {
                            data = Arrays.copyOf(data, data.length + numPoints);
                        }
                        // writeResults reads gps_current, so it must run after the averager update
                        // above.
                        writeResults();
                        // arr_to_send grows by numPoints when full, then takes the averaged fix
                        // for this save.
                        if (curSave == arr_to_send.length)
                            arr_to_send = Arrays.copyOf(arr_to_send, curSave + numPoints);
                        arr_to_send[curSave] = gps_current;
                        // A thick blue segment joins the previous saved point to this one; the
                        // first save has no predecessor.
                        if (curSave > 0) {
                            line = googleMap.addPolyline(new PolylineOptions()
                                    .add(new LatLng(arr_to_send[curSave - 1][0], arr_to_send[curSave - 1][1]), new LatLng(arr_to_send[curSave][0], arr_to_send[curSave][1]))
                                    .width(5).color(Color.BLUE).zIndex(1));
                        }
                        curSave++;
                        Ddistance.setText((long)distance + " m");
                        Checkpoints.setText("" + curSave);
                        // Copied field by field so the next distance check measures from this
                        // saved point.
                        prevLoc.setLatitude(curLoc.getLatitude());
                        prevLoc.setLongitude(curLoc.getLongitude());
                        prevLoc.setAltitude(curLoc.getAltitude());

                    }

                    suradnica.setText("Lat:" + gps_current[0] + " Lon:" + gps_current[1]);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Opens the system location settings screen when the GPS provider is turned off.
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };

        // Without either location permission, onCreate returns here, so no updates are requested
        // and start and stop get no click handlers in this activity instance.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // On API 23 and newer the permissions are requested with request code 10; on older
            // versions nothing is requested here.
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.INTERNET,
                }, 10);
            }

            return;
        }

        // GPS updates at most every 100 ms with no minimum distance; the 10 m filter lives in the
        // listener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, listener);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("MissingPermission")
            public void onClick(View v) {
                // Ignored until coordsPos reaches 10 and after any stop. Presses cycle idle to
                // recording (distance reset), recording to paused, paused to recording; only stop
                // returns to idle.
                if (Gps_coord.coordsPos >= 10 && !forbiden) {
                    if (!recording) {
                        distance = 0;
                        start_ic.setImageResource(R.drawable.ic_pause_black_24dp);
                        start.setBackgroundResource(R.drawable.btn_rec_active);
                        recording = true;
                        pause = false;
                    }else if (pause) {
                            start_ic.setImageResource(R.drawable.ic_pause_black_24dp);
                            start.setBackgroundResource(R.drawable.btn_rec_active);
                            pause = false;
                        } else {
                            start_ic.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                            start.setBackgroundResource(R.drawable.btn_rec_pause);
                            pause = true;
                        }

                }
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing unless recording; with no saved point it only shows the not-saved
                // message and recording stays on.
                if (recording) {
                    stopped = true;

                    if(curSave > 0) {
                        // The current averaged position is fed into the averager once more and a
                        // final point with its Wi-Fi sample is added, without the 10 m check, so
                        // the track ends with a save.
                        mGPS.Gps_update(curLoc.getLatitude(), curLoc.getLongitude(), curLoc.getAltitude(),curLoc.getAccuracy());
                        if (curSave == data.length) {
                            data = Arrays.copyOf(data, data.length + numPoints);
                        }
                        curSave++;

                        gps_current = mGPS.Gps_avg();
                        curLoc.setLatitude(gps_current[0]);
                        curLoc.setLongitude(gps_current[1]);
                        curLoc.setAltitude(gps_current[2]);
                        curLoc.setAccuracy((float) gps_current[3]);

                        // The final leg is added to distance without any threshold.
                        distance += curLoc.distanceTo(prevLoc);
                        Ddistance.setText((long)distance + " m");
                        Checkpoints.setText("" + curSave);

                        writeResults();

                        // Loads the existing index into indexData, five semicolon-separated fields
                        // per line; if the file is missing or unreadable, whatever rows were read
                        // before the failure are kept.
                        File file = new File(getFilesDir(), index);
                        try {
                            String line;
                            BufferedReader br = new BufferedReader(new FileReader(file));
                            while ((line = br.readLine()) != null) {
                                String[] curInLine = line.split(delimiter);
                                indexData[0][numOfRecordsInIndex] = curInLine[0];
                                indexData[1][numOfRecordsInIndex] = curInLine[1];
                                indexData[2][numOfRecordsInIndex] = curInLine[2];
                                indexData[3][numOfRecordsInIndex] = curInLine[3];
                                indexData[4][numOfRecordsInIndex] = curInLine[4];
                                numOfRecordsInIndex++;
                            }
                            br.close();
                        } catch (Exception ex) {
                        }
                        //izračun položaja i zapisivanje podataka za svaku mrežu u njezinu datoteku
                        for (int k = 0;k<numOfNetworks;k++) {
                            // For each network, fileData gathers its samples for the per-network
                            // file while sum_lat, sum_lon and sum_points accumulate each
                            // trilateration estimate.
                            String fileData = "";
                            int sum_points=0;
                            double sum_lat=0, sum_lon=0;
                            // Trilateration needs three samples. With n samples, windows start at
                            // j = 1 to n-2, so n=5 gives windows 1-3, 2-4, 3-5; each window writes
                            // its first sample and the last window also writes the other two, so
                            // each sample is written once as latitude, longitude, altitude and
                            // level, without frequency.
                            if( Integer.parseInt(data[k][0][2]) > 2) {
                                for (int j=1; j<=Integer.parseInt(data[k][0][2]) - 2;j++ ) {
                                    points[0]=data[k][j];
                                    points[1]=data[k][j+1];
                                    points[2]=data[k][j+2];
                                    fileData += data[k][j][0] + delimiter + data[k][j][1] + delimiter + data[k][j][2] + delimiter + data[k][j][3] + "\n";
                                    if (j==Integer.parseInt(data[k][0][2]) - 2) {
                                        fileData += data[k][j + 1][0] + delimiter + data[k][j + 1][1] + delimiter + data[k][j + 1][2] + delimiter + data[k][j + 1][3] + "\n";
                                        fileData += data[k][j + 2][0] + delimiter + data[k][j + 2][1] + delimiter + data[k][j + 2][2] + delimiter + data[k][j + 2][3] + "\n";
                                    }
                                    // Each of the three rotations puts a different sample of the
                                    // window at the origin, so a window gives up to three
                                    // estimates.
                                    for (int i=0;i<3;i++) {
                                        // Distances to the access point come from each sample's
                                        // level and frequency; commas become dots because
                                        // String.format with %f writes a decimal comma in some
                                        // locales.
                                        double d0=calculateDistance(Double.parseDouble(points[i%3][3].replaceAll(",","."))
                                                ,Double.parseDouble(points[i%3][4]));
                                        double d1=calculateDistance(Double.parseDouble(points[(i+1)%3][3].replaceAll(",","."))
                                                ,Double.parseDouble(points[(i+1)%3][4]));
                                        double d2=calculateDistance(Double.parseDouble(points[(i+2)%3][3].replaceAll(",","."))
                                                ,Double.parseDouble(points[(i+2)%3][4]));
                                        Location l0=new Location("");
                                        Location l1=new Location("");
                                        Location l2=new Location("");
                                        // Local plane in metres with the origin sample at (0,0): x
                                        // is the north-south offset measured along a meridian, y
                                        // the east-west offset measured at the origin's latitude;
                                        // signs come from which coordinate is larger, so north and
                                        // east are positive.
                                        double x0=0,x1,x2,y1,y0=0,y2;
                                        l0.setLatitude(Double.parseDouble(points[(i)%3][0].replaceAll(",",".")));
                                        l0.setLongitude(0);
                                        l1.setLatitude(Double.parseDouble(points[(i+1)%3][0].replaceAll(",",".")));
                                        l1.setLongitude(0);
                                        l2.setLatitude(Double.parseDouble(points[(i+2)%3][0].replaceAll(",",".")));
                                        l2.setLongitude(0);
                                        if (Double.parseDouble(points[(i)%3][0].replaceAll(",","."))>Double.parseDouble(points[(i+1)%3][0].replaceAll(",",".")))
                                            x1= -l0.distanceTo(l1);
                                        else
                                            x1=l0.distanceTo(l1);
                                        if (Double.parseDouble(points[(i)%3][0].replaceAll(",","."))>Double.parseDouble(points[(i+2)%3][0].replaceAll(",",".")))
                                            x2= -l0.distanceTo(l2);
                                        else
                                            x2=l0.distanceTo(l2);
                                        // l1 and l2 are moved to the origin's latitude so the next
                                        // distances are purely east-west.
                                        l0.setLongitude(Double.parseDouble(points[(i)%3][1].replaceAll(",",".")));
                                        l1.setLatitude(Double.parseDouble(points[(i)%3][0].replaceAll(",",".")));
                                        l1.setLongitude(Double.parseDouble(points[(i+1)%3][1].replaceAll(",",".")));
                                        if (Double.parseDouble(points[(i)%3][1].replaceAll(",","."))>Double.parseDouble(points[(i+1)%3][1].replaceAll(",",".")))
                                            y1= -l0.distanceTo(l1);
                                        else
                                            y1=l0.distanceTo(l1);
                                        l2.setLatitude(Double.parseDouble(points[(i)%3][0].replaceAll(",",".")));
                                        l2.setLongitude(Double.parseDouble(points[(i+2)%3][1].replaceAll(",",".")));
                                        if (Double.parseDouble(points[(i)%3][1].replaceAll(",","."))>Double.parseDouble(points[(i+2)%3][1].replaceAll(",",".")))
                                            y2= -l0.distanceTo(l2);
                                        else
                                            y2=l0.distanceTo(l2);

                                        double a = -y1 + y0;
                                        double b = -x0 + x1;
                                        double c=a/b;
                                        double A = 1 + Math.pow(c, 2);
                                        double B = -A*y0 - c*x0 + c*(-Math.pow(x0, 2) - Math.pow(y0, 2) + Math.pow(d0, 2) - Math.pow(d1, 2) + Math.pow(x1, 2) + Math.pow(y1, 2))/b;
                                        double C = Math.pow((-Math.pow(x0, 2) - Math.pow(y0, 2) + Math.pow(d0, 2) - Math.pow(d1, 2) + Math.pow(x1, 2) + Math.pow(y1, 2))/(2*b), 2) + Math.pow(y0, 2) - Math.pow(d0, 2);
                                        double y3 = (-B + Math.sqrt(Math.pow(B, 2) - 4*A*C))/(2*A);
                                        double y4 = (-B - Math.sqrt(Math.pow(B, 2) - 4*A*C))/(2*A);
                                        double x3 = (-Math.pow(d0, 2) + Math.pow(d1, 2) + Math.pow(x0, 2) + Math.pow(y0, 2) - Math.pow(x1, 2) - Math.pow(y1, 2) - 2*a*y3)/(-2*b);
                                        double x4 = (-Math.pow(d0, 2) + Math.pow(d1, 2) + Math.pow(x0, 2) + Math.pow(y0, 2) - Math.pow(x1, 2) - Math.pow(y1, 2) - 2*a*y4)/(-2*b);

                                        // If the circles around the first two samples do not meet,
                                        // the discriminant is negative, the roots are NaN and this
                                        // rotation adds no estimate; otherwise the root whose
                                        // distance to the third sample best matches d2 is kept.
                                        if (!String.valueOf(x3).matches("NaN")) {
                                            if (Math.abs(Math.pow(x3 - x2, 2) + Math.pow(y3 - y2, 2) - Math.pow(d2, 2)) > Math.abs(Math.pow(x4 - x2, 2) + Math.pow(y4 - y2, 2) - Math.pow(d2, 2))) {
                                                x3 = x4;
                                                y3 = y4;
                                            }
                                            //u metrima
                                            l0.setLatitude(-0.25);
                                            l0.setLongitude(0);
                                            l1.setLatitude(0.25);
                                            l1.setLongitude(0);
                                            // Degrees per metre of latitude come from 0.5 degrees
                                            // measured at the equator, about 55 km, so x3 = 100 m
                                            // moves latitude by about 0.0009 degrees.
                                            double calculated_latitude = Double.parseDouble(points[i][0].replaceAll(",", "."))+x3*(0.5/l0.distanceTo(l1));
                                            l0.setLatitude(Double.parseDouble(points[i][0].replaceAll(",", ".")));
                                            l0.setLongitude(-0.25);
                                            l1.setLatitude(Double.parseDouble(points[i][0].replaceAll(",", ".")));
                                            l1.setLongitude(0.25);
                                            // Longitude uses 0.5 degrees measured at the origin's
                                            // own latitude, so east-west metres convert correctly
                                            // away from the equator.
                                            double calculated_longitude=Double.parseDouble(points[i][1].replaceAll(",", "."))+y3*(0.5/l0.distanceTo(l1));

                                            // Each non-NaN estimate counts once in sum_points,
                                            // whatever window or rotation produced it.
                                            sum_lat=sum_lat + calculated_latitude;
                                            sum_lon=sum_lon + calculated_longitude;
                                            sum_points++;
                                        }

                                    }

                                }
                            }else {
                                // With one or two samples no position is estimated; the samples
                                // are only written out.
                                for (int j=1; j<=Integer.parseInt(data[k][0][2]);j++ ) {
                                    fileData += data[k][j][0] + delimiter + data[k][j][1] + delimiter + data[k][j][2] + delimiter + data[k][j][3] + "\n";
                                }
                            }
                            // A matching BSSID with new estimates gets a weighted mean, using the
                            // stored count as the old weight and sum_points as the new one, then
                            // its count grows by this track's sample count. Example: stored 45.0
                            // with count 4, plus sum_lat 90.2 from 2 estimates, gives (180 + 90.2)
                            // / 6 = 45.0333.
                            if (numOfRecordsInIndex != 0) {
                                boolean found = false;
                                for (int i = 0; i < numOfRecordsInIndex; i++) {
                                    if (indexData[0][i].matches(data[k][0][0]) && sum_points!=0) {
                                        found = true;
                                        double calculated_latitude=(Double.parseDouble(indexData[2][i].replaceAll(",","."))*Integer.parseInt(indexData[4][i])+sum_lat)/(Integer.parseInt(indexData[4][i].replaceAll(",","."))+sum_points);
                                        double calculated_longitude=(Double.parseDouble(indexData[3][i].replaceAll(",","."))*Integer.parseInt(indexData[4][i])+sum_lon)/(Integer.parseInt(indexData[4][i])+sum_points);
                                        int num_of_records=Integer.parseInt(indexData[4][i].replaceAll(",","."))+Integer.parseInt(data[k][0][2].replaceAll(",","."));
                                        indexData[2][i] = String.format("%f", calculated_latitude);
                                        indexData[3][i] = String.format("%f", calculated_longitude);
                                        indexData[4][i] = String.format("%d", (num_of_records));
                                    }
                                    else if (indexData[0][i].matches(data[k][0][0])) {
                                            found = true;
                                            int num_of_records = Integer.parseInt(indexData[4][i].replaceAll(",", ".")) + Integer.parseInt(data[k][0][2].replaceAll(",", "."));
                                            indexData[4][i] = String.format("%d", (num_of_records));
                                    }
                                }
                                // A new network enters the index only with at least one estimate;
                                // its position is the plain mean of the estimates and its count is
                                // its sample count.
                                if (!found && sum_points!=0) {
                                    indexData[0][numOfRecordsInIndex] = data[k][0][0];
                                    indexData[1][numOfRecordsInIndex] = data[k][0][1];
                                    indexData[2][numOfRecordsInIndex] = String.format("%f", (sum_lat/sum_points));
                                    indexData[3][numOfRecordsInIndex] = String.format("%f", (sum_lon/sum_points));
                                    indexData[4][numOfRecordsInIndex] = data[k][0][2];
                                    numOfRecordsInIndex++;
                                }
                            } else {
                                // An empty index takes the same new-row path for each network with
                                // estimates.
                                if (sum_points!=0) {
                                    indexData[0][numOfRecordsInIndex] = data[k][0][0];
                                    indexData[1][numOfRecordsInIndex] = data[k][0][1];
                                    indexData[2][numOfRecordsInIndex] = String.format("%f", (sum_lat/sum_points));
                                    indexData[3][numOfRecordsInIndex] = String.format("%f", (sum_lon/sum_points));
                                    indexData[4][numOfRecordsInIndex] = data[k][0][2];
                                    numOfRecordsInIndex++;
                                }
                            }

                            //spremi u datoteku
                            try {
                                // Samples are appended to a private file named by the BSSID, so
                                // repeated tracks accumulate there; write errors are ignored.
                                FileOutputStream fos2 = openFileOutput(data[k][0][0], Context.MODE_PRIVATE | Context.MODE_APPEND);
                                fos2.write(fileData.getBytes());
                                fos2.close();
                            } catch (Exception ex) { }
                            }
                        // The whole index is rewritten from indexData, replacing the file; SSID
                        // delimiters become commas so each line still splits into five fields.
                        String fileData="";
                        for (int i = 0; i<numOfRecordsInIndex;i++)
                            fileData += indexData[0][i] + delimiter + indexData[1][i].replace(delimiter, ",") + delimiter + indexData[2][i] + delimiter + indexData[3][i] + delimiter + indexData[4][i] + "\n";
                        try {
                            FileOutputStream fos2 = openFileOutput(index, Context.MODE_PRIVATE);
                            fos2.write(fileData.getBytes());
                            fos2.close();
                        } catch (Exception ex) { }

                        // Resets recording state; forbiden then keeps start from working again in
                        // this activity instance, and location updates stop below.
                        curSave = 0;
                        prevLoc.setAltitude(0);
                        prevLoc.setLongitude(0);
                        prevLoc.setLatitude(0);
                        recording = false;

                        // Reloads track names from trackindex, which this handler does not write.
                        getInfoFile();
                        start.setBackgroundResource(R.drawable.btn_rec_inactive);
                        start_ic.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        // turnGPSOff sends its broadcast only when the allowed-providers setting
                        // contains gps.
                        turnGPSOff();
                        locationManager.removeUpdates(listener);
                        forbiden = true;
                    } else {
                        status.setText(R.string.notsavedfilename);
                    }
                }
            }
        });
    }

    /**
     * Stops location updates and releases the map; recording state is dropped, so an unfinished
     * track is not written.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(listener);
        mMapView.onDestroy();
        recording = false;
        stopped = false;
        finish();
    }


    /**
     * Adds one sample row per Wi-Fi scan result at the position in gps_current: a known BSSID gets
     * its next row and a count increment, an unknown one a new entry with count 1. It reads the
     * system's latest scan results and starts no scan itself.
     */
    private void writeResults() {
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        for (ScanResult sr : scanResults) {
            boolean networkAdded=false;
            if (numOfNetworks>0) {
                // The match check runs before the last-index check and a match breaks out, so a
                // new entry is created only after each existing BSSID failed to match.
                for (int j = 0; j < (numOfNetworks); j++) {
                    if (data[j][0][0].matches(sr.BSSID)) {
                        int temp = Integer.parseInt(data[j][0][2]);
                        temp += 1;
                        // A network's rows double when full: with 100 rows, the 100th sample
                        // copies the array to 200, and the new slots are null, hence the
                        // allocation below.
                        if (temp == data[j].length)
                            data[j] = Arrays.copyOf(data[j], temp * 2);
                        if (data[j][temp] == null)
                            data[j][temp] = new String[5];
                        data[j][temp][0] = String.format("%f", gps_current[0]);
                        data[j][temp][1] = String.format("%f", gps_current[1]);
                        data[j][temp][2] = String.format("%f", gps_current[2]);
                        data[j][temp][3] = String.format("%d", sr.level);
                        data[j][temp][4] = String.format("%d", sr.frequency);
                        data[j][0][2] = String.format("%d", temp);
                        break;
                    }
                    // The new entry goes at index numOfNetworks; the count is raised only after
                    // the loop, so the loop bound stays fixed while searching.
                    if (j==numOfNetworks-1) {
                        data[numOfNetworks][0][0] = sr.BSSID;
                        data[numOfNetworks][0][1] = sr.SSID;
                        data[numOfNetworks][0][2] = "1";
                        data[numOfNetworks][1][0] = String.format("%f", gps_current[0]);
                        data[numOfNetworks][1][1] = String.format("%f",  gps_current[1]);
                        data[numOfNetworks][1][2] = String.format("%f",  gps_current[2]);
                        data[numOfNetworks][1][3] = String.format("%d", sr.level);
                        data[numOfNetworks][1][4] = String.format("%d", sr.frequency);
                        networkAdded=true;
                    }
                }
            }else {
                // With no networks yet, the result fills entry 0 without a search.
                data[numOfNetworks][0][0] = sr.BSSID;
                data[numOfNetworks][0][1] = sr.SSID;
                data[numOfNetworks][0][2] = "1";
                data[numOfNetworks][1][0] = String.format("%f",  gps_current[0]);
                data[numOfNetworks][1][1] = String.format("%f",  gps_current[1]);
                data[numOfNetworks][1][2] = String.format("%f", gps_current[2]);
                data[numOfNetworks][1][3] = String.format("%d", sr.level);
                data[numOfNetworks][1][4] = String.format("%d", sr.frequency);
                networkAdded=true;
            }

            if(networkAdded)
                numOfNetworks += 1;
        }

    }

    /**
     * Sends a broadcast to the system settings widget provider only when the allowed-providers
     * setting string has no "gps" in it.
     */
    private void turnGPSOn(){
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if(!provider.contains("gps")){ //if gps is disabled

            final Intent poke = new Intent();

            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");

            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);

            poke.setData(Uri.parse("3"));

            sendBroadcast(poke);

        }

    }

    /**
     * Sends the same broadcast as turnGPSOn, but only when the setting does contain "gps"; the
     * stop handler calls it.
     */
    private void turnGPSOff(){

        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if(provider.contains("gps")){ //if gps is enabled

            final Intent poke = new Intent();

            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");

            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);

            poke.setData(Uri.parse("3"));

            sendBroadcast(poke);

        }

    }

    /**
     * Returns true only when fine location is granted; otherwise it requests it with code 1,
     * behind a dialog whose OK button sends the request when a rationale should be shown, and
     * returns false.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this).setTitle("").setMessage("")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(ScanTrack.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        1);
                            }
                        })
                        .create()
                        .show();
            }
            else {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
            }
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Reads the trackindex file and keeps the first field of each line in TrackNames; curPoint is
     * reset only after the file opens, and any read failure is logged and leaves the names read so
     * far.
     */
    void getInfoFile() {
        //Dodivaj postojeću datoteku
        File file = new File(getFilesDir(), "trackindex");
        if (file != null) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                curPoint = 0;
                while ((line = br.readLine()) != null) {
                    String[] curInLine = line.split(delimiter);
                    TrackNames[curPoint]=curInLine[0];
                    curPoint++;
                }
                br.close();
            } catch (Exception ex) {
                Log.e("challengerun","Unable to read file.");
            }
        }
    }

    /**
     * Free-space path loss solved for distance in metres: 10^((27.55 - 20*log10(MHz) + |dBm|) /
     * 20). Example: -60 dBm at 2437 MHz gives (27.55 - 67.74 + 60) / 20 = 0.99, so about 9.8 m.
     */
    public double calculateDistance(double levelInDb, double freqInMHz)    {
        double exp = (27.55 - (20 * Math.log10(freqInMHz)) + Math.abs(levelInDb)) / 20.0;
        return Math.pow(10.0, exp);
    }

    /**
     * Averaged fixes of the saved points in order, indexed by save number; consecutive rows are
     * the ends of the blue segments.
     */
    private double arr_to_send[][] = new double[numPoints][5];
}
