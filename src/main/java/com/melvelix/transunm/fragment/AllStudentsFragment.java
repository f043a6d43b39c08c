/*
 * Shows live transport status for students on an AMap map. In one mode it covers every student and
 * adds a tappable list of student rows; when singleStudent is set it covers that one student and
 * hides the list. onResume starts a Timer-driven loop in which refresh asks Api.GetRealtimes for
 * realtime records, then refreshStudent rebuilds the list and refreshMap places school,
 * home-station and bus markers; onPause and onDestroyView stop the loop. studentMap and the three
 * marker maps persist across refreshes, so each pass updates existing views and markers by id,
 * adds new ones and removes those missing from the latest response. Tapping a row replaces this
 * fragment with a new instance for that student.
 */
package com.melvelix.transunm.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvelix.libs.Utils;
import com.melvelix.transunm.EventwebActivity;
import com.melvelix.transunm.MainActivity;
import com.melvelix.transunm.R;
import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllStudentsFragment extends Fragment implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, View.OnClickListener {
    /**
     * Null means all-students mode. It is set only by onClick, on a fresh instance before that
     * instance is shown, and it is passed to Api.GetRealtimes with every request.
     */
    private Integer singleStudent = null;

    private MapView mMapView;
    private AMap mAMap;

    /**
     * Student row views keyed by student id and reused across refreshes; while it is empty in
     * all-students mode, refresh shows the loading dialog.
     */
    private HashMap<Integer, View> studentMap = new HashMap<>();

    /**
     * Markers keyed by school id, station id and bus line id respectively; each refresh compares
     * these keys against the response.
     */
    private HashMap<Integer, Marker> schoolMarkMap = new HashMap<>();
    private HashMap<Integer, Marker> stationMarkMap = new HashMap<>();
    private HashMap<Integer, Marker> busMarkMap = new HashMap<>();

    /**
     * The current auto-refresh timer, null while polling is stopped; refresh compares its identity
     * to decide whether to keep rescheduling.
     */
    private Timer timer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_allstudent, container, false);

        //获取地图控件引用
        mMapView = (MapView) view.findViewById(R.id.map);
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
        mMapView.onCreate(savedInstanceState);

        // The map is configured once per fragment instance. Info windows come from getInfoWindow
        // below, and the map language follows Config.LANGUAGE: Chinese for any zh locale, English
        // otherwise.
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            mAMap.setInfoWindowAdapter(this);
            mAMap.setMapLanguage(Config.LANGUAGE.startsWith("zh") ? "zh_cn" : "en");
            mAMap.getUiSettings().setZoomControlsEnabled(true);
            mAMap.getUiSettings().setZoomGesturesEnabled(true);
        }

        // The student list is shown only in all-students mode.
        view.findViewById(R.id.l_content).setVisibility(singleStudent != null ? View.GONE : View.VISIBLE);

        // The button lives in the host activity's layout, so its listener is attached again each
        // time this view is created.
        getActivity().findViewById(R.id.btn_op).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), EventwebActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fetches realtime data once. When interval is positive, it schedules the next fetch interval
     * milliseconds after this response arrives, so a slow response delays the chain instead of
     * overlapping it.
     */
    private void refresh(final int interval) {
        // Captures the timer in effect for this request. If stopAutoRefresh or startAutoRefresh
        // replaces it before the response arrives, the reschedule check below fails and this chain
        // ends.
        final Timer owner = timer;
        // A blocking, non-cancelable loading dialog appears only while nothing is loaded yet: in
        // all-students mode when no rows exist, in single-student mode when no school or station
        // marker exists.
        final ProgressDialog dlg = (singleStudent == null ? studentMap.isEmpty() : schoolMarkMap.isEmpty() && stationMarkMap.isEmpty()) ? ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, false) : null;
        Api.GetRealtimes(new Api.IListener() {
            @Override
            public void onResult(boolean ok, String msg, Object obj) {
                // The response can arrive after the fragment has been detached, when the activity
                // and views are no longer usable.
                if (!isAdded()) return;

                if (dlg != null && dlg.isShowing()) dlg.dismiss();

                if (ok) {
                    JSONArray list = (JSONArray) obj;

                    if (singleStudent == null) refreshStudent(list);
                    refreshMap(list);
                } else if (dlg != null) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }

                // The identity check stops a callback belonging to a cancelled timer from
                // continuing its chain. Scheduling on a cancelled Timer would also throw
                // IllegalStateException.
                if (interval > 0 && timer != null && timer == owner) timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A TimerTask runs on the timer's background thread, so the refresh is
                        // posted back to the UI thread, where views and the map may be touched.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh(interval);
                            }
                        });
                    }
                }, interval);
            }
        }, singleStudent);
    }

    /**
     * Reconciles the row views with the response. ids starts as every known student id, and each
     * id found in the list is removed from it; whatever remains afterwards belongs to students no
     * longer returned and is dropped.
     */
    private void refreshStudent(JSONArray list) {
        if (!isAdded()) return;

        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.l_content);
        ArrayList<Integer> ids = new ArrayList<>(studentMap.keySet());

        for (int index = 0; index < list.length(); index++) {
            JSONObject realtime = list.optJSONObject(index);

            // sri may be absent; the address, line and swipe time then stay empty or hidden.
            JSONObject student = realtime.optJSONObject("student");
            JSONObject sri = realtime.optJSONObject("sri");
            String addr = null, line = null;

            if (sri != null) {
                addr = sri.optString("address", null);
                if (sri.has("lineName")) line = String.format("%s%s", getString(R.string.str_line_name), sri.optString("lineName"));
                // The station address is the fallback only when the record carries no address of
                // its own.
                if (addr == null && sri.has("station")) addr = sri.optJSONObject("station").optString("address");
            }

            View view = studentMap.get(student.optInt("id"));
            if (view == null) {
                view = getLayoutInflater(null).inflate(R.layout.list_studentsel_item, null);
                view.setClickable(true);
                view.setFocusable(true);
                view.setOnClickListener(this);
                // onClick reads the {id, name} tag back to open the single-student view and set
                // the title.
                view.setTag(new Object[]{student.optInt("id"), student.optString("name")});
                layout.addView(view);
                ((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin = 1;

                studentMap.put(student.optInt("id"), view);
            } else {
                // The cast to Integer makes ArrayList.remove remove by value rather than by index.
                ids.remove((Integer) student.optInt("id"));
            }

            Glide.with(this).load(Api.GetPhotoUrl(student.optString("rollNo"))).diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView) view.findViewById(R.id.img_photo));
            ((ImageView) view.findViewById(R.id.iv_sex)).setImageResource(student.optBoolean("male") ? R.drawable.ic_boy : R.drawable.ic_girl);
            ((TextView) view.findViewById(R.id.tv_name)).setText(student.optString("name"));
            ((TextView) view.findViewById(R.id.tv_address)).setText(addr != null ? addr : "");
            ((TextView) view.findViewById(R.id.tv_line)).setText(line != null ? line : "");

            TextView tvSwipeTs = (TextView) view.findViewById(R.id.tv_swipets);
            if (sri == null) {
                tvSwipeTs.setVisibility(View.GONE);
            } else {
                tvSwipeTs.setVisibility(View.VISIBLE);
                tvSwipeTs.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(sri.optBoolean("up") ? R.drawable.ic_up : R.drawable.ic_down), null, null, null);

                // Converts the millisecond timestamp to local hour and minute; a swipe at 08:05
                // local time is passed as 8 and 5.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(sri.optLong("time"));
                tvSwipeTs.setText(Utils.time2String(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
            }
        }

        // The remaining ids are students missing from this response; their rows leave both
        // studentMap and the layout.
        for (Integer id : ids) layout.removeView(studentMap.remove(id));

        // Backgrounds are reassigned after every change so the rows form one grouped cell. A lone
        // row gets the single style; three rows, for example, get top, mid and bottom. With no
        // rows the loop body never runs.
        if (layout.getChildCount() == 1) {
            layout.getChildAt(0).setBackgroundResource(R.drawable.selector_cell_bg_single);
        } else {
            for (int index = 0; index < layout.getChildCount(); index++) {
                int resId = index == 0 ? R.drawable.selector_cell_bg_top : ((index == layout.getChildCount() - 1) ? R.drawable.selector_cell_bg_bot : R.drawable.selector_cell_bg_mid);
                layout.getChildAt(index).setBackgroundResource(resId);
            }
        }
    }

    /**
     * Updates school, station and bus markers the same way refreshStudent updates rows. A bounds
     * builder exists only when no school or station marker has been placed yet, so the camera is
     * fitted to the markers on the first successful load and left alone after that.
     */
    private void refreshMap(JSONArray list) {
        LatLngBounds.Builder builder = schoolMarkMap.isEmpty() && stationMarkMap.isEmpty() ? LatLngBounds.builder() : null;

        ArrayList<Integer> schoolIds = new ArrayList<>(schoolMarkMap.keySet());
        ArrayList<Integer> stationIds = new ArrayList<>(stationMarkMap.keySet());
        ArrayList<Integer> busIds = new ArrayList<>(busMarkMap.keySet());

        for (int index = 0; index < list.length(); index++) {
            JSONObject realtime = list.optJSONObject(index);
            JSONObject school = realtime.optJSONObject("school");
            JSONArray busList = realtime.optJSONArray("bus");

            if (school != null) {
                Marker marker = schoolMarkMap.get(school.optInt("id"));

                if (marker == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.draggable(false);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_school));
                    markerOptions.anchor(.5f, .5f);
                    marker = mAMap.addMarker(markerOptions);

                    schoolMarkMap.put(school.optInt("id"), marker);
                } else {
                    schoolIds.remove((Integer) school.optInt("id"));
                }

                // getInfoWindow checks this object tag to choose the window style.
                marker.setObject("school");
                marker.setPosition(new LatLng(school.optDouble("latitude"), school.optDouble("longitude")));
                marker.setTitle(getString(R.string.map_markre_location, school.optString("name")));
                marker.setSnippet(getString(R.string.map_markre_hometip, school.optString("address")));

                if (builder != null) builder.include(marker.getPosition());
            }

            for (int i = 0; busList != null && i < busList.length(); i++) {
                JSONObject bus = busList.optJSONObject(i);
                JSONObject station = bus.optJSONObject("station");
                JSONObject gpsInfo = bus.optJSONObject("gps");
                JSONObject lineState = bus.optJSONObject("state");
                JSONObject commander = bus.optJSONObject("commander");
                JSONObject busLine = bus.optJSONObject("line");

                if (station != null) {
                    Marker marker = stationMarkMap.get(station.optInt("id"));

                    if (marker == null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.draggable(false);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_home));
                        markerOptions.anchor(.5f, .5f);
                        marker = mAMap.addMarker(markerOptions);

                        stationMarkMap.put(station.optInt("id"), marker);
                    } else {
                        stationIds.remove((Integer) station.optInt("id"));
                    }

                    marker.setObject("home");
                    marker.setPosition(new LatLng(station.optDouble("latitude"), station.optDouble("longitude")));
                    marker.setTitle(getString(R.string.map_markre_location, station.optString("name")));
                    marker.setSnippet(getString(R.string.map_markre_hometip, station.optString("address")));

                    if (builder != null) builder.include(marker.getPosition());
                }

                if (gpsInfo != null && lineState != null) {
                    // Bus markers are keyed by the line id in the state, so there is one marker
                    // per line. A bus is drawn only when both a GPS fix and a line state are
                    // present.
                    Marker marker = busMarkMap.get(lineState.optInt("lineId"));

                    if (marker == null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.draggable(false);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_bus));
                        markerOptions.anchor(.5f, .5f);
                        marker = mAMap.addMarker(markerOptions);

                        busMarkMap.put(lineState.optInt("lineId"), marker);
                    } else {
                        busIds.remove((Integer) lineState.optInt("lineId"));
                    }

                    marker.setObject("bus");
                    marker.setPosition(new LatLng(gpsInfo.optDouble("latitude"), gpsInfo.optDouble("longitude")));
                    marker.setTitle(getString(R.string.map_maker_bus_line, busLine != null ? busLine.optString("name") : ""));
                    // The commander's name and phone go into the snippet, which the bus info
                    // window turns into links.
                    marker.setSnippet(commander != null ? getString(R.string.map_maker_commander, commander.optString("name"), commander.optString("phone")) : "");

                    if (builder != null) builder.include(marker.getPosition());
                }
            }
        }

        // Map.remove returns the stale marker, which is then removed from the map itself.
        for (Integer id : schoolIds) schoolMarkMap.remove(id).remove();
        for (Integer id : stationIds) stationMarkMap.remove(id).remove();
        for (Integer id : busIds) busMarkMap.remove(id).remove();

        // The empty view shows whenever no bus currently has a position, even if school and
        // station markers exist.
        getView().findViewById(R.id.empty).setVisibility(busMarkMap.isEmpty() ? View.VISIBLE : View.GONE);

        if (builder != null) {
            // The collected bounds are applied 200 ms later with 40 pixels of padding.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 40));
                }
            }, 200);
        }
    }

    /**
     * Cancels any running timer first so only one polling chain exists. It then starts a fresh
     * chain that fetches 10 seconds after each response.
     */
    private void startAutoRefresh() {
        stopAutoRefresh();

        timer = new Timer("monitor-all-autorefresh");
        refresh(10000);
    }

    private void stopAutoRefresh() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Ends the polling chain, then destroys the map together with the view. The MapView lifecycle
     * calls mirror the fragment's throughout.
     */
    @Override
    public void onDestroyView() {
        stopAutoRefresh();

        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        stopAutoRefresh();

        super.onPause();
    }

    /**
     * Resuming restarts polling, so data is fetched immediately each time the fragment returns to
     * the foreground.
     */
    @Override
    public void onResume() {
        mMapView.onResume();
        startAutoRefresh();

        super.onResume();
    }

    /**
     * Only bus markers get a custom window: a plain TextView with the title and snippet on two
     * lines, where links such as phone numbers become tappable. School and home markers get null
     * here, and getInfoContents also returns null for them.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        if ("bus".equals(String.valueOf(marker.getObject()))) {
            TextView tv = new TextView(getActivity());
            tv.setAutoLinkMask(Linkify.ALL);
            tv.setText(marker.getTitle() + "\n" + marker.getSnippet());
            return tv;
        }
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Replaces this fragment in the activity's content container with a new instance whose
     * singleStudent is the tapped row's id. It then calls setSelect(true) on MainActivity and
     * shows the student's name as the title. commitAllowingStateLoss lets the replace go through
     * even after the activity has saved its state.
     */
    @Override
    public void onClick(View view) {
        AllStudentsFragment fragment = new AllStudentsFragment();
        fragment.singleStudent = (Integer) ((Object[])view.getTag())[0];
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flayout_content, fragment).commitAllowingStateLoss();

    ((MainActivity) getActivity()).setSelect(true);
     ((TextView)getActivity().findViewById(R.id.txtTitle)).setText((String)((Object[])view.getTag())[1]);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
