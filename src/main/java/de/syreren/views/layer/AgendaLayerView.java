/*
 * Draws a day agenda as a scrollable grid: a time axis on the left, one header per column along
 * the top, and an events grid in which column 0 holds one filler row per minute and each further
 * column holds the event views of one database query. fillTimeLine builds the hour blocks and
 * minute rows for each configured time span and records where each span starts; fillLocations
 * builds the headers; fillEvents then registers a query listener per column, whose result rows are
 * templated into ContainerView instances placed by start minute and sized by duration. The three
 * scroll views move together, so axis, headers and grid stay aligned.
 */
package de.syreren.views.layer;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.R;
import de.syreren.custom.MultiScrollHorizontal;
import de.syreren.custom.MultiScrollListener;
import de.syreren.custom.MultiScrollVertical;
import de.syreren.database.Database;
import de.syreren.database.QueryListener;
import de.syreren.layers.subLayer.AgendaLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TemplateManager;
import de.syreren.utils.context.LayerContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class AgendaLayerView extends LayerView {

    /**
     * Pixel sizes converted from dp: an hour block is 120dp tall, headers 30dp, the time axis 60dp
     * wide and separators 1dp.
     */
    private final int hourHeight;
    private final int headerHeight;
    private final int hourWidth;
    private final int hourLineHeight;
    private final GridLayout timeLine;
    private final GridLayout events;
    private final ScrollView timeLineScroll;
    private final GridLayout locations;
    private final MultiScrollVertical verticalScroll;
    private final MultiScrollHorizontal horizontalScroll;
    private String template;
    private String layout;
    private List<AgendaLayer.Column> columns;
    private List<AgendaLayer.TimeSpan> timeSpans;
    /**
     * Maps each registered listener to its column, so fillEvents can unregister it later with the
     * same table, query and params.
     */
    private final Map<QueryListener, AgendaLayer.Column> listeners = new HashMap<>();
    /**
     * Event views currently shown per column; entries are replaced in queryChanged and compared by
     * identity inside UI-thread runnables.
     */
    private final Map<AgendaLayer.Column, List<LayerView>> layersInColumn = new ConcurrentHashMap<>();
    /**
     * Spans that fillTimeLine laid out, in order, each with its first minute row; read while
     * placing every event.
     */
    private final List<TimeSpan> timeSpen = new ArrayList<>();

    @SuppressLint("InflateParams")
    AgendaLayerView(final LayerContext context, AgendaLayer layer) {
        super(context, layer);

        // Looper.prepare throws if the thread already has a Looper, so it is only called on a
        // thread without one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        this.hourHeight = SystemHelper.DpToPx(this.activity, 120);
        this.headerHeight = SystemHelper.DpToPx(this.activity, 30);
        this.hourWidth = SystemHelper.DpToPx(this.activity, 60);
        this.hourLineHeight = SystemHelper.DpToPx(this.activity, 1);

        this.view = this.activity.getLayoutInflater().inflate(R.layout.layer_agenda, null);
        this.timeLine = (GridLayout) this.view.findViewById(R.id.timeLine);
        this.events = (GridLayout) this.view.findViewById(R.id.events);
        this.locations = (GridLayout) this.view.findViewById(R.id.locations);
        this.timeLineScroll = (ScrollView) this.view.findViewById(R.id.timeLineScroll);
        this.verticalScroll = (MultiScrollVertical) this.view.findViewById(R.id.verticalScrollView);
        this.horizontalScroll = (MultiScrollHorizontal) this.view.findViewById(R.id.horizontalScrollView);

        this.timeLine.setColumnCount(2);
        this.timeLineScroll.setVerticalScrollBarEnabled(false);
        this.timeLineScroll.setHorizontalScrollBarEnabled(false);
        // One events column for the minute rows plus one per query column, and at least three: two
        // columns give 3, four give 5, no columns give 3.
        this.events.setColumnCount(Math.max(3, layer.getColumns() != null ? layer.getColumns().size() + 1 : 0));
        // The vertical scroll and the time axis start one header height down and the horizontal
        // scroll one axis width right, leaving room for the column headers and the hour labels.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.verticalScroll.getLayoutParams();
        layoutParams.topMargin = this.headerHeight;
        this.verticalScroll.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) this.timeLineScroll.getLayoutParams();
        layoutParams1.topMargin = this.headerHeight;
        this.timeLineScroll.setLayoutParams(layoutParams1);
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) this.horizontalScroll.getLayoutParams();
        layoutParams2.leftMargin = this.hourWidth;
        this.horizontalScroll.setLayoutParams(layoutParams2);

        // Gestures on the vertical scroll are routed through this listener; onScrolled applies the
        // delta to every scroll view and reports it consumed.
        this.verticalScroll.setListener(new MultiScrollListener() {
            @Override
            public boolean onScrolled(int x, int y) {
                scroll(x, y);
                return true;
            }

            @Override
            public boolean isMostLeft() {
                return horizontalScroll.getScrollX() == 0;
            }

            @Override
            public boolean isMostRight() {
                // At the right end when the visible width reaches the right edge of the header
                // row.
                return horizontalScroll.getScrollX() + horizontalScroll.getWidth() == locations.getRight();
            }

            @Override
            public boolean isMostTop() {
                return verticalScroll.getScrollY() == 0;
            }

            @Override
            public boolean isMostBottom() {
                // At the bottom when the visible height reaches the bottom of the events grid.
                return verticalScroll.getScrollY() + verticalScroll.getHeight() == events.getBottom();
            }
        });

        this.init(layer);
        this.setVisibility();
    }

    /**
     * Order matters: fillTimeLine must add the minute rows before fillEvents places anything,
     * since span start rows are taken from the events child count and events are placed by those
     * rows.
     */
    private void init(AgendaLayer layer) {
        this.template = layer.getTemplate();
        this.layout = layer.getLayout();
        this.columns = layer.getColumns();
        this.timeSpans = layer.getTimeSpans();

        this.fillTimeLine();
        this.fillLocations();
        this.fillEvents();
    }

    /**
     * The same delta goes to all three views, so the grid, the hour axis and the header row move
     * in step.
     */
    private void scroll(int x, int y) {
        this.verticalScroll.scrollBy(x, y);
        this.horizontalScroll.scrollBy(x, y);
        this.timeLineScroll.scrollBy(x, y);
    }

    /**
     * Adds one hour block to the time axis and 60 minute rows to column 0 of the events grid. The
     * axis block totals one hour height: separator, optional title, then the label takes the rest,
     * so under a title 120dp less 1dp less 30dp leaves an 89dp label.
     */
    private void addHour(String hour, String title) {
        GridLayout.LayoutParams lineGridParams = new GridLayout.LayoutParams();
        lineGridParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.LEFT);
        lineGridParams.columnSpec = GridLayout.spec(0, 2, GridLayout.FILL);
        lineGridParams.height = this.hourLineHeight;
        lineGridParams.width = GridLayout.LayoutParams.MATCH_PARENT;
        View seperator = new View(this.activity);
        seperator.setBackgroundColor(SystemHelper.parseColor("#33333333", "#33333333"));
        this.timeLine.addView(seperator, lineGridParams);

        if (title != null) {
            GridLayout.LayoutParams titleGridParams = new GridLayout.LayoutParams();
            titleGridParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.LEFT);
            titleGridParams.columnSpec = GridLayout.spec(0, 2, GridLayout.FILL);
            titleGridParams.height = this.headerHeight;
            titleGridParams.width = GridLayout.LayoutParams.MATCH_PARENT;
            TextView titleView = new TextView(this.activity);
            titleView.setText(title);
            this.timeLine.addView(titleView, titleGridParams);
        }


        GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
        gridParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.LEFT);
        gridParams.columnSpec = GridLayout.spec(0, 1, GridLayout.FILL);
        gridParams.height = this.hourHeight - this.hourLineHeight - (title != null ? this.headerHeight : 0);
        gridParams.width = this.hourWidth;

        TextView text = new TextView(this.activity);
        text.setText(hour);
        this.timeLine.addView(text, gridParams);

        // Each minute row is hourHeight / 60 pixels tall by integer division and zero wide; with
        // an undefined row each lands on the next free row of column 0, so row numbers count
        // minutes.
        for (int j = 0; j < 60; j++) {
            GridLayout.LayoutParams eventsGridParams = new GridLayout.LayoutParams();
            eventsGridParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL);
            eventsGridParams.columnSpec = GridLayout.spec(0, 1, GridLayout.FILL);
            eventsGridParams.height = this.hourHeight / 60;
            eventsGridParams.width = 0;
            TextView eventsText = new TextView(this.activity);
            this.events.addView(eventsText, eventsGridParams);
        }
    }

    /**
     * Each span is parsed from ISO 8601 strings with a zone offset, widened to whole hours and
     * laid out hour by hour. A span with a missing bound, an unparsable bound or no whole hour
     * between its bounds adds nothing; a parse error is logged and the next span is processed.
     */
    private void fillTimeLine() {
        this.timeLine.removeAllViews();
        this.events.removeAllViews();
        this.timeSpen.clear();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");

        if (this.timeSpans != null) {
            for (AgendaLayer.TimeSpan timeSpan : this.timeSpans) {
                TimeSpan localTimeSpan = new TimeSpan();
                String title = timeSpan.getTitle();
                try {
                    String timeSpanStart = timeSpan.getStart();
                    String timeSpanEnd = timeSpan.getEnd();
                    if (timeSpanStart != null && timeSpanEnd != null) {
                        Date start = dateFormat.parse(timeSpanStart);
                        Date end = dateFormat.parse(timeSpanEnd);

                        Calendar startCalendar = GregorianCalendar.getInstance();
                        startCalendar.setTime(start);

                        Calendar endCalendar = GregorianCalendar.getInstance();
                        endCalendar.setTime(end);

                        // The same Calendar object is stored, so the span's end becomes the
                        // rounded end set below.
                        localTimeSpan.end = endCalendar;

                        startCalendar.set(Calendar.MINUTE, 0);
                        startCalendar.set(Calendar.SECOND, 0);
                        // Rounds the end up to the next full hour: 11:30 becomes 12:00, 11:00
                        // stays, and 11:00:30 also stays since only minutes are checked.
                        if (endCalendar.get(Calendar.MINUTE) > 0) {
                            endCalendar.add(Calendar.HOUR, 1);
                        }
                        endCalendar.set(Calendar.MINUTE, 0);
                        endCalendar.set(Calendar.SECOND, 0);

                        // Equal or reversed whole-hour bounds skip the span; 09:20 to 09:50 is
                        // still kept as 09:00 to 10:00.
                        if (startCalendar.before(endCalendar)) {
                            // The span's first minute row in the events grid, for placing events.
                            localTimeSpan.start = (Calendar) startCalendar.clone();
                            localTimeSpan.startRow = this.events.getChildCount();
                            this.timeSpen.add(localTimeSpan);
                            String hour = hourFormat.format(startCalendar.getTime());
                            this.addHour(hour, title);
                            // Adds a block for every hour up to and including the rounded end:
                            // 09:00 to 11:30 ends at 12:00 and yields blocks 09:00, 10:00, 11:00
                            // and 12:00, which is 240 minute rows.
                            while (startCalendar.before(endCalendar)) {
                                startCalendar.add(Calendar.HOUR, 1);
                                hour = hourFormat.format(startCalendar.getTime());
                                this.addHour(hour, null);
                            }
                        }
                    }
                } catch (ParseException e) {
                    Logger.e(e, "Error during timeSpan: " + title);
                }
            }
        }
    }

    /**
     * One header cell per column in row 0, two hour heights wide, the same width given to each
     * event view.
     */
    private void fillLocations() {
        this.locations.removeAllViews();

        if (this.columns != null) {
            int index = 0;
            for (AgendaLayer.Column column : this.columns) {
                GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
                gridParams.rowSpec = GridLayout.spec(0, 1, GridLayout.FILL);
                gridParams.columnSpec = GridLayout.spec(index++, 1, GridLayout.FILL);
                gridParams.width = this.hourHeight * 2;
                TextView text = new TextView(this.activity);
                text.setGravity(Gravity.CENTER);
                text.setText(column.getName());
                this.locations.addView(text, gridParams);
            }
        }
    }

    /**
     * Drops any earlier listeners, then for each column registers a listener and feeds it the
     * current query result at once. Column positions start at 1 because column 0 of events holds
     * the minute rows.
     */
    private void fillEvents() {
        // remove old listeners
        for (QueryListener listener : this.listeners.keySet()) {
            AgendaLayer.Column column = this.listeners.get(listener);
            Database.unregisterQueryListener(column.getTable(), column.getQuery(), column.getQueryParams().toArray(new String[column.getQueryParams().size()]), listener);
        }
        this.listeners.clear();

        // The template is looked up once and shared by the listeners of all columns.
        final JSONObject template = backendService.getTemplateStore().getTemplate(this.template);

        // add event listeners
        if (this.columns != null) {
            int index = 0;
            for (final AgendaLayer.Column column : this.columns) {
                // 1 for the first column, 2 for the second, matching the events grid columns after
                // the minute column.
                final int innerIndex = ++index;
                QueryListener listener = new QueryListener() {
                    @Override
                    public void queryChanged(final List<JSONObject> result) {
                        // Per result change, the new list takes this column's place at once, and
                        // the views of the list it replaces are unloaded, destroyed and removed
                        // from events. Only then are new views built from the result.
                        final List<LayerView> newLayers = new CopyOnWriteArrayList<>();
                        List<LayerView> layers = layersInColumn.put(column, newLayers);
                        if (layers == null) {
                            layers = new ArrayList<>();
                        }
                        // Old views are removed on the main thread; only when that sequence
                        // completes are the new rows processed on computation threads.
                        Observable.from(layers).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LayerView>() {
                            @Override
                            public void onCompleted() {
                                Observable.from(result).subscribeOn(Schedulers.computation()).subscribe(new Observer<JSONObject>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Logger.e(e, "Error during adding new layer views");
                                    }

                                    @Override
                                    public void onNext(JSONObject jsonObject) {
                                        JSONObject data = TemplateManager.applyTemplateJson(template, jsonObject);
                                        // Rows whose templated data lack either date key are
                                        // skipped and get no view.
                                        if (data.has("_eventStartDate") && data.has("_eventEndDate")) {
                                            // One format per row: the columns parse on threads of
                                            // their own, and a shared SimpleDateFormat is not
                                            // thread-safe.
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
                                            try {
                                                String eventStartDate = data.getString("_eventStartDate");
                                                String eventEndDate = data.getString("_eventEndDate");

                                                Calendar startDate = GregorianCalendar.getInstance();
                                                startDate.setTime(dateFormat.parse(eventStartDate));
                                                // With seconds cleared and no milliseconds in the
                                                // format, the start-to-end difference divides into
                                                // whole minutes: 10:15 to 11:45 gives 90.
                                                startDate.set(Calendar.SECOND, 0);

                                                Calendar endDate = GregorianCalendar.getInstance();
                                                endDate.setTime(dateFormat.parse(eventEndDate));
                                                endDate.set(Calendar.SECOND, 0);

                                                LayerContext context = new LayerContext(
                                                        activity,
                                                        backendService,
                                                        node,
                                                        parentNode,
                                                        data,
                                                        parentView
                                                );
                                                final ContainerView layerView = new ContainerView(context, layout);
                                                // Recorded in the list first, so a later result
                                                // change unloads and destroys it even before it
                                                // reaches the grid.
                                                newLayers.add(layerView);
                                                // As wide as a column title and as high as the
                                                // event lasts, then laid out and loaded.
                                                layerView.setWidthAndHeight(hourHeight * 2, (endDate.getTimeInMillis() - startDate.getTimeInMillis()) / 60000 * hourHeight / 60);
                                                layerView.layoutFinished();
                                                layerView.load();
                                                final View view = layerView.getView();

                                                // From the minute row of its start in the time
                                                // span holding it, one row per minute it lasts.
                                                int row = GridLayout.UNDEFINED;
                                                // The last span containing the start wins. The row
                                                // is the span's start row plus the minutes since its
                                                // whole-hour start, so with a span from 09:00 at row
                                                // 0 a 10:15 event lands on row 75; if no span holds
                                                // it the row stays undefined and GridLayout places
                                                // it itself.
                                                for (TimeSpan timeSpan : timeSpen) {
                                                    if (!startDate.before(timeSpan.start) && startDate.before(timeSpan.end)) {
                                                        row = timeSpan.startRow + (int) ((startDate.getTimeInMillis() - timeSpan.start.getTimeInMillis()) / 60000);
                                                    }
                                                }
                                                final GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
                                                // Spans one row per minute of the event, so a 90
                                                // minute event covers 90 rows, in its column's grid
                                                // position.
                                                gridParams.rowSpec = GridLayout.spec(row, (int) ((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / 60000), GridLayout.FILL);
                                                gridParams.columnSpec = GridLayout.spec(innerIndex, 1, GridLayout.FILL);
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A later change already replaced this list
                                                        // and removed its views, so this one goes too.
                                                        if (layersInColumn.get(column) == newLayers) {
                                                            events.addView(view, gridParams);
                                                        } else {
                                                            layerView.unload();
                                                            layerView.onDestroy();
                                                        }
                                                    }
                                                });
                                            } catch (JSONException | ParseException e) {
                                                // A bad date or missing string drops only this row;
                                                // the remaining rows are still processed.
                                                Logger.e(e, "Error during event");
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                Logger.e(e, "Error during removing layer views");
                            }

                            @Override
                            public void onNext(LayerView layerView) {
                                // Each old view is unloaded and destroyed before its view is taken
                                // out of the grid.
                                layerView.unload();
                                layerView.onDestroy();
                                events.removeView(layerView.getView());
                            }
                        });
                    }
                };
                this.listeners.put(listener, column);
                Database.registerQueryListener(column.getTable(), column.getQuery(), column.getQueryParams().toArray(new String[column.getQueryParams().size()]), listener);
                // The events already in the table are shown at once; the listener reports changes.
                listener.queryChanged(backendService.getDatabase().query(column.getTable(), column.getQuery(), column.getQueryParams().toArray(new String[column.getQueryParams().size()])));
            }
        }
    }

    /**
     * A laid-out span: start is floored to the hour, end is the same Calendar as the rounded-up
     * end, and startRow is the span's first minute row in events.
     */
    private class TimeSpan {
        Calendar end;
        Calendar start;
        int startRow;
    }
}
