/*
 * Shows the parameter list of a control unit and lets the user change one value at a time through
 * a dialog. Nearly all state lives in public fields of the host MainFrameLayout, which onAttach
 * stores, so list data, buffers, the database and the send handler are shared with the activity.
 * onCreateView builds the target XML path, wires the list and asks the activity to fill it;
 * onActivityCreated then sets the custom toolbar with a back button and a bottom-sheet menu. A row
 * tap reads the value list and algorithm type from the database and opens showParamValues. The
 * dialog offers radio buttons, or bit checkboxes for indices 183 and 184, and its Confirm button
 * hands off to mSendHandler.handleMessageCharac.
 */
package v2.app.v2apptool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A hosting activity that is not a MainFrameLayout fails in onAttach, because every member here
 * reads or writes that activity's fields.
 */
public class ControlUnitConfigurationFragment extends Fragment {

    /**
     * Same object as mActivity, cast once in onAttach; it is the only route to the shared lists,
     * buffers and handlers.
     */
    private MainFrameLayout mMainFrameLayout;
    private Activity mActivity;
    /**
     * mSelectedParam holds the paramName of the last tapped row and is looked up again in
     * mVisParametri by the dialog and its listeners. mAnnulla is the cancel label, loaded in
     * initDefault and reused by both dialogs.
     */
    private String mSelectedParam, mAnnulla;
    /**
     * Indexed by checkbox position k (what log2 returns for an id). A non-zero valore lets that
     * bit be added to mSum; after a box is checked its entry is set to 0, and restoreBit returns
     * the array that replaces this field when a box is unchecked.
     */
    private CustomBits[] mBits = CustomBits.values();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast needs an AppCompatActivity host. The title is replaced by the custom_toolbar
        // view, and the imgLeft, imgRight and lblTitleToolbar lookups below depend on that layout.
        final ActionBar mVisActionBar = ((AppCompatActivity) mActivity).getSupportActionBar();
        mVisActionBar.setCustomView(R.layout.custom_toolbar);
        mVisActionBar.setDisplayShowTitleEnabled(false);
        mVisActionBar.setDisplayShowCustomEnabled(true);

        ImageView imgLeft = mVisActionBar.getCustomView().findViewById(R.id.imgLeft);
        imgLeft.setImageResource(R.drawable.back_white);
        // Back: when mEdit is set, every shared list is written to mFilePath + mXmlFileName from
        // initDefault before the back stack is popped. The language argument is the language file
        // name without ".lng", so "it.lng" gives "it".
        imgLeft.setOnClickListener(v -> {
            XmlParser mWriteXml = new XmlParser(mActivity);
            // Se i parametri sono stati modificati, salva il file xml prima di tornare indietro
            if (mMainFrameLayout.mEdit)
                mWriteXml.salvaFileXml(mMainFrameLayout.mXmlFileName, mMainFrameLayout.mFilePath, mMainFrameLayout.mControlUnitName, mMainFrameLayout.mControlUnitVersion,
                        mMainFrameLayout.mControlUnitCode, mMainFrameLayout.mParametri, mMainFrameLayout.mVisParametri, mMainFrameLayout.mAlgoritmi, mMainFrameLayout.mLimiti,
                        mMainFrameLayout.mVisBuffer, mMainFrameLayout.mTipo, mMainFrameLayout.mProdotto, mMainFrameLayout.mLanguageFile.getName().replace(".lng",""),
                        "");

            ((AppCompatActivity) mActivity).getSupportFragmentManager().popBackStack();
        });
        ImageView imgRight = mVisActionBar.getCustomView().findViewById(R.id.imgRight);
        imgRight.setImageResource(R.drawable.menu_white);

        // A new themed Dialog is inflated on each tap, so no menu state carries over between
        // openings; each of the four rows closes the sheet after its action.
        imgRight.setOnClickListener(v -> {
            View view = getLayoutInflater().inflate(R.layout.popup_bottom_menu, null);
            final Dialog mMenuBottomDialog = new Dialog(new ContextThemeWrapper(mActivity, R.style.DialogSlideAnim));
            mMenuBottomDialog.setContentView(view);
            mMenuBottomDialog.setCancelable(true);
            // Menù a comparsa dal basso
            TextView mTitleBottomMenu = view.findViewById(R.id.lblTitleBottomMenu);
            mTitleBottomMenu.setTextColor(Color.parseColor("#707070"));
            mTitleBottomMenu.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
            mTitleBottomMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mTitleBottomMenu.setText(Utils.trovaTesto("menuTitle", mMainFrameLayout.mLanguageFile));
            // setAutoSizeTextTypeUniformWithConfiguration exists on TextView only from API 26, so
            // older devices use TextViewCompat. Both calls size text from 16 to 20 in steps of 1,
            // and unit 2 is TypedValue.COMPLEX_UNIT_SP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mTitleBottomMenu.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, 2);
            else
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mTitleBottomMenu, 16, 20, 1, 2);

            RelativeLayout mFirstItemRlMenuEmailDownload = view.findViewById(R.id.relativeLayoutFirstItem);
            // Save with a name is handled entirely by the activity; this row only triggers it and
            // closes the sheet.
            mFirstItemRlMenuEmailDownload.setOnClickListener(v2 -> {
                mMainFrameLayout.dialogSaveFileWithName();
                mMenuBottomDialog.cancel();
                mMenuBottomDialog.dismiss();
            });
            ImageView mFirstItemIvMenuEmailDownload = view.findViewById(R.id.imgFirstItem);
            mFirstItemIvMenuEmailDownload.setImageResource(R.drawable.salva_sheet_red);
            TextView mFirstItemTvMenuEmailDownload = view.findViewById(R.id.lblFirstItem);
            mFirstItemTvMenuEmailDownload.setTextColor(Color.BLACK);
            mFirstItemTvMenuEmailDownload.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
            mFirstItemTvMenuEmailDownload.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mFirstItemTvMenuEmailDownload.setText(Utils.trovaTesto("menuSaveFileWithName", mMainFrameLayout.mLanguageFile));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mFirstItemTvMenuEmailDownload.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, 2);
            else
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mFirstItemTvMenuEmailDownload, 16, 20, 1, 2);

            RelativeLayout mSecondItemRlMenuEmailDownload = view.findViewById(R.id.relativeLayoutSecondItem);
            // Email needs an active, connected network. With one, mEmail is set to true before
            // loadFile gets the Configurations folder. Without one, a toast shows and the sheet
            // still closes.
            mSecondItemRlMenuEmailDownload.setOnClickListener(v2 -> {
                ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    mMainFrameLayout.mEmail = true;
                    mMainFrameLayout.loadFile(new File(mMainFrameLayout.mFilePath));
                } else
                    Toast.makeText(mActivity, Utils.trovaTesto("noConnessione", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();

                mMenuBottomDialog.cancel();
                mMenuBottomDialog.dismiss();

            });
            ImageView mSecondItemIvMenuEmailDownload = view.findViewById(R.id.imgSecondItem);
            mSecondItemIvMenuEmailDownload.setImageResource(R.drawable.mail_sheet_red);
            TextView mSecondItemTvMenuEmailDownload = view.findViewById(R.id.lblSecondItem);
            mSecondItemTvMenuEmailDownload.setTextColor(Color.BLACK);
            mSecondItemTvMenuEmailDownload.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
            mSecondItemTvMenuEmailDownload.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mSecondItemTvMenuEmailDownload.setText(Utils.trovaTesto("menuEmail", mMainFrameLayout.mLanguageFile));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mSecondItemTvMenuEmailDownload.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, 2);
            else
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mSecondItemTvMenuEmailDownload, 16, 20, 1, 2);

            RelativeLayout mThirdItemRlMenuEmailDownload = view.findViewById(R.id.relativeLayoutThirdItem);
            // Unlike the email row, this one sets mEmail to false before the same loadFile call.
            // The flag is the only difference between the two paths.
            mThirdItemRlMenuEmailDownload.setOnClickListener(v2 -> {
                mMainFrameLayout.mEmail = false;
                mMainFrameLayout.loadFile(new File(mMainFrameLayout.mFilePath));
                mMenuBottomDialog.cancel();
                mMenuBottomDialog.dismiss();

            });
            ImageView mThirdItemIvMenuEmailDownload = view.findViewById(R.id.imgThirdItem);
            mThirdItemIvMenuEmailDownload.setImageResource(R.drawable.carica_sheet_red);
            TextView mThirdItemTvMenuEmailDownload = view.findViewById(R.id.lblThirdItem);
            mThirdItemTvMenuEmailDownload.setTextColor(Color.BLACK);
            mThirdItemTvMenuEmailDownload.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
            mThirdItemTvMenuEmailDownload.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mThirdItemTvMenuEmailDownload.setText(Utils.trovaTesto("menuUpload", mMainFrameLayout.mLanguageFile));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mThirdItemTvMenuEmailDownload.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, 2);
            else
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mThirdItemTvMenuEmailDownload, 16, 20, 1, 2);

            RelativeLayout mFourthItemRlMenuEmailDownload = view.findViewById(R.id.relativeLayoutFourthItem);
            // Loading the defaults goes through the confirmation dialog in caricaDefault, so
            // nothing changes until the user accepts.
            mFourthItemRlMenuEmailDownload.setOnClickListener(v2 -> {
                caricaDefault();
                mMenuBottomDialog.cancel();
                mMenuBottomDialog.dismiss();
            });
            ImageView mFourthItemIvMenuEmailDownload = view.findViewById(R.id.imgFourthItem);
            mFourthItemIvMenuEmailDownload.setImageResource(R.drawable.default_sheet_grey);
            TextView mFourthItemTvMenuEmailDownload = view.findViewById(R.id.lblFourthItem);
            mFourthItemTvMenuEmailDownload.setTextColor(Color.BLACK);
            mFourthItemTvMenuEmailDownload.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
            mFourthItemTvMenuEmailDownload.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mFourthItemTvMenuEmailDownload.setText(Utils.trovaTesto("menuDefault", mMainFrameLayout.mLanguageFile));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mFourthItemTvMenuEmailDownload.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, 2);
            else
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mFourthItemTvMenuEmailDownload, 16, 20, 1, 2);

            // The window is configured after show(): full width, content height, anchored to the
            // bottom, with a transparent window background.
            mMenuBottomDialog.show();
            Window window = mMenuBottomDialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        });

        // The toolbar title is localised through the language file, like every other visible
        // string here.
        TextView mVisTitleToolbar = mVisActionBar.getCustomView().findViewById(R.id.lblTitleToolbar);
        mVisTitleToolbar.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        mVisTitleToolbar.setText(Utils.trovaTesto("actionBarListParams", mMainFrameLayout.mLanguageFile));
        mVisTitleToolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mVisTitleToolbar.setTextColor(Color.WHITE);
        mVisTitleToolbar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mVisTitleToolbar.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, 2);
        else
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mVisTitleToolbar, 16, 20, 1, 2);
    }

    /**
     * Only calls initDefault. It runs on each onCreateView, so every recreation of the view gets a
     * new timestamped file name.
     */
    private void init() {
        initDefault();
    }

    /**
     * Path and name are stored on the activity, where the back button's save and the menu's
     * loadFile read them. initDefault must run before either of those.
     */
    private void initDefault() {

        // Tasto annulla in pop-up
        mAnnulla = Utils.trovaTesto("btnCancel", mMainFrameLayout.mLanguageFile);

        // Resolves to external storage / app label / control unit name / Configurations/, ending
        // in a slash so the file name can be appended directly.
        mMainFrameLayout.mFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + mMainFrameLayout.getString(mMainFrameLayout.getApplicationInfo().labelRes) + "/" +
                mMainFrameLayout.mControlUnitName + "/Configurations/";
        // Cartella nome app/nome centralina/Configurations
        String date = new SimpleDateFormat("dd_MM_yyyy_-_HH_mm_ss", Locale.ITALIAN).format(Calendar.getInstance().getTime());

        // Version dots become underscores, so unit "ABC" version "1.2" gives "ABC_v_1_2_-_" + the
        // dd_MM_yyyy_-_HH_mm_ss stamp + ".xml".
        mMainFrameLayout.mXmlFileName = mMainFrameLayout.mControlUnitName + "_v_" + mMainFrameLayout.mControlUnitVersion.replace(".", "_") + "_-_" + date + ".xml";
        // Nome file xml
        mMainFrameLayout.mXmlFile = new File(mMainFrameLayout.mFilePath + mMainFrameLayout.mXmlFileName);
        // Only the Configurations folders are created here; the XML file is written later by
        // salvaFileXml. The mkdirs result is not checked.
        mMainFrameLayout.mXmlFile.getParentFile().mkdirs();
    }

    /**
     * Runs before onCreate and onCreateView, so both activity references are set before any other
     * callback uses them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
        mMainFrameLayout = (MainFrameLayout) mActivity;
    }

    /**
     * Order matters: init sets the paths, the listeners are attached, and only then does
     * loadConfigurationList fill the list stored in mListParams.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mViewControlUnitConfiguration = inflater.inflate(R.layout.control_unit_configuration_fragment, null);
        init();
        // Setta array della lista
        mMainFrameLayout.mListParams = mViewControlUnitConfiguration.findViewById(R.id.listParams);
        // Rows with an empty paramValues or paramName open nothing. Two index spaces are used:
        // mIndex comes from the full mParametri list and addresses mBuffer, while the position in
        // mVisParametri addresses mAlgoritmi, mLimiti, mVisDesc and mVisBuffer.
        mMainFrameLayout.mListParams.setOnItemClickListener((parent, view, position, id) -> {
            try {
                if (mMainFrameLayout.mArrayListConfiguration.get(position).get("paramValues").equals("") || mMainFrameLayout.mArrayListConfiguration.get(position).get("paramName").equals(""))
                    return;

                // The first visible row is stored on the activity before the dialog opens.
                mMainFrameLayout.mFirstVisiblePosition = mMainFrameLayout.mListParams.getFirstVisiblePosition();
                mSelectedParam = mMainFrameLayout.mArrayListConfiguration.get(position).get("paramName");
                // Carica l'indice del parametro
                mMainFrameLayout.mIndex = mMainFrameLayout.cercaIndice(mMainFrameLayout.mParametri, mSelectedParam);
                // The old value list is emptied, then replaced below by the list the database
                // returns.
                mMainFrameLayout.mParamValuesList.clear();

                // The database is opened and closed around these lookups. The catch block closes
                // it too, so a parse or index failure does not leave it open.
                mMainFrameLayout.mDatabase.createOrOpenDatabase(false);
                // Carica l'indice dell'algoritmo e del limite dall'header del file XML
                int tmpAlg = Integer.parseInt(mMainFrameLayout.mAlgoritmi.get(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam)));
                int tmpLimite = Integer.parseInt(mMainFrameLayout.mLimiti.get(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam)));
                // Carica il listview coi valori corretti in base all'algoritmo ed al limite
                mMainFrameLayout.mParamValuesList = mMainFrameLayout.mDatabase.getListValue(tmpLimite, tmpAlg);

                // cercaTipoAlgoritmo takes the algorithm id as its raw string and returns the type
                // as text. Type 1 later hides the value description, and type 2 fills it per
                // value.
                int tipo = Integer.parseInt(mMainFrameLayout.mDatabase.cercaTipoAlgoritmo(mMainFrameLayout.mAlgoritmi.get(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam))));
                mMainFrameLayout.mDatabase.close();

                // The preselected position is where the row's current value text sits in the new
                // value list.
                showParamValues(mMainFrameLayout.cercaIndice(mMainFrameLayout.mParamValuesList, mMainFrameLayout.mArrayListConfiguration.get(position).get("paramValues")), tipo);
            } catch (Exception e) {
                // Any failure in the lookup is treated as a lost connection. handleMessage is
                // called directly rather than posted, so MESSAGE_DISCONNECTED is handled
                // synchronously on this thread, after mConnectionAttempt and mPhase are set.
                Log.e("DEBUG", "Errore all'avvio");
                e.printStackTrace();
                mMainFrameLayout.mDatabase.close();
                mMainFrameLayout.mConnectionAttempt = 5;
                mMainFrameLayout.mPhase = -1;
                mMainFrameLayout.mSendHandler.handleMessage(Message.obtain(mMainFrameLayout.mSendHandler, Constant.MESSAGE_DISCONNECTED));
            }
        });

        // onScroll runs on every scroll callback and only sets mListIsScrolling to true; nothing
        // in this fragment clears it.
        mMainFrameLayout.mListParams.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mMainFrameLayout.mListIsScrolling = true;
            }
        });

        mMainFrameLayout.loadConfigurationList();

        return mViewControlUnitConfiguration;
    }

    /**
     * Only calls super.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * position is the index of the current value to preselect in the radio branch, and tipo is the
     * algorithm type from the database. The dialog is rebuilt from mParamValuesList on each call.
     */
    private void showParamValues(int position, final int tipo) {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
        View mViewAlert = getLayoutInflater().inflate(R.layout.dialog_list_value, null);
        mBuilder.setView(mViewAlert);
        // Not cancelable, so only Confirm or Cancel can close the dialog, and both run their
        // cleanup (restoreBits, or writing mSum).
        mBuilder.setCancelable(false);

        // Nome del parametro cliccato
        TextView mParamDialogText = mViewAlert.findViewById(R.id.lblParam);
        mParamDialogText.setText(mSelectedParam);
        mParamDialogText.setTextColor(Color.BLACK);
        mParamDialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mParamDialogText.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mParamDialogText.setAutoSizeTextTypeUniformWithConfiguration(20, 24, 1, 2);
        else
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mParamDialogText, 20, 24, 1, 2);

        // Descrizione del parametro cliccato
        TextView mDescDialogText = mViewAlert.findViewById(R.id.lblDescription);
        // Descriptions are indexed by the visible-parameter position, not by mIndex.
        mDescDialogText.setText(mMainFrameLayout.mVisDesc.get(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam)));
        mDescDialogText.setTextColor(Color.BLACK);
        mDescDialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mDescDialogText.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mDescDialogText.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, 2);
        else
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mDescDialogText, 14, 18, 1, 2);

        // Descrizione del valore del parametro
        TextView mValueDescDialogText = mViewAlert.findViewById(R.id.lblParamValueDescription);
        mValueDescDialogText.setTextColor(Color.RED);
        mValueDescDialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mValueDescDialogText.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mValueDescDialogText.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, 2);
        else
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mValueDescDialogText, 14, 18, 1, 2);

        // Type 1 hides the value description. In the radio branch only type 2 fills its text, so
        // other types show it without text from this code.
        if (tipo == 1)
            mValueDescDialogText.setVisibility(View.GONE);
        else
            mValueDescDialogText.setVisibility(View.VISIBLE);

        RadioGroup rg = mViewAlert.findViewById(R.id.rdgParamValues);
        RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object is shared by every added child. The checkbox branch changes its
        // top margin to 40 before first use; radio buttons keep 30.
        rprms.setMargins(0, 30, 0, 0);

        // Parametri a bit (indici 183 e 184): selezione multipla con checkbox
        if (mMainFrameLayout.mIndex == 183 || mMainFrameLayout.mIndex == 184) {
            // This is shared by all checkboxes of this dialog. A change callback while it is set
            // only clears it and is not counted in mSum: it is set before each box is restored.
            final boolean[] firstCall = {true};
            // mSum starts from the stored visible value of this parameter. tmpSum is a copy that
            // the restore loop below consumes bit by bit.
            mMainFrameLayout.mSum = Integer.parseInt(mMainFrameLayout.mVisBuffer.get(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam)));
            int tmpSum = mMainFrameLayout.mSum;
            Log.w("DEBUG", "tmpSum -> " + tmpSum);

            // One checkbox per value. Box 0 is the "no bits" choice and box k (k ≥ 1) stands for
            // bit k-1.
            for (int k = 0; k < mMainFrameLayout.mParamValuesList.size(); k++) {

                final CheckBox checkBox = new CheckBox(mActivity);

                checkBox.setText(mMainFrameLayout.mParamValuesList.get(k));

                // Ids are the bit weights: k=1 gives 1, k=2 gives 2, k=3 gives 4, k=4 gives 8. Box
                // 0 gets id 0, so it adds nothing to a sum.
                if (k == 0)
                    checkBox.setId(0);
                else
                    checkBox.setId((int) Math.pow(2, (k - 1)));

                checkBox.setTextColor(Color.BLACK);
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                checkBox.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    checkBox.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, 2);
                else
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(checkBox, 16, 20, 1, 2);

                // Reads the id from buttonView, so one lambda body serves every box. Unchecking
                // other boxes from inside this listener re-enters it for those boxes.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    int id = buttonView.getId();

                    if (!firstCall[0] && isChecked) {
                        // Checking box 0 resets mSum and shows text key mIndex + "0", for example
                        // "1830" for index 183.
                        if (id == 0) {
                            mMainFrameLayout.mSum = 0;
                            mValueDescDialogText.setText(Utils.trovaTesto(mMainFrameLayout.mIndex + "0", mMainFrameLayout.mLanguageFile));
                        } else {
                            // A bit is added only while mSum is at most 31 and its mBits entry is
                            // non-zero. With mSum 31, checking a box with id 32 adds nothing.
                            // Checking box 3 of index 183 adds 4 and shows key "1833".
                            if (mMainFrameLayout.mSum <= 31) {
                                if (mBits[log2(id)].valore != 0) {
                                    mMainFrameLayout.mSum += id;
                                    mValueDescDialogText.setText(Utils.trovaTesto(String.valueOf(mMainFrameLayout.mIndex) + log2(id), mMainFrameLayout.mLanguageFile));
                                }
                            }
                        }

                        Log.w("DEBUG", "mSum -> " + mMainFrameLayout.mSum);

                        // Box 0 clears every other box. Any other box clears box 0, and its mBits
                        // entry is zeroed so it is not counted again. setChecked(false) on a box
                        // that is already unchecked fires no callback.
                        if (id == 0) {
                            CustomBits.restoreBits();
                            for (int i = 1; i < mMainFrameLayout.mParamValuesList.size(); i++) {
                                CheckBox c = (CheckBox) rg.getChildAt(i);
                                c.setChecked(false);
                            }
                        } else {
                            // Disattiva il primo checkbox
                            CheckBox checkBoxCheck = (CheckBox) rg.getChildAt(0);
                            checkBoxCheck.setChecked(false);
                            if (id == 1)
                                mBits[id].valore = 0;
                            else
                                mBits[log2(id)].valore = 0;
                        }
                    } else if (!firstCall[0]) {
                        // Unchecking subtracts the box weight: with mSum 5 (ids 1 and 4),
                        // unchecking id 4 leaves 1. The mSum > 0 guard keeps the sum from going
                        // below zero from a zero start.
                        if (mMainFrameLayout.mSum > 0) {
                            mMainFrameLayout.mSum -= id;
                            Log.w("DEBUG", "mSum -> " + mMainFrameLayout.mSum);
                        }

                        mBits = CustomBits.restoreBit(mBits, log2(id));
                    } else
                        firstCall[0] = false;
                });
                // The shared params are set to a top margin of 40 before each checkbox is given
                // them.
                rprms.setMargins(0, 40, 0, 0);
                checkBox.setLayoutParams(rprms);

                rg.addView(checkBox);
            }

            // Greedy restore from the heaviest box down to box 1. With tmpSum 5 and ids 8, 4, 2,
            // 1, it checks 4 (leaving 1), skips 2 and checks 1. firstCall is set before each
            // setChecked, so these restores do not change mSum.
            if (mMainFrameLayout.mSum > 0) {
                for (int i = mMainFrameLayout.mParamValuesList.size() - 1; i > 0; i--) {
                    CheckBox checkBox = (CheckBox) rg.getChildAt(i);
                    int id = checkBox.getId();

                    if (tmpSum >= id && tmpSum > 0) {
                        firstCall[0] = true;
                        checkBox.setChecked(true);
                        tmpSum -= id;
                    }
                }
            } else {
                // With a stored sum of 0, only box 0 is checked. That first callback is absorbed
                // by the flag's initial true value.
                CheckBox checkBox = (CheckBox) rg.getChildAt(0);
                checkBox.setChecked(true);
            }

        } else {
            // The listener is attached before the buttons are added. Choosing a button converts
            // its text to the stored index through cercaIndiceValore and writes it to
            // mBuffer[mIndex] and mVisBuffer at once. Cancel does not undo this; only Confirm
            // sends.
            rg.setOnCheckedChangeListener((group, checkedId) -> {
                RadioButton rb1 = rg.findViewById(checkedId);

                if (null != rb1) {
                    mMainFrameLayout.mDatabase.createOrOpenDatabase(false);

                    int tmpIndex = mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam);
                    String tmpValore = rb1.getText().toString();
                    // Rende l'indice da scrivere al buffer
                    tmpValore = mMainFrameLayout.mDatabase.cercaIndiceValore(tmpValore, Integer.parseInt(mMainFrameLayout.mAlgoritmi.get(tmpIndex)));
                    // Scrittura nel buffer
                    mMainFrameLayout.mBuffer[mMainFrameLayout.mIndex] = tmpValore;
                    // Scrittura nel buffer visibile
                    mMainFrameLayout.mVisBuffer.set(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam), tmpValore);

                    mMainFrameLayout.mDatabase.close();

                    // For type 2 the description key is the button id, so the texts follow the
                    // mIndex-plus-position scheme below.
                    if (tipo == 2)
                        mValueDescDialogText.setText(Utils.trovaTesto(String.valueOf(rb1.getId()), mMainFrameLayout.mLanguageFile));
                }
            });

            for (int k = 0; k < mMainFrameLayout.mParamValuesList.size(); k++) {
                RadioButton rb = new RadioButton(mActivity);
                rb.setText(mMainFrameLayout.mParamValuesList.get(k));
                // The id concatenates mIndex and the position as digits: mIndex 57 and k 3 give
                // "573", parsed to 573, which is also the description key.
                rb.setId(Integer.parseInt(String.valueOf(mMainFrameLayout.mIndex) + k));
                rb.setTextColor(Color.BLACK);
                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                rb.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    rb.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, 2);
                else
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(rb, 16, 20, 1, 2);

                // Only the button at position is checked before it joins the group, so the dialog
                // opens on the current value.
                if (k == position) {
                    rb.setChecked(true);
                    if (tipo == 2)
                        mValueDescDialogText.setText(Utils.trovaTesto(String.valueOf(rb.getId()), mMainFrameLayout.mLanguageFile));
                }

                // The first button keeps its default layout params; later ones get the shared 30
                // top margin.
                if (k > 0)
                    rb.setLayoutParams(rprms);

                rg.addView(rb);

            }
        }

        // The buttons live in the custom view mViewAlert, so they can be found and wired after the
        // dialog is shown.
        final AlertDialog alert = mBuilder.create();
        alert.show();

        // Conferma alert dialog
        Button confermaValoreButton = mViewAlert.findViewById(R.id.btnConfirm);
        confermaValoreButton.setText(Utils.trovaTesto("btnConfirm", mMainFrameLayout.mLanguageFile));
        // For the bit parameters the accumulated mSum is written to both buffers and the bit flags
        // are reset. Radio values are already in the buffers, so either case then just asks
        // mSendHandler to send.
        confermaValoreButton.setOnClickListener(v -> {
            // Per i parametri a bit scrive la somma dei bit selezionati
            if (mMainFrameLayout.mIndex == 183 || mMainFrameLayout.mIndex == 184) {
                mMainFrameLayout.mBuffer[mMainFrameLayout.mIndex] = String.valueOf(mMainFrameLayout.mSum);
                mMainFrameLayout.mVisBuffer.set(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam), String.valueOf(mMainFrameLayout.mSum));
                CustomBits.restoreBits();
            }

            mMainFrameLayout.mSendHandler.handleMessageCharac();

            alert.cancel();
            alert.dismiss();
        });
        Button annullaValoreButton = mViewAlert.findViewById(R.id.btnCancel);
        annullaValoreButton.setText(mAnnulla);
        // Cancel only closes the dialog and resets the bit flags. Buffer writes already made by a
        // radio selection stay, and mSum is reloaded from mVisBuffer the next time the dialog
        // opens.
        annullaValoreButton.setOnClickListener(v -> {
            alert.cancel();
            alert.dismiss();
            CustomBits.restoreBits();
        });

        // Styling is delegated to the activity so these buttons match the other dialogs.
        mMainFrameLayout.customPositiveButton(confermaValoreButton);
        mMainFrameLayout.customNegativeButton(annullaValoreButton);

        // A transparent window background leaves only the inflated layout visible.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Returns the truncated natural-log ratio plus one; both branches add one. So ids 1, 2, 4 and
     * 8 give 1, 2, 3 and 4, which is the checkbox position k used to index mBits and build text
     * keys.
     */
    private int log2(int x) {
        int r;
        r = (int) (Math.log(x) / Math.log(2));
        if (r == 0)
            return ++r;
        else
            return ++r;
    }

    /**
     * Asks for confirmation before the parameters are overwritten with the defaults. Only the
     * positive button changes state; the negative one just closes.
     */
    private void caricaDefault() {
        AlertDialog.Builder mDialogDefault = new AlertDialog.Builder(mActivity);
        mDialogDefault.setCancelable(false);
        mDialogDefault.setTitle(Utils.trovaTesto("alertDialogMsgTitleDefault", mMainFrameLayout.mLanguageFile));
        mDialogDefault.setMessage(Utils.trovaTesto("alertDialogMsgDefault", mMainFrameLayout.mLanguageFile));
        // Sets mDefault and clears mRepeat before caricaVettori loads the default XML into the
        // shared lists, then hands off to handleMessageDefault.
        mDialogDefault.setPositiveButton(Utils.trovaTesto("btnDefault", mMainFrameLayout.mLanguageFile), (dialog, which) -> {
            mMainFrameLayout.mDefault = true;
            mMainFrameLayout.mRepeat = false;

            // Carica i parametri dal file di default
            mMainFrameLayout.caricaVettori(mMainFrameLayout.mXmlDefaultFileName, mMainFrameLayout.mXmlDefaultFilePath);
            mMainFrameLayout.mSendHandler.handleMessageDefault();

            dialog.cancel();
            dialog.dismiss();
        });
        mDialogDefault.setNegativeButton(mAnnulla, (dialog, which) -> {
            dialog.cancel();
            dialog.dismiss();
        });
        AlertDialog dialog = mDialogDefault.create();
        dialog.show();

        // AlertDialog.getButton returns the buttons only once the dialog has been shown, so
        // styling has to follow show().
        mMainFrameLayout.customPositiveButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        mMainFrameLayout.customNegativeButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));

        // The rounded-corner drawable replaces the default window background.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_overwrite_round_corners);
    }
}
