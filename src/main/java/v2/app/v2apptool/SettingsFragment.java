/*
 * Shows a settings screen whose single row opens a list of the languages installed as .lng files
 * in the app's data folder, and switches the app language when one is picked. The fragment works
 * through its host MainFrameLayout: it reads and replaces the host's mLanguageFile and
 * mPackageName, and asks the host to relabel the bottom menu and save the settings. onAttach must
 * run first so that init, called from onCreate, can fill the language list before onCreateView
 * wires up the row and the list. Picking a language detaches and reattaches the fragment, so every
 * label is read again from the new file.
 */
package v2.app.v2apptool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SettingsFragment extends Fragment
{
    private Activity mActivity;
    private MainFrameLayout mMainFrameLayout;
    private RelativeLayout mRelativeLayoutSettings;
    private ListView mLstLanguages;
    /**
     * Index of the first visible list row, saved on each pick and reapplied whenever the adapter
     * is rebuilt; only initDefault, run from onCreate, resets it to 0, so it survives the
     * detach/attach that follows a pick.
     */
    private int mFirstVisiblePosition;
    private ImageView mImgToolbarLeft;
    private String mPathFileSettings;
    /**
     * One map per language file, with "language" for the shown name and "tagLanguage" for the file
     * name without ".lng"; list positions index straight into it.
     */
    private ArrayList<HashMap<String, String>> mArrayListLanguages;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must be a MainFrameLayout, since the cast below fails with a ClassCastException
        // for any other activity and every later step reads the host's fields.
        mActivity = (Activity)context;
        //Istanzio l'oggetto per l'accesso al MainFrameLayout
        mMainFrameLayout = (MainFrameLayout) mActivity;
    }

    /**
     * Runs after onCreateView, so the back arrow's handler can rely on mRelativeLayoutSettings and
     * mLstLanguages already being set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setCustomActionBar();
    }

    /**
     * Hides the toolbar back arrow and disables it until the language list is shown; the click
     * handler restores the settings row and its logo and hides the arrow again.
     */
    private void setCustomActionBar()
    {
        TextView lblTitleToolbar;
        ImageView img;
        ActionBar actionBar = ((AppCompatActivity)mActivity).getSupportActionBar();
        actionBar.setCustomView(R.layout.custom_toolbar); //load your layout
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true); //enable it to display a custom view in the action bar.
        mImgToolbarLeft = actionBar.getCustomView().findViewById(R.id.imgLeft);
        mImgToolbarLeft.setVisibility(View.INVISIBLE);
        mImgToolbarLeft.setEnabled(false);
        mImgToolbarLeft.setImageResource(R.drawable.back_white);
        mImgToolbarLeft.setOnClickListener(view ->
        {
            mRelativeLayoutSettings.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.imgLogoSettings).setVisibility(View.VISIBLE);
            mLstLanguages.setVisibility(View.GONE);
            mImgToolbarLeft.setVisibility(View.INVISIBLE);
            mImgToolbarLeft.setEnabled(false);
        });
        img = actionBar.getCustomView().findViewById(R.id.imgRight);
        img.setVisibility(View.INVISIBLE);
        img.setEnabled(false);
        lblTitleToolbar = actionBar.getCustomView().findViewById(R.id.lblTitleToolbar);
        lblTitleToolbar.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        lblTitleToolbar.setText(Utils.trovaTesto("actionBarSettings", mMainFrameLayout.mLanguageFile));
        lblTitleToolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        lblTitleToolbar.setTextColor(Color.WHITE);
        lblTitleToolbar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); //in SP, o TypeValue.COMPLEX_UNIT_PT, TypedValue.COMPLEX_UNIT_DIP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lblTitleToolbar.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTitleToolbar, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
    }

    /**
     * Each label is read from the current language file whenever the view is built, which is why
     * rebuilding the view after a pick is enough to relabel the screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ImageView img;
        TextView lblTitleSettings;
        TextView lblSubTitleSettings;
        View myView = inflater.inflate(R.layout.fragment_settings, null);
        mLstLanguages = myView.findViewById(R.id.lstLanguages);
        mLstLanguages.setOnItemClickListener((adapterView, view, positionInt, l) ->
        {
            mFirstVisiblePosition = mLstLanguages.getFirstVisiblePosition();
            // Maps the tapped row to its file, e.g. tag "it" gives
            // data/data/<package>/languages/it.lng; it must be set before the menu is relabelled,
            // the list redrawn and the settings written, since each of those reads it.
            mMainFrameLayout.mLanguageFile = new File("data/data/" + mMainFrameLayout.mPackageName + "/languages/" + mArrayListLanguages.get(positionInt).get("tagLanguage") + ".lng");
            mMainFrameLayout.changeLanguageBottomMenu();
            reloadLanguageList();
            mMainFrameLayout.writeSettings(mPathFileSettings);       // Scrivo il settings
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The rebuilt view starts with the settings row visible and the list gone.
            // In one transaction detach and attach cancel out: the view is rebuilt only in two
            fragmentTransaction.detach(SettingsFragment.this).commitNow();
            fragmentManager.beginTransaction().attach(SettingsFragment.this).commitNow();
        });
        mRelativeLayoutSettings = myView.findViewById(R.id.relativeLayoutSettings);
        // Hides the row and logo, shows the list and enables the toolbar back arrow, whose handler
        // undoes these same steps.
        mRelativeLayoutSettings.setOnClickListener(view ->
        {
            mRelativeLayoutSettings.setVisibility(View.GONE);
            myView.findViewById(R.id.imgLogoSettings).setVisibility(View.GONE);
            mLstLanguages.setVisibility(View.VISIBLE);
            mImgToolbarLeft.setVisibility(View.VISIBLE);
            mImgToolbarLeft.setEnabled(true);
            reloadLanguageList();
        });
        myView.findViewById(R.id.imgLogoSettings).setVisibility(View.VISIBLE);
        img = mRelativeLayoutSettings.findViewById(R.id.imgFirstItemSettings);
        img.setImageResource(R.drawable.lingua_icon);
        lblTitleSettings = mRelativeLayoutSettings.findViewById(R.id.lblTitleSettings);
        lblTitleSettings.setText(Utils.trovaTesto("lblTitleSettingsLanguage", mMainFrameLayout.mLanguageFile));
        lblTitleSettings.setTextColor(Color.BLACK);
        lblTitleSettings.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        lblTitleSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); //in SP, o TypeValue.COMPLEX_UNIT_PT, TypedValue.COMPLEX_UNIT_DIP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lblTitleSettings.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTitleSettings, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        lblSubTitleSettings = mRelativeLayoutSettings.findViewById(R.id.lblSubTitleSettings);
        lblSubTitleSettings.setText(Utils.trovaTesto("lblSubtitleSettingsLanguage", mMainFrameLayout.mLanguageFile));
        lblSubTitleSettings.setTextColor(Color.parseColor("#707070"));
        lblSubTitleSettings.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        lblSubTitleSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); //in SP, o TypeValue.COMPLEX_UNIT_PT, TypedValue.COMPLEX_UNIT_DIP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lblSubTitleSettings.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubTitleSettings, 12, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        }
       return myView;
    }

    /**
     * A new adapter makes every visible row run getView again and compare its tag with the current
     * language file; setSelection then scrolls back to the row saved at the last pick.
     */
    private void reloadLanguageList()
    {
        LanguageListAdapter adapterLanguagesListView = new LanguageListAdapter(mActivity, mArrayListLanguages, R.layout.language_row, new String[]{"language"}, new int[]{R.id.lblLanguage});
        mLstLanguages.setAdapter(adapterLanguagesListView);
        mLstLanguages.setSelection(mFirstVisiblePosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void init()
    {
        initDefault();
        // smallestScreenWidthDp does not change with rotation, so e.g. a 720 dp tablet is held in
        // landscape and a 360 dp phone in portrait, each still free to flip by sensor.
        int widthDp = getResources().getConfiguration().smallestScreenWidthDp;// Check screen large size
        int tabletSize = 600; //soglia per differenziare smartphon da tablet
        boolean isTablet = widthDp >= tabletSize;
        if (isTablet) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // Set landscape/portrait
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); // Set landscape/portrait
        }
        loadArrayListLanguages();
    }

    /**
     * Rebuilds the list from the files in data/data/<package>/languages/, in the order listFiles
     * returns them, which File does not define.
     */
    private void loadArrayListLanguages()
    {
        try
        {
            String tagLanguage;
            HashMap<String, String> map;
            // Clearing first keeps repeated calls from adding each language twice.
            if(!mArrayListLanguages.isEmpty())
                mArrayListLanguages.clear();
            // If the folder is missing, listFiles gives null and the length check throws; that,
            // like any exception here, is only logged, and the list keeps whatever entries were
            // added so far.
            File[] arrayLang = new File("data/data/" + mMainFrameLayout.mPackageName + "/languages/").listFiles();

            if (arrayLang.length > 0)
            {
                for(File fileLanguage : arrayLang)
                {
                    // "it.lng" gives "it", which also becomes the Locale's language.
                    tagLanguage = fileLanguage.getName().replace(".lng", "");
                    Locale loc = new Locale(tagLanguage);
                    // Names each language in its own tongue with the first letter upper-cased,
                    // e.g. "italiano" becomes "Italiano"; an empty display name makes substring
                    // throw, which ends the loop through the catch.
                    String language = loc.getDisplayLanguage(loc).substring(0, 1).toUpperCase() + loc.getDisplayLanguage(loc).substring(1);
                    map = new HashMap<>();
                    map.put("language", language);
                    map.put("tagLanguage", tagLanguage);
                    mArrayListLanguages.add(map);
                }
            }
        }
        catch(Exception e)
        {
            Log.e("DEBUG", "Errore selezione lingua");
            e.printStackTrace();
        }
    }

    private void initDefault()
    {
        mFirstVisiblePosition = 0;
        mMainFrameLayout.mPackageName = mActivity.getPackageName();
        mPathFileSettings = "data/data/" + mMainFrameLayout.mPackageName + "/settings/" + "settings.inf";
        mArrayListLanguages = new ArrayList<>();
    }

    /**
     * SimpleAdapter binds "language" into R.id.lblLanguage; getView then restyles each row and
     * sets its check image.
     */
    private class LanguageListAdapter extends SimpleAdapter
    {
        private LanguageListAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            TextView lblLanguage = view.findViewById(R.id.lblLanguage);
            lblLanguage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22); //in SP, o TypeValue.COMPLEX_UNIT_PT, TypedValue.COMPLEX_UNIT_DIP)
            lblLanguage.setTextColor(Color.BLACK);
            lblLanguage.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
            // U+200E left-to-right marks on both sides keep names in right-to-left scripts laid
            // out left-to-right in the row.
            String language = "\u200e" + mArrayListLanguages.get(position).get("language") + "\u200e";
            lblLanguage.setText(language);
            // USATA CON LA SUPPORT LIB DI ANDROID
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lblLanguage.setAutoSizeTextTypeUniformWithConfiguration(18, 22, 1, TypedValue.COMPLEX_UNIT_SP);
            } else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblLanguage, 18, 22, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            ImageView imgLanguageSelected = view.findViewById(R.id.imgLanguageSelected);
            // With it.lng current, only the row tagged "it" gets check_on; the image is set in
            // both branches because rows are recycled.
            if(mArrayListLanguages.get(position).get("tagLanguage").equals(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) // Valorizzo l'immagine selezionata
                imgLanguageSelected.setImageResource(R.drawable.check_on);
            else
                imgLanguageSelected.setImageResource(R.drawable.check_off);
            return view;
        }
    }
}
