/*
 * Shows the event list held by the hosting activity and offers a bottom menu with two actions:
 * save the list under a name, or load the event file for email. onAttach stores the host, and
 * onCreateView sets the default event folder path and binds the host's event maps to the list.
 * onActivityCreated then builds the custom toolbar with back and menu buttons. Each row is
 * restyled by a nested adapter that sets font, size, autosize range and alignment per text view,
 * according to the current language file.
 */
package v2.app.v2apptool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Must be attached to a MainFrameLayout. The host's language file, event list, file path, email
 * flag and control unit name are read from its fields directly.
 */
public class EventsHistoryFragment extends Fragment {

    // Vars
    private Activity mActivity;
    /**
     * The same object as mActivity, cast once in onAttach to reach the host's fields.
     */
    private MainFrameLayout mMainFrameLayout;

    /**
     * Adds per-row styling on top of SimpleAdapter, which binds each map's values to the row's
     * text views.
     */
    private class EventListAdapter extends SimpleAdapter {

        EventListAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to){
            super(context,data,resource,from,to);
        }

        /**
         * Lets the superclass bind the row first, then restyles all three text views. These steps
         * run on every call, including for recycled rows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates events_row or reuses convertView, then fills eventCode, eventDescription
            // and eventGateState from the map at this position.
            View view = super.getView(position, convertView, parent);

            // Set fonttype
            final TextView eventCode = view.findViewById(R.id.eventCode);
            // Set policy font
            eventCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constant.TWENTY_SP);
            eventCode.setTextColor(Color.BLACK);
            // Fonts are loaded by path from the app's assets folder, once per row bind.
            eventCode.setTypeface(Typeface.createFromAsset(mActivity.getAssets(),"fonts/WorkSans-SemiBold.ttf"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Text shrinks in 1 sp steps from 20 down to 16 sp to fit. The platform call
                // exists from API 26, and TextViewCompat covers older versions.
                eventCode.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(eventCode, 16, 20, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            // Set policy RTL/LTR
            if(RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng",""))) {
                // In a right-to-left language the text sits at the view's end, but its characters
                // still read left to right.
                eventCode.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                eventCode.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            else {
                eventCode.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            // Set fonttype
            final TextView eventGateState = view.findViewById(R.id.eventGateState);
            // Set policy font
            eventGateState.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constant.SIXTEEN_SP);
            eventGateState.setTextColor(Color.BLACK);
            // Prefixes the bound state text with a dash. super.getView rebinds the text on each
            // call, so the dash does not pile up on recycled rows.
            eventGateState.setText(" - "+eventGateState.getText().toString());
            eventGateState.setTypeface(Typeface.createFromAsset(mActivity.getAssets(),"fonts/WorkSans-Regular.ttf"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                eventGateState.setAutoSizeTextTypeUniformWithConfiguration(12, Constant.SIXTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(eventGateState, 12, Constant.SIXTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            // Set policy RTL/LTR
            if(RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng",""))) {
                eventGateState.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                eventGateState.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            else {
                eventGateState.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            // Set fonttype
            final TextView eventDescription = view.findViewById(R.id.eventDescription);
            // Set policy font
            eventDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constant.FOURTEEN_SP);
            // Descriptions are grey and smaller than the code, and autosize between 12 and 14 sp.
            eventDescription.setTextColor(Color.parseColor("#707070"));
            eventDescription.setTypeface(Typeface.createFromAsset(mActivity.getAssets(),"fonts/WorkSans-Bold.ttf"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                eventDescription.setAutoSizeTextTypeUniformWithConfiguration(12, Constant.FOURTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(eventDescription, 12, Constant.FOURTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            // Set policy RTL/LTR
            if(RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng",""))) {
                eventDescription.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                eventDescription.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            else {
                eventDescription.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            return view;
        }
    }

    /**
     * Runs once the host activity is created, so its support action bar can be read. The host must
     * be an AppCompatActivity that has one, or the cast or the null bar throws.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity)mActivity).getSupportActionBar();
        actionBar.setCustomView(R.layout.custom_toolbar);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        ImageView mImgLeft = actionBar.getCustomView().findViewById(R.id.imgLeft);
        mImgLeft.setImageResource(R.drawable.back_white);
        // Back pops the top back stack entry, returning to the previous screen.
        mImgLeft.setOnClickListener(v -> ((AppCompatActivity) mActivity).getSupportFragmentManager().popBackStack());

        ImageView mImgRight = actionBar.getCustomView().findViewById(R.id.imgRight);
        mImgRight.setImageResource(R.drawable.menu_white);
        // Builds a new bottom menu dialog on every tap. The clicked view parameter is reused to
        // hold the inflated menu layout.
        mImgRight.setOnClickListener(view -> {
            view = getLayoutInflater().inflate(R.layout.popup_bottom_menu, null);

            // The theme wrapper applies the DialogSlideAnim style to the dialog.
            final Dialog d = new Dialog(new ContextThemeWrapper(mActivity,R.style.DialogSlideAnim));
            d.setContentView(view);
            d.setCancelable(true);

            TextView mLblTitleBottomMenu = view.findViewById(R.id.lblTitleBottomMenu);
            mLblTitleBottomMenu.setTextColor(Color.parseColor("#707070"));
            mLblTitleBottomMenu.setTypeface(Typeface.createFromAsset(mActivity.getAssets(),"fonts/WorkSans-Regular.ttf"));
            mLblTitleBottomMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP,Constant.EIGHTEEN_SP);
            mLblTitleBottomMenu.setText(Utils.trovaTesto("menuTitle", mMainFrameLayout.mLanguageFile));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mLblTitleBottomMenu.setAutoSizeTextTypeUniformWithConfiguration(14, Constant.EIGHTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mLblTitleBottomMenu, 14, Constant.EIGHTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
            }

            // First Item
            RelativeLayout mRelativeLayoutFirstItem = view.findViewById(R.id.relativeLayoutFirstItem);
            mRelativeLayoutFirstItem.setOnClickListener(view1 -> {

                // Hands saving to the host's naming dialog, then closes the menu.
                mMainFrameLayout.dialogSaveFileWithName();
                d.cancel();
                d.dismiss();
            });

            ImageView mImgFirstItem = view.findViewById(R.id.imgFirstItem);
            mImgFirstItem.setImageResource(R.drawable.salva_sheet_red);

            TextView mLblFirstItem = view.findViewById(R.id.lblFirstItem);
            mLblFirstItem.setTextColor(Color.BLACK);
            mLblFirstItem.setTypeface(Typeface.createFromAsset(mActivity.getAssets(),"fonts/WorkSans-Medium.ttf"));
            mLblFirstItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,Constant.EIGHTEEN_SP);
            mLblFirstItem.setText(Utils.trovaTesto("menuSaveFileWithName", mMainFrameLayout.mLanguageFile));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mLblFirstItem.setAutoSizeTextTypeUniformWithConfiguration(14, Constant.EIGHTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mLblFirstItem, 14, Constant.EIGHTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
            }

            // Second Item
            RelativeLayout mRelativeLayoutSecondItem = view.findViewById(R.id.relativeLayoutSecondItem);
            mRelativeLayoutSecondItem.setOnClickListener(view12 -> {

                // Recupero dati della rete attiva
                @SuppressLint("ServiceCast") ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();

                // C'è la connessione
                if (info != null && info.isConnected()){

                    // The flag marks this load for the host's email path. The file comes from
                    // mFilePath, which initDefault set when the view was created.
                    mMainFrameLayout.mEmail = true;
                    mMainFrameLayout.loadFile(new File(mMainFrameLayout.mFilePath));
                }
                else {
                    Toast.makeText(mActivity, Utils.trovaTesto("noConnessione",this.mMainFrameLayout.mLanguageFile),Toast.LENGTH_LONG).show();
                }

                d.cancel();
                d.dismiss();
            });

            ImageView mImgSecondItem = view.findViewById(R.id.imgSecondItem);
            mImgSecondItem.setImageResource(R.drawable.mail_sheet_red);

            TextView mLblSecondItem = view.findViewById(R.id.lblSecondItem);
            mLblSecondItem.setTextColor(Color.BLACK);
            mLblSecondItem.setTypeface(Typeface.createFromAsset(mActivity.getAssets(),"fonts/WorkSans-Medium.ttf"));
            mLblSecondItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,Constant.EIGHTEEN_SP);
            mLblSecondItem.setText(Utils.trovaTesto("menuEmail", mMainFrameLayout.mLanguageFile));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mLblSecondItem.setAutoSizeTextTypeUniformWithConfiguration(14, Constant.EIGHTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mLblSecondItem, 14, Constant.EIGHTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
            }

            // Third Item
            RelativeLayout mRelativeLayoutThirdItem = view.findViewById(R.id.relativeLayoutThirdItem);
            // The shared menu layout has four items. Only the first two are used here, and the
            // others are hidden.
            mRelativeLayoutThirdItem.setVisibility(View.GONE);

            // Fourth Item
            RelativeLayout mRelativeLayoutFourthItem = view.findViewById(R.id.relativeLayoutFourthItem);
            mRelativeLayoutFourthItem.setVisibility(View.GONE);

            // Size, position and background are set on the shown dialog's window. The menu spans
            // the width, wraps its height, sits at the bottom, and draws only its inflated layout.
            d.show();
            d.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            d.getWindow().setGravity(Gravity.BOTTOM);
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        });

        // The title uses the localized actionBarEventHistory text, centred and white, and
        // autosizes between 14 and 18 sp.
        TextView mLblTitleToolbar = actionBar.getCustomView().findViewById(R.id.lblTitleToolbar);
        mLblTitleToolbar.setTypeface(Typeface.createFromAsset(mActivity.getAssets(),"fonts/WorkSans-Medium.ttf"));
        mLblTitleToolbar.setText(Utils.trovaTesto("actionBarEventHistory", mMainFrameLayout.mLanguageFile));
        mLblTitleToolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mLblTitleToolbar.setTextColor(Color.WHITE);
        mLblTitleToolbar.setTextSize(TypedValue.COMPLEX_UNIT_SP,Constant.EIGHTEEN_SP);

        // Set AutoSize
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLblTitleToolbar.setAutoSizeTextTypeUniformWithConfiguration(14, Constant.EIGHTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mLblTitleToolbar, 14, Constant.EIGHTEEN_SP, 1, TypedValue.COMPLEX_UNIT_SP);
        }
    }

    private void init() {

        // Init default path
        initDefault();
    }

    private void initDefault() {

        // Builds the path as external storage, then app label, then control unit name, then
        // Eventi/, ending with a slash. For a unit named U1 this gives
        // <storage>/<label>/U1/Eventi/. getString needs the fragment to be attached, which holds
        // once onAttach has run.
        mMainFrameLayout.mFilePath = Environment.getExternalStorageDirectory().getPath()+"/"+getString(mMainFrameLayout.getApplicationInfo().labelRes)+"/"+mMainFrameLayout.mControlUnitName+"/Eventi/";
    }

    /**
     * Runs before onCreate and onCreateView, so both references are set before any other callback
     * uses them. A host that is not a MainFrameLayout throws ClassCastException here.
     */
    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);
        mActivity=(Activity)context;
        mMainFrameLayout=(MainFrameLayout)mActivity;
    }

    /**
     * Inflates with no parent, as the lint suppression allows. init runs here, so mFilePath is set
     * before the menu can read it.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load the view
        View view = inflater.inflate(R.layout.events_history_fragment,null);
        // Init
        init();

        // ListView
        ListView listEvents = view.findViewById(R.id.listEvents);
        // The keys eventCode, eventDescription and eventGateState in each map of mArrayListEvents
        // fill the views with the matching ids, in that order. A missing key leaves its view's
        // text empty.
        listEvents.setAdapter(new EventListAdapter(mActivity,mMainFrameLayout.mArrayListEvents, R.layout.events_row,new String[]{"eventCode","eventDescription","eventGateState"},new int[]{R.id.eventCode,R.id.eventDescription,R.id.eventGateState}));
        // Scrolls the list to its first row.
        listEvents.setSelection(0);

        return view;
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
}//End class
