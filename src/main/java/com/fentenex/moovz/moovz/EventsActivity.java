/*
 * Shows a paged, pull-to-refresh list of nearby events, with time divider headers and images
 * loaded through Glide. Each resume checks the coarse location permission: if it is granted, a
 * location is fetched and locationListener asks the data manager for page 0 with it; otherwise a
 * dialog either requests the permission, opens app settings, or loads without a location. Results
 * arrive as Events messages in onMessageEvent, which replaces or extends mEventsAroundMe and
 * refreshes EventAdapter. Scrolling to the end requests the next page, guarded by isLoadingMore.
 */
package com.fentenex.moovz.moovz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Event;
import com.fentenex.moovz.model.Events;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventsActivity extends MoovzBaseActivity {
    private final static String TAG = EventsActivity.class.getSimpleName();

    /**
     * Backing list for the adapter; it starts empty in initUI and is replaced by a pulled result
     * or extended by later pages.
     */
    private Events mEventsAroundMe;
    private PullRefreshLayout mPullRefreshLayout;
    private EventAdapter mEventAdapter;
    private RecyclerView mEventRecycler;
    private LinearLayoutManager mLinearLayoutManager;

    private CircularProgressBar mProgressBar;
    /**
     * Set when a next page is requested and cleared on a non-empty result or on resume, so
     * scrolling sends one page request at a time; an empty result leaves it set.
     */
    private boolean isLoadingMore;

    /**
     * Shared Glide request with placeholder, error image, full disk caching and cross-fade; both
     * bind and preload build on it, so their loads use the same options.
     */
    private RequestBuilder<Drawable> imageItemRequest;
    /**
     * Takes its size from a bound event image, so preloads fetch at the displayed size.
     */
    private ViewPreloadSizeProvider<Event> preloadSizeProvider;

    /**
     * Called once a location is obtained; it asks for page 0 with that location and shows the
     * spinner until onMessageEvent hides it.
     */
    private OnSuccessListener locationListener = new OnSuccessListener<Location>() {

        @Override
        public void onSuccess(Location location) {
            mDataManager.requestAroundMeEvents(0, location, false);
            mProgressBar.setVisibility(View.VISIBLE);
            Log.e(TAG, "requestAroundMeEvents received Location = " + location);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        initUI();
        initButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from settings or a permission dialog triggers a fresh
        // permission check and load.
        checkLocationPermissionAndLoad();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 11 is handled here; other codes only reach the superclass.
        if (requestCode == 11) {
            boolean hasLocationEntry = false;
            boolean locationGranted = false;
            // permissions and grantResults are parallel arrays, indexed together.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                // The location permissions in the result are handled once together, granted if
                // either fine or coarse is granted.
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    hasLocationEntry = true;
                    if (grantResult == PackageManager.PERMISSION_GRANTED) locationGranted = true;
                }
            }
            // A result with no location entry does nothing.
            if (hasLocationEntry) {
                    if (locationGranted) {
                        MainActivity.mDataManager.getLocationManager().reInitManager();
                        MainActivity.mDataManager.getLocationManager().getNextLocation(this, locationListener);
                    }else{
                        Toast.makeText(this, getString(R.string.denied_access_location), Toast.LENGTH_LONG).show();
                        // Without permission the list still loads, with a null location.
                        mDataManager.requestAroundMeEvents(0, null, false);
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
            }
        }
    }

    /**
     * Delivered on the main thread because the handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Events events) {
        Log.i(TAG, "received Event Events");

        // The spinner and refresh indicator are cleared for every result, empty or not.
        mProgressBar.setVisibility(View.GONE);
        mPullRefreshLayout.setRefreshing(false);

        if(events != null && events.getEvents() != null && events.getEvents().size() != 0) {
            // Page 0 marks a fresh list, so this count is only sent once per load.
            if(events.getCurrentPage() == 0) googleAnalyticsSendEvent("Events", "Not Empty List", String.valueOf(events.getEvents().size()));

            isLoadingMore = false;

            // A pull-to-refresh replaces the list, a paged result is appended
            if (events.isPulled()) {
                mEventsAroundMe = events;
            } else {
                mEventsAroundMe.addEvents(events.getEvents(), false);
            }

            googleAnalyticsSendEvent("Paging", "Events", String.valueOf(events.getCurrentPage()));
            // Dividers are added after merging, so the headers cover the combined list; the stored
            // page number is what the scroll listener adds one to.
            mEventsAroundMe.addEventTimeDividers();
            mEventsAroundMe.setCurrentPage(events.getCurrentPage());

            mEventAdapter.notifyDataSetChanged();

        }else{
            if(events.getCurrentPage() == 0) googleAnalyticsSendEvent("Events", "Empty Event List", null);
        }
    }

    /**
     * Holds one event row; the image height is fixed at construction from the adapter's computed
     * value.
     */
    private class EventViewHolders extends RecyclerView.ViewHolder {
        public ImageView eventImage;
        public LinearLayout textLo;
        public TextView name, venue, time;

        public EventViewHolders(View itemView, int imageHeight) {
            super(itemView);

            eventImage = itemView.findViewById(R.id.item_event_image);
            textLo = itemView.findViewById(R.id.item_event_text_lo);
            name = itemView.findViewById(R.id.item_event_name);
            venue = itemView.findViewById(R.id.item_event_venue);
            time = itemView.findViewById(R.id.item_event_time);

            name.setTypeface(bold_robo);
            venue.setTypeface(bold_robo);
            time.setTypeface(bold_robo);

            ViewGroup.LayoutParams params = eventImage.getLayoutParams();
            params.height = imageHeight;
            eventImage.setLayoutParams(params);

        }
    }

    /**
     * Holds a time divider row.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder{
        private TextView header;
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            header = itemView.findViewById(R.id.event_header_title);
            header.setTypeface(bold_robo);
        }
    }

    /**
     * Serves event rows and header rows from mEventsAroundMe, and supplies Glide with preload
     * requests.
     */
    public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider<Event>{
        private static final int HEADER = 0;
        private static final int ITEM = 1;

        private int imageHeight;

        /**
         * For a 1080 px wide screen: 1080 / 1920 * 1080 = 607.5, cast down to 607 px.
         */
        public EventAdapter() {
            // Image height keeps a 1920x1080 aspect ratio across the screen width
            imageHeight = (int) ((getResources().getDisplayMetrics().widthPixels / (double) 1920) * 1080);
        }

        @Override
        public int getItemCount() {
            // Zero while no list exists, so getItemViewType and bind are not called on a missing
            // list.
            return mEventsAroundMe != null && mEventsAroundMe.getEvents() != null ? mEventsAroundMe.getEvents().size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            Event event = mEventsAroundMe.getEvents().get(position);
            // Entries whose id is "timeDistance" are the divider rows; a null entry counts as
            // ITEM.
            return (event != null && "timeDistance".equals(event.getId())) ? HEADER : ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if(viewType == HEADER){
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_event, parent, false);
                HeaderViewHolder viewHolder = new HeaderViewHolder(v);
                return viewHolder;
            }else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false);
                EventViewHolders viewHolder = new EventViewHolders(v, imageHeight);
                return viewHolder;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int positionHolder) {

            final Event event = mEventsAroundMe.getEvents().get(positionHolder);

            if(getItemViewType(positionHolder) == HEADER){
                // timeType 0 to 3 picks the header label; any other value leaves the text the
                // recycled view already had.
                switch (event.getTimeType()) {
                    case 0:
                        ((HeaderViewHolder) holder).header.setText(getString(R.string.happening_now));
                        break;

                    case 1:
                        ((HeaderViewHolder) holder).header.setText(getString(R.string.today));
                        break;

                    case 2:
                        ((HeaderViewHolder) holder).header.setText(getString(R.string.tomorrow));
                        break;

                    case 3:
                        ((HeaderViewHolder) holder).header.setText(getString(R.string.upcoming_events));
                        break;
                }

            }else {

                EventViewHolders eventHolder = (EventViewHolders) holder;
                eventHolder.name.setText(event.getName());
                eventHolder.venue.setText(event.getVenue());

                // Both times are parsed with the data manager's UTC formatter; if either fails to
                // parse, the error is printed and the time text stays as it was.
                try {
                    Date start = DataManager.FORMATTERUTC.parse(event.getStart());
                    // Example: start 10:00 and end 09:00 the next day is 23 h, so 23 / 24 = 0 and
                    // one weekday date shows; a 48 h event gives 2 and shows a range.
                    Date end = DataManager.FORMATTERUTC.parse(event.getEnd());

                    // Events lasting a day or more show a date range
                    if((end.getTime() - start.getTime()) / TimeUnit.HOURS.toMillis(24) >= 1)
                        ((EventViewHolders) holder).time.setText(new SimpleDateFormat("dd.MM.yy").format(start) + " - " + new SimpleDateFormat("dd.MM.yy").format(end));

                    else
                        ((EventViewHolders) holder).time.setText(new SimpleDateFormat("EEEE, dd.MM.yy").format(start));

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The URL is the s3_asset_url preference plus events/<imageId>.png; with the
                // preference unset it starts directly with events/.
                imageItemRequest.load(mPreferenceManager.getString("s3_asset_url", "") + "events/" + event.getImageId() + ".png").into(eventHolder.eventImage);

                // The background colour cycles every five rows by adapter position, so headers
                // take slots in the cycle: position 7 gives 7 % 5 = 2, green, and position 5 gives
                // 0, purple.
                switch (positionHolder % 5) {
                    case 1:
                        eventHolder.textLo.setBackgroundColor(ContextCompat.getColor(EventsActivity.this, R.color.orange));
                        break;
                    case 2:
                        eventHolder.textLo.setBackgroundColor(ContextCompat.getColor(EventsActivity.this, com.fentenex.core.R.color.green));
                        break;

                    case 3:
                        eventHolder.textLo.setBackgroundColor(ContextCompat.getColor(EventsActivity.this, R.color.secondary));
                        break;

                    case 4:
                        eventHolder.textLo.setBackgroundColor(ContextCompat.getColor(EventsActivity.this, R.color.red));
                        break;

                    default:
                        eventHolder.textLo.setBackgroundColor(ContextCompat.getColor(EventsActivity.this, R.color.purple));
                        break;
                }

                // Gives the preloader a view to measure; it is set again on each bind.
                preloadSizeProvider.setView(eventHolder.eventImage);

                // A new listener per bind captures this row's event and position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleAnalyticsSendEvent("Events", "Event Click", String.valueOf(positionHolder));
                        Intent intent = new Intent(EventsActivity.this, ExtendedEventActivity.class);
                        // The event travels as an intent extra, so Event must be Parcelable or
                        // Serializable.
                        intent.putExtra("Event", event);
                        // The new screen scales up from the tapped row's bounds.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                        startActivity(intent, options.toBundle());
                    }
                });
            }
        }

        @NonNull
        @Override
        public List<Event> getPreloadItems(int position) {
            // Glide asks for the models at a position; the whole current list is returned.
            return mEventsAroundMe.getEvents();
        }

        @Nullable
        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(@NonNull Event item) {
            // Headers return null, so nothing is preloaded for them. clone keeps the shared
            // builder unchanged, and the URL is built the same way as in bind, so a preloaded
            // image can be reused from cache.
            return "timeDistance".equals(item.getId()) ? null : imageItemRequest.clone().load(mPreferenceManager.getString("s3_asset_url", "") + "events/" + item.getImageId() + ".png");
        }
    }

    /**
     * Must run before initButtons, which adds listeners to the recycler set up here.
     */
    private void initUI() {
        mEventRecycler = (RecyclerView) findViewById(R.id.events_recycler);
        mPullRefreshLayout = (PullRefreshLayout) findViewById(R.id.events_swipeRefreshLayout);
        mProgressBar = findViewById(R.id.events_progressbar);

        imageItemRequest = GlideApp.with(this)
                .as(Drawable.class)
                .error(R.drawable.bg_placeholder_failed)
                .placeholder(com.fentenex.core.R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerInside()
                .transition(DrawableTransitionOptions.withCrossFade());

        preloadSizeProvider = new ViewPreloadSizeProvider<>();

        mLinearLayoutManager = new LinearLayoutManager(this);
        mEventRecycler.setLayoutManager(mLinearLayoutManager);

        // An empty list gives the adapter something to read before the first result arrives.
        if(mEventsAroundMe == null){
            ArrayList<Event> list = new ArrayList<>();
            mEventsAroundMe = new Events(list, false, 0, 0, false, false);
        }

        mEventAdapter = new EventAdapter();

        mEventRecycler.setAdapter(mEventAdapter);

        // Preloads images for up to 4 items ahead in the scroll direction.
        mEventRecycler.addOnScrollListener(new RecyclerViewPreloader<>(GlideApp.with(this), mEventAdapter, preloadSizeProvider, 4));
    }

    private void initButtons() {

        // These three fields are refreshed on each scroll event and only feed the check below.
        mEventRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Request the next page once the end of the list is reached
                if (mEventsAroundMe != null && mEventsAroundMe.getEvents() != null && mEventsAroundMe.getEvents().size() > 0 && mEventsAroundMe.getEvents().size() > 5) {
                    // Example: with 20 rows, first visible 15 and 5 visible, 15 + 5 = 20 >= 20, so
                    // page currentPage + 1 is requested. Lists of 5 or fewer rows never page.
                    if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount && !isLoadingMore) {
                        mDataManager.requestAroundMeEvents(mEventsAroundMe.getCurrentPage() + 1, null, false);
                        isLoadingMore = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull asks for page 0 without a location and with the third argument true. A
                // result whose isPulled() is true replaces the list in onMessageEvent.
                mDataManager.requestAroundMeEvents(0, null, true);
            }
        });
    }

    private void checkLocationPermissionAndLoad() {

        if (!isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The spinner is hidden while a dialog shows, since nothing loads until the user
            // answers.
            mProgressBar.setVisibility(View.GONE);

            // When no rationale is due, the dialog's yes asks for both location permissions, and
            // the answer arrives in onRequestPermissionsResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showPermissionDialog(getString(R.string.to_be_able_to_see_events_around_you),
                        getString(R.string.click_yes_then_allow),
                        8,
                        getString(R.string.yes),
                        getString(R.string.not_now),
                        new Runnable() {
                            @Override
                            public void run() {
                                isMultiPermissionGrantedOrRequest(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // Not now loads page 0 without a location.
                                mDataManager.requestAroundMeEvents(0, null, false);
                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                        });

            } else {
                // When a rationale is due, yes opens the app's settings instead of asking again.
                showPermissionDialog(getString(R.string.see_who_is_around_you),
                        getString(R.string.click_yes_permissions_your_location),
                        9,
                        getString(R.string.yes),
                        getString(R.string.not_now),
                        new Runnable() {
                            @Override
                            public void run() {
                                startAppSettings();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                mDataManager.requestAroundMeEvents(0, null, false);
                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                        });
            }
        } else {
            // With coarse location granted, the location manager is restarted and locationListener
            // receives the next fix.
            mDataManager.getLocationManager().reInitManager();
            mDataManager.getLocationManager().getNextLocation(this, locationListener);
        }

        // Cleared on every resume, so paging can start again after an earlier request left it set.
        isLoadingMore = false;
    }

    /**
     * The smooth scroll starts the animation, and the jump 100 ms later puts the list at the top
     * even if the animation is still running on a long list.
     */
    public void scrollToTop() {
        if (mEventRecycler != null) {
            mEventRecycler.smoothScrollToPosition(0);
            mEventRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEventRecycler.scrollToPosition(0);
                }
            }, 100);
        }
    }
}
