/*
 * Shows one bus position on a 2D AMap for a student, using bus and student JSON passed as intent
 * extras under EX_OBJ and EX_STU. One marker is placed at the bus latitude and longitude, titled
 * with the student name and line name, with the formatted time as its snippet. A custom info
 * window draws that marker's title and snippet with an up or down arrow, chosen from the bus "up"
 * flag. The camera opens centered on the marker.
 */
package com.melvelix.transunm;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.melvelix.libs.Utils;
import com.melvelix.transunm.util.Config;

import org.json.JSONObject;

public class RecordMapActivity extends BaseActivity implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {

	public static final String EX_OBJ = "object";	//车辆信息
    public static final String EX_STU = "student";	//学生信息

    boolean up;
    Marker busMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordmap);

        JSONObject obBus, obStudent;
		obBus = obStudent = null;
		// A parse failure is swallowed and leaves the object null.
		try {
			obBus = new JSONObject(getIntent().getStringExtra(EX_OBJ));
		} catch (Exception e) {
		}
		try {
            obStudent = new JSONObject(getIntent().getStringExtra(EX_STU));
        } catch (Exception e) {
        }
		((TextView)findViewById(R.id.tv_title)).setText(obStudent.optString("name"));
		up = obBus.optBoolean("up");

		MapView mapView = (MapView) findViewById(R.id.map);
		// The MapView must receive the activity's onCreate before getMap is used.
		mapView.onCreate(savedInstanceState);
		AMap amap = mapView.getMap();
		
		amap.setInfoWindowAdapter(RecordMapActivity.this);
		amap.setMapLanguage(Config.LANGUAGE); // 设置地图语言
        amap.getUiSettings().setZoomControlsEnabled(true);
        amap.getUiSettings().setZoomGesturesEnabled(true);

		amap.setOnMarkerClickListener(this);
		
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(new LatLng(obBus.optDouble("latitude"), obBus.optDouble("longitude")));
		// The title has two lines, the student name and then the line label. The snippet is the
		// bus "time" value formatted as year-month-day hour:minute.
		markerOption.title(obStudent.optString("name")+"\n"+getString(R.string.map_maker_bus_line,obBus.optString("lineName"))).snippet(Utils.Date2String("yyyy-MM-dd HH:mm",obBus.optLong("time")));
		markerOption.draggable(false);
		markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_bus));
		busMarker = amap.addMarker(markerOption);

		// The arguments are the marker position, zoom 15, tilt 30 degrees and bearing 0.
		amap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(markerOption.getPosition(),15,30,0)));
	}
	
	public void onBackClicked(View view) {
		finish();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default click handling, so the info window still opens.
		return false;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Only the bus marker gets the custom view; null lets the map draw its default window for
		// any other marker.
		if(!busMarker.equals(marker))
			return null;
		View view = getLayoutInflater().inflate(R.layout.window_recordmap, null);
		((TextView)view.findViewById(R.id.tv_title)).setText(marker.getTitle());
		((TextView)view.findViewById(R.id.tv_descr)).setText(marker.getSnippet());
		((ImageView)view.findViewById(R.id.iv_up)).setImageResource(up?R.drawable.ic_up:R.drawable.ic_down);
		return view;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
}
