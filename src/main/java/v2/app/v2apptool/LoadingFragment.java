/*
 * Shows a full-screen, localized loading message and turns a user's exit into a disconnect.
 * onCreate takes the host and registers a Back callback, and onCreateView styles the label.
 * onStart then stretches the dialog window and adds a cancel listener. Both exit paths set the
 * attempt counter to 5, run the disconnect message through the host's handler and clear the back
 * stack.
 */
package v2.app.v2apptool;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A full-screen loading overlay. Leaving it, either by Back or by cancelling its dialog, is
 * treated as abandoning the connection; closing it from the code is not.
 */
public class LoadingFragment extends DialogFragment {

    // Vars
    private MainFrameLayout mMainFrameLayout;

    /**
     * The Back callback is tied to this fragment's lifecycle, so it stops intercepting Back once
     * the fragment is destroyed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MY_DIALOG);

        // Requires a MainFrameLayout host, and the cast throws otherwise. The field must be set
        // here because onCreateView reads the language file from it.
        mMainFrameLayout = (MainFrameLayout) getActivity();

        // Intercept the back button
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                Log.w("DEBUG", "onKey Back listener is working!");
                // The attempt counter is set to 5, so that the connection is abandoned.
                mMainFrameLayout.mConnectionAttempt = 5;
                // handleMessage is called directly, so the disconnect handling runs at once on
                // this thread instead of waiting in the handler's queue.
                mMainFrameLayout.mSendHandler.handleMessage(Message.obtain(mMainFrameLayout.mSendHandler, Constant.MESSAGE_DISCONNECTED));
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, not just
                // this fragment.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        };
        mMainFrameLayout.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load the view
        View view = inflater.inflate(R.layout.loading_layout, container, false);

        TextView mLblLoading = view.findViewById(R.id.lblLoading);
        mLblLoading.setText(Utils.trovaTesto("lblLoading",mMainFrameLayout.mLanguageFile));
        mLblLoading.setTextColor(Color.WHITE);
        mLblLoading.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/WorkSans-SemiBold.ttf"));
        mLblLoading.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constant.TWENTY_SP);
        // Set AutoSize
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLblLoading.setAutoSizeTextTypeUniformWithConfiguration(16, Constant.TWENTY_SP, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mLblLoading, 16, Constant.TWENTY_SP, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {

        super.onStart();
        // getDialog() returns null when the fragment is shown as a plain fragment rather than as a
        // dialog, hence the check.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Sized in onStart, once the dialog window exists, so the overlay fills the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Only the user cancels the dialog: the fragment keeps its own dismiss handling.
            dialog.setOnCancelListener(dialog1 -> {

                Log.w("DEBUG", "onKey Back listener is working!");
                // The same exit steps as the Back callback in onCreate.
                mMainFrameLayout.mConnectionAttempt = 5;
                mMainFrameLayout.mSendHandler.handleMessage(Message.obtain(mMainFrameLayout.mSendHandler, Constant.MESSAGE_DISCONNECTED));
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            });
        }
    }
}
