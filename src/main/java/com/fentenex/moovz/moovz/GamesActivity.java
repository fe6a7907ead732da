/*
 * Shows a paged, pull-to-refresh list of game cards, each showing a still image, an animated GIF
 * or a looping video built from a base asset URL in preferences, plus an info panel and a
 * call-to-action button. onCreate builds the list and asks the data manager for page 0. Replies
 * arrive on the main thread in the event-bus subscriber, which replaces the shared game list after
 * a pull or appends to it otherwise, then redraws the adapter. Reaching the bottom while scrolling
 * asks for the next page, guarded by a loading flag that a non-empty reply clears. Video cards act
 * as Toro players, and the selector lets at most two of them play.
 */
package com.fentenex.moovz.moovz;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.github.abdularis.piv.VerticalScrollParallaxImageView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.fentenex.core.model.Game;
import com.fentenex.core.model.Games;
import com.fentenex.core.utility.ItemDecorationDivider;
import com.fentenex.core.utility.LinearLayoutManagerFixed;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import im.ene.toro.PlayerSelector;
import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.Config;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.exoplayer.MediaSourceBuilder;
import im.ene.toro.exoplayer.Playable;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity holding the game list, the adapter and its view holders; the adapter and the scroll
 * listener both read and change the shared mGames and isLoadingMore fields.
 */
public class GamesActivity extends MoovzBaseActivity {

    private static final String TAG = GamesActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    /**
     * Holds every game shown so far and the last page number received; the adapter indexes
     * straight into its list.
     */
    private Games mGames;
    private PullRefreshLayout mPullRefreshLayout;
    private Container mGamesRecycler;
    private LinearLayoutManagerFixed mLinearLayoutManager;
    private CircularProgressBar mProgressBar;
    private GameGalleryAdapter mGamesAdapter;
    /**
     * Set when a next-page request goes out and cleared only when a non-empty reply arrives, so
     * further scrolling cannot send the same request twice. An empty reply returns before clearing
     * it, so scrolling sends no further page requests until a non-empty reply arrives.
     */
    private boolean isLoadingMore;
    private ViewPreloadSizeProvider<Game> preloadSizeProvider;

    /**
     * Request templates are built once in initUI and reused on every bind, with only the URL
     * passed to load() changing.
     */
    private RequestBuilder<Drawable> imageItemRequest;
    private GlideRequest<GifDrawable> gifItemRequest;

    private AudioManager audio;
    private Config config;
    /**
     * The last in-app web dialog opened from a call-to-action, kept so onDestroy can dismiss it if
     * it is still showing.
     */
    private Dialog mHTMLDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);

        audio = (AudioManager) getSystemService(AUDIO_SERVICE);

        initUI();
        initButtons();

        // Asks for page 0 with the same arguments as pull-to-refresh; the reply is handled by
        // onMessageEvent.
        mDataManager.requestGames(null, 0, true, null);
    }

    /**
     * When the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * When the user returns to the Game activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When going away from the Game activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity, and it also fires
        // the dismiss listener that destroys the dialog's WebView.
        if (mHTMLDialog != null && mHTMLDialog.isShowing()) {
            mHTMLDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it changes views. Both loading indicators are hidden first,
     * so a refresh or page request stops spinning even when the reply is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Games games) {
        Log.i(TAG, "received Game Events");
        mProgressBar.setVisibility(View.GONE);
        mPullRefreshLayout.setRefreshing(false);

        // An empty reply changes nothing in the list; page 0 only sends an analytics event, which
        // tells an empty first load apart from a later page that came back empty.
        if (games == null || games.getGames() == null || games.getGames().size() == 0) {
            if (games.getPageNum() == 0) {
                googleAnalyticsSendEvent("Games", "Empty Event List", null);
            }
            return;
        } else {
            if (games.getPageNum() == 0) {
                googleAnalyticsSendEvent("Games", "Not Empty List", String.valueOf(games.getGames().size()));
            }
        }

        //Allow the next page to be requested again
        isLoadingMore = false;

        // A pulled reply replaces the whole list, for example after pull-to-refresh or the first
        // load. Otherwise the page is appended, so 10 games from page 2 land after the games
        // already shown.
        if (games.isPulled()) {
            //If we have pulled the content replace the list with the provided data object
            mGames = games;
        } else {
            //If not then add an appropriately paged set of data.
            mGames.addGames(games.getGames(), false);
        }

        // After this event the stored page number is updated, which the scroll listener uses for
        // its next request. For example, once page 3 arrives, reaching the bottom asks for page 4.
        googleAnalyticsSendEvent("Paging", "Games", String.valueOf(games.getPageNum()));

        //Update the game element and set the page number
        mGames.setPageNum(games.getPageNum());

        //Update the game data
        mGamesAdapter.notifyDataSetChanged();
    }

    /**
     * Initiate UI Elements
     */
    private void initUI() {
        // The Container is a RecyclerView subclass that can also drive the video players in its
        // rows.
        mGamesRecycler = (Container) findViewById(R.id.games_recycler);
        mPullRefreshLayout = (PullRefreshLayout) findViewById(R.id.games_swipeRefreshLayout);
        mProgressBar = (CircularProgressBar) findViewById(R.id.games_progressbar);

        // Still images are cropped to fill their view and fade in. They show a grey placeholder
        // while loading and a fallback drawable on failure, and both source and transformed
        // results are cached on disk.
        imageItemRequest = GlideApp.with(this).asDrawable()
                .error(R.drawable.bg_placeholder_loading)
                .placeholder(com.fentenex.core.R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade());

        // GIFs use centerInside rather than centerCrop, so the whole animation fits inside the
        // view without cropping.
        gifItemRequest = GlideApp.with(this).asGif()
                .error(R.drawable.bg_placeholder_loading)
                .placeholder(com.fentenex.core.R.color.grey1)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerInside()
                .transition(DrawableTransitionOptions.withCrossFade());

        // The looping media source makes each video restart from the beginning when it ends, with
        // no listener needed to replay it.
        config = new Config.Builder()
                .setMediaSourceBuilder(MediaSourceBuilder.LOOPING)
                .build();

        preloadSizeProvider = new ViewPreloadSizeProvider<>();

        // The same layout manager is used by the scroll listener to find the visible range, so it
        // must be the one set on the recycler.
        mLinearLayoutManager = new LinearLayoutManagerFixed(this);
        mGamesRecycler.setLayoutManager(mLinearLayoutManager);
        mGamesRecycler.addItemDecoration(new ItemDecorationDivider(GamesActivity.this, 1, 1));

        mGamesRecycler.setLayoutManager(mLinearLayoutManager);

        //Create the PlayerSelector
        PlayerSelector selector = new PlayerSelector() {
            // Picks the players allowed to play from the candidates the container passes in,
            // taking at most the first two in list order. With three candidates only the first two
            // play, with one just that one plays, and with none the result is an empty list.
            @NonNull @Override public Collection<ToroPlayer> select(@NonNull Container container,
                                                                    @NonNull List<ToroPlayer> items) {
                //Max playing instance is 2
                if (items.size() < 1) {
                    return Collections.emptyList();
                } else {
                    final List<ToroPlayer> list = new ArrayList<>();

                    for (int i = 0; i < 2; i++) {
                        if (items.size() > i) {
                            list.add(items.get(i));
                        }
                    }
                    return list;
                }
            }

            // The selection does not depend on scroll direction, so the reversed selector is this
            // same instance.
            @NonNull @Override public PlayerSelector reverse() {
                // The selection is symmetric
                return this;
            }
        };

        // Set the selector to container
        mGamesRecycler.setPlayerSelector(selector);

        // Init place holder list if null
        if (mGames == null) {
            //if there is no data, start with an empty list
            mGames = new Games(new ArrayList<>(), 0, false);
        }

        // The adapter reads mGames directly, so the placeholder list above must exist before the
        // adapter is attached and bound.
        mGamesAdapter = new GameGalleryAdapter();
        mGamesRecycler.setAdapter(mGamesAdapter);

        // Apply style
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Set up paging on scroll and pull to refresh
     */
    private void initButtons() {
        // Paging trigger: fires on every scroll step, so the loading flag is what keeps it to one
        // request per page.
        mGamesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItemPosition;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //If there is enough data and we're at the bottom of the list, do page call
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();

                // The bottom is reached when the first visible position plus the number of visible
                // children covers the item count. For example, with the first visible item at 7,
                // three children showing and 10 items, 7 + 3 >= 10 triggers a request for
                // mGames.getPageNum() + 1.
                if (mGames != null && mGames.getGames() != null) {
                    if (mGames.getGames().size() > 0) {
                        if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount) {
                            if (!isLoadingMore) {
                                //Request next page if next page hasn't already been requested and this hits the bottom of the list.
                                mDataManager.requestGames(null, mGames.getPageNum() + 1, false, null);
                                // The flag is set in the same step as the request, so later scroll
                                // events before the reply arrives skip the request.
                                isLoadingMore = true;
                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });

        //Set the pull to refresh
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            // The refresh spinner is turned off in onMessageEvent when the page-0 reply arrives.
            @Override
            public void onRefresh() {
                //Request page 0 to refresh the first elements list
                mDataManager.requestGames(null, 0, true, null);
            }
        });
    }

    /**
     * scroll to top and fix smoothScrollToPosition glitch if needed
     */
    public void scrollToTop() {
        // Bug workaround: Stops scrolling before calling scrollToPosition
        if (mGamesRecycler != null) {
            // The smooth scroll gives the visible motion, and the delayed scrollToPosition 100 ms
            // later puts the list at position 0 even if the smooth scroll has not finished there.
            mGamesRecycler.smoothScrollToPosition(0);
            mGamesRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mGamesRecycler.scrollToPosition(0);
                }
            }, 100);
        }
    }

    /**
     * Adapter over mGames.getGames(); it holds no copy, so each onMessageEvent update is followed
     * by notifyDataSetChanged.
     */
    private class GameGalleryAdapter extends RecyclerView.Adapter<GameViewHolder> implements ListPreloader.PreloadModelProvider<Game> {

        @Override
        public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_game, parent, false);

            return new GameViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GameViewHolder holder, int position) {

            // Positions map directly to indexes in the shared list; a null entry is skipped and
            // leaves the recycled views as they were.
            Game game = mGames.getGames().get(position);

            if (game != null && holder != null) {
                populateImageData(holder, game);
            } 
        }

        @Override
        public int getItemCount() {
            // The item count follows the shared list, so appending a page grows the list by that
            // page's size.
            return mGames.getGames().size();
        }

        @Override
        public List<Game> getPreloadItems(int position) {

            return mGames.getGames();
        }

        @Override
        public long getItemId(int position) {

            // The id is the position itself, so an item's id changes whenever the list is
            // replaced.
            return position;
        }

        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(Game item) {

            return null;
        }

        /**
         * Called on every bind, so text, media and all click listeners are set again each time a
         * recycled holder is reused for another game.
         */
        private void populateImageData(final GameViewHolder holder, final Game game) {

            holder.title.setText(game.getTitle());
            holder.subtitle.setText(game.getSubtitle());
            holder.description.setText(game.getDescription());

            // The button is hidden when the text is empty or is the literal word "null" in any
            // letter case, and shown with that text otherwise.
            if (TextUtils.isEmpty(game.getCta()) || game.getCta().equalsIgnoreCase("null")) {
                holder.cta.setVisibility(View.GONE);
            } else {
                holder.cta.setVisibility(View.VISIBLE);
                holder.cta.setText(game.getCta());
            }

            // 1 = image, 2 = gif, 3 = video
            switch(game.getType()){
                // Image type: video views are hidden and the shared image view is shown; GIFs
                // below reuse the same image view.
                case 1:
                    holder.video.setVisibility(View.GONE);
                    holder.mute.setVisibility(View.GONE);
                    holder.videoProgressBar.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);

                    // The URL is the base asset URL from preferences, then "games/", the game id
                    // and ".jpg"; with base "B/" and id 42 it is "B/games/42.jpg".
                    imageItemRequest
                            .load(mPreferenceManager.getString("s3_asset_url", "") + "games/" + game.getId() + ".jpg")
                            .into(holder.image);

                    break;
                case 2:
                    holder.video.setVisibility(View.GONE);
                    holder.mute.setVisibility(View.GONE);
                    holder.videoProgressBar.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);

                    gifItemRequest
                            .load(mPreferenceManager.getString("s3_asset_url", "") + "games/" + game.getId() + ".gif")
                            .into(holder.image);
                    break;
                case 3:
                    // For videos only the URI is stored through bind; the player itself is created
                    // later, in initialize, once the container chooses this holder.
                    Uri uri = Uri.parse(mPreferenceManager.getString("s3_asset_url", "") + "games/" + game.getId() + ".mp4");

                    holder.video.setVisibility(View.VISIBLE);
                    holder.mute.setVisibility(View.VISIBLE);
                    // The mute state lives on the holder, so a recycled holder keeps the icon and
                    // sound state it last had.
                    holder.mute.setImageResource(holder.isMuted ? R.drawable.ic_mute_white : R.drawable.ic_sound_off);
                    holder.videoProgressBar.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.GONE);

                    holder.bind(uri);
                    break;

            }

            // The info button is disabled until the 500 ms animation ends, so a second tap cannot
            // start an overlapping animation.
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.info.setEnabled(false);

                    // A shown description slides down by 400 px and is then hidden. A hidden one
                    // is first placed 400 px down, made visible, and slid back up by 400, ending
                    // at translation 0.
                    if (holder.description.isShown()) {
                        //animate out
                        holder.description.animate().translationYBy(400).setDuration(500).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                holder.description.setVisibility(View.GONE);
                                holder.info.setEnabled(true);
                            }
                        });
                    } else {
                        //animate in
                        holder.description.setTranslationY(400);
                        holder.description.setVisibility(View.VISIBLE);
                        holder.description.animate().translationYBy(-400).setDuration(500).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                holder.info.setEnabled(true);
                            }
                        });
                    }

                }
            });

            // Toggles sound for this card; without a player the new state is applied later, when
            // the player reaches the ready state.
            holder.mute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.isMuted = !holder.isMuted;
                    if (holder.helper != null) {
                        holder.helper.setVolumeInfo(new VolumeInfo(holder.isMuted, 1f));
                    }
                    holder.mute.setImageResource(holder.isMuted ? R.drawable.ic_mute_white : R.drawable.ic_sound_off);
                }
            });

            // Action type 2 hands the URL to another app through a view intent, and failures such
            // as no app being able to open it are caught and printed. Type 1 opens it in an in-app
            // web dialog, and other types do nothing.
            holder.cta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 1 = open in an in-app web dialog, 2 = open externally
                    switch (game.getActionType()) {
                        case 2:
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(game.getActionUrl())));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            //Create the dialog
                            mHTMLDialog = new Dialog(GamesActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            mHTMLDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            mHTMLDialog.setContentView(R.layout.dialog_webview);
                            mHTMLDialog.setCancelable(true);
                            mHTMLDialog.show();

                            final WebView webview = (WebView) mHTMLDialog.findViewById(R.id.dialog_webview);

                            webview.setScrollbarFadingEnabled(false);
                            webview.setHorizontalScrollBarEnabled(false);

                            WebSettings webSettings = webview.getSettings();
                            // JavaScript is enabled, a fixed user-agent string is sent, and the
                            // cache is cleared so each open loads the page fresh.
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setUserAgentString("AndroidWebView");

                            webview.clearCache(true);

                            // Setting a WebViewClient keeps link navigation inside this WebView
                            // instead of handing it to a browser app.
                            webview.setWebViewClient(new WebViewClient());

                            webview.loadUrl(game.getActionUrl());

                            // The WebView is destroyed once the dialog closes, whether by back
                            // press, cancel or onDestroy.
                            mHTMLDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    webview.destroy();
                                }
                            });

                            break;
                    }
                }
            });

            // Tapping anywhere on the card runs the same click handler as the call-to-action
            // button.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.cta.performClick();
                }
            });
        }
    }

    /**
     * Row holder that also acts as a Toro player; the container calls initialize, play, pause and
     * release on it as the row scrolls into and out of view.
     */
    private class GameViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {

        TextView title;
        TextView subtitle;
        TextView description;
        Button cta;
        ImageView info;
        CardView cardView;
        VerticalScrollParallaxImageView image;
        PlayerView video;
        LinearLayout container;
        ImageView mute;
        CircularProgressBar videoProgressBar;

        /**
         * Created on demand in initialize and set back to null by release, so every use checks it
         * for null first.
         */
        ExoPlayerViewHelper helper;
        Uri mediaUri;
        /**
         * Starts muted, so videos play silently until the user taps the mute button.
         */
        boolean isMuted = true;

        public GameViewHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.item_game_title);
            subtitle = (TextView) v.findViewById(R.id.item_game_subtitle);
            description = (TextView) v.findViewById(R.id.item_game_description);
            cardView = (CardView) v.findViewById(R.id.item_game_media_cardview);
            image = (VerticalScrollParallaxImageView) v.findViewById(R.id.item_game_image);
            mute = (ImageView) v.findViewById(R.id.item_game_mute);
            info = (ImageView) v.findViewById(R.id.item_game_info);
            video = (PlayerView) v.findViewById(R.id.item_game_video);
            videoProgressBar = (CircularProgressBar) v.findViewById(R.id.item_game_video_progressbar);
            cta = (Button) v.findViewById(R.id.item_game_cta);
            // The row's root layout is itself the LinearLayout used as the clickable card area.
            container = (LinearLayout) v;
        }

        @Override public View getPlayerView() {
            return video;
        }

        @NonNull @Override public PlaybackInfo getCurrentPlaybackInfo() {
            // With no player yet, a scrap value is reported in place of a real playback position.
            return helper != null ? helper.getLatestPlaybackInfo() : PlaybackInfo.SCRAP;
        }

        /**
         * Reuses an existing helper, otherwise builds one from mediaUri, so bind must have set the
         * URI before the container calls this.
         */
        @Override public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
            if (helper == null) {
                helper = new ExoPlayerViewHelper(this, mediaUri, null, config);
            }
            helper.initialize(container, playbackInfo);
            helper.addEventListener(new Playable.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean b, int i) {
                    // Once playback is ready, the holder's mute state is applied and the loading
                    // spinner is hidden.
                    if(i == Player.STATE_READY){
                        helper.setVolumeInfo(new VolumeInfo(isMuted, 1f));
                        videoProgressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCues(List<Cue> list) {

                }

                @Override
                public void onMetadata(Metadata metadata) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onRenderedFirstFrame() {

                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                }

                @Override
                public void onTimelineChanged(Timeline timeline, @Nullable Object o, int i) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

                }

                @Override
                public void onLoadingChanged(boolean b) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {

                }

                @Override
                public void onPositionDiscontinuity(int i) {

                }

                @Override
                public void onRepeatModeChanged(int i) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean b) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });
        }

        @Override public void play() {
            if (helper != null) {
                helper.play();
            }
            // The spinner is hidden when playing and shown again on pause, so a paused card looks
            // like it is loading.
            videoProgressBar.setVisibility(View.GONE);
        }

        @Override public void pause() {
            if (helper != null) {
                helper.pause();
            }
            videoProgressBar.setVisibility(View.VISIBLE);
        }

        @Override public boolean isPlaying() {
            return helper != null && helper.isPlaying();
        }

        /**
         * Frees the player and clears the reference, so the next initialize builds a new helper
         * from the current mediaUri.
         */
        @Override public void release() {
            if (helper != null) {
                helper.release();
                helper = null;
                videoProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override public boolean wantsToPlay() {
            // The row asks to play only when at least half of it is visible inside the list.
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.5;
        }

        @Override public int getPlayerOrder() {
            // Players are ordered by their adapter position in the list.
            return getAdapterPosition();
        }

        @Override public String toString() {
            return "ExoPlayer{" + hashCode() + " " + getAdapterPosition() + "}";
        }

        /**
         * Only stores the URI; it takes effect when initialize next creates a helper.
         */
        void bind(Uri mediaUri) {
            this.mediaUri = mediaUri;
        }
    }
}
