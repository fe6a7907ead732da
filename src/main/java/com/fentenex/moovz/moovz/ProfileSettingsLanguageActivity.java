/*
 * Shows a checkable list of languages and keeps the user's choice in preferences until the user
 * leaves the screen. Two string-array resources are parsed into parallel Country lists: one feeds
 * the adapter's rows and the other supplies the code stored on a tap. A tap writes both preference
 * keys at once and redraws the list so the check mark moves to the tapped row. On back or Up after
 * any change, saveLanguage sends the stored code to the data manager and asks for a restart
 * instead of closing the screen.
 */
package com.fentenex.moovz.moovz;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import air.com.interactech.moovz.R;

import com.fentenex.moovz.model.Country;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;

import java.util.ArrayList;
import java.util.List;

public class ProfileSettingsLanguageActivity extends MoovzBaseActivity {

	private static final String TAG = ProfileSettingsLanguageActivity.class.getSimpleName();

    private JazzyListView mLanguageList;
	private LanguageAdapter mLanguagedapter;
    /**
     * Row source for the adapter; its codes are compared case-insensitively against
     * "user_language_country_code" to decide which row is checked.
     */
    private List<Country> mLanguages;
    /**
     * Read by the same position as mLanguages, so both arrays must list their entries in the same
     * order and be at least as long as mLanguages.
     */
    private List<Country> mLanguageCodes;
    /**
     * Set on the first tap and never cleared, so after any tap every back or Up press goes to
     * saveLanguage.
     */
    private boolean mIsChanged;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettingslanguage);

        mLanguages = parseStringArrayToList(R.array.languages_array);
        mLanguageCodes = parseStringArrayToList(R.array.languagecode_array);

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
        googleAnalyticsSendScreen("/m/Settings/ChangeLanguage");
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Getting user click on Back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Returning true consumes the key, so after a change the activity stays open under the
       // restart dialog; with no change the default handling closes it.
       if (keyCode == KeyEvent.KEYCODE_BACK) {
           if(mIsChanged) {
               saveLanguage();
               return true;
           }
       }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        // Mirrors onKeyDown: a change leads to the save and restart dialog, otherwise the screen
        // closes as for back.
        if(mIsChanged) {
            saveLanguage();
        } else {
            onBackPressed();
            finish();
        }

        return true;
    }

    //BEGIN Initialize UI related methods.
    private void initUI() {
        mLanguageList = (JazzyListView)findViewById(R.id.profilesettings_language_list);
        mLanguagedapter = new LanguageAdapter();
        mLanguageList.setAdapter(mLanguagedapter);
    }

    private void initButtons() {

        mLanguageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both keys are written from the same position; getView then reads the
                // country-code key, so notifyDataSetChanged must follow to rebind every visible
                // row's selected state.
                mPreferenceManager.setString("user_language_code", mLanguageCodes.get(position).getCode());
                mPreferenceManager.setString("user_language_country_code", mLanguages.get(position).getCode());
                mLanguagedapter.notifyDataSetChanged();
                mIsChanged = true;
            }
        });
    }
    // END Initialize UI related methods.

    private void saveLanguage() {
        // Sends whatever code is stored, falling back to "en" if none was ever written.
        mDataManager.requestUpdateProfileLanguage(mPreferenceManager.getString("user_language_code", "en"));
        showRestartDialog("Language changed", "In order for the changes to take effect we'll need to restart the app");
    }

    // BEGIN Adapter and ViewHolder implementation.
    private class LanguageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty list yields zero rows.
            if(mLanguages == null || mLanguages.size() <=0 ) {
                return 0;
            } else {
                return mLanguages.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return mLanguages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Country language = mLanguages.get(position);

            ViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                // Inflating with attachToRoot false lets the ListView attach the row itself; the
                // holder is stored on the view's tag so recycled rows skip the findViewById
                // lookups.
                convertView = inflater.inflate(R.layout.item_language, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.language = (TextView) convertView.findViewById(R.id.language_text);
                viewHolder.checkBox = (ImageButton) convertView.findViewById(R.id.language_cb);

                viewHolder.language.setTypeface(bold);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.language.setText(language.getName());

            // Evaluated for every bound row, so the check mark always reflects the latest tap;
            // with nothing stored, the row whose code matches "US" ignoring case is shown
            // selected.
            String languageCode = mPreferenceManager.getString("user_language_country_code", "US");
            viewHolder.checkBox.setSelected(languageCode.equalsIgnoreCase(language.getCode()));

            return convertView;
        }
    }

    private static class ViewHolder {
        TextView language;
        ImageButton checkBox;
    }
    // END Adapter and ViewHolder implementation.

    private List<Country> parseStringArrayToList(int resArray) {
        String[] languages = getResources().getStringArray(resArray);
        List<Country> languagesList = new ArrayList<>(languages.length);

        for(String language: languages) {
            // The limit of 2 splits only at the first bar, so "a|b|c" gives "a" and "b|c"; an
            // entry without a bar yields one element and index 1 throws.
            String[] currentLanguage = language.split("\\|", 2);
            // The text after the bar is passed first and the text before it second, so "a|b"
            // becomes new Country("b", "a").
            Country currentCountry = new Country(currentLanguage[1], currentLanguage[0]);
            languagesList.add(currentCountry);
        }

        return languagesList;
    }
}
