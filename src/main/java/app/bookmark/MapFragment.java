/*
 * Shows a map on which the user picks a point by tapping, by place-name search or by typed
 * coordinates, and a marker's info-window menu can start or stop EXGpsService, add the point to
 * recents, or save it as a bookmark. Each marker placement clears the map, adds one marker and
 * starts a worker thread that reverse-geocodes the point. The result goes back as a MarkerInfo
 * message to the handler, which writes the address into the snippet and records the marker in
 * selectedMarker. updateMarkerState uses selectedMarker and the service state to retitle that
 * marker or to place a new one at the stored location. The map field is null until onMapReady, and
 * the camera target and zoom are saved to Settings2 on pause and destroy and restored in
 * onMapReady.
 */
package app.bookmark;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galdarix.fakegps.EXGpsService;
import com.galdarix.fakegps.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    // MARK - define local values
    View rootView;
    /**
     * Host view of the map; MapView does not follow the fragment's lifecycle by itself, so the
     * lifecycle methods below forward to it, and onLowMemory, onResume and onSaveInstanceState use
     * it without a null check, which relies on onCreateView having run.
     */
    MapView mapView;
    /**
     * Assigned only in onMapReady and null before that, which is why onPause, onResume and
     * onDestroy check it before use.
     */
    GoogleMap map;
    /**
     * Set by the handler when a reverse-geocode result arrives, not when the marker is added, so
     * right after a placement it still holds the previous marker; map.clear() does not reset it.
     */
    Marker selectedMarker; // select marker

    /**
     * Forward-geocodes a place name: one request for up to 40 matches, then, while the list is
     * still empty, up to 10 single-result retries, so a name with no match costs 11 lookups. An
     * IOException ends the search and returns the list last assigned, which starts empty. The
     * calls block, so callers run this off the main thread.
     */
    public static List<Address> searchAddresses(Context context, String location) {
        List<Address> foundGeocode = new ArrayList<>();

        // Only logs when no geocoder backend exists; the search below still runs.
        if (!Geocoder.isPresent()) {
            Log.d("test", "Geocoder implementation not present !");
        }

        // define geo coder
        Geocoder gc = new Geocoder(context, Locale.getDefault());
        try { // get new address information
            foundGeocode = gc.getFromLocationName(location, 40);

            // multiple try geolocation search.
            int tryCount = 0;
            // Example: the first call finds nothing, so retries 1 to 10 each ask for one result,
            // and the loop stops at the first non-empty answer or when tryCount reaches 10.
            while (foundGeocode.size() == 0 && tryCount < 10) {
                foundGeocode = gc.getFromLocationName(location, 1);
                tryCount++;
            }
        } catch (IOException e) {
        }

        return foundGeocode;
    }
    /**
     * Checks preconditions in order, mock location first, then location services, and on the first
     * unmet one shows the matching settings dialog and returns without saving anything. Otherwise
     * it stores the point in Settings2 before starting EXGpsService and sending the user to the
     * home screen. On Marshmallow and later without overlay permission, it opens the
     * overlay-permission screen instead and does not start the service, though the point is
     * already saved.
     */
    public static void startFakeLocation(Activity activity, final LatLng location) {

        // check mock location
        if (!EXGpsService.isMockLocationEnabled(activity)) {
            // show mock location settings
            EXGpsService.showMockSettingsDialog(activity);
            return;
        }

        if (!EXGpsService.isLocationEnabled(activity)) {
            // show location settings
            EXGpsService.showLocationSettingsDialog(activity);
            return;
        }

        // save location data
        Settings2.setSelectedLocation(activity, location);

        // for `Android API-23` users.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  // >= Marshmallow version
        {
            // request drawing on the top
            if (!Settings.canDrawOverlays(activity)) {
                // The package: URI points the overlay settings screen at this app.
                Uri selfUri = Uri.parse("package:" + activity.getPackageName());
                Intent drawOverlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, selfUri);
                // Result code 99 comes back to the activity, not to this fragment's permission
                // callback.
                activity.startActivityForResult(drawOverlayIntent, 99);
            } else {
                // Start Fake GPS Service
                ServiceUtils.sendServiceState(activity, EXGpsService.class, ServiceState.Start);
                // go to the home screen
                Intent startMain = new Intent();
                // ACTION_MAIN with CATEGORY_HOME brings up the launcher, so the app moves to the
                // background while the service runs.
                startMain.setAction(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                activity.startActivity(startMain);
            }
        } else // < Marshmallow version
        {
            // Start Fake GPS Service
            ServiceUtils.sendServiceState(activity, EXGpsService.class, ServiceState.Start);
            // go to the home screen
            Intent startMain = new Intent();
            // Same home-screen jump as the Marshmallow-and-later branch; older versions have no
            // overlay check.
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(startMain);
        }
    }

    /**
     * Replaces every map overlay with one marker at the bookmark's position, titled with the
     * running-service string when isInService is true and with the plain marker title otherwise,
     * then reverse-geocodes on a worker thread and pans the camera without changing zoom. Only the
     * bookmark's position is used; its title and snippet are not read here.
     */
    public void placeMarker(Bookmark bookmark, boolean isInService)
    {
        // Removes all earlier markers from the map, but selectedMarker keeps pointing at the old
        // one until the handler replaces it.
        map.clear();
        // get lat,lng
        final LatLng position = bookmark.getPosition();

        // show marker
        final Marker marker = map.addMarker(new MarkerOptions().position(position) // geo point
                .title((String) getText((isInService ? R.string.notification_start_title : R.string.map_marker_title))) // top title
                .snippet((String) getText(R.string.map_marker_snippet))); // bottom sub title

        // reverse geocoding to get address
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking geocoder call, kept off the main thread; the Marker itself is only
                // changed later through the handler.
                String address = reverseGeocode(position);
                // do not use main ui thread.
                // send handler
                Message msg = new Message();
                MarkerInfo markerInfo = new MarkerInfo();
                markerInfo.snippet = address;
                markerInfo.marker = marker;
                msg.obj = markerInfo;
                handler.sendMessage(msg);
            }
        }).start();
        // Shows the info window at once with the placeholder snippet; the handler refreshes it
        // when the address arrives.
        marker.showInfoWindow();

        // newLatLng moves only the target, so the current zoom level is kept.
        map.animateCamera(CameraUpdateFactory.newLatLng(position));
    }
    /**
     * Returns the first address line of the single nearest match, replaced by the second line
     * whenever one exists. Any failure, including an empty result list where get(0) throws, is
     * caught and yields the empty string. It blocks, so it is only called from worker threads.
     */
    public String reverseGeocode(final LatLng position) {

        String address = "";

        try {
            Geocoder geocoder = new Geocoder(getContext());
            List<Address> addressList = geocoder.getFromLocation(
                    position.latitude, position.longitude, 1);
            address = addressList.get(0).getAddressLine(0);

            // customizing address
            String secondAddressLinePart = addressList.get(0).getAddressLine(1);
            // Example: lines "Street 1" and "City" give "City"; a match with only "Street 1" gives
            // "Street 1".
            if (secondAddressLinePart != null) {
                address = secondAddressLinePart;
            }
        } catch (Exception e) { e.printStackTrace(); }

        return address;
    }

    /**
     * Used by both search dialogs: zooms to level 12 on the point, then replaces the map contents
     * with one marker that always carries the plain title and reverse-geocodes it the same way as
     * placeMarker. Unlike placeMarker it sets the zoom as well as the target.
     */
    void showLocation(final LatLng position) {
        // geo
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 12f));
        // Clearing the map does not affect the camera animation started just above.
        map.clear();
        final Marker marker = map.addMarker(new MarkerOptions().position(position)
                .title((String) getText(R.string.map_marker_title))
                .snippet((String) getText(R.string.map_marker_snippet)));

        // reverse geocoding to get address
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = reverseGeocode(position);
                // do not use main ui thread.
                // send handler
                Message msg = new Message();
                MarkerInfo markerInfo = new MarkerInfo();
                markerInfo.snippet = address;
                markerInfo.marker = marker;
                msg.obj = markerInfo;
                handler.sendMessage(msg);
            }
        }).start();

        marker.showInfoWindow();

    }
    /**
     * Brings the marker in line with the service. When EXGpsService runs and selectedMarker sits
     * exactly on the stored location, only its title changes to the running string; when it runs
     * and no marker matches, placeMarker puts a new running-titled marker at the stored location;
     * when it is stopped, an existing marker gets the plain title back. The running branch needs
     * map to be ready because placeMarker uses it.
     */
    public void updateMarkerState() {
        if (ServiceUtils.isServiceRunning(
                getContext(),
                EXGpsService.class)) {
            // if EXGpsService is Running.
            LatLng location = Settings2.getSelectedLocation(getContext());
            // LatLng.equals compares exact coordinates, so any difference, however small, counts
            // as a mismatch and a new marker is placed.
            if (selectedMarker != null &&
                    selectedMarker.getPosition().equals(location)) {
                selectedMarker.setTitle((String) getText(R.string.notification_start_title));
                selectedMarker.showInfoWindow();
            } else {
                // placeMarker only needs the position, so title and snippet are left empty.
                Bookmark bookmark = new Bookmark();
                bookmark.lat = Double.toString(location.latitude);
                bookmark.lng = Double.toString(location.longitude);
                bookmark.title = "";
                bookmark.snippet = "";
                placeMarker(bookmark,true);
            }
        } else {

            // With the service stopped, nothing is placed; only an existing marker is retitled.
            if (selectedMarker != null) {
                selectedMarker.setTitle((String) getText(R.string.map_marker_title));
                selectedMarker.showInfoWindow();
            }
        }
    }

    /**
     * Builds two signed-decimal fields in a vertical layout; Search parses both with
     * Double.parseDouble and calls showLocation. Any parse failure, such as an empty field, is
     * caught and nothing is shown.
     */
    void showCoordinateDialog(){
        try{
            final EditText latEdit = new EditText(getContext());
            latEdit.setHint(getText(R.string.please_input_latitude));
            // The number flags give a keypad that accepts a minus sign and a decimal point, such
            // as -33.86; they do not limit the range.
            latEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            final EditText lngEdit = new EditText(getContext());
            lngEdit.setHint(getText(R.string.please_input_longitude));
            lngEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);


            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(latEdit);
            layout.addView(lngEdit);

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
            builderSingle.setTitle(getText(R.string.search_coordinates_title));
            builderSingle.setView(layout);
            builderSingle.setPositiveButton(getText(R.string.search),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                String lat = latEdit.getText().toString();
                                String lng = lngEdit.getText().toString();

                                // LatLng clamps latitude to -90..90 and wraps longitude into
                                // -180..180, so an entry of 95 and 200 becomes 90 and -160.
                                LatLng loc = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                                showLocation(loc);

                            }
                            catch (Exception e){
                            }
                        }
                    });
            builderSingle.setNegativeButton(getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builderSingle.show();

        }
        catch (Exception e){
        }
    }
    /**
     * Searches by place name from the "ok" button. searchAddresses runs on a worker thread.
     */
    void showSearchDialog(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getText(R.string.search_location_title));

            final EditText input = new EditText(getContext());
            input.setHint(getText(R.string.please_input));
            builder.setView(input);

            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Context and text are read here, on the click's thread, so the worker only
                    // uses these copies and never touches the EditText.
                    final Context context = getContext();
                    final String text = input.getText().toString();

                    // The lookup can block and retries up to ten times, so it runs off the main
                    // thread. The handler shows its result on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final List<Address> search_addresses = searchAddresses(context, text);
                            // post runs the Runnable on the handler's thread, the same one that
                            // updates markers, so the dialogs and toasts below are built there.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may have left its activity during the lookup.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (search_addresses == null || search_addresses.size() == 0) {
                                        Toast.makeText(getContext(), getContext().getText(R.string.not_found_search), Toast.LENGTH_SHORT).show();
                                    } else {

                                        // Each row label is the second address line when present,
                                        // else the first, the same choice reverseGeocode makes;
                                        // row i matches search_addresses index i, which the item
                                        // click relies on.
                                        CharSequence[] sequences = new CharSequence[search_addresses.size()];

                                        for (int i = 0; i < search_addresses.size(); i++) {
                                            String address = search_addresses.get(i).getAddressLine(0);

                                            String secondAddressLinePart = search_addresses.get(i).getAddressLine(1);
                                            if (secondAddressLinePart != null)
                                                sequences[i] = secondAddressLinePart;
                                            else
                                                sequences[i] = address;
                                        }

                                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
                                        builderSingle.setTitle(getText(R.string.search_result));


                                        // which is the tapped row index and is used directly as an
                                        // index into search_addresses.
                                        builderSingle.setItems(sequences, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // get the location
                                                LatLng location =
                                                        new LatLng(
                                                                search_addresses.get(which).getLatitude(),
                                                                search_addresses.get(which).getLongitude());
                                                showLocation(location);
                                            }
                                        });
                                        builderSingle.show();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
            builder.show();
        } catch (Exception e) {}
    }

    /**
     * Sets only the bookmark's title from the input, inserts it through DatabaseManager on "ok"
     * and shows a success toast; an empty input still saves a bookmark with an empty title. "no"
     * closes without saving.
     */
    void showBookmarkDialog(final Bookmark bookmark){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getText(R.string.bookmark_add_title));

        final EditText input = new EditText(getContext());
        input.setHint(getText(R.string.please_input));
        builder.setView(input);

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                bookmark.title = input.getText().toString();
                DatabaseManager.getInstance().insertBookmark(bookmark);
                Toast.makeText(getContext(), getContext().getText(R.string.bookmark_insert_success), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Row model for the icon menus: toString supplies the text that ArrayAdapter puts in text1,
     * and the adapters' getView draws iconRes to the left of that text.
     */
    public static class MenuEntry {
        public final String label;
        public final int iconRes;

        public MenuEntry(String label, Integer iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        @Override public String toString() {
            return label;
        }
    }

    /**
     * Marker information holder class
     */
    class MarkerInfo {
        /**
         * Reverse-geocoded address, which is the empty string when geocoding failed.
         */
        public String snippet; // message text
        public Marker marker;
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment, and the geocode threads reach that thread only through it. For each
     * MarkerInfo it makes that marker the selectedMarker and writes the address into its snippet.
     */
    public Handler handler = new Handler() {
        //  get message
        @Override
        public void handleMessage(Message msg) {

            // Every sendMessage call in this class puts a MarkerInfo in obj, so this cast holds
            // for all of them.
            MarkerInfo markerInfo = (MarkerInfo)msg.obj;

            // update snippet text at marker
            if(markerInfo.marker != null) {
                Marker marker = markerInfo.marker;

                // update marker
                selectedMarker = marker;

                marker.setSnippet(markerInfo.snippet);
                // Reopening the info window makes the new snippet visible right away.
                markerInfo.marker.showInfoWindow();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        mapView = rootView.findViewById(R.id.map);
        // onCreate must reach the MapView before getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();// needed to get the map to display immediately

        // onMapReady runs later; until then map is null and the map-dependent methods must not be
        // called.
        mapView.getMapAsync(this);

        // search button initialize
        rootView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row order gives which its meaning below: 0 opens the name search, 1 opens
                // coordinate entry.
                final MenuEntry[] items = new MenuEntry[] {
                        new MenuEntry((String) getResources().getText(R.string.search), android.R.drawable.ic_menu_search),
                        new MenuEntry((String) getResources().getText(R.string.coordinates), android.R.drawable.ic_menu_compass)
                };
                ListAdapter adapter = new ArrayAdapter<MenuEntry>(getContext(), android.R.layout.select_dialog_item, android.R.id.text1, items) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Use super class to create the View
                        View v = super.getView(position, convertView, parent);
                        TextView tv = v.findViewById(android.R.id.text1);

                        // Put the image on the TextView
                        tv.setCompoundDrawablesWithIntrinsicBounds(
                                items[position].iconRes, 0, 0, 0);

                        // Add margin between image and text (support various screen densities)
                        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                        tv.setCompoundDrawablePadding(dp5);

                        return v;
                    }
                };
                new AlertDialog.Builder(getContext())
                        .setTitle(getResources().getText(R.string.map_marker_title))
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if(which == 0) { //Search

                                    showSearchDialog();
                                }
                                else if(which == 1) { //Coordinate
                                    showCoordinateDialog();
                                }
                            }
                        }).show();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Saves the camera again after onPause did, so the latest position and zoom are what
        // onMapReady restores next time.
        if (map != null && map.getCameraPosition() != null) {
            // save the last location
            Settings2.setLastLocation(getContext(), map.getCameraPosition().target);
            Settings2.setZoom(getContext(), map.getCameraPosition().zoom);
        }

        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Wires the map-tap and info-window listeners, syncs the marker with the service state, sets
     * up the my-location layer, then restores the saved camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // handle click event
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng position) {
                // Tapping the map acts like placeMarker with isInService false: one marker with
                // the plain title, a background reverse-geocode, and a pan that keeps the zoom.
                map.clear();
                // show marker
                final Marker marker = map.addMarker(new MarkerOptions().position(position)
                        .title((String) getText(R.string.map_marker_title))
                        .snippet((String) getText(R.string.map_marker_snippet)));

                // reverse geocoding to get address
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String address = reverseGeocode(position);
                        // do not use main ui thread.
                        // send handler
                        Message msg = new Message();
                        MarkerInfo markerInfo = new MarkerInfo();
                        markerInfo.snippet = address;
                        markerInfo.marker = marker;
                        msg.obj = markerInfo;
                        handler.sendMessage(msg);
                    }
                }).start();
                marker.showInfoWindow();

                map.animateCamera(CameraUpdateFactory.newLatLng(position));
            }
        });

        // handle click event on map makers.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                // Array order fixes the actions for which below: 0 Start, 1 Stop, 2 Bookmark.
                final MenuEntry[] entries = new MenuEntry[] {
                        new MenuEntry((String) getResources().getText(R.string.menu_text_start), android.R.drawable.ic_media_play),
                        new MenuEntry((String) getResources().getText(R.string.menu_text_stop), android.R.drawable.ic_media_pause),
                        new MenuEntry((String) getResources().getText(R.string.menu_text_bookmark), android.R.drawable.ic_menu_add)
                };
                ListAdapter adapter = new ArrayAdapter<MenuEntry>(getContext(), android.R.layout.select_dialog_item, android.R.id.text1, entries) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Use super class to create the View
                        View v = super.getView(position, convertView, parent);
                        TextView tv = v.findViewById(android.R.id.text1);

                        // Put the image on the TextView
                        tv.setCompoundDrawablesWithIntrinsicBounds(
                                entries[position].iconRes, 0, 0, 0);

                        // Add margin between image and text (support various screen densities)
                        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                        tv.setCompoundDrawablePadding(dp5);

                        return v;
                    }
                };
                Dialog menuDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getResources().getText(R.string.map_marker_title))
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog_menu,
                                                int which) {
                                try {
                                    if(which == 0) { //Start

                                        // startFakeLocation can return early when settings are
                                        // missing, but the steps below still add the recent entry
                                        // and refresh the marker either way.
                                        startFakeLocation(getActivity(), marker.getPosition());

                                        Bookmark bookmark = new Bookmark();
                                        // The snippet is the address if geocoding already
                                        // finished, otherwise the placeholder text.
                                        bookmark.snippet = marker.getSnippet();
                                        bookmark.title = "";
                                        bookmark.lat = Double.toString(marker.getPosition().latitude);
                                        bookmark.lng = Double.toString(marker.getPosition().longitude);

                                        DatabaseManager.getInstance().addRecent(bookmark); // add to recent
                                        updateMarkerState();
                                    }
                                    else if(which == 1) { //Stop
                                        // Stops the service directly by intent, then resets the
                                        // marker title through updateMarkerState.
                                        getActivity().stopService(new Intent(getContext(), EXGpsService.class));
                                        updateMarkerState();
                                    }
                                    else if(which == 2) { //Bookmark
                                        Bookmark bookmark = new Bookmark();
                                        bookmark.snippet = marker.getSnippet();
                                        bookmark.lat = Double.toString(marker.getPosition().latitude);
                                        bookmark.lng = Double.toString(marker.getPosition().longitude);
                                        bookmark.rank = 99999999;
                                        showBookmarkDialog(bookmark);
                                    }
                                }catch (Exception e) {}
                            }
                        }).show();
                // Looks up the platform title divider and title views by name through
                // getIdentifier; either may be absent on a given Android build, so each is
                // recolored only when found.
                View v_divider = menuDialog.findViewById(menuDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                if(v_divider != null)
                    v_divider.setBackgroundColor(getResources().getColor(R.color.primary));
                TextView title = menuDialog.findViewById(menuDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
                if(title!=null)
                    title.setTextColor(getResources().getColor(R.color.primary));

            }
        });

        // Called after both listeners exist, so a marker it places at the stored location already
        // opens the menu.
        updateMarkerState();

        // check location permission
        if (ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // setMyLocationEnabled needs the fine-location permission, so it is called only once
            // that is granted, here or in onRequestPermissionsResult.
            map.setMyLocationEnabled(true);
        } else {
            // request the permission to use location
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    99);
        }


        map.getUiSettings().setMyLocationButtonEnabled(true);

        // restore the last location
        float zoom = Settings2.getZoom(getContext());
        // A stored zoom of 0 or less is treated as no saved camera, so the map just zooms to level
        // 4 around its current target.
        if (zoom > 0.f)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(Settings2.getLastLocation(getContext()), zoom));
        else
            map.moveCamera(CameraUpdateFactory.zoomTo(4));
    }

    @Override
    public void onPause() {

        super.onPause();
        // Saves the camera on every pause, so leaving the app through startFakeLocation keeps the
        // last view.
        if (map != null) {
            // save the last location
            Settings2.setLastLocation(getContext(), map.getCameraPosition().target);
            Settings2.setZoom(getContext(), map.getCameraPosition().zoom);
        }
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 99 matches the location permission request made in onMapReady.
        if (requestCode == 99) { // my request code
            // An interrupted request delivers empty arrays, so only a granted first entry enables
            // the layer, and the permission is checked once more before the map call that requires
            // it.
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                // is permission granted ?
                if (ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before onMapReady the map is absent and onMapReady runs updateMarkerState itself; after
        // returning from the settings screens or the home screen, this refreshes the marker title.
        if (map != null) {
            updateMarkerState();
        }
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Forwards so the MapView can store its own state in the same bundle.
        mapView.onSaveInstanceState(outState);
    }
}
