/*
 * Renders a trip as a vertical timeline of station rows, either from a route computed on the local
 * metro data or from a Yahoo transit search result. onCreateView must run first, because it stores
 * the inflater, the metro data and the header views that both refreshUI overloads fill. Each
 * overload clears the timeline and walks the route's segments in order. For each stop it picks a
 * start, exchange, normal or end row by position, and toggles divider and connector views with
 * flags carried from one iteration to the next. Rows are tagged with a station object, and the
 * shared click listener resolves that tag to a station id and opens the station screen.
 */
package com.tc.cm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.R;
import com.tc.cm.YahooTransit.SearchResult.SearchResultRoute;
import com.tc.cm.YahooTransit.SearchResult.SearchResultRoute.SearchResultLine;
import com.tc.cm.YahooTransit.SearchResult.SearchResultRoute.SearchResultStation;
import com.tc.cm.YahooTransit.SearchResult.SearchResultRoute.SearchResultWalk;
import com.tc.cm.activity.TKYStationActivity;
import com.tc.cm.fragment.CMTileMapFragment.Route.RouteLine;
import com.tc.view.TCImageView;

import java.util.Map.Entry;

public class TKYRouteTimelineFragment extends TCFragment {
    /**
     * Kept from onCreateView because every row holder inflates its own layout through it; building
     * a holder before the view exists would hit a null inflater.
     */
    private LayoutInflater mLayoutInflater;
    private TextView route_info;
    private TextView route_times_info;
    private TextView route_start_name;
    private TextView route_end_name;
    /**
     * One inflated row is appended here per drawn stop, in travel order.
     */
    private LinearLayout route_timeline;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        mLayoutInflater = inflater;
        metro = CMData.getInstance().getMetro();
        View rootView = inflater.inflate(R.layout.fragment_route_timeline, null);
        route_info = (TextView) rootView.findViewById(R.id.route_info);
        route_times_info = (TextView) rootView.findViewById(R.id.route_times_info);
        route_start_name = (TextView) rootView.findViewById(R.id.route_start_name);
        route_end_name = (TextView) rootView.findViewById(R.id.route_end_name);
        route_timeline = (LinearLayout) rootView.findViewById(R.id.route_timeline);
        return rootView;
    }

    /**
     * Assigned in onCreateView and used for station and line lookups by id in the local refreshUI
     * and in the click listener; it is null until the view has been created.
     */
    private Metro metro;

    /**
     * Local-route version. Start and exchange rows show minutes elapsed since departure. The
     * counter starts at 0, and after each line it adds that line's during value plus the following
     * exchange's time. Example: lines of 12 and 8 minutes joined by a 3-minute exchange give 0 on
     * the start row and 15 on the exchange row.
     */
    public void refreshUI(CMTileMapFragment.Route route) {
        // ----------- route_info ---------------------
        String routeInfo = getString(R.string.cm_route_info_format_nofare, route.during, route.routeExchages.size(), route.stationCount - 1);
        route_info.setText(Html.fromHtml(routeInfo));
        // ----------- route_times_info ---------------------
        if (TextUtils.isEmpty(route.firstTime) || TextUtils.isEmpty(route.lastTime)) {
            route_times_info.setVisibility(View.GONE);
        } else {
            route_times_info.setText("最早班次：" + route.firstTime + "，最晚班次：" + route.lastTime);
            route_times_info.setVisibility(View.VISIBLE);
        }
        // Header names come from the first and last route nodes, so an empty routeNodes list would
        // throw here.
        route_start_name.setText(metro.stations.get(route.routeNodes.get(0).stationId).stationName);
        route_end_name.setText(metro.stations.get(route.routeNodes.get(route.routeNodes.size() - 1).stationId).stationName);

        // Cleared first so calling refreshUI again replaces the timeline instead of appending to
        // it.
        route_timeline.removeAllViews();
        Station station;
        boolean top_divider;
        int time;
        RouteLine routeLine;
        // top_divider is true only when the row just drawn was an intermediate stop; exchange and
        // end rows show their top divider only in that case.
        top_divider = true;
        time = 0;
        for (int i = 0; i < route.routeLines.size(); i++) {
            routeLine = route.routeLines.get(i);
            for (int j = 0; j < routeLine.routeLineNodes.size(); j++) {
                station = metro.stations.get(routeLine.routeLineNodes.get(j).stationId);
                // The first node of each line is the trip start on the first line and an exchange
                // point on later lines. The last node of a non-final line therefore gets no row of
                // its own, because the next line's first node stands for it.
                if (j == 0) { // 起点、或换成
                    if (i == 0) { // 起点
                        top_divider = false;
                        TimelineStartViewHolder holder = new TimelineStartViewHolder();
                        holder.timeline_time.setText(time + "" + "分钟");
                        holder.timeline_name.setText(station.stationName);
                        // The line icon and name come from the metro data by the line's id, so
                        // every lineId in the route must exist in metro.lines.
                        metro.setLineSmallIconImageView(holder.timeline_line_icon, routeLine.lineId);
                        holder.timeline_line_name.setText(metro.lines.get(routeLine.lineId).lineName);
                        holder.timeline_direction.setText(routeLine.direction);
                        holder.timeline_other_info.setVisibility(View.GONE);
                        holder.timeline_timeline_dashline.setVisibility(View.GONE);
                        // The tag lets the click listener open this station directly by its id.
                        holder.layout.setTag(station);
                        route_timeline.addView(holder.layout);
                    } else { // 换乘
                        // Captured before top_divider is reset so the divider reflects the row
                        // directly above this exchange.
                        boolean drawCurrentDivider = top_divider;
                        top_divider = false;
                        TimelineExchangeViewHolder holder = new TimelineExchangeViewHolder();
                        holder.timeline_time.setText(time + "分钟");
                        holder.timeline_name.setText(station.stationName);
                        metro.setLineSmallIconImageView(holder.timeline_line_icon, routeLine.lineId);
                        holder.timeline_line_name.setText(metro.lines.get(routeLine.lineId).lineName);
                        holder.timeline_direction.setText(routeLine.direction);
                        holder.timeline_other_info.setVisibility(View.GONE);
                        holder.timeline_exchange_toptimeline_dashline.setVisibility(View.GONE);
                        holder.timeline_exchange_bottomtimeline_dashline.setVisibility(View.GONE);
                        holder.timeline_topdivier.setVisibility(drawCurrentDivider ? View.VISIBLE : View.GONE);
                        holder.layout.setTag(station);
                        route_timeline.addView(holder.layout);
                    }
                } else if (j == routeLine.routeLineNodes.size() - 1) { // 终点、或换成
                    if (i == route.routeLines.size() - 1) { // 终点
                        TimelineEndViewHolder holder = new TimelineEndViewHolder();
                        holder.timeline_time.setText(time + "分钟");
                        holder.timeline_name.setText(station.stationName);
                        holder.timeline_timeline_dashline.setVisibility(View.GONE);
                        holder.timeline_topdivier.setVisibility(top_divider ? View.VISIBLE : View.GONE);
                        holder.layout.setTag(station);
                        route_timeline.addView(holder.layout);
                    }
                } else {
                    top_divider = true;
                    // Intermediate stops show no time. This holder attaches no click listener and
                    // this overload sets none, so these rows cannot be tapped here.
                    TimelineNormalViewHolder holder = new TimelineNormalViewHolder();
                    holder.timeline_time.setVisibility(View.GONE);
                    holder.timeline_name.setText(station.stationName);
                    route_timeline.addView(holder.layout);
                }
            }
            // routeExchages is indexed by the line before each exchange. Its time is added only
            // when another line follows, which keeps the index inside the list.
            time += routeLine.during;
            if (i < route.routeLines.size() - 1) {
                time += route.routeExchages.get(i).time;
            }
        }
    }

    /**
     * Yahoo search version. The header and times come from the result itself, and the start and
     * end names are set while the first and last elements are drawn. Elements are lines or walks
     * in travel order, and any other element type is skipped. Times on rows are the result's clock
     * strings rather than elapsed minutes.
     */
    public void refreshUI(SearchResultRoute route) {
        // ----------- route_info ---------------------
        String routeInfo = getString(R.string.cm_route_info_format_hasfare, route.duration, route.fare, route.transferCount, route.distance);
        route_info.setText(routeInfo);
        // ----------- route_times_info ---------------------
        route_times_info.setText("发车时间：" + route.times[0] + "，到站时间：" + route.times[1]);
        route_timeline.removeAllViews();
        Object element;
        SearchResultLine resultLine;
        SearchResultStation resultStation;
        SearchResultWalk resultWalk;
        boolean top_divider;
        // draw_top_dashline is false only right after a walk. An exchange row then hides its solid
        // top connector and keeps the dashed one; otherwise it hides the dash and keeps the solid
        // line.
        boolean draw_top_dashline;
        top_divider = true;
        draw_top_dashline = true;
        for (int i = 0; i < route.routeElements.size(); i++) {
            element = route.routeElements.get(i);
            if (element instanceof SearchResultLine) {
                resultLine = (SearchResultLine) element;
                for (int j = 0; j < resultLine.stations.size(); j++) {
                    resultStation = resultLine.stations.get(j);
                    if (j == 0) { // 起点、或换成
                        if (i == 0) { // 起点
                            route_start_name.setText(resultStation.stationName);
                            TimelineStartViewHolder holder = new TimelineStartViewHolder();
                            holder.timeline_time.setText(resultStation.departureTime);
                            holder.timeline_name.setText(resultStation.stationName);
                            // Search results carry no metro line id, so the icon is hidden instead
                            // of set from the metro data.
                            holder.timeline_line_icon.setVisibility(View.GONE);
                            holder.timeline_line_name.setText(resultLine.lineName);
                            // The whole direction row is hidden when the result gives no
                            // direction, instead of showing an empty label.
                            if (resultLine.lineDirect != null) {
                                holder.timeline_direction.setText(resultLine.lineDirect);
                            } else {
                                holder.timeline_direction_info.setVisibility(View.GONE);
                            }
                            holder.timeline_other_info.setVisibility(View.GONE);
                            holder.timeline_timeline_dashline.setVisibility(View.GONE);
                            // Start and end rows are tagged with the application's start and end
                            // stations rather than the result's station objects.
                            holder.layout.setTag(((CMApplication) getHostActivity().tcApplication).startStation);
                            route_timeline.addView(holder.layout);
                            top_divider = false;
                        } else { // 换乘
                            TimelineExchangeViewHolder holder = new TimelineExchangeViewHolder();
                            // Exchange rows show arrival above departure, separated by a newline.
                            holder.timeline_time.setText(resultStation.arrivalTime + "\n" + resultStation.departureTime);
                            holder.timeline_name.setText(resultStation.stationName);
                            holder.timeline_line_icon.setVisibility(View.GONE);
                            holder.timeline_line_name.setText(resultLine.lineName);
                            if (resultLine.lineDirect != null) {
                                holder.timeline_direction.setText(resultLine.lineDirect);
                            } else {
                                holder.timeline_direction_info.setVisibility(View.GONE);
                            }
                            holder.timeline_other_info.setVisibility(View.GONE);
                            (draw_top_dashline ? holder.timeline_exchange_toptimeline_dashline : holder.timeline_exchange_toptimeline_line).setVisibility(View.GONE);
                            holder.timeline_exchange_bottomtimeline_dashline.setVisibility(View.GONE);
                            holder.timeline_topdivier.setVisibility(top_divider ? View.VISIBLE : View.GONE);
                            holder.layout.setTag(resultStation);
                            route_timeline.addView(holder.layout);
                            draw_top_dashline = true;
                            top_divider = false;
                        }
                    } else if (j == resultLine.stations.size() - 1) { // 终点、或换成
                        // Only the last element's final station becomes the end row; on other
                        // lines the next element's first row represents the transfer.
                        if (i == route.routeElements.size() - 1) { // 终点
                            route_end_name.setText(resultStation.stationName);
                            TimelineEndViewHolder holder = new TimelineEndViewHolder();
                            holder.timeline_time.setText(resultStation.arrivalTime);
                            holder.timeline_name.setText(resultStation.stationName);
                            holder.timeline_timeline_dashline.setVisibility(View.GONE);
                            holder.timeline_topdivier.setVisibility(top_divider ? View.VISIBLE : View.GONE);
                            holder.layout.setTag(((CMApplication) getHostActivity().tcApplication).endStation);
                            route_timeline.addView(holder.layout);
                        }
                    } else {
                        // Unlike the local version, intermediate rows here show their arrival time
                        // and are made tappable. The listener has to be set explicitly because
                        // this holder does not attach one itself.
                        TimelineNormalViewHolder holder = new TimelineNormalViewHolder();
                        holder.timeline_time.setText(resultStation.arrivalTime);
                        holder.timeline_name.setText(resultStation.stationName);
                        holder.layout.setTag(resultStation);
                        holder.layout.setOnClickListener(gotoStationOnClickListener);
                        route_timeline.addView(holder.layout);
                        top_divider = true;
                    }
                }
            } else if (element instanceof SearchResultWalk) {
                resultWalk = (SearchResultWalk) element;
                if (i == 0) { // 起点
                    route_start_name.setText(resultWalk.station0.stationName);
                    TimelineStartViewHolder holder = new TimelineStartViewHolder();
                    holder.timeline_time.setText(resultWalk.station0.departureTime);
                    holder.timeline_name.setText(resultWalk.station0.stationName);
                    holder.timeline_line_icon.setImageResource(R.drawable.cm_route_item_time_walk);
                    holder.timeline_line_name.setText("步行");
                    holder.timeline_direction_info.setVisibility(View.GONE);
                    holder.timeline_other_info.setVisibility(View.GONE);
                    // Hiding the solid line leaves the dashed connector visible below a start row,
                    // which marks a walking leg.
                    holder.timeline_timeline_line.setVisibility(View.GONE);
                    holder.layout.setTag(((CMApplication) getHostActivity().tcApplication).startStation);
                    route_timeline.addView(holder.layout);
                } else {
                    TimelineExchangeViewHolder holder = new TimelineExchangeViewHolder();
                    holder.timeline_time.setText(resultWalk.station0.arrivalTime + "\n" + resultWalk.station0.departureTime);
                    holder.timeline_name.setText(resultWalk.station0.stationName);
                    holder.timeline_line_icon.setImageResource(R.drawable.cm_route_item_time_walk);
                    holder.timeline_line_name.setText("步行");
                    holder.timeline_direction_info.setVisibility(View.GONE);
                    holder.timeline_other_info.setVisibility(View.GONE);
                    holder.timeline_exchange_toptimeline_dashline.setVisibility(View.GONE);
                    holder.timeline_exchange_bottomtimeline_line.setVisibility(View.GONE);
                    holder.timeline_topdivier.setVisibility(top_divider ? View.VISIBLE : View.GONE);
                    holder.layout.setTag(resultWalk.station0);
                    route_timeline.addView(holder.layout);
                }
                if (i == route.routeElements.size() - 1) { // 终点
                    route_end_name.setText(resultWalk.station1.stationName);
                    TimelineEndViewHolder holder = new TimelineEndViewHolder();
                    holder.timeline_time.setText(resultWalk.station1.arrivalTime);
                    holder.timeline_name.setText(resultWalk.station1.stationName);
                    // Hiding the solid line on the end row leaves its dashed connector visible,
                    // matching the walk leading into it.
                    holder.timeline_timeline_line.setVisibility(View.GONE);
                    holder.timeline_topdivier.setVisibility(View.GONE);
                    holder.layout.setTag(((CMApplication) getHostActivity().tcApplication).endStation);
                    route_timeline.addView(holder.layout);
                }
                // After a walk the next row gets no top divider, and its top connector switches to
                // dashed.
                top_divider = false;
                draw_top_dashline = false;
            }
        }
    }

    /**
     * Each instance inflates a fresh start row with a null parent, so its layout params come from
     * addView. The constructor also attaches the shared click listener, which means
     * mLayoutInflater must already be set.
     */
    private class TimelineStartViewHolder {
        public View layout;
        public TextView timeline_time;
        public TextView timeline_name;
        public TCImageView timeline_line_icon;
        public TextView timeline_line_name;
        public View timeline_direction_info;
        public TextView timeline_direction;
        public TextView timeline_other_info;
        public View timeline_timeline_line;
        public View timeline_timeline_dashline;

        public TimelineStartViewHolder() {
            layout = mLayoutInflater.inflate(R.layout.layout_route_timeline_start, null);
            layout.setOnClickListener(gotoStationOnClickListener);
            timeline_time = (TextView) layout.findViewById(R.id.timeline_time);
            timeline_name = (TextView) layout.findViewById(R.id.timeline_name);
            timeline_line_icon = (TCImageView) layout.findViewById(R.id.timeline_line_icon);
            timeline_line_name = (TextView) layout.findViewById(R.id.timeline_line_name);
            timeline_direction_info = layout.findViewById(R.id.timeline_direction_info);
            timeline_direction = (TextView) layout.findViewById(R.id.timeline_direction);
            timeline_other_info = (TextView) layout.findViewById(R.id.timeline_other_info);
            timeline_timeline_line = layout.findViewById(R.id.timeline_timeline_line);
            timeline_timeline_dashline = layout.findViewById(R.id.timeline_timeline_dashline);
        }
    }

    /**
     * Exchange row with separate solid and dashed top and bottom connectors; callers hide the ones
     * that don't fit the legs on either side. It also has a top divider shown after intermediate
     * stops.
     */
    private class TimelineExchangeViewHolder {
        public View layout;
        public TextView timeline_time;
        public TextView timeline_name;
        public TCImageView timeline_line_icon;
        public TextView timeline_line_name;
        public View timeline_direction_info;
        public TextView timeline_direction;
        public TextView timeline_other_info;
        public View timeline_exchange_toptimeline_line;
        public View timeline_exchange_toptimeline_dashline;
        public View timeline_topdivier;
        public View timeline_exchange_bottomtimeline_line;
        public View timeline_exchange_bottomtimeline_dashline;

        public TimelineExchangeViewHolder() {
            layout = mLayoutInflater.inflate(R.layout.layout_route_timeline_exchange, null);
            layout.setOnClickListener(gotoStationOnClickListener);
            timeline_time = (TextView) layout.findViewById(R.id.timeline_time);
            timeline_name = (TextView) layout.findViewById(R.id.timeline_name);
            timeline_line_icon = (TCImageView) layout.findViewById(R.id.timeline_line_icon);
            timeline_line_name = (TextView) layout.findViewById(R.id.timeline_line_name);
            timeline_direction_info = layout.findViewById(R.id.timeline_direction_info);
            timeline_direction = (TextView) layout.findViewById(R.id.timeline_direction);
            timeline_other_info = (TextView) layout.findViewById(R.id.timeline_other_info);
            timeline_exchange_toptimeline_line = layout.findViewById(R.id.timeline_exchange_toptimeline_line);
            timeline_exchange_toptimeline_dashline = layout.findViewById(R.id.timeline_exchange_toptimeline_dashline);
            timeline_topdivier = layout.findViewById(R.id.timeline_topdivier);
            timeline_exchange_bottomtimeline_line = layout.findViewById(R.id.timeline_exchange_bottomtimeline_line);
            timeline_exchange_bottomtimeline_dashline = layout.findViewById(R.id.timeline_exchange_bottomtimeline_dashline);
        }
    }

    /**
     * Plain intermediate row with only a time and a name. It attaches no click listener, so
     * callers that want taps must set one.
     */
    private class TimelineNormalViewHolder {
        public View layout;
        public TextView timeline_time;
        public TextView timeline_name;

        public TimelineNormalViewHolder() {
            layout = mLayoutInflater.inflate(R.layout.layout_route_timeline_normal, null);
            timeline_time = (TextView) layout.findViewById(R.id.timeline_time);
            timeline_name = (TextView) layout.findViewById(R.id.timeline_name);
        }
    }

    /**
     * Final row of the timeline with a solid and a dashed connector, of which callers hide one,
     * plus a top divider. Its constructor attaches the shared click listener.
     */
    private class TimelineEndViewHolder {
        public View layout;
        public TextView timeline_time;
        public TextView timeline_name;
        public View timeline_timeline_line;
        public View timeline_timeline_dashline;
        public View timeline_topdivier;

        public TimelineEndViewHolder() {
            layout = mLayoutInflater.inflate(R.layout.layout_route_timeline_end, null);
            layout.setOnClickListener(gotoStationOnClickListener);
            timeline_time = (TextView) layout.findViewById(R.id.timeline_time);
            timeline_name = (TextView) layout.findViewById(R.id.timeline_name);
            timeline_timeline_line = layout.findViewById(R.id.timeline_timeline_line);
            timeline_timeline_dashline = layout.findViewById(R.id.timeline_timeline_dashline);
            timeline_topdivier = layout.findViewById(R.id.timeline_topdivier);
        }
    }

    // Opens the station screen for the tapped timeline item; Yahoo results are matched by Japanese station name
    private OnClickListener gotoStationOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // 0 means "no station found": an untagged view, a tag of any other type, or a name
            // with no match opens nothing.
            int stationId = 0;
            Object tag = v.getTag();
            if (tag != null) {
                if (tag instanceof Station) {
                    stationId = ((Station) tag).stationId;
                } else if (tag instanceof SearchResultStation) {
                    SearchResultStation station = (SearchResultStation) tag;
                    // Linear search over all stations that compares the Japanese name with the
                    // result's station name. The first match wins, so stations sharing a name
                    // resolve to whichever one the map iterates to first.
                    for (Entry<Integer, Station> mapEntry : metro.stations.entrySet()) {
                        if (mapEntry.getValue().stationNameJP.equals(station.stationName)) {
                            stationId = mapEntry.getValue().stationId;
                            break;
                        }
                    }
                }

                if (stationId != 0) {
                    // Opens the station screen with the resolved id and a timeline flag set to
                    // true.
                    startActivity(new Intent(getHostActivity(), TKYStationActivity.class).putExtra("KEY_STATION_ID", stationId).putExtra("KEY_IS_COMING_FROM_TIMELINE", true));
                }
            }
        }
    };
}
