/*
 * Fetches a route between two points as an XML document through the app's network manager, then
 * extracts the travel time and the route points from it. getDocument sends the request on a new
 * thread and hands the parsed document to a callback on the UI thread. The caller passes that
 * document on to getDurationValue or getDirection. Both readers look only at the first route
 * element and skip elements that are missing.
 */
package de.syreren.utils;

import com.google.android.gms.maps.model.LatLng;
import com.orhanobut.logger.Logger;

import de.syreren.BackendService;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.net.NetworkManager;
import de.syreren.net.NetworkOptions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Asks the directions server (R.string.directions_url) for a route as an XML document
 * (DirectionsResponse/route/leg/step) and reads route points and travel time from it.
 */
public class GMapV2Direction {

    /**
     * Receives the parsed route document; a failed request or parse ends without any call.
     */
    public interface DocCallback {
        void gotDocument(Document doc);
    }

    /**
     * Loads the route from start to end in the background; mode is "driving" or "walking". The
     * callback runs on the UI thread and only when a document was received and parsed.
     */
    public void getDocument(final NodeActivity activity, final LatLng start, final LatLng end, final String mode,
                            final DocCallback callback) {
        // The Runnable calls getDocument again with the same arguments; when no backend service is
        // returned, this attempt stops at once.
        final BackendService backendService = activity.getBackendService(new Runnable() {
            @Override
            public void run() {
                getDocument(activity, start, end, mode, callback);
            }
        });
        if (backendService == null) {
            return;
        }
        // Coordinates are appended as Java's default double text, e.g. origin=52.52,13.405, and
        // mode is appended as given.
        final String url = activity.getResources().getString(R.string.directions_url)
                + "?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&sensor=false&units=metric&mode=" + mode;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final NetworkOptions options = new NetworkOptions(url);
                options.addMosHeaders = false;
                backendService.getNetworkManager().getData(options, new NetworkManager.DataCallback() {
                    @Override
                    public void gotData(byte[] data, String encoding, String mime, Date expires, int statusCode) {
                        // When no data arrives, the method returns without calling the callback
                        // and without logging anything here.
                        if (data == null) {
                            return;
                        }
                        try {
                            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                    .parse(new ByteArrayInputStream(data));
                            // Parsing happens on the worker thread; only the callback is posted to
                            // the UI thread, so it may touch views.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.gotDocument(doc);
                                }
                            });
                        } catch (Exception e) {
                            Logger.e(e, "Error parsing directions");
                        }
                    }

                    @Override
                    public void gotRedirect(String url) {
                        // The redirect is not followed, so no callback follows for this request.
                        Logger.w("Directions redirect ignored: " + url);
                    }
                });
            }
        }).start();
    }

    /**
     * Travel time of the first route in seconds (sum of its legs), -1 if the document has none.
     */
    public int getDurationValue(Document doc) {
        // Starts at -1, so a route without any readable leg duration reports -1 rather than 0.
        int duration = -1;
        final Element route = firstElement(doc.getElementsByTagName("route"));
        if (route != null) {
            final NodeList legs = route.getElementsByTagName("leg");
            for (int i = 0; i < legs.getLength(); i++) {
                final Element value = child(child((Element) legs.item(i), "duration"), "value");
                if (value != null) {
                    // The first value replaces -1 through the max with 0; e.g. legs of 300 and 420
                    // seconds give -1, then 300, then 720. A non-numeric value throws
                    // NumberFormatException to the caller.
                    duration = Math.max(duration, 0) + Integer.parseInt(value.getTextContent().trim());
                }
            }
        }
        return duration;
    }

    /**
     * Points of the first route: the start of its first step and the end of every step.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        final ArrayList<LatLng> points = new ArrayList<>();
        final Element route = firstElement(doc.getElementsByTagName("route"));
        if (route != null) {
            // getElementsByTagName finds step elements at any depth under the route, in document
            // order.
            final NodeList steps = route.getElementsByTagName("step");
            for (int i = 0; i < steps.getLength(); i++) {
                final Element step = (Element) steps.item(i);
                // The start point is added only while the list is empty, so steps A (a0 to a1) and
                // B (ending at b1) give [a0, a1, b1] without repeating shared points.
                if (points.isEmpty()) {
                    addLocation(points, child(step, "start_location"));
                }
                addLocation(points, child(step, "end_location"));
            }
        }
        return points;
    }

    private void addLocation(ArrayList<LatLng> points, Element location) {
        final Element lat = child(location, "lat");
        final Element lng = child(location, "lng");
        // A location without lat or lng adds no point; a non-numeric coordinate throws
        // NumberFormatException.
        if (lat != null && lng != null) {
            points.add(new LatLng(Double.parseDouble(lat.getTextContent().trim()),
                    Double.parseDouble(lng.getTextContent().trim())));
        }
    }

    private Element firstElement(NodeList list) {
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /**
     * The first direct child element with the given name, null if there is none.
     */
    private Element child(Element parent, String name) {
        // A null parent gives null, which lets calls such as child(child(leg, "duration"),
        // "value") be chained without checks.
        if (parent != null) {
            final NodeList children = parent.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                final Node node = children.item(i);
                // Only direct children match, unlike getElementsByTagName, so a deeper element
                // with the same name is not picked.
                if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                    return (Element) node;
                }
            }
        }
        return null;
    }
}
