/*
 * Inflates the settings screen from the preferences XML resource, then rewrites the bandwidth list
 * so it keeps only entries whose numeric value is at or below a fixed cap. It also sets that
 * list's default and adds a right-aligned footer row showing the client version string from
 * OnLiveLib.
 */
package com.brimetia.client;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

public class Preferences extends PreferenceActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preferences);

        int maxBitrate = 4000;
        int defBitrate = 3000;
        // The cap. Entries whose value is above it are dropped: for values 2000, 3000 and 5000
        // against 4000, only 2000 and 3000 survive.
        int limitBitrate = 4000;
        
        Log.d("OnLive", "Max bitrate = " + Integer.toString(maxBitrate));
        Log.d("OnLive", "Default bitrate = " + Integer.toString(defBitrate));
        
        ListPreference bitrateList = (ListPreference)findPreference("bandwidthPreference");
        
        CharSequence[] bitsValues = bitrateList.getEntryValues();
        CharSequence[] bitsTitles = bitrateList.getEntries();

        ArrayList<CharSequence> limitedValues = new ArrayList<CharSequence>();
        ArrayList<CharSequence> limitedTitles = new ArrayList<CharSequence>();

        for (int i = 0; i < bitsValues.length; ++i) {
            // Each entry value must parse as an integer; a non-numeric value makes parseInt throw
            // and aborts onCreate.
            int curEntry = Integer.parseInt(bitsValues[i].toString());
            
            if (curEntry <= limitBitrate) {
                // Values and titles are appended in the same pass, so their indices stay paired
                // after filtering.
                limitedValues.add(bitsValues[i]);
                limitedTitles.add(bitsTitles[i]);
            }
        }
        bitrateList.setEntries(limitedTitles.toArray(new CharSequence[limitedTitles.size()]));
        bitrateList.setEntryValues(limitedValues.toArray(new CharSequence[limitedValues.size()]));
        bitrateList.setDefaultValue(defBitrate);
        
        TextView versionTextView = new TextView(this);
        versionTextView.setGravity(Gravity.RIGHT);
        versionTextView.setText(OnLiveLib.getClientVersion());
        getListView().addFooterView(versionTextView);
        
    }
}
