/*
 * Produces test data and diagnostics: fake feed items with related comments and likes, on-screen
 * signing-key hashes, and a Google account user name. One instance lives in a static field, and
 * the static context is replaced on each later getInstance call, so methods use the most recent
 * context. killManager drops the instance so the next getInstance builds a new one with a fresh
 * Random.
 */
package com.fentenex.moovz.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.RelatedData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class TestManager {
	private static final String TAG = TestManager.class.getSimpleName();
	private static Context mContext;
	private static TestManager mInstance = null;
	private Random random;

	public static TestManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TestManager(context);
		} else {
			mContext = context;
		}
		return mInstance;
	}

	private TestManager(Context context) {
		TestManager.mContext = context;
		random = new Random();
	}

	public void killManager() {
		Log.w(TAG, "killManager on TestManager called");
		mInstance = null;
	}
	
	/**
	 * Logs and toasts the Base64 SHA-1 hash of each signing certificate of the fixed package; a
	 * missing package or digest algorithm is only logged.
	 */
	public void showKeyHash() {
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo("air.com.fentenex.moovz", PackageManager.GET_SIGNATURES); 
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.e("MY KEY HASH:", keyhash);
				Toast.makeText(mContext.getApplicationContext(), keyhash, Toast.LENGTH_LONG).show();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MY KEY HASH:", "NameNotFoundException" + e.getStackTrace());
		} catch (NoSuchAlgorithmException e) {
			Log.e("MY KEY HASH:", "NoSuchAlgorithmException" + e.getStackTrace());
	    }
	}
	
	
	/**
	 * Returns the part before the first @ of the first Google account name, or Default when there
	 * is no account or the split yields no parts.
	 */
	private String getUserDeviceGoogleAccountName() {
		List<String> userName = new LinkedList<String>();
		Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
		for (Account account : accounts) {
		   userName.add(account.name);
		}
		
		String _userName="Default";
		if(!userName.isEmpty() && userName.get(0) != null){
			String[] _arr = userName.get(0).split("@");
			if (_arr.length > 0){
				if(_arr[0]!= null){
					_userName = _arr[0];
				}
			}
		}
		return _userName;
	}
	
	/**
	 * Returns size2 items whose user names are random numbers from 0 to size2 - 1; for example
	 * size2 = 3 gives three items each named 0, 1 or 2. nextInt needs a positive bound, which the
	 * len > 0 guard ensures.
	 */
	public List<FeedItem> generateFeedList(int size2){
		int size = size2;
		ArrayList<FeedItem> list = new ArrayList<FeedItem>(size2);
		
		size = size < 0? 0 : size2;
				
		int len = size;
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				FeedItem item = new FeedItem();
				item.setUserName(String.valueOf(random.nextInt(size2)));
				item.setMediaTitle("Just some Random Text");
				list.add(item);
			}
		}
		return list;
	}
	
	/**
	 * Replaces the item's related data with a fixed set: one comment with five likes tagging one
	 * profile, three likes with distinct ids, and an empty feed list.
	 */
	public void adRel(FeedItem fi){
		List<Comment> comments = new ArrayList<Comment>();
		ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();
		List<Like> likes = new ArrayList<Like>(); 
		ProfileItem profile = new ProfileItem();
		profile.setUserId("d8b49a9d-fe0f-4503-87c2-e4a9b849f16a");
		profile.setAge(26);
		profile.setCountryCode("US");
		ArrayList<ProfileItem> profiles = new ArrayList<ProfileItem>();
		profiles.add(profile);
		
		Comment comment = new Comment();
		comment.setDescription("Comment description");
		comment.setLikesNum(5);
		comment.setTaggedProfiles(profiles);
		comments.add(comment);
		
		Like like = new Like();
		like.setUserId("2d818b3f-f686-446e-a8de-93d73bb1cfba");
		like.setUserName("aaa");
		like.setCountryCode("US");
		likes.add(like);
		// A new object is needed each time, since reusing one Like would add the same instance
		// three times.
		like = new Like();
		like.setUserId("2d818b3f-f686-446e-a8de-93d73bb1cfbb");
		like.setUserName("bbb");
		like.setCountryCode("US");
		likes.add(like);
		like = new Like();
		like.setUserId("2d818b3f-f686-446e-a8de-93d73bb1cfbc");
		like.setUserName("ccc");
		like.setCountryCode("US");
		likes.add(like);
		
		RelatedData relatedData = new RelatedData(comments, feedItems, likes, true);
		fi.setRelatedData(relatedData);
	}
}
