/*
 * Shows a node's locations as markers on a Google map, with info windows that open the node or
 * draw a route from the user's position. onUpdateComplete builds two parallel lists, marker
 * definitions and their nodes, and visibleAndComplete waits until both the layout and the data
 * have arrived before showMarkers puts them on the map in the same order. getInfoWindow finds a
 * tapped marker's node by that shared index, and asks GMapV2Direction for a travel time that is
 * cached in duration. The location-listener methods keep a separate position marker, which is the
 * start point for routes; the shared mode field picks driving, walking or no routing.
 */
package de.syreren.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.JSON;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFMapMarkerType;
import de.syreren.enums.AFMapTransportType;
import de.syreren.utils.CustomTypefaceSpan;
import de.syreren.utils.FontAwesomeHelper;
import de.syreren.utils.GMapV2Direction;
import de.syreren.utils.GoogleMapMarker;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.OnInfoWindowElemTouchListener;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.context.AppContext;
import de.syreren.utils.context.ShowNodeContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class MapView extends AFView implements GoogleMap.InfoWindowAdapter, LocationListener {
	/**
	 * Copy-on-write lists let the UI-thread loops iterate over a snapshot while another call
	 * clears or refills the list, without throwing.
	 */
	private final List<GoogleMapMarker> customMarkers = new CopyOnWriteArrayList<>();
	/**
	 * Map markers now shown, in the order of the last list passed to showMarkers, so index i
	 * matches nodesOfMarkers index i.
	 */
	private final List<Marker> markers = new CopyOnWriteArrayList<>();
	/**
	 * Node for each entry of customMarkers, at the same index.
	 */
	private final List<AFNode> nodesOfMarkers = new CopyOnWriteArrayList<>();
	/**
	 * Set by the first visibleAndComplete call; the second and later calls show the markers.
	 */
	private boolean visibleOrComplete = false;
	/**
	 * While true, showMarkers keeps the camera where it is instead of fitting it to the markers.
	 */
	private boolean restored = false;
	/**
	 * Tag filter; null or empty keeps every node that has coordinates.
	 */
	private String[] filter = null;

	public MapView(final Context ctx) {
		super(ctx);
	}

	public MapView(final Context ctx, final AttributeSet attrs) {
		super(ctx, attrs);
	}

	public MapView(final Context ctx, final AttributeSet attrs, final int x) {
		super(ctx, attrs, x);
	}

	/**
	 * Only this constructor calls init, so views built by the other constructors never inflate the
	 * layout or load the map.
	 */
	public MapView(final AppContext context) {
		super(context);
		init();
	}

	private GoogleMap map;

	private void init() {
		final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// If inflation fails, init returns early and mapFragment and map stay null.
		try {
			inflater.inflate(R.layout.view_map, this);
		} catch (Exception e) {
			Logger.e("Error inflating map", e);
			return;
		}

		mapFragment = ((MapFragment) mActivity.getFragmentManager().findFragmentById(R.id.map_fragment));

		final OnMapReadyCallback ready = new OnMapReadyCallback() {
			@Override
			public void onMapReady(final GoogleMap googleMap) {
				map = googleMap;
				mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
				// The wrapper gets the map and a pixel value converted from 39 dp.
				mapWrapperLayout.init(map, SystemHelper.DpToPx(mActivity, 39));

				switchButton = (ImageButton) findViewById(R.id.switchButton);
				switchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchMode();
					}
				});
				setSwitchButtonIcon();

				final ViewTreeObserver vto = mapWrapperLayout.getViewTreeObserver();
				// The listener removes itself so it runs once; that run is one of the two
				// visibleAndComplete calls needed before markers appear.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mapWrapperLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						visibleAndComplete();
					}
				});

				map.setInfoWindowAdapter(MapView.this);

				// locManager and mapDirection are set only once the map is ready, so
				// shouldRegister called from onResume before this finds no provider and registers
				// nothing.
				locManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
				getBestProvider();

				mapDirection = new GMapV2Direction();

				shouldRegister();
			}
		};

		mapFragment.getMapAsync(ready);

	}

	private ImageButton switchButton;

	private MapWrapperLayout mapWrapperLayout;

	private MapFragment mapFragment;

	/**
	 * On the UI thread, removes every previous marker, then adds one per entry and fits the camera
	 * to their bounds with 12 dp padding. An empty list only clears the map.
	 */
	private void showMarkers(final List<GoogleMapMarker> gMarkers) {
		Logger.d("showMarkers");
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mActivity != null) {
						for (Marker m : markers) {
							m.remove();
						}
						markers.clear();

						// LatLngBounds.Builder.build throws when nothing was included, so the
						// bounds step runs only with at least one marker.
						if (gMarkers.size() != 0) {
							final LatLngBounds.Builder builder = new LatLngBounds.Builder();
							for (final GoogleMapMarker m : gMarkers) {
								markers.add(map.addMarker(m.get()));
								builder.include(m.getPosition());
							}

							final LatLngBounds bounds = builder.build();
							final int padding = SystemHelper.DpToPx(mActivity, 12);

							if (!restored) {
								final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
								map.moveCamera(cu);
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onUpdateComplete(final AFNode node, final AFDefaultAction action) {
		customMarkers.clear();
		nodesOfMarkers.clear();

		// A missing transport type counts as Automobile. Walking sets walking, None sets null, and
		// Automobile leaves mode unchanged, so an earlier switch to walking persists.
		final AFMapTransportType transportType = SystemHelper.getNullable(node.getExtras().getMapDefaultTransportType(),
				AFMapTransportType.Automobile);
		if (transportType == AFMapTransportType.Walking) {
			mode = "walking";
		} else if (transportType == AFMapTransportType.None) {
			mode = null;
		}
		final List<AFNode> nodes = node.getNodes();

		final Context ctx = this.getActivity();

		// Child nodes become markers. Without children, the view's own node mNode is used, not the
		// node passed in.
		if (nodes != null && nodes.size() > 0) {

			for (final AFNode n : nodes) {

				final Double lat = n.getExtras().getLatitude();
				final Double lon = n.getExtras().getLongitude();
				final String data = n.getExtras().getMapMarkerData();
				final AFMapMarkerType mapMarkerType = SystemHelper.getNullable(n.getExtras().getMapMarkerType(),
						AFMapMarkerType.pin);

				// (0,0) counts as no position, but one zero alone is kept: lat 0, lon 5 gives a
				// marker.
				if (lat != null && lon != null && (lat != 0 || lon != 0)) {
					final GoogleMapMarker mapMarker = new GoogleMapMarker(mActivity, new LatLng(lat, lon),
							n.getTitle(), data, ctx, mapMarkerType);

					// Tags are split on commas and compared exactly, so in "a, b" the second tag
					// is " b" and does not match "b". While a filter is set, nodes without tags
					// are dropped.
					if (filter != null && filter.length > 0) {

						// only keep nodes that carry at least one of the filter tags
						final String tags = n.getTags();
						if (tags != null) {
							final String[] tagsArray = tags.split(",");
							// The labelled break adds a node once even if it matches several
							// filter entries.
							outer: for (final String f : filter) {
								for (final String tag : tagsArray) {
									if (f.equals(tag)) {
										customMarkers.add(mapMarker);
										nodesOfMarkers.add(n);
										break outer;
									}
								}
							}
						}

					} else {
						customMarkers.add(mapMarker);
						nodesOfMarkers.add(n);
					}
				}
			}
		} else {
			// Unlike the child path, (0,0) is accepted here and the marker type gets no pin
			// default.
			final Double lat = mNode.getExtras().getLatitude();
			final Double lon = mNode.getExtras().getLongitude();
			final String color = mNode.getExtras().getMapMarkerData();
			final AFMapMarkerType mapMarkerType = mNode.getExtras().getMapMarkerType();
			if (color != null)
				Logger.d("Marker color: " + color);
			if (lat != null && lon != null) {
				customMarkers.add(new GoogleMapMarker(mActivity, new LatLng(lat, lon), mNode.getTitle(), color, ctx,
						mapMarkerType));
				nodesOfMarkers.add(mNode);
			}
		}

		// Called before super so the marker list is complete when markers are shown.
		visibleAndComplete();
		super.onUpdateComplete(node, action);

	}

	/* Markers are shown on the second call, once both layout and data are ready */
	synchronized private void visibleAndComplete() {
		if (!visibleOrComplete) {
			visibleOrComplete = true;
		} else {
			if (map != null) {
				showMarkers(customMarkers);
			}
		}
	}

	@Override
	public View getInfoContents(final Marker arg0) {
		return null;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getInfoWindow(final Marker marker) {
		View v = null;
		AFNode toShow = null;

		// Scans every marker and the last match wins. The position marker is not in markers, so it
		// gets no custom window.
		for (int i = 0; i < markers.size(); i++) {
			if (marker.equals(markers.get(i))) {
				toShow = nodesOfMarkers.get(i);
			}
		}

		if (toShow != null && mActivity != null) {
			// Opening a different marker drops the cached duration so the previous marker's time
			// is not shown.
			if (!marker.equals(lastMarker)) {
				lastMarker = marker;
				duration = null;
			}

			v = mActivity.getLayoutInflater().inflate(R.layout.item_map_info, null);

			final Button navButton = (Button) v.findViewById(R.id.navigationButton);
			setNavButtonText(navButton, duration);

			final OnInfoWindowElemTouchListener navTouchListener = new OnInfoWindowElemTouchListener(v) {
				@Override
				protected void onClickConfirmed(final View v, final Marker marker) {
					// The destination is kept in a field for calculateAndShowRoute.
					destination = marker.getPosition();
					calculateAndShowRoute();
				}
			};
			navTouchListener.setMarker(marker);
			navButton.setOnTouchListener(navTouchListener);

			final Button text = (Button) v.findViewById(R.id.infoText);
			text.setText(marker.getTitle());

			final AFNode toShow2 = toShow;
			// The view's style merged with the node's style goes to showNode inside a
			// MergeContainer along with the node's preview data.
			final AFStyle style = mergeStyles(mStyle, toShow2.getStyle());

			final OnInfoWindowElemTouchListener listener = new OnInfoWindowElemTouchListener(v) {
				@Override
				protected void onClickConfirmed(final View v, final Marker marker) {
					// Without preview data an empty JSON object is passed.
					JSONObject obj = new JSONObject();
					final JSON o = toShow2.getPreviewData();
					if (o != null)
						obj = o.toJSONObject();

					if (mActivity != null)
						mActivity.showNode(ShowNodeContext.builder().node(toShow2).parentNode(mNode).callback(that)
								.container(new MergeContainer(style, obj)).merged(true).build());
				}
			};

			text.setOnTouchListener(listener);
			mapWrapperLayout.setMarkerWithInfoWindow(marker, v);

			// The async result calls showInfoWindow, which runs getInfoWindow again for the same
			// marker. The cached duration is then kept and shown, and with duration set no new
			// request starts, so this does not loop.
			if (duration == null) {
				calculateDuration(marker, marker.getPosition());
			}

		}
		return v;
	}

	private Marker location;

	/**
	 * The position marker uses hue 210 (azure) and replaces the previous one on the UI thread; its
	 * position is the start of routes and duration requests.
	 */
	private void setLocation(final Location loc) {
		Logger.d("Set Location " + loc.getLatitude() + " , " + loc.getLongitude());

		final MarkerOptions locationO = new MarkerOptions().position(new LatLng(loc.getLatitude(), loc.getLongitude()))
				.icon(BitmapDescriptorFactory.defaultMarker(210));

		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (location != null) {
						location.remove();
					}
					location = map.addMarker(locationO);
				}
			});
		}
	}

	/**
	 * "driving", "walking" or null; passed to every direction request, and null turns routing and
	 * the switch icon off.
	 */
	private String mode = "driving";

	private LocationManager locManager;

	private Marker lastMarker;

	private String provider;

	/**
	 * Kept so the anonymous listener in getInfoWindow can pass this view as the showNode callback.
	 */
	private AFView that = this;;

	/**
	 * Travel time for lastMarker as "h:mm", or null while unknown.
	 */
	private String duration;

	private GMapV2Direction mapDirection;

	private Polyline route;

	private LatLng destination;

	/**
	 * Needs a position marker, a destination and a mode; otherwise nothing happens. The polyline
	 * is built in the callback and swapped in on the UI thread, replacing any earlier route.
	 */
	private void calculateAndShowRoute() {
		if (location != null && destination != null && mode != null) {
			final LatLng latlngLocation = location.getPosition();
			Logger.d("Calculating route");
			mapDirection.getDocument(mActivity, latlngLocation, destination, mode, new GMapV2Direction.DocCallback() {
				@Override
				public void gotDocument(final Document doc) {
					final ArrayList<LatLng> directionPoint = mapDirection.getDirection(doc);
					Logger.d("Calculating route: " + directionPoint.size() + " points");
					final PolylineOptions rectLine = new PolylineOptions().width(3).color(Color.BLUE);

					for (int i = 0; i < directionPoint.size(); i++) {
						rectLine.add(directionPoint.get(i));
					}
					Logger.d("Calculating route: " + rectLine.getPoints().size() + " points");
					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (route != null) {
									route.remove();
								}
								route = map.addPolyline(rectLine);
							}
						});
					}

				}
			});
		}
	}

	/**
	 * Unlike route drawing, this does not check mode. A negative duration value is ignored, so
	 * duration stays null and the window is not reopened.
	 */
	private void calculateDuration(final Marker marker, final LatLng destination) {
		if (location != null && destination != null) {
			final LatLng latlngLocation = location.getPosition();
			Logger.d("Calculating duration");
			mapDirection.getDocument(mActivity, latlngLocation, destination, mode, new GMapV2Direction.DocCallback() {
				@Override
				public void gotDocument(final Document doc) {
					final int durationInt = mapDirection.getDurationValue(doc);
					if (durationInt >= 0) {
						// The value is divided as seconds: 5430 gives 5430/3600 = 1 and
						// (5430/60)%60 = 30, so "1:30".
						duration = String.format(Locale.GERMAN, "%d:%02d", durationInt / 3600, (durationInt / 60) % 60);
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									marker.showInfoWindow();
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * The spans assume the icon is one character at index 0. With duration "1:30", length is 4 + 2
	 * = 6, so the smaller-size span covers the newline and all four digits. Without a duration,
	 * length 1 gives an empty span.
	 */
	private void setNavButtonText(final Button navButton, final String duration) {
		final Typeface fontAwesome = TypefaceManager.getTypeface("FontAwesome");
		final StringBuilder text = new StringBuilder(FontAwesomeHelper.getIcon("fa-map-marker"));
		int length = 1;

		if (duration != null) {
			length = duration.length() + 2;
			text.append("\n").append(duration);
		}

		Logger.d("Setting Button Text " + text.toString());

		navButton.setTypeface(fontAwesome);
		final Spannable span = new SpannableString(text.toString());
		span.setSpan(new CustomTypefaceSpan("", fontAwesome), 0, 1,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		span.setSpan(new RelativeSizeSpan(0.8f), 1, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		navButton.setText(span);
		navButton.invalidate();

	}

	private void setSwitchButtonIcon() {
		int rid = -1;
		// A null mode maps to the default case and clears the icon; driving and walking each get
		// their own drawable.
		switch (mode == null ? "" : mode) {
		case "driving":
			rid = R.drawable.car_walk_btn;
			break;
		case "walking":
			rid = R.drawable.walk_car_btn;
			break;
		default:
			rid = -1;
		}
		if (rid >= 0) {
			final Drawable icon = getResources().getDrawable(rid);
			switchButton.setImageDrawable(icon);
		} else {
			switchButton.setImageDrawable(null);
		}
	}

	/**
	 * A null mode stays null; any value other than "driving" becomes "driving". Clearing duration
	 * and the route, then reopening the open window, makes getInfoWindow request the time again
	 * with the new mode.
	 */
	public void switchMode() {
		Logger.d("Switch Mode");
		if (mode == null)
			return;
		if (mode.equals("driving")) {
			mode = "walking";
		} else {
			mode = "driving";
		}
		Logger.d("New Mode: " + mode);
		setSwitchButtonIcon();
		duration = null;

		if (route != null) {
			route.remove();
			route = null;
		}
		if (lastMarker != null && lastMarker.isInfoWindowShown()) {
			lastMarker.showInfoWindow();
		}
	}

	private void getBestProvider() {
		if (locManager != null) {
			final Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
			// With enabledOnly true only enabled providers qualify, so provider is null when none
			// matches.
			provider = locManager.getBestProvider(criteria, true);
		}
	}

	@Override
	public void onLocationChanged(final Location loc) {
		Logger.d("Got new Location " + loc.getLatitude() + " , " + loc.getLongitude());
		setLocation(loc);
	}

	@Override
	public void onProviderDisabled(final String providerName) {
		// A new provider is chosen, but updates are only removed here, not requested again; the
		// new provider is used at the next registerUpdate, such as from onResume.
		if (providerName.equals(provider)) {
			getBestProvider();

			// Before Android M there are no runtime permissions, so removal runs without a check.
			if (mActivity == null
					|| Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || mActivity
							.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				/* Remove the location listener */
				locManager.removeUpdates(this);
			}
		}
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}

	/* Register for location updates */
	private void registerUpdate() {
		getBestProvider();
		if (provider != null) {
			locManager.requestLocationUpdates(provider, 5000, 10, this);
			final Location loc = locManager.getLastKnownLocation(provider);
			if (loc != null) {
				setLocation(loc);
			}
		}

	}

	@Override
	public void onResume() {
		shouldRegister();
		super.onResume();
	}

	/**
	 * On M and later with neither location permission granted, asks for both and registers only if
	 * the result holds two entries and at least one is granted. Otherwise it registers at once.
	 */
	private void shouldRegister() {
		if (mActivity != null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Masking with 0xff keeps the request code in 0–255; for example a sum of -3 becomes
			// 253.
			final int request = (hashCode() + new Random().nextInt()) & 0xff;
			SystemHelper.registerPermissionRequestCallback(request, new SystemHelper.PermissionRequestCallback() {

				@Override
				public void gotResult(final String[] permissions, final int[] grantResults) {
					if (grantResults.length == 2
							&& (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
						registerUpdate();
					}
				}
			});
			mActivity.requestPermission(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, request);
		} else {
			registerUpdate();
		}
	}

	@Override
	public void onPause() {
		boolean ok = true;
		// Updates are removed unless this is M or later and both permissions are missing.
		if (mActivity != null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ok = false;
		}
		if (ok && locManager != null) {
			locManager.removeUpdates(this);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mapFragment != null && mActivity != null) {
			try {
				// Exceptions from the transaction are dropped, such as the IllegalStateException
				// commit throws after the activity saved its state.
				mActivity.getFragmentManager().beginTransaction().remove(mapFragment).commit();
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	@Override
	public void filter(final String[] filter) {
		this.filter = filter;
		onUpdateComplete(mNode, null);
	}
}
