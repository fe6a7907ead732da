/*
 * Lets the user pick languages from all ProfileExtended.Language values and returns the choice as
 * a comma-separated string of ids. The caller must pass the "Languages" extra; it is split into
 * mChosenLanguages, row taps toggle entries, and back returns the joined string with RESULT_OK
 * under the same key. An id is a row position plus one, and rows follow the enum's declaration
 * order. Reordering the enum therefore changes which language a stored id means.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fentenex.moovz.model.ProfileExtended;
import com.fentenex.moovz.utility.jazzylistview.JazzyListView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ProfileEditLanguageActivity extends MoovzBaseActivity {

    private static final String TAG = ProfileEditLanguageActivity.class.getSimpleName();

    private JazzyListView mLanguageList;
    private List<ProfileExtended.Language> mLanguages;
    /**
     * Holds ids as decimal strings in tap order; that order is kept when the list is joined on
     * back.
     */
    private LinkedList<String> mChosenLanguages;
    private LanguageAdapter mLanguagedapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
        setContentView(R.layout.activity_profilesettingslanguage);

        // The list is backed by the enum's values() array, so row order and every id derived from
        // it follow declaration order.
        mLanguages = Arrays.asList(ProfileExtended.Language.values());
        initUI();
        initButtons();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // Without the extra the activity finishes. An empty extra gives an empty list rather than
        // a list holding one "" entry, which split would produce.
        if (intent.hasExtra("Languages")) {
            // load saved chosen languages
            if (!TextUtils.isEmpty(intent.getStringExtra("Languages")))
                mChosenLanguages = new LinkedList<>(Arrays.asList(intent.getStringExtra("Languages").split(",")));
            else mChosenLanguages = new LinkedList<>();

        } else finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Bundle params = new Bundle();
        // Chosen ids ["2", "5"] become "2,5"; an empty list becomes "".
        params.putString("Languages", TextUtils.join(",", mChosenLanguages));
        Intent intent = new Intent();
        intent.putExtras(params);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going through onBackPressed sets the result before the screen closes, so the
                // toolbar's back returns the selection too.
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initUI() {
        mLanguageList = findViewById(R.id.profilesettings_language_list);
        mLanguagedapter = new LanguageAdapter();
        mLanguageList.setAdapter(mLanguagedapter);
    }

    private void initButtons() {
        mLanguageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long longPos) {
                // longPos is the adapter's getItemId, position plus one, so tapping the first row
                // toggles "1". Matching is by exact string, so saved ids must use the same plain
                // decimal form.
                if (mChosenLanguages.contains(String.valueOf(longPos)))
                    mChosenLanguages.remove(String.valueOf(longPos));
                else mChosenLanguages.add(String.valueOf(longPos));
                // Redraws the rows so each checkbox reflects the updated list.
                mLanguagedapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the screen shows an empty options menu.
        return true;
    }

    private class LanguageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (mLanguages != null && mLanguages.size() > 0) ? mLanguages.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return mLanguages.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Ids start at 1 rather than 0; the click listener and the checkbox state both use
            // this value, never the raw position.
            return pos + 1;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            final ProfileExtended.Language language = mLanguages.get(pos);

            final ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_language, parent, false);
                holder = new ViewHolder();
                holder.language = view.findViewById(R.id.language_text);
                holder.checkBox = view.findViewById(R.id.language_cb);
                holder.language.setTypeface(MoovzBaseActivity.bold);
                view.setTag(holder);
            } else holder = (ViewHolder) view.getTag();

            holder.language.setText(ProfileExtended.Language.getName(language.getValue()));
            // The selected state, not a checked state, marks the language; the ImageButton's
            // drawable must react to selection to show it.
            holder.checkBox.setSelected(mChosenLanguages.contains(String.valueOf(getItemId(pos))));

            return view;
        }
    }

    private static class ViewHolder {
        TextView language;
        ImageButton checkBox;
    }
}
