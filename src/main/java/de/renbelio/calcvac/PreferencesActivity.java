/*
 * Shows the app settings from an XML resource and keeps each list and text entry's summary equal
 * to its current value. The about entries get their link constants and the app version as
 * summaries. While the screen is in the foreground, a change listener refreshes the changed
 * entry's summary and calls applySettings. That method copies the point count and resolution into
 * static fields of MainActivity. Clicking an about entry opens its address or an info screen.
 */
package de.renbelio.calcvac;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/** 
 * Activity showing the app preferences and the about links.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	// Store web page for various app settings
	private static final String HOMEPAGE = "https://repo.example/calcvac/Calcvac-Android";
	private static final String WIKI_PAGE = "https://repo.example/calcvac/Calcvac-Android/wikis/home";
	private static final String FORUM_PAGE = "https://repo.example/calcvac/Calcvac-Android/issues";
	private static final String EXAMPLES_PAGE = "https://repo.example/calcvac/Calcvac_examples";
	private static final String ISSUES_PAGE = "https://repo.example/calcvac/Calcvac-Android/issues";
	private static final String SOURCE_PAGE = "https://repo.example/calcvac/Calcvac-Android";
	private static final String LICENSE_PAGE = "https://repo.example/calcvac/Calcvac-Android/raw/master/LICENSE";
	private static final String HERA_03_23 = "http://library.example/reports/2003/HERA-03-23.pdf";
	private static final String MANUAL_PAGE = "https://repo.example/calcvac/Calcvac-Android/raw/master/doc/User-Manual/Calcvac-manual-2.01.pdf";


	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		//Fill About-Summaries with application specific strings
		Preference about_version = findPreference("about_version");
		// The version comes from the installed package; applicationVersion falls back to
		// "unknown".
		about_version.setSummary(applicationVersion(this));
	
		// The same constants are opened in onPreferenceTreeClick, so editing one changes both the
		// shown summary and the click target; about_guestbook uses ISSUES_PAGE for both.
		Preference about_homepage = findPreference("about_homepage");
		about_homepage.setSummary(HOMEPAGE);
		
		Preference about_guestbook = findPreference("about_guestbook");
		about_guestbook.setSummary(ISSUES_PAGE);  
	    
		Preference about_forum = findPreference("about_forum");
		about_forum.setSummary(FORUM_PAGE);

		Preference about_example_programs = findPreference("about_example_programs");
		about_example_programs.setSummary(EXAMPLES_PAGE);

		Preference about_manual = findPreference("about_manual");
		about_manual.setSummary(MANUAL_PAGE);  
	    
		Preference about_herareport = findPreference("about_herareport");
		about_herareport.setSummary(HERA_03_23);
		
		PreferenceScreen prefScreen = getPreferenceScreen();
		
		// Set the summary text for all the list preferences to their current values
		for (int i=0; i<prefScreen.getPreferenceCount(); i++)
		{  

			initSummary(prefScreen.getPreference(i));
		}

	}  

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
	    // Unregister the listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){

		// findPreference gives null for a key not shown on this screen; updatePrefSummary's
		// instanceof checks then skip it, while applySettings still runs.
		Preference pref = findPreference(key);		
		// Change the summary text when the list preference value changes
		updatePrefSummary(pref);
		applySettings(sharedPreferences);
	}

	/** Sets MainActivity.nplot and resolution from the stored settings. */
	static void applySettings(SharedPreferences sharedPreferences) {
        // Both values are recomputed on every key change, whatever key changed. nplot is at least
        // 32 and truncated toward zero: "10" gives 32, "100.7" gives 100.
        // A cleared or non-numeric entry keeps the value before.
        try {
            MainActivity.nplot=(int)Math.max(32,Double.parseDouble(sharedPreferences.getString("prefs_numpoints", "3072")));
        } catch (NumberFormatException e) {}
        try {
            MainActivity.resolution=Double.parseDouble(sharedPreferences.getString("prefs_resolution", "0.001"));
        } catch (NumberFormatException e) {}
        // A zero or negative entry falls back to 1e-3, the same as the default "0.001"; for
        // example "-2" becomes 0.001.
        if(MainActivity.resolution<=0)MainActivity.resolution=1e-3;
	}

	
	// Go through all settings and initate the summary strings
	private void initSummary(Preference p) {
		
		// Categories only group items, so the method recurses into their children; any other
		// preference, including a nested PreferenceScreen, has its summary set directly.
		if (p instanceof PreferenceCategory)
		{
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i=0; i<pCat.getPreferenceCount(); i++)
				initSummary(pCat.getPreference(i));
		}
		else
			updatePrefSummary(p);
	}
	
	// Set the summary string to a specific setting
	private void updatePrefSummary(Preference p)
	{
		// The two checks are independent. A ListPreference shows its selected entry label, not the
		// stored value, and an EditTextPreference shows its raw text. Other types, and null, keep
		// whatever summary they have.
		if (p instanceof ListPreference)
	    {
			ListPreference listPref = (ListPreference) p;
	        p.setSummary(listPref.getEntry()); 
	    }
		
		if (p instanceof EditTextPreference)
	    {
			EditTextPreference editTextPref = (EditTextPreference) p;
	        p.setSummary(editTextPref.getText()); 
	    }
	}
	
	// Get the current build version number of the application	
    static String applicationVersion(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // versionName is read from the running package's own info; "unknown" is returned only
            // when that lookup fails.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }
    
	@Override
	// Launch URL or info screen for individual clicked preference
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		// Each key is compared with the literal on the left, so a preference without a key gives
		// null and matches no branch.
		final String key = preference.getKey();
			
		// Each link entry opens its address in an external viewer and then closes this screen;
		// about_version is the only entry that opens an in-app screen and leaves this one open.
		if ("about_license".equals(key)) {
			startActivity(new Intent(Intent.ACTION_VIEW, 
						  Uri.parse(LICENSE_PAGE)));
			this.finish();
			
		} else if ("about_version".equals(key)) {
			startActivity(new Intent(this, InfoActivity.class));
			
		} else if ("about_example_programs".equals(key)) {
			startActivity(new Intent(Intent.ACTION_VIEW, 
					  Uri.parse(EXAMPLES_PAGE)));
			this.finish();
			
		} else if ("about_source".equals(key)) {
			startActivity(new Intent(Intent.ACTION_VIEW, 
					  Uri.parse(SOURCE_PAGE)));
			this.finish();
			
		} else if ("about_homepage".equals(key)) {
			startActivity(new Intent(Intent.ACTION_VIEW, 
					  Uri.parse(HOMEPAGE)));
	  		this.finish();

		} else if ("about_guestbook".equals(key)) {
	    	startActivity(new Intent(Intent.ACTION_VIEW, 
					  Uri.parse(ISSUES_PAGE)));
	  		this.finish();
			
		} else if ("about_wiki".equals(key)) {
	    	startActivity(new Intent(Intent.ACTION_VIEW, 
					  Uri.parse(WIKI_PAGE)));
	  		this.finish();
			
		} else if ("about_forum".equals(key)) {
	    	startActivity(new Intent(Intent.ACTION_VIEW, 
					  Uri.parse(FORUM_PAGE)));
	  		this.finish();
	  		
		} else if ("about_manual".equals(key)) {
	    	startActivity(new Intent(Intent.ACTION_VIEW, 
					  Uri.parse(MANUAL_PAGE)));
	  		this.finish();
			
		} else if ("about_herareport".equals(key)) {
	    	startActivity(new Intent(Intent.ACTION_VIEW, 
					  Uri.parse(HERA_03_23)));
	  		this.finish();
			
		} else if ("about_market_app".equals(key)) {
			// The store link carries this app's own package name, so it follows whatever package
			// id the build has.
			startActivity(new Intent(Intent.ACTION_VIEW,
	                Uri.parse(String.format("market://details?id=%s", getPackageName()))));
			this.finish();
			
		} else if ("about_market_publisher".equals(key)) {
			startActivity(new Intent(Intent.ACTION_VIEW,
	                Uri.parse("market://search?q=pub:\"Example Publisher\"")));
			this.finish();
		}
		
		// Returning false for every click lets the framework go on with its default handling, such
		// as opening the dialogs of list and text entries.
		return false;
	}

}
