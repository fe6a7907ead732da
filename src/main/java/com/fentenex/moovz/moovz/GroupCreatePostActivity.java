/*
 * Lets the user write the first post for a group, either a group being created or an existing one
 * opened from its info screen, with @ person mentions and # hashtag suggestions, and then creates
 * the group or posts to it. Typing in the MentionsEditText produces query tokens; the activity
 * sends delayed search requests to the shared data manager, and the results come back as event-bus
 * events that fill one RecyclerView with either people or hashtags. Tapping Expose sends the text,
 * with picked mentions rewritten, as a group create or a group post request. The returned group,
 * the numbered SystemEvents of an optional image upload, and the failure events then decide
 * whether the screen opens the group chat, shows an error or re-enables the button.
 */
package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import air.com.interactech.moovz.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.Moments;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.UserLink;
import com.fentenex.moovz.utility.LinkifyHash;
import com.fentenex.moovz.tokenization.MoovzTokenizer;
import com.fentenex.moovz.tokenization.MoovzTokenizerConfig;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the three spyglass interfaces so the edit text hands query tokens to this activity
 * and asks it to show or hide the suggestion list.
 */
public class GroupCreatePostActivity extends MoovzBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

	private static final String TAG = GroupCreatePostActivity.class.getSimpleName();
	private TextView mGroupPostSubTitle, mTitle, mSubtitle;
	private MentionsEditText mGroupPostET;
	private TextView mGroupPostName, mExpose;
	private ImageView mGroupPostImage;
	private GroupItem mGroup;	
	private RecyclerView mUserListView;
	private PersonMentionAdapter mUserAdapter;
	private List<UserLink> mLinks;
    private Handler mQueryHandler;
    /**
     * The last query built by onQueryReceived. It reads mCurrentQueryToken when it runs, not when
     * it was built, so it always sends the token that is current at that moment.
     */
    private Runnable mQueryRunnable;
    /**
     * Set from the "FromInfo" extra. When true, the image is a stored remote name, Expose posts to
     * the existing group, and success only finishes instead of opening a new chat.
     */
    private boolean mIsInfoMode;
    /**
     * Token text without its leading @ or #. It is also used to filter people and moment results
     * when they arrive.
     */
    private QueryToken mCurrentQueryToken;
    private boolean mIsEditMode;
    private CircularProgressBar mProgressBar;
    /**
     * Starts out built from resources and is replaced by each people result that arrives in event
     * 45.
     */
    private UserLink.PersonLoader people;
    /**
     * Id delivered with event 52 and reused for the chunked upload and for the upload end request.
     */
    private String mFileId;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initUI, which reads mGroup and mIsInfoMode. initButtons comes after
		// initUI because it wires mExpose, which is inflated there.
		handleIntent();
		setContentView(R.layout.activity_groupcreate_post);
		initUI();
		initButtons();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		googleAnalyticsSendScreen("/m/NewGroupExpose");
	}
	
	@Override
	public void onDestroy(){
		// Drops a pending suggestion request so it does not reach the data manager after the
		// screen is gone.
		mQueryHandler.removeCallbacks(mQueryRunnable);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  
		// Returns true without adding items, so the screen adds no menu entries of its own.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	@Subscribe(threadMode = ThreadMode.POSTING)		
	public void onMessageEvent(final SystemEvent event) {
		Log.w(TAG, "onMessageEvent "+event);
		switch(event.getEvent()){
		case 45:
			try {
				// The extra data is a JSON array of people. It is filtered by the current token,
				// and the result goes through onReceiveSuggestionsResult, which installs a new
				// adapter.
				people = new UserLink.PersonLoader(new JSONArray(event.getExtraData()));
				mUserAdapter.notifyDataSetChanged();
	            List<UserLink> suggestions = people.getSuggestions(mCurrentQueryToken);
	            onReceiveSuggestionsResult(new SuggestionsResult(mCurrentQueryToken, suggestions), "user_link");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 53:
		case 55:
			runOnUiThread(new Runnable(){
				public void run(){
					mExpose.setEnabled(true); 
					MoovzBaseActivity.mDataManager.playSound(-1, 1);
					// Only enum values 5 and 3 also show the message and hide the progress bar.
					// Other values only re-enable Expose and play the sound.
					if(event.getEnumValue()==5||event.getEnumValue()==3){
						showShutterMessage(null, getString(R.string.user_can_not_accept_your_message), 0, 0, null, null, null);
						mProgressBar.setVisibility(View.GONE);
					}
				}
			});
			break;
		case 52:
			// This is the image upload chain. requestUploadBegin (called from the group handler)
			// leads to 52, which carries the file id. The local file at the image URL is then
			// uploaded in chunks. 54 ends the upload with the same id, tagged "group-image" for
			// this group. 56 carries the stored image name, which replaces the local path before
			// the chat opens.
			mFileId = event.getExtraData();
			MoovzBaseActivity.mDataManager.requestUploadFileChunked(new File(mGroup.getImageUrl()), mFileId);
			break;
		case 54:
			MoovzBaseActivity.mDataManager.requestUploadEnd(new File(mGroup.getImageUrl()), null, mFileId, "image", "group-image", null, mGroup.getGroupId(), null, false);
			break;
		case 56:
			runOnUiThread(new Runnable(){
				public void run(){
					mGroup.setImageUrl(event.getExtraData());
					Intent intent = new Intent(GroupCreatePostActivity.this, GroupChatActivity.class);
					// The chat is opened with a ConversationItem that carries only the group id
					// and name. The same construction is repeated in the other success paths.
					ConversationItem item = new ConversationItem(mGroup.getGroupId(), "", null, null, null, mGroup.getGroupName(), "", 0, false, "", "");
					intent.putExtra("GroupConversation", new ChatConversationItem(2, mGroup, item, null));
					startActivity(intent);
					finishWithResult();
				}
			});
			break;
		case 131:
			runOnUiThread(new Runnable(){
				public void run(){
					showGeneralDialog("Error creating group", null, getString(R.string.dialog_ok), null, null, null, false);
					mProgressBar.setVisibility(View.GONE);
				}
			});
			break;
		case 132:
			runOnUiThread(new Runnable(){
				public void run(){
					// In info mode the user came from an existing group, so the screen only
					// finishes.
					if(!mIsInfoMode){
						Intent intent = new Intent(GroupCreatePostActivity.this, GroupChatActivity.class);
						ConversationItem item = new ConversationItem(mGroup.getGroupId(), "", null, null, null, mGroup.getGroupName(), "", 0, false, "", "");
						intent.putExtra("GroupConversation", new ChatConversationItem(2, mGroup, item, null));
						startActivity(intent);
					}
					finishWithResult();
				}
			});
			break;	
		case 133:
			runOnUiThread(new Runnable(){
				public void run(){
					showGeneralDialog(null, getString(R.string.cant_send_the_post_now), getString(R.string.dialog_ok), null, null, null, false);
					mExpose.setEnabled(true);
					mProgressBar.setVisibility(View.GONE);
				}
			});
		// Case 133 has no break, so it falls into the empty default and still reaches the base
		// handler.
		default:
		}
		super.onMessageEvent(event);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(GroupItem group) {
		mExpose.setEnabled(true);
		mProgressBar.setVisibility(View.GONE);
		if(group != null){
			if(!mIsInfoMode){
				// A freshly created group counts only the creator as a member.
				group.setMembersNum(1);
			}
			// Carries the image path from the previous mGroup onto the returned group, because the
			// upload events read the file path from mGroup.
			group.setImageUrl(mGroup.getImageUrl());
			mGroup = group;
			// With an image, the screen stays open with Expose disabled and waits for the upload
			// events. Without one, it goes straight to the chat.
			if(mGroup.getImageUrl()!=null){
				MoovzBaseActivity.mDataManager.requestUploadBegin();
				mExpose.setEnabled(false);
				mProgressBar.setVisibility(View.VISIBLE);
			}else{
				Intent intent = new Intent(this, GroupChatActivity.class);
				ConversationItem item = new ConversationItem(mGroup.getGroupId(), "", null, null, null, mGroup.getGroupName(), "", 0, false, "", "");
				intent.putExtra("GroupConversation", new ChatConversationItem(2, mGroup, item, null));
				startActivity(intent);
				finishWithResult();
			}
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Moments moments) {
		if(moments != null && moments.getMoments() != null){
			// Hashtag results share the RecyclerView with people results. Installing a
			// HashtagAdapter replaces the people adapter until the next people result arrives.
			List<MomentItem> suggestions = moments.getSuggestions(mCurrentQueryToken);
			mUserListView.setAdapter(new HashtagAdapter(suggestions));
			mUserListView.setVisibility(moments != null && moments.getMoments() != null && moments.getMoments().size() > 0 ? View.VISIBLE : View.GONE);				
		}
		
	}

	private void handleIntent(){
		Intent intent = this.getIntent();
		// The "Group" extra is required, and without it the activity finishes. "FromInfo" defaults
		// to false.
		if(intent.hasExtra("Group")){
			mGroup = (GroupItem)intent.getSerializableExtra("Group");
			mIsInfoMode = intent.getBooleanExtra("FromInfo", false);
		}else{
			finish();
		}
	}

	private void finishWithResult() {
		Intent finish = new Intent();
		// When the activity is hosted inside a parent activity, the result is set on the parent
		// instead.
		if(getParent()==null){
            setResult(RESULT_OK, finish);
		}else{
            getParent().setResult(RESULT_OK, finish);
		}
        finish();
	}
	
	@Override
	public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
		result.getSuggestions();
		// The result list becomes the backing list of a new adapter each time, rather than being
		// merged into the old one.
		mUserAdapter = new PersonMentionAdapter(result.getSuggestions());
		mUserListView.setAdapter(mUserAdapter);
	}

	@Override
	public List<String> onQueryReceived(final QueryToken queryToken) {
            // Only the "user_link" bucket is returned, whatever the token type.
            List<String> buckets = Arrays.asList("user_link");	           
            // The token string keeps its trigger character, and substring(1) strips it: "@ann"
            // becomes "ann" and "#summer" becomes "summer".
            if(queryToken.getTokenString().startsWith("@")){
            	//This means a person tag search
            	mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
                mQueryRunnable = new Runnable(){
					@Override
					public void run() {
		            	MoovzBaseActivity.mDataManager.requestProfileTagSuggestions(null, mCurrentQueryToken.getTokenString(), 0, 100);
		        } };     	
            } else if(queryToken.getTokenString().startsWith("#")) {
            	//This means is a hashtag
            	mCurrentQueryToken = new QueryToken(queryToken.getTokenString().substring(1));
            	mQueryRunnable = new Runnable() {
					@Override
					public void run() {
		            	MoovzBaseActivity.mDataManager.requestHashtagSearch(mCurrentQueryToken.getTokenString(), 0, 100);
					}
				};
            }
            // Removes any earlier posting of this same runnable object, then schedules it after
            // the delay from preferences, which defaults to 300 ms.
            mQueryHandler.removeCallbacks(mQueryRunnable);
            mQueryHandler.postDelayed(mQueryRunnable, mPreferenceManager.getInt("autosuggestions_delay", 300));
            // The list is shown at once and keeps the previous results until new ones arrive.
            displaySuggestions(true);
            return buckets;
	}  
	
    @Override
    public void displaySuggestions(boolean display) {
        if (display) {
            mUserListView.setVisibility(View.VISIBLE);
        }
        else {
        	mUserListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        return mUserListView.getVisibility() == View.VISIBLE;
    }
    
	private void initUI() {
		mQueryHandler = new Handler();
		mGroupPostSubTitle = (TextView)findViewById(R.id.groupcreatepost_subtitle);
		mGroupPostET = (MentionsEditText)findViewById(R.id.groupcreatepost_et);	
		mGroupPostName = (TextView)findViewById(R.id.groupcreatepost_name);
		mGroupPostImage = (ImageView)findViewById(R.id.groupcreatepost_image);
		mUserListView = (RecyclerView)findViewById(R.id.groupcreatepost_userlist);
		mProgressBar = (CircularProgressBar)findViewById(R.id.groupcreatepost_progressbar);
		
		mGroupPostSubTitle.setTypeface(regular);
		mGroupPostName.setTypeface(regular);
		mGroupPostET.setTypeface(regular);
		
		// With info mode, a group id and an image, the image URL is a stored name loaded remotely
		// as the s3 prefix, the relative path, the group id, "/", the name and the ending.
		// Otherwise the image URL is a local file path, or the default drawable is used.
		if(mIsInfoMode&&!TextUtils.isEmpty(mGroup.getGroupId())&&!TextUtils.isEmpty(mGroup.getImageUrl())){
			GlideApp.with(this)
			.asDrawable()
			.error(R.drawable.ic_profileimage_feed)
			.placeholder(R.drawable.ic_profileimage_feed)
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.circleCrop()
			.transition(DrawableTransitionOptions.withCrossFade())
			.load(mPreferenceManager.getString("s3_user_url", "")+getURLRelParam(4)+mGroup.getGroupId()+"/"+mGroup.getImageUrl()+getURLEnding("image"))
			.into(mGroupPostImage);
		}else{
			if(!TextUtils.isEmpty(mGroup.getImageUrl())){
				mGroupPostImage.setImageURI(Uri.fromFile(new File(mGroup.getImageUrl())));
			}else{
				mGroupPostImage.setImageResource(R.drawable.default_conversation_group);
			}
		}
		mGroupPostName.setText(mGroup.getGroupName());
		
		// The skip link is offered only when creating a group that already has member ids, not in
		// info mode.
		if(mGroup!=null&&mGroup.getGroupUserIdList()!=null&&mGroup.getGroupUserIdList().size()>0&&!mIsInfoMode){
			String skipStep = getString(R.string.skip_step);
			String text = getString(R.string.you_can_expose_your_group)+skipStep;
		    SpannableString spannableString = new SpannableString(text);
		    ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {	
					googleAnalyticsSendEvent("Newgroup", "skip expose", null);
					Intent intent = new Intent(GroupCreatePostActivity.this, GroupChatActivity.class);
					ConversationItem item = new ConversationItem(mGroup.getGroupId(), "", null, null, null, mGroup.getGroupName(), "", 0, false, "", "");
					intent.putExtra("GroupConversation", new ChatConversationItem(2, mGroup, item, null));
					startActivity(intent);
					finishWithResult();
				}
		    };
		    // The span covers only the appended skip text. For example, a 40-character intro plus
		    // a 9-character skip gives length 49, so the span runs from 40 to 49.
		    spannableString.setSpan(clickableSpan, spannableString.length() - skipStep.length(), spannableString.length(), 0);
			mGroupPostSubTitle.setText(spannableString);
			// Without LinkMovementMethod, the ClickableSpan would not receive taps.
			mGroupPostSubTitle.setMovementMethod(new LinkMovementMethod());
		}else{
			mGroupPostSubTitle.setText(getString(R.string.you_can_expose_and_go_back));
		}
		
		// In edit mode the list starts from the group's existing links; otherwise it starts empty.
		mLinks = (mIsEditMode?mGroup.getUserLinks():new ArrayList<UserLink>());
		
		people = new UserLink.PersonLoader(getResources());			
		
		MoovzTokenizerConfig.Builder builder = new MoovzTokenizerConfig.Builder();
		// Minimum numbers of typed characters before a query is made, read from preferences: 2 for
		// users and 4 for hashtags by default.
		builder.setThresholdPrimary(mPreferenceManager.getInt("autosuggestions_user_min_key", 2));
		builder.setThresholdSecondary(mPreferenceManager.getInt("autosuggestions_hashtag_min_key", 4));
		mGroupPostET.setTokenizer(new MoovzTokenizer(builder.build()));
        // Set this class to listen for suggestions query's
        mGroupPostET.setQueryTokenReceiver(this);     
        mGroupPostET.setSuggestionsVisibilityManager(this);
        mUserListView.setLayoutManager(new LinearLayoutManager(this));
        // An empty adapter makes the list valid before the first result arrives.
        mUserAdapter = new PersonMentionAdapter(new ArrayList<Suggestible>());
        mUserListView.setAdapter(mUserAdapter);	        		
		
        ActionBar supportActionBar = getSupportActionBar();
		View actionBarView = LayoutInflater.from(this)
				.inflate(R.layout.actionbar_imagebutton, null);
		mExpose = ((TextView) actionBarView.findViewById(R.id.actionbar_action1));
		mTitle = ((TextView) actionBarView.findViewById(R.id.actionbar_title));
		mSubtitle = ((TextView) actionBarView.findViewById(R.id.actionbar_subtitle));
		
		mExpose.setTypeface(regular);
		mTitle.setTypeface(regular);
		mSubtitle.setTypeface(regular);
		
		// The label depends on whether the group has member ids. The Expose click uses the same
		// test to choose between a post and a create.
		mExpose.setText(getString((mGroup.getGroupUserIdList()!=null&&mGroup.getGroupUserIdList().size()>0?R.string.expose:R.string.create)));
		mTitle.setText(getString(R.string.expose_your_group));
		mSubtitle.setText(mGroup.getGroupName());
		
		mTitle.setVisibility(View.VISIBLE);
		mSubtitle.setVisibility(View.VISIBLE);
		
        // Places the custom action bar view on the right, filling the bar's height.
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
        layout.gravity = Gravity.RIGHT;
        supportActionBar.setCustomView(actionBarView, layout);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setElevation(0);
	}
	
	private class PersonMentionAdapter extends RecyclerView.Adapter<PersonViewHolder> {
	
        private List<? extends Suggestible> suggestions = new ArrayList<>();
	
	    public PersonMentionAdapter(List<? extends Suggestible> suggestions) {
	        this.suggestions = suggestions;
	    }
	
	    @Override
	    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	        View view = inflater.inflate(R.layout.item_user_link, parent, false);
	        return new PersonViewHolder(view);
	    }
	
	    @Override
	    public void onBindViewHolder(PersonViewHolder holder, int position) {
	        Suggestible suggestible = suggestions.get(position);
            // The list may hold any Suggestible. Rows that are not a UserLink are left unbound.
            if (!(suggestible instanceof UserLink)) {
                return;
            }
            final UserLink userLink = (UserLink) suggestible;
	        holder.name.setText(userLink.getNickname());
	        // Shows the location as "country name, city".
	        holder.location.setText(MoovzBaseActivity.mDataManager.getCountryName(userLink.getCountryCode()) + ", " + userLink.getCity());
	        int resId = getResources().getIdentifier("drawable/" + userLink.getCountryCodeLower(), null, getPackageName());
			// getIdentifier returns 0 when no drawable is named after the lowercased country code,
			// and then the lgbt drawable is shown.
			holder.flag.setImageResource((resId>0?resId:R.drawable.lgbt));
	        if(!TextUtils.isEmpty(userLink.getUserId())&&!TextUtils.isEmpty(userLink.getPictureId())){
		        GlideApp.with(GroupCreatePostActivity.this)
				.asDrawable()
				.error(R.drawable.ic_profileimage_feed)
				.placeholder(R.drawable.ic_profileimage_feed)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.circleCrop()
				.transition(DrawableTransitionOptions.withCrossFade())
				.load(mPreferenceManager.getString("s3_user_url", "")+userLink.getUserId()+"/profile/"+userLink.getPictureId()+"_r120.png")
				.into(holder.userImage);
	        }else{
		        holder.userImage.setImageResource(R.drawable.ic_profileimage_feed);
	        }
	        
	        holder.itemView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	mGroupPostET.insertMention(userLink);
	            	// After insertMention the cursor sits just past the mention. The start is the
	            	// cursor minus the nickname length minus one more character: with the cursor
	            	// at 10 and the nickname "ann", start is 6 and end is 10. A space is then
	            	// inserted at the cursor.
	            	userLink.setStartIndex(mGroupPostET.getSelectionStart() - 1 - userLink.getNickname().length());
	            	userLink.setEndIndex(mGroupPostET.getSelectionStart());
	            	mGroupPostET.getText().insert(mGroupPostET.getSelectionStart(), " ");
	                // Recorded so the mention can be rewritten when Expose is tapped.
	                mLinks.add(userLink);
	                // Clearing the adapter and hiding the list keeps the old results from showing
	                // again until the next query.
	                mUserListView.setAdapter(null);
	                displaySuggestions(false);
	                mGroupPostET.requestFocus();
	            }
	        });
	    }
	
	    @Override
	    public int getItemCount() {
	        return suggestions.size();
	    }
	}
	
    private static class PersonViewHolder extends RecyclerView.ViewHolder {
	    TextView name, location;
	    ImageView userImage, flag;
	
	    public PersonViewHolder(View itemView) {
	        super(itemView);
	        name = (TextView) itemView.findViewById(R.id.user_link_name);
	        location = (TextView) itemView.findViewById(R.id.user_link_location);
	        userImage = (ImageView) itemView.findViewById(R.id.user_link_image);
	        flag = (ImageView) itemView.findViewById(R.id.user_link_flag);
	        name.setTypeface(regular);
	        location.setTypeface(regular);
	    }
	}	
    
	private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
		
	    private List<? extends Suggestible> suggestions = new ArrayList<>();
		
	    public HashtagAdapter(List<? extends Suggestible> suggestions) {
	        this.suggestions = suggestions;
	    }
	
	    @Override
	    public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	        View view = inflater.inflate(R.layout.item_hashtag, parent, false);
	        return new HashtagViewHolder(view);
	    }
	
	    @Override
	    public void onBindViewHolder(HashtagViewHolder holder, int position) {
	        Suggestible suggestible = suggestions.get(position);
            if (!(suggestible instanceof MomentItem)) {
                return;
            }
            final MomentItem hashtag = ((MomentItem) suggestible);
            holder.hashtag.setText(hashtag.getHashtag());	        	       

	        holder.itemView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	// Picked hashtags are not stored in mLinks. Hashtags are collected from the
	            	// text with the tag pattern on Expose.
	            	mGroupPostET.insertMention(hashtag);
	                mUserListView.setAdapter(null);
	                displaySuggestions(false);
	                mGroupPostET.requestFocus();
	            }
	        });
	    }
	
	    @Override
	    public int getItemCount() {
	        return suggestions.size();
	    }
	}
	
	private static class HashtagViewHolder extends RecyclerView.ViewHolder {
	    TextView hashtag;
	
	    public HashtagViewHolder(View itemView) {
	        super(itemView);
	        hashtag = (TextView) itemView.findViewById(R.id.item_hashtag_text);
	        hashtag.setTypeface(regular);
	    }
	}
	
	private void initButtons(){
		mExpose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				googleAnalyticsSendEvent("Newgroup", "expose", null);
				// Stays disabled, with the progress bar visible, until a later event re-enables
				// it: 53 or 55, 133, or the group result.
				mExpose.setEnabled(false);
				mProgressBar.setVisibility(View.VISIBLE);
				String text = mGroupPostET.getText().toString();
				// The raw text is stored first, so empty text is sent as it is.
				mGroup.setLastMessage(text);
				if(!TextUtils.isEmpty(text)){
					googleAnalyticsSendEvent("Newgroup", "Post description", null);
					// Every match of the shared tag pattern is recorded as a recent hashtag.
					Matcher matcher = DataManager.mTagMatcher.matcher(text);
					while (matcher.find()) {
						MoovzBaseActivity.mDataManager.addLastHashtag(matcher.group());
					}
					if(mLinks!=null&&mLinks.size()>0){
						StringBuilder sb = new StringBuilder(text);
						// Goes from the last picked link back to the first. Presence is checked
						// against the original text, not the builder being rewritten.
						for(int i = mLinks.size()-1; i >= 0; i--){
							if(text.contains("@"+mLinks.get(i).getNickname())){
								changeTagToPattern(mLinks.get(i), sb);
							}
						}
						text = sb.toString();
						// Kept until the post succeeds, so a second tap after a failed send
						// rewrites the tags again.
					}
					mGroup.setLastMessage(text);
				}
				// A group with member ids, or one opened from its info screen, gets a post.
				// Otherwise the group is created in one request with its name, description, ids
				// and the message.
				if((mGroup.getGroupUserIdList()!=null&&mGroup.getGroupUserIdList().size()>0)||mIsInfoMode){
					MoovzBaseActivity.mDataManager.requestGroupPostCreate(mGroup.getGroupId(), mGroup.getLastMessage());
				}else{
					MoovzBaseActivity.mDataManager.requestGroupCreate(mGroup.getGroupName(), mGroup.getGroupDescription(), 
						mGroup.getGroupUserIdList(), mGroup.getLastMessage(), 1);
				}
			}
		});
		
		mGroupPostET.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable e) {
				// Runs after every edit, including the space inserted after a mention. The second
				// pass uses the same tag pattern that Expose uses to collect hashtags.
				LinkifyHash.addLinks(e, 1);
				LinkifyHash.addLinks(e, DataManager.mTagMatcher, null);
			}
		
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
			public void onTextChanged(CharSequence s, int start, int before, int count) {}        	
		});
	}
}
